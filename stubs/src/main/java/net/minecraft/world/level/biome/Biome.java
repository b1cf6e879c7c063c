// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft 1.21.1): climate of a biome (temperature, precipitation).
package net.minecraft.world.level.biome;

public class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;

    /**
     * Minecraft builds a Biome through its BiomeBuilder; this constructor takes the two climate
     * values directly.
     */
    public Biome(float baseTemperature, boolean hasPrecipitation) { this.baseTemperature = baseTemperature; this.hasPrecipitation = hasPrecipitation; }

    public float getBaseTemperature() { return baseTemperature; }
    public boolean hasPrecipitation() { return hasPrecipitation; }
}
