/*
 * Smooths client-side weather readings on each update: base biome temperature at the camera, a
 * coldness value, rain intensity and whether the player is underwater. The first update after
 * start or reset() copies the targets directly; later ones move each value a fixed fraction toward
 * its target. computeVisibility combines the smoothed rain and underwater values with distance.
 */
package com.elmenix.ac130.core;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public class WeatherTracker {

    private static float temperature = 0.8f;
    private static float rain = 0.0f;
    private static float cold = 0.0f;
    private static float underwater = 0.0f;

    private static final float SMOOTHING = 0.08f;
    private static boolean initialized = false;

    public static void update(BlockPos cameraPos) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) return;

        // --- Temperature (tick-rate, cheap) ---
        Holder<Biome> biomeHolder = level.getBiome(cameraPos);
        float bt = biomeHolder.value().getBaseTemperature();

        // Cold: temperature < 0.15 (covers frozen + tundra biomes)
        float targetCold = 0.0f;
        if (bt < 0.15f) {
            //根据温度计算coldness
            targetCold = Math.min(1.0f, 0.4f + (0.15f - bt) / 0.5f);
        }
        // Snow biomes specifically
        if (level.isRaining() && bt <= 0.15f) {
            // At exactly bt 0.15 only this branch applies, raising cold to 0.7 while it rains.
            targetCold = Math.max(targetCold, 0.7f);
        }

        // --- Rain (tick-rate) ---
        // level.isRaining() is the weather gate, biome temperature the biome gate
        float targetRain = 0.0f;
        // The 0.15 threshold makes rain and the snow branch exclusive, so cold biomes never raise
        // rain.
        if (level.isRaining() && bt > 0.15f) {
            // getRainLevel returns 0.0–1.0 and covers fade-in/out.
            targetRain = level.getRainLevel(1.0f);
            if (level.isThundering()) {
                // Thunder example: rain 0.4 becomes 0.69; at 1.0 it clamps to 1.
                targetRain = Math.min(1.0f, targetRain * 1.35f + 0.15f);
            }
            if (bt > 1.5f) {
                targetRain *= 0.5f;
            }
        }

        // --- Underwater (read at tick) ---
        float targetUw = player.isUnderWater() ? 1.0f : 0.0f;

        // Snapping on the first update keeps values from fading in from their defaults.
        if (!initialized) {
            initialized = true;
            temperature = bt;
            rain = targetRain;
            cold = targetCold;
            underwater = targetUw;
            return;
        }

        temperature += (bt - temperature) * SMOOTHING;
        rain += (targetRain - rain) * SMOOTHING;
        cold += (targetCold - cold) * SMOOTHING;
        // Underwater follows at 20% per call, faster than the 8% used for the others.
        underwater += (targetUw - underwater) * 0.2f;
    }

    public static void reset() {
        temperature = 0.8f;
        rain = 0.0f;
        cold = 0.0f;
        underwater = 0.0f;
        // Clearing initialized makes the next update snap straight to its targets.
        initialized = false;
    }

    public static float getTemperature() { return temperature; }
    public static float getRain() { return rain; }
    public static float getCold() { return cold; }
    public static float getUnderwater() { return underwater; }

    // Visibility based on distance, rain density (0=clear, 1=heavy rain) and submersion
    public static float computeVisibility(double distSq, boolean submerged) {
        float vis = 1.0f;

        double dist = Math.sqrt(distSq);
        float fogStart, fogEnd, baseVis;

        if (rain > 0.01f) {
            // In rain the fog band starts and ends closer
            fogStart = 90.0f;
            // With rain at 1.0, fogEnd is 180 and baseVis is 0, so visibility reaches 0 at 180
            // blocks.
            fogEnd = 260.0f - rain * 80.0f;
            baseVis = 0.10f * (1.0f - rain);  // much more opaque in rain
        } else {
            fogStart = 120.0f;
            fogEnd = 360.0f;
            baseVis = 0.15f;
        }

        // Clear-weather example: dist 240 gives fade 0.5 and atmo 0.15 + 0.25 × 0.85 = 0.3625. Up
        // to 120 blocks atmo is 1, and from 360 on it is 0.15.
        float fade = Math.max(0.0f, Math.min(1.0f, (float)(1.0 - (dist - fogStart) / (fogEnd - fogStart))));
        // Quadratic fade towards the fog end
        float atmo = baseVis + fade * fade * (1.0f - baseVis);
        vis *= atmo;

        // Rain dims visibility by up to 6%
        float rainDensity = 1.0f - rain * 0.06f;
        vis *= rainDensity;

        if (underwater > 0.01f) {
            // The underwater weight ramps over 16 blocks, and the factor never drops below 0.2.
            // Fully underwater at 16 blocks, it is 0.5.
            float wt = Math.min(1.0f, (float)(dist / 16.0f));
            vis *= Math.max(0.2f, 1.0f - underwater * 0.5f * wt);
        }

        return Math.max(0.0f, Math.min(1.0f, vis));
    }
}
