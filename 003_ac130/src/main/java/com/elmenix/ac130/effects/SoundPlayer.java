/*
 * Client sound helpers in several styles. One-shot sounds from playSound are recorded in a bounded
 * list so stopAll can stop them, and tracked one-shots are also returned to the caller. Delayed
 * sounds are queued and fired from tick. LoopingSound instances play until stopLooping kills them.
 * A SoundLoop chains overlapping fixed-length FadingSound instances so that a short sound repeats
 * with crossfades. tick and SoundLoop.tick only advance when their owner calls them, once per
 * client tick.
 */
package com.elmenix.ac130.effects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Client-side sound playback.
 */
public final class SoundPlayer {
    public static final double RANGE = 17.0;
    private static final int FADE_TICKS = 3;

    private SoundPlayer() {}

    public static void playSound(SoundEvent sound, float volume, float pitch) {
        // The arguments reach m_119755_ in the order sound, pitch, volume.
        SimpleSoundInstance instance = SimpleSoundInstance.m_119755_(sound, pitch, volume);
        Minecraft.m_91087_().m_91106_().m_120367_(instance);
        playingSounds.add(instance);
        // Past 64 entries the oldest is forgotten, so stopAll can no longer stop it.
        if (playingSounds.size() > 64) playingSounds.remove(0);
    }

    public static void stopAll() {
        SoundManager mgr = Minecraft.m_91087_().m_91106_();
        for (SimpleSoundInstance s : playingSounds) {
            mgr.m_120399_(s);
        }
        playingSounds.clear();
        delayedSounds.clear();
    }

    public static void playUnitSound(SoundEvent sound) {
        playSound(sound, 1.0f, 1.0f);
    }

    // Track playing sounds for control
    private static final List<SimpleSoundInstance> playingSounds = new ArrayList<>();

    /**
     * Unlike playSound, this adds to the list without the 64-entry bound, so entries accumulate
     * until stopAll clears them.
     */
    public static SimpleSoundInstance playTrackedSound(SoundEvent sound, float volume, float pitch) {
        SimpleSoundInstance instance = SimpleSoundInstance.m_119755_(sound, pitch, volume);
        Minecraft.m_91087_().m_91106_().m_120367_(instance);
        playingSounds.add(instance);
        return instance;
    }

    /**
     * Stops the instance but leaves it in playingSounds, so a later stopAll asks the manager to
     * stop it again.
     */
    public static void stopSound(SimpleSoundInstance instance) {
        if (instance != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(instance);
        }
    }

    // Queue of delayed sounds
    private static final List<DelayedSound> delayedSounds = new ArrayList<>();

    static final class DelayedSound {
        final SoundEvent sound;
        final float volume, pitch;
        int ticksLeft;

