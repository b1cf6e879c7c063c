/*
 * Turns weapon event codes into visual effects through BallisticEffects, and into sounds that play
 * after a delay set by distance from the player. handleEvent queues sounds as PendingSound entries
 * and, for code 0, starts a repeating fire sound. tick runs once per game tick: it re-queues that
 * repeat while fire events keep arriving and plays each queued sound when its countdown ends.
 * Shared static state holds the queue, the repeat cooldown and the ticks since the last fire
 * event, and reset clears it when no level is loaded.
 */
package com.elmenix.ac130.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

public final class SoundScheduler {
    // 离玩家每 17 格，音效延迟 1 tick 再播放。
    private static final double SOUND_SPACING_BLOCKS = 17.0;
    // 全局音量系数。

    private static final float VOLUME_FACTOR = 0.18f;
    // 音量按距离线性衰减，到这个距离降为 0。
    private static final double MAX_SOUND_DISTANCE = 420.0;
    // 低于此音量的音效不排队也不播放。
    private static final float MIN_VOLUME = 0.02f;

    // 持续开火时每 38 tick（约 1.9 秒）循环排一次 BOFORS_FIRE 音效。
    private static final int SIREN_INTERVAL_TICKS = 38;
    // 距上次开火超过这么多 tick 就停掉循环。
    private static final int SIREN_WINDOW_TICKS = 4;
    private static final int SIREN_STEP = 1;

    /**
     * Entries count down in tick and are removed once played; looping entries can also be removed
     * early by code 1.
     */
    private static final List<PendingSound> pendingSounds = new ArrayList<>();
    /**
     * Ticks until the repeating fire sound is queued again; 0 means the repeat is not running.
     */
    private static int sirenCooldown;
    private static int ticksSinceFire = 999;  // 上一次开火后经过了多少 tick（999 = 未在开火）。
    /**
     * Position used for re-queued repeat sounds, set from the origin of the most recent code 0
     * event.
     */
    private static Vec3 lastTarget = Vec3.ZERO;

    private SoundScheduler() {
    }

    /**
     * Code 0 spawns a tracer and drives the repeating fire sound, 1 stops it, 2 spawns a beam with
     * its sound, 3 aims a missile with its launch sound, 4 aims without sound, and 5 stops a
     * missile. Any other code is ignored, and nothing happens while no level is loaded.
     */
    public static void handleEvent(int type, Vec3 origin, Vec3 target, int weaponId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        switch (type) {
            case 0 -> {
                BallisticEffects.spawnTracers(minecraft, origin, target, 1);
                // The repeat sound is placed at the firing origin, not at the target.
                lastTarget = origin;
                ticksSinceFire = 0;
                // 循环音效未在进行时，立即排一次并开始计时。
                if (sirenCooldown <= 0) {
                    // Only the first event of a run queues a sound here; later events just reset
                    // ticksSinceFire and leave the repeats to tick.
                    sirenCooldown = SIREN_INTERVAL_TICKS;
                    enqueueSound(ModSounds.BOFORS_FIRE.get(), origin, true);
                }
            }
            case 1 -> {
                // 停火：清掉排队中的循环音效。
                clearPendingSounds();
            }
            case 2 -> {
                BallisticEffects.spawnBeam(origin, target);
                enqueueSound(ModSounds.C105_FIRE.get(), origin, false);
            }
            case 3 -> {
                // Code 3 passes target − origin as a direction, while code 4 passes target
                // unchanged.
                BallisticEffects.aimMissile(weaponId, origin, target.subtract(origin));
                enqueueSound(ModSounds.HELLFIRE_FIRE.get(), origin, false);
            }
            case 4 -> BallisticEffects.aimMissile(weaponId, origin, target);
            case 5 -> BallisticEffects.stopMissile(minecraft, weaponId, origin);
            default -> {
            }
        }
    }

    /**
     * Delay is one tick per 17 blocks, about 340 blocks per second at 20 ticks per second, and
     * volume falls linearly to zero at 420 blocks. At 170 blocks that gives a 10-tick delay and
     * volume 0.18 × (1 − 170/420) ≈ 0.107. Beyond about 373 blocks the volume drops below
     * MIN_VOLUME and nothing is queued.
     */
    private static void enqueueSound(SoundEvent sound, Vec3 target, boolean looping) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        double distance = minecraft.player.position().distanceTo(target);
        int delay = (int) Math.round(distance / SOUND_SPACING_BLOCKS);
        float volume = (float) (VOLUME_FACTOR * Math.max(0.0, 1.0 - distance / MAX_SOUND_DISTANCE));
        // 太小声的音效不排队
        if (volume < MIN_VOLUME) {
            return;
        }

        pendingSounds.add(new PendingSound(Math.max(0, delay), sound, volume, looping));
    }

    /**
     * Removes only looping entries, so one-shot sounds already queued still play.
     */
    private static void clearPendingSounds() {
        ticksSinceFire = 999;
        sirenCooldown = 0;
        pendingSounds.removeIf(pending -> pending.looping);
    }

    /**
     * Must run once per game tick, since delays and the repeat interval are counted in calls to
     * it; with no level loaded it resets all state.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            reset();
            return;
        }

        // 两部分：循环开火音效，以及延迟播放队列。

        ticksSinceFire++;
        // 一段时间没开火就停掉循环。
        if (ticksSinceFire > SIREN_WINDOW_TICKS && sirenCooldown > 0) {
            // This window check runs before the countdown, so once more than SIREN_WINDOW_TICKS
            // pass without a fire event the repeat stops at once instead of finishing its
            // cooldown.
            sirenCooldown = 0;
        }
        // 冷却到 0 时，若最近还在开火就再排一次。
        if (sirenCooldown > 0) {
            // While fire events keep arriving, a BOFORS_FIRE entry is queued every 38 ticks at the
            // last origin.
            sirenCooldown--;
            if (sirenCooldown == 0) {
                if (ticksSinceFire <= SIREN_WINDOW_TICKS) {
                    sirenCooldown = SIREN_INTERVAL_TICKS;
                    enqueueSound(ModSounds.BOFORS_FIRE.get(), lastTarget, true);
                }
            }
        }

        Iterator<PendingSound> iterator = pendingSounds.iterator();
        while (iterator.hasNext()) {
            PendingSound pending = iterator.next();
            // The decrement comes before the check, so a delay of 0 or 1 both play on the next
            // tick, and a delay of n plays after n ticks.
            pending.ticksLeft--;
            if (pending.ticksLeft > 0) {
                continue;
            }

            if (pending.volume >= MIN_VOLUME) {
                // forUI plays without a world position, at pitch 1 and the computed volume, so
                // distance is heard only through delay and loudness.
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(pending.sound, 1.0f, pending.volume));
            }
            iterator.remove();
        }
    }

    public static void reset() {
        pendingSounds.clear();
        sirenCooldown = 0;
        ticksSinceFire = 999;
    }

    /**
     * ticksLeft is the only mutable field; sound, volume and the looping flag are fixed when the
     * entry is queued.
     */
    static final class PendingSound {
        int ticksLeft;
        final SoundEvent sound;
        final float volume;
        final boolean looping;

        PendingSound(int ticksLeft, SoundEvent sound, float volume, boolean looping) {
            this.ticksLeft = ticksLeft;
            this.sound = sound;
            this.volume = volume;
            this.looping = looping;
        }
    }
}
