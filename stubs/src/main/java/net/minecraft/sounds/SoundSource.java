// Stand-in for net.minecraft.sounds.SoundSource (Minecraft 1.21.1): the sound categories (volume sliders).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
