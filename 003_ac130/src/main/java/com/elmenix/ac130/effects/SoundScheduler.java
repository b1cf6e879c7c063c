package com.elmenix.ac130.effects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

/**
 * Schedules the sounds of elmenix events. Each sound is delayed by the
 * listener's distance from its origin and quietened with range, then played
 * once its delay has run out. While shots keep arriving, the fire sound is
 * repeated at a fixed interval.
 */
public final class SoundScheduler {

    // Blocks of distance per tick of sound delay.
    private static final double falloffStep = 17.0;

    // --- Volume falloff -----------------------------------------------------

    private static final float maxVolume = 0.18f;

    // Volume falls to nothing at this distance.
    private static final double maxRange = 420.0;

    /**
     * Sounds whose range volume would fall below this are never queued. With maxVolume 0.18 over
     * maxRange 420, that cuts off past about 373 blocks (0.18 × (1 − 373/420) ≈ 0.02).
     */
    private static final float minVolume = 0.02f;

    // --- Looping firing sound -----------------------------------------------

    // Ticks between repeats of the fire sound.
    private static final int repeatTicks = 38;

    // Ticks without a shot after which the repeating fire sound stops.
    private static final int quietTicks = 4;

    private static final int defaultStep = 1;

    // --- State --------------------------------------------------------------

    private static final List<SoundEntry> pending = new ArrayList<>();
    /**
     * Ticks until the next repeat of the fire sound; zero or below means the repeat is not
     * running.
     */
    private static int repeatCountdown;

    // Ticks since the last shot; beyond quietTicks the repeat stops.
    private static int sinceShotTicks = 999;

    // Position of the last shot, where repeats are played.
    private static Vec3 origin = Vec3.f_82478_;

    private SoundScheduler() {}

    /** Applies one incoming elmenix event, spawning its effects and scheduling its sounds. */
    public static void handleEvent(int type, Vec3 position, Vec3 velocity,
            int period) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level the event is dropped entirely, effects and sounds alike.
        if (mc.f_91073_ == null) {
            return;
        }
        switch (type) {
            case 0 -> {
                ElmenixEffects.spawnTracerBurst(mc, position, velocity, 1);
                // Remember the shot for the repeat, and start the repeating
                // fire sound if it is not running yet.
                origin = position;
                sinceShotTicks = 0;
                if (repeatCountdown <= 0) {
                    repeatCountdown = repeatTicks;
                        scheduleDelayed(
                            Sounds.BOFORS_FIRE.get(), position, true);
                }
            }
            case 1 -> {
                // Stop the repeat and drop pending looping sounds.
                clearSounds();
            }
            case 2 -> {
                ElmenixEffects.spawnShell(position, velocity);
                scheduleDelayed(Sounds.C105_FIRE.get(), position, false);
            }
            case 3 -> {
                // Launch along the direction from the origin to the target.
                ElmenixEffects.steerMissile(period, position,
                    velocity.m_82546_(position));
                scheduleDelayed(Sounds.HELLFIRE_FIRE.get(), position, false);
            }
            case 4 -> {
                ElmenixEffects.steerMissile(period, position, velocity);
            }
            case 5 -> {
                ElmenixEffects.detonateMissile(mc, period, position);
            }
            default -> { }
        }
    }

    /** Schedules a sound at the propagation-delayed tick with its range volume. */
    private static void scheduleDelayed(SoundEvent sound, Vec3 origin,
            boolean looping) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player there is no distance to measure, so the sound is skipped.
        if (mc.f_91074_ == null) {
            return;
        }
        double dist = mc.f_91074_.m_20182_().m_82554_(origin);
        // One tick of delay per 17 blocks, rounded: a shot 170 blocks away plays 10 ticks later.
        int delayTicks = (int) Math.round(dist / falloffStep);
        float volume = (float) (maxVolume * Math.max(0, 1.0 - dist / maxRange));
        if (volume < minVolume) {
            return;
        }
        pending.add(new SoundEntry(Math.max(0, delayTicks), sound, volume,
            looping));
    }

    /** Stops the repeating fire sound and drops pending looping entries. */
    private static void clearSounds() {
        sinceShotTicks = 999;
        repeatCountdown = 0;
        // Only looping entries go; one-shot sounds already queued still play.
        pending.removeIf(entry -> entry.looping);
    }

    /** Advances timers, fires due sounds, and handles the repeat. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // Out of a world, all queued sounds and repeat state are discarded.
            reset();
            return;
        }

        sinceShotTicks++;
        // This runs before the countdown step. Once shots stop for more than quietTicks, the
        // repeat is cleared instead of queueing one more fire sound.
        if (sinceShotTicks > quietTicks && repeatCountdown > 0) {
            repeatCountdown = 0;
        }
        // The decrement only happens while the repeat runs. While shots keep coming, the fire
        // sound is queued again every repeatTicks (38) ticks at the last shot's position.
        if (repeatCountdown > 0 && --repeatCountdown == 0
                && sinceShotTicks <= quietTicks) {
            repeatCountdown = repeatTicks;
            scheduleDelayed(Sounds.BOFORS_FIRE.get(), origin, true);
        }

        // Play every entry whose delay has run out.
        Iterator<SoundEntry> it = pending.iterator();
        while (it.hasNext()) {
            SoundEntry entry = it.next();
            // Decremented before the check, so an entry queued with 0 or 1 ticks plays on the next
            // tick() call.
            entry.ticksLeft--;
            if (entry.ticksLeft <= 0) {
                if (entry.volume >= minVolume) {
                    mc.m_91106_().m_120367_(
                            SimpleSoundInstance.m_119755_(entry.sound,
                                    1.0f, entry.volume));
                }
                // Due entries are removed whether or not they played.
                it.remove();
            }
        }
    }

    public static void reset() {
        pending.clear();
        repeatCountdown = 0;
        sinceShotTicks = 999;
    }

    static final class SoundEntry {
        int ticksLeft;
        final SoundEvent sound;
        final float volume;
        final boolean looping;

        SoundEntry(int ticksLeft, SoundEvent sound, float volume,
                boolean looping) {
            this.ticksLeft = ticksLeft;
            this.sound = sound;
            this.volume = volume;
            this.looping = looping;
        }
    }
}
