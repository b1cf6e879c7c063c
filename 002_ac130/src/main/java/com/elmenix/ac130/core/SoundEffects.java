/*
 * Client-side sound helpers built on the game's SoundManager. One-shot UI sounds play without
 * distance falloff and are remembered so stopAll can silence them. Delayed sounds sit in a list
 * that tick counts down before playing them. SoundRepeater chains fixed-length TimedSound
 * instances that overlap near their ends, so a non-looping sound repeats without gaps.
 * LoopingSound wraps an engine-looped sound placed at the listener.
 */
package com.elmenix.ac130.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** 客户端音效工具：无距离 UI 音效、延迟播放、统一停止、接力循环音与无缝循环音。 */
public final class SoundEffects {
    private SoundEffects() {}

    /** 默认最大听距（方块）。 */
    public static final double MAX_DISTANCE = 17.0;

    // ---- 延迟队列 ----
    private static final List<DelayedSound> delayed = new ArrayList<>();

    /** 已播放的 UI 音效，stopAll 时统一停止。 */
    private static final List<SimpleSoundInstance> playing = new ArrayList<>();
    private static final int FADE_TICKS = 3;

    /** 播放无距离衰减的 UI 音效并记录（最多记录 64 个，超出时丢弃最早的）。 */
    public static void playUi(SoundEvent event, float volume, float pitch) {
        // forUI takes pitch before volume, so the arguments are in the reverse order from this
        // method's parameters.
        SimpleSoundInstance ins = SimpleSoundInstance.forUI(event, pitch, volume);
        Minecraft.getInstance().getSoundManager().play(ins);
        playing.add(ins);
        // The dropped oldest instance keeps playing, but stopAll can no longer stop it.
        if (playing.size() > 64) playing.remove(0);
    }

    /** 停止所有已记录的 UI 音效，并清空延迟队列。 */
    public static void stopAll() {
        SoundManager sm =
                Minecraft.getInstance().getSoundManager();
        for (SimpleSoundInstance ins : playing) sm.stop(ins);
        playing.clear();
        // Clearing the delayed queue as well means no queued sound fires after a stop.
        delayed.clear();
    }

    /** {@link #playUi(SoundEvent,float,float) playUi} 默认音量/音高的重载。 */
    public static void playUi(SoundEvent event) {
        playUi(event, 1.0f, 1.0f);
    }

    /** 播放 UI 音效并返回实例，供外部停止。 */
    public static SimpleSoundInstance playUiAndTrack(SoundEvent event, float volume, float pitch) {
        SimpleSoundInstance ins = SimpleSoundInstance.forUI(event, pitch, volume);
        Minecraft.getInstance().getSoundManager().play(ins);
        // The instance goes into the same list, so stopAll also stops it.
        playing.add(ins);
        return ins;
    }

    /** 用 playUiAndTrack 返回的实例停掉一只音效。 */
    public static void stopSound(SimpleSoundInstance instance) {
        // A null handle is ignored, so a caller can pass a field it never set.
        if (instance != null) Minecraft.getInstance().getSoundManager().stop(instance);
    }

    /** 入队在指定 tick 后播放的音效（delayTicks ≤ 0 时立即播放；否则等 {@link #tick} 来播）。 */
    public static void playDelayed(int delayTicks, SoundEvent event,
                                    float volume, float pitch) {
        // Example: a delay of 1 is queued and plays on the next tick call; a delay of n plays on
        // the n-th call.
        if (delayTicks <= 0) playUi(event, volume, pitch);
        else delayed.add(new DelayedSound(delayTicks, event, volume, pitch));
    }

    /** 客户端每 tick 调用：推进延迟队列，到时播放。 */
    public static void tick() {
        // Walking backwards lets finished entries be removed during the loop.
        for (int i = delayed.size() - 1; i >= 0; i--) {
            DelayedSound d = delayed.get(i);
            if (--d.ticksLeft <= 0) {
                playUi(d.event, d.volume, d.pitch);
                delayed.remove(i);
            }
        }
    }

    /** 取消所有未播放的延迟音效。 */
    public static void cancelDelayed() {
        delayed.clear();
    }

    /**
     * Holds the remaining countdown, which tick mutates, together with the sound's fixed playback
     * arguments.
     */
    static final class DelayedSound {
        int ticksLeft;
        final SoundEvent event;
        final float volume, pitch;
        DelayedSound(int ticksLeft, SoundEvent event, float volume, float pitch) {
            this.ticksLeft = ticksLeft; this.event = event; this.volume = volume; this.pitch = pitch;
        }
    }

    // ---- 循环音 ----

    /** 启动接力循环音：每只实例长 intervalTicks（至少 4），结束前 3 tick 播放下一只，
     *  后续实例带淡入，使相邻实例重叠衔接。 */
    public static SoundRepeater startRepeating(SoundEvent event,
                                                float volume, float pitch, int intervalTicks) {
        return new SoundRepeater(event, volume, pitch, intervalTicks);
    }

    /** 停掉接力循环音的所有实例。 */
    public static void stopRepeating(SoundRepeater repeater) {
        if (repeater != null) repeater.stopAll();
    }

    /** 播放一只 looping + relative 的无缝循环音，用 {@link #stopLooping} 停止。 */
    public static LoopingSound playLooping(SoundEvent event,
                                            float volume, float pitch) {
        // The manager keeps ticking the instance after play, so the returned handle is what
        // stopLooping needs later.
        LoopingSound s = new LoopingSound(event, volume, pitch);
        Minecraft.getInstance().getSoundManager().play(s);
        return s;
    }

