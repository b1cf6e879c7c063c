// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (Minecraft 1.21.1): a fixed sound; forUI has no position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    /**
     * Unlike the game's constructor, this one takes no attenuation argument, which forUI in the
     * game sets to none.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, double x, double y, double z, boolean relative) {
        super(location, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** Note the argument order of the real method: pitch before volume. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), SoundSource.MASTER, volume, pitch, RandomSource.create(),
                false, 0, 0.0, 0.0, 0.0, true);
    }
}