        DelayedSound(int ticks, SoundEvent sound, float volume, float pitch) {
            this.ticksLeft = ticks;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    /**
     * Zero or negative delays play at once; a delay of n plays on the n-th call to tick.
     */
    public static void playDelayedSound(int ticks, SoundEvent sound, float volume, float pitch) {
        if (ticks <= 0) {
            playSound(sound, volume, pitch);
            return;
        }
        delayedSounds.add(new DelayedSound(ticks, sound, volume, pitch));
    }

    public static void tick() {
        // Walking backwards lets entries be removed mid-loop; with ticks 2, the first tick leaves
        // 1 and the second plays the sound and removes it.
        for (int i = delayedSounds.size() - 1; i >= 0; i--) {
            DelayedSound ds = delayedSounds.get(i);
            ds.ticksLeft--;
            if (ds.ticksLeft <= 0) {
                playSound(ds.sound, ds.volume, ds.pitch);
                delayedSounds.remove(i);
            }
        }
    }

    public static void clearDelayed() {
        delayedSounds.clear();
    }

    /**
     * The returned loop has already started its first sound; the caller must call its tick each
     * client tick for it to keep going.
     */
    public static SoundLoop startLoop(SoundEvent sound, float volume, float pitch, int loopTicks) {
        return new SoundLoop(sound, volume, pitch, loopTicks);
    }

    public static void stopLoop(SoundLoop loop) {
        if (loop != null) loop.stop();
    }

    public static LoopingSound playLooping(SoundEvent sound, float volume, float pitch) {
        LoopingSound looping = new LoopingSound(sound, volume, pitch);
        Minecraft.m_91087_().m_91106_().m_120367_(looping);
        return looping;
    }

    public static void stopLooping(LoopingSound looping) {
        if (looping != null) {
            // kill marks the instance and stops it from inside, and the manager is also told to
            // stop it directly.
            looping.kill();
            Minecraft.m_91087_().m_91106_().m_120399_(looping);
        }
    }

    // Looping sound that plays until killed

    public static final class LoopingSound extends AbstractTickableSoundInstance {
        private boolean killed = false;

        public LoopingSound(SoundEvent sound, float volume, float pitch) {
            super(sound, SoundSource.MASTER, RandomHolder.random);
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = volume;
            this.f_119574_ = pitch;
            this.f_119582_ = true;
            // no 3D falloff
            this.f_119575_ = 0.0;
            this.f_119576_ = 0.0;
            this.f_119577_ = 0.0;
        }

        @Override
        public void m_7788_() {
            // Once killed, every later tick of the instance calls m_119609_() again.
            if (killed) m_119609_();
        }

        public void kill() {
            killed = true;
            m_119609_();
        }
    }

    static final class RandomHolder {
        static final RandomSource random = RandomSource.m_216327_();

        private RandomHolder() {}
    }

    /**
     * Repeats one sound by starting a fresh FadingSound every loopTicks - 3 ticks, so each new
     * copy fades in while the previous one fades out.
     */
    public static final class SoundLoop {
        private final SoundEvent sound;
        private final float volume;
        private final float pitch;
        private final int loopTicks;
        private final List<FadingSound> active = new ArrayList<>();
        private int ticksUntilNext = 0;

        SoundLoop(SoundEvent sound, float volume, float pitch, int loopTicks) {
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            // at least 4 ticks
            this.loopTicks = Math.max(4, loopTicks);
            spawnSound(false);
        }

        public void tick() {
            for (int i = active.size() - 1; i >= 0; i--) {
                // Instances for which m_7801_() reports true are dropped so that active does not
                // grow without bound.
                if (active.get(i).m_7801_()) active.remove(i);
            }
            // For loopTicks 20, the spawn sets ticksUntilNext to 17, and the 17th tick starts the
            // next copy while the previous one has 3 ticks left.
            ticksUntilNext--;
            if (ticksUntilNext <= 0) {
                spawnSound(true);
            }
        }

        private void spawnSound(boolean withFade) {
            FadingSound fs = new FadingSound(sound, volume, pitch, loopTicks, withFade);
            Minecraft.m_91087_().m_91106_().m_120367_(fs);
            active.add(fs);
            // The minimum loopTicks of 4 keeps this at 1 or more, so a copy is never spawned on
            // every tick.
            ticksUntilNext = loopTicks - 3; // 3-tick overlap
        }

        public void stop() {
            SoundManager mgr = Minecraft.m_91087_().m_91106_();
            for (FadingSound fs : active) {
                fs.kill();
                mgr.m_120399_(fs);
            }
            active.clear();
        }
    }

    static final class FadingSound extends AbstractTickableSoundInstance {
        private final float baseVolume;
        private final int duration;
        private final boolean fadeIn;
        private int age = 0;

        FadingSound(SoundEvent sound, float volume, float pitch, int duration, boolean fadeIn) {
            super(sound, SoundSource.MASTER, RandomHolder.random);
            this.baseVolume = volume;
            this.duration = duration;
            this.fadeIn = fadeIn;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            // A fading-in copy starts at 30% volume; its first tick replaces this value.
            this.f_119573_ = fadeIn ? volume * 0.3f : volume;
            this.f_119574_ = pitch;
            this.f_119582_ = true;
            this.f_119575_ = 0.0;
            this.f_119576_ = 0.0;
            this.f_119577_ = 0.0;
        }

        @Override
        public void m_7788_() {
            age++;
            float vol = baseVolume;
            // fade in
            if (fadeIn && age < 3) {
                // Age 1 gives sqrt(1/3) ≈ 0.577 of the base volume, age 2 gives ≈ 0.816, and from
                // age 3 the volume is full.
                vol = baseVolume * (float) Math.sqrt(age / 3.0);
            }
            // fade out
            int fadeStart = duration - 3;
            // For duration 20 the fade starts after age 17: age 18 gives sqrt(2/3) ≈ 0.816, age 19
            // gives ≈ 0.577, and age 20 gives 0 and calls m_119609_().
            if (age > fadeStart) {
                double progress = (age - fadeStart) / 3.0f;
                vol *= (float) Math.sqrt(Math.max(0, 1 - progress));
            }
            this.f_119573_ = vol;
            if (age >= duration) {
                m_119609_();
            }
        }

        void kill() {
            m_119609_();
        }
    }
}