    /** 停掉无缝循环音。 */
    public static void stopLooping(LoopingSound sound) {
        // kill marks the instance stopped and stop asks the manager to drop it at once; the killed
        // flag also stops it on its next tick.
        if (sound != null) { sound.kill(); Minecraft.getInstance().getSoundManager().stop(sound); }
    }

    /** 接力循环用的单只实例：可选开头 3 tick 淡入，结尾 3 tick 淡出，到时长后停止。 */
    static final class TimedSound extends AbstractTickableSoundInstance {
        private final float baseVolume;
        private final int durationTicks;
        private final boolean fadeIn;
        private int age;

        TimedSound(SoundEvent event, float baseVolume, float pitch,
                   int durationTicks, boolean fadeIn) {
            // The MASTER source means only the master volume slider scales these sounds.
            super(event, SoundSource.MASTER, SoundRandom.RANDOM);
            this.baseVolume = baseVolume;
            this.durationTicks = durationTicks;
            this.fadeIn = fadeIn;
            this.looping = false;
            this.delay = 0;
            // A fade-in instance starts at 30% volume until its first tick applies the curve.
            this.volume = fadeIn ? baseVolume * 0.3f : baseVolume;
            this.pitch = pitch;
            // Relative with position 0,0,0 places the sound on the listener, so it never pans or
            // fades with distance.
            this.relative = true;
            this.x = this.y = this.z = 0;
        }

        @Override
        public void tick() {
            age++;
            float vol = baseVolume;
            // 开头 3 tick 淡入
            if (fadeIn && age < 3) vol *= (float) Math.sqrt(age / 3.0);
            // 结尾 3 tick 淡出
            int fadeOutStart = durationTicks - 3;
            if (age > fadeOutStart) {
                // Example with durationTicks 20: fadeOutStart is 17, age 18 gives about 0.82 and
                // age 19 about 0.58. Math.max keeps the sqrt argument from going negative.
                vol *= (float) Math.sqrt(Math.max(0, 1.0 - (age - fadeOutStart) / 3.0f));
            }
            this.volume = vol;
            // The instance stops itself once it reaches its length, which is what the repeater's
            // isStopped cleanup detects.
            if (age >= durationTicks) stop();
        }

        /**
         * stop is protected in the base class; kill exposes it to SoundRepeater in this file.
         */
        void kill() { stop(); }
    }

    public static final class SoundRepeater {
        private final SoundEvent event;
        private final float volume;
        private final float pitch;
        private final int intervalTicks;
        /** 已播放的实例，每 tick 清除已停止的。 */
        private final List<TimedSound> sounds = new ArrayList<>();
        private int countdown;  // 距播放下一只的 tick 数

        SoundRepeater(SoundEvent event, float volume, float pitch, int intervalTicks) {
            this.event = event;
            this.volume = volume;
            this.pitch = pitch;
            // The minimum of 4 ensures the 3-tick lead in playNext leaves a countdown of at least
            // 1.
            this.intervalTicks = Math.max(4, intervalTicks);
            // The first instance starts at full volume; only the later ones fade in.
            this.playNext(false);
        }

        /** 每 tick 调用：清除已停的实例，倒计时结束时播放下一只（带淡入）。 */
        public void tick() {
            // 移除引擎侧已停的实例
            for (int i = sounds.size() - 1; i >= 0; i--) {
                // Stopped instances are dropped so the list only holds live sounds for stopAll.
                if (sounds.get(i).isStopped()) sounds.remove(i);
            }
            // The owner must call tick every client tick; without it no further instances start.
            if (--countdown <= 0) playNext(true);
        }

        private void playNext(boolean withFade) {
            TimedSound sound = new TimedSound(event, volume, pitch, intervalTicks, withFade);
            Minecraft.getInstance().getSoundManager().play(sound);
            this.sounds.add(sound);
            // Example: with an interval of 20 the next instance starts 17 ticks later, overlapping
            // the last three ticks of the one fading out.
            this.countdown = intervalTicks - 3;
        }

        /** 停止所有实例并从引擎移除。 */
        public void stopAll() {
            SoundManager sm =
                    Minecraft.getInstance().getSoundManager();
            for (TimedSound s : sounds) {
                // kill marks the instance stopped on its own side, and sm.stop removes it from the
                // engine.
                s.kill();
                sm.stop(s);
            }
            sounds.clear();
        }
    }

    /** 无缝循环音实例（looping、relative，位置在听者处），kill 后停止。
     *  用 {@link #stopLooping} 停掉。 */
    public static final class LoopingSound
            extends AbstractTickableSoundInstance {
        private boolean killed;

        public LoopingSound(SoundEvent event, float volume, float pitch) {
            super(event, SoundSource.MASTER,
                    SoundRandom.RANDOM);
            this.looping = true;
            this.delay = 0;
            this.volume = volume;
            this.pitch = pitch;
            this.relative = true;   // 相对听者
            this.x = this.y = this.z = 0;
        }

        /**
         * The tick checks the flag so a killed sound still ends even if the manager keeps ticking
         * it.
         */
        @Override public void tick() {
            if (killed) stop();
        }

        public void kill() { killed = true; stop(); }
    }

    /** 音效实例共用的 RandomSource。 */
    static final class SoundRandom {
        /**
         * One RandomSource is shared by every instance this class creates.
         */
        static final RandomSource RANDOM = RandomSource.create();
        private SoundRandom() {}
    }
}
