/*
 * Checks what the HUD and client effects put into rendered frames during and around a flight,
 * using the host's recorded GuiGraphics text and fills, cancellations of NeoForge render events,
 * and the particle and shockwave counters. config rewrites every matching line of the common file
 * and ticks once for the watcher, and each test restores the values it changed in finally.
 * fadeAlpha finds the full-screen black fill, colorOf and fills pick text and rectangles out of
 * one frame, and PLAN_ORBIT is the command sequence that joins, opens the planner and starts a
 * 60-block orbit.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.elmenix.ac130.core.Ac130CameraController;
import com.elmenix.ac130.core.BallisticEffects;
import com.elmenix.ac130.core.ExplosionParticles;
import com.elmenix.ac130.core.FireParticles;
import com.elmenix.ac130.core.ShockwaveRenderer;
import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import standin.Host;

/** Job: HUD and effects drawn every frame (reticle, weapon HUD, markers, fades, countdown, impact particles, shockwave). */
class HudJobTest {
    /**
     * Orbit mode, a centre click on the map centre pixel, then the same edge pixel twice: 30 px
     * east is 60 blocks, and the second click starts the flight.
     */
    private static final String[] PLAN_ORBIT = {"join", "tick", "use", "tick", "press 2", "click 213 120", "click 243 120",
            "click 243 120"};

    /** Sets one key of the common config file; the watcher reloads it on the next tick. */
    private static void config(Host host, String key, String value) {
        Path file = host.runDir.resolve("config/ac130-common.toml");
        try {
            // Changes every line that starts with the key and " = ", keeping the indentation and
            // the key through group 1.
            Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*" + key + " = ).*$", "$1" + value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host.tick(1);
    }

    private static int colorOf(GuiGraphics g, String text) {
        // Colour of the first drawn text equal to the given string; throws NoSuchElementException
        // when no such text was drawn.
        return g.drawnText().stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow().color();
    }

    private static List<GuiGraphics.Fill> fills(GuiGraphics g, int color) {
        return g.fills().stream().filter(f -> f.color() == color).toList();
    }

    /** Alpha of the black full-screen fade in the frame, or -1 when there is none. */
    private static int fadeAlpha(GuiGraphics g) {
        // Black means the low 24 bits are zero; >>> 24 takes the alpha byte without sign
        // extension, so 0xFF comes out as 255.
        return g.fills().stream().filter(f -> f.x1() == 0 && f.y1() == 0 && f.x2() == g.guiWidth() && f.y2() == g.guiHeight()
                && (f.color() & 0xFFFFFF) == 0).mapToInt(f -> f.color() >>> 24).findFirst().orElse(-1);
    }

    @Test
    void inFlightTheHudShowsTheWeaponsAmmoFromTheConfigTheReticleAndTheMarkers() {
        Host host = TestHost.get();
        // Capacities are set before the flight so the HUD shows 2 and 7; they are restored to 1
        // and 10 in finally.
        config(host, "hellfireCapacity", "2");
        config(host, "bofors40mmCapacity", "7");
        Entity zombie = null;
        try {
            host.run("join", "tick");
            // Before any flight the mod draws neither text nor fills.
            GuiGraphics before = host.client.renderFrame(1.0f);
            assertTrue(before.drawnText().isEmpty());
            assertEquals(0, before.fillCount());

            host.run(PLAN_ORBIT);
            // 150 ticks carry the flight past its intro fades before the aim point is read.
            host.tick(150);
            Vec3 aim = Ac130CameraController.getAimTarget(host.client);
            // A zombie at the aim point becomes a hostile marker near the screen centre.
            zombie = host.summon("minecraft:zombie", aim.x, aim.y, aim.z, null);
            host.tick(6);
            GuiGraphics g = host.client.renderFrame(1.0f);
            assertEquals(List.of("ac130.hud.toggle_hostiles[C]",
                    "ac130.weapon.hellfire.code", "2", "ac130.weapon.hellfire.name",
                    "ac130.weapon.bofors.code", "7", "ac130.weapon.bofors.name",
                    "ac130.weapon.gatling.code", "50", "ac130.weapon.gatling.name"),
                    g.drawnText().stream().map(GuiGraphics.DrawnText::text).toList());
            // The gatling is selected: its box is white, the others grey; its reticle is the crosshair (16 lines).
            assertEquals(0xFFFFFFFF, colorOf(g, "ac130.weapon.gatling.code"));
            assertEquals(0x80AAAAAA, colorOf(g, "ac130.weapon.bofors.code"));
            assertEquals(16, fills(g, 0xE6FFFFFF).size());
            // The zombie stands where the view is centred, so its orange box is around the screen centre.
            List<GuiGraphics.Fill> box = fills(g, 0xFFFF9500);
            assertEquals(4, box.size());
            // Fill 0 gives the box's horizontal centre and fill 2 its vertical centre, each within
            // 3 px of the screen centre.
            assertEquals(g.guiWidth() / 2.0, (box.get(0).x1() + box.get(0).x2()) / 2.0, 3.0);
            assertEquals(g.guiHeight() / 2.0, (box.get(2).y1() + box.get(2).y2()) / 2.0, 3.0);
            // The vanilla crosshair and experience bar are hidden.
            for (var layer : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.EXPERIENCE_BAR)) {
                // Posting the Pre event for each vanilla layer shows that the mod cancels it
                // during flight.
                assertTrue(NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, new DeltaTracker.DefaultValue(1f), layer)).isCanceled());
            }

            // Hostiles are hidden, then two scroll steps move the selection from the gatling to
            // the hellfire.
            host.run("key hostiles", "scroll 1", "scroll 1", "tick");
            g = host.client.renderFrame(1.0f);
            assertTrue(fills(g, 0xFFFF9500).isEmpty());
            assertEquals(0xFF4A4A4A, colorOf(g, "ac130.hud.toggle_hostiles[C]"));
            assertEquals(0xFFFFFFFF, colorOf(g, "ac130.weapon.hellfire.code"));
            assertEquals(28, fills(g, 0xE6FFFFFF).size()); // the Hellfire's outer ring
            // The hostiles key is pressed again so the toggle does not carry into later tests.
            host.run("key hostiles", "tick");
        } finally {
            if (zombie != null) zombie.discard();
            host.run("leave");
            config(host, "hellfireCapacity", "1");
            config(host, "bofors40mmCapacity", "10");
        }
        // After leaving, the next frame draws no text again.
        assertTrue(host.client.renderFrame(1.0f).drawnText().isEmpty());
    }

    @Test
    void theIntroFadesInAndOutAlongTheCameraPathWithItsFogAndNoHand() {
        Host host = TestHost.get();
        // PLAN_ORBIT starts the intro; the fade checks that follow trace its alpha at chosen
        // ticks.
        host.run(PLAN_ORBIT);
        try {
            host.tick(5);
            // At 5.5 ticks in, the alpha is 0.55 × 255 = 140.25, cast down to 140.
            assertEquals((int) (0.55f * 255), fadeAlpha(host.client.renderFrame(0.5f)));
            host.tick(6);
            // Full black around tick 11.5.
            assertEquals(255, fadeAlpha(host.client.renderFrame(0.5f)));
            host.tick(5);
            // 127 is half of 255 rounded down: halfway out of black.
            assertEquals(127, fadeAlpha(host.client.renderFrame(0.0f)));
            // During the intro the hand render event is cancelled.
            assertTrue(NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, 0f)).isCanceled());
            var fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(host.client.gameRenderer,
                    host.client.gameRenderer.getMainCamera(), 0, 100f, 192f));
            // The fog event is cancelled and its far plane set to 55 instead of the 192 passed in;
            // the fog red becomes 0.82.
            assertTrue(fog.isCanceled());
            assertEquals(55f, fog.getFarPlaneDistance());
            var color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(host.client.gameRenderer,
                    host.client.gameRenderer.getMainCamera(), 0, 0.75f, 0.85f, 1f));
            assertEquals(0.82f, color.getRed());
            host.tick(4);
            // No fade fill at all between the two dark passes.
            assertEquals(-1, fadeAlpha(host.client.renderFrame(0.0f)));
            host.tick(67);
            assertEquals(127, fadeAlpha(host.client.renderFrame(0.0f))); // tick 87, darkening again
            host.tick(5);
            assertEquals(127, fadeAlpha(host.client.renderFrame(0.5f))); // tick 92.5, clearing over the flight
            host.tick(3);
            // By tick 95 the second fade is gone, leaving the flight view.
            assertEquals(-1, fadeAlpha(host.client.renderFrame(0.0f)));
        } finally {
            host.run("leave");
        }
    }

    @Test
    void theReturnCountdownShowsInTheWarningWindowThenTheFadeEndsTheFlight() {
        Host host = TestHost.get();
        // Time limit of 5 seconds with a 2-second warning, restored to off, 300 and 10 in finally.
        config(host, "enabled", "true");
        config(host, "timeLimitEnabled", "true");
        config(host, "totalSeconds", "5");
        config(host, "warnSeconds", "2");
        List<String> countdown = new ArrayList<>();
        List<Integer> fade = new ArrayList<>();
        List<Boolean> flying = new ArrayList<>();
        try {
            host.run(PLAN_ORBIT);
            // 130 ticks come first, so the 100 recorded frames cover the end of the 5-second limit
            // and the fade.
            host.tick(130);
            for (int i = 0; i < 100; i++) {
                host.tick(1);
                GuiGraphics g = host.client.renderFrame(0.0f);
                // Per tick this records the countdown text or null, the fade alpha or -1, and
                // whether the camera is still off the player.
                countdown.add(g.drawnText().stream().map(GuiGraphics.DrawnText::text)
                        .filter(t -> t.startsWith("ac130.hud.rtb_countdown")).findFirst().orElse(null));
                fade.add(fadeAlpha(g));
                flying.add(host.client.getCameraEntity() != host.client.player);
            }
        } finally {
            host.run("leave");
            config(host, "enabled", "false");
            config(host, "timeLimitEnabled", "false");
            config(host, "totalSeconds", "300");
            config(host, "warnSeconds", "10");
        }
        // 5 s in all, warned for the last 2: 20 frames show 2 s, 20 show 1 s.
        int first = countdown.indexOf("ac130.hud.rtb_countdown[2]");
        // first > 0 ensures a frame before the countdown exists to check for null.
        assertTrue(first > 0);
        assertNull(countdown.get(first - 1));
        // At 20 ticks a second, 20 frames read 2 and the next 20 read 1, with no fade meanwhile.
        for (int j = 0; j < 40; j++) {
            assertEquals("ac130.hud.rtb_countdown[" + (j < 20 ? 2 : 1) + "]", countdown.get(first + j));
            assertEquals(-1, fade.get(first + j));
        }
        assertNull(countdown.get(first + 40));
        // Then ScreenFade: 12 ticks to black (the flight ends there), 5 held, 14 back.
        int start = first + 41;
        assertEquals(-1, fade.get(start - 1));
        // Frame start is the first fade tick: 1/12 × 255 = 21.25, cast to 21.
        assertEquals((int) (1 / 12f * 255), fade.get(start));
        // Five ticks later, 6/12 of black gives 127.
        assertEquals(127, fade.get(start + 5));
        assertTrue(flying.get(start + 10));
        // The flight is still on at start + 10 and over at start + 11, the tick the fade reaches
        // 255.
        assertFalse(flying.get(start + 11));
        assertEquals(255, fade.get(start + 11));
        assertEquals(255, fade.get(start + 16));
        // start + 23 is 7 of the 14 clearing ticks, so 127 again; by start + 30 the fade is gone.
        assertEquals(127, fade.get(start + 23));
        assertEquals(-1, fade.get(start + 30));
    }

    @Test
    void anImpactShowsParticlesAndAShockwaveForTheirLifetimeThenTheFramesAreEmptyAgain() {
        Host host = TestHost.get();
        host.run("join", "tick");
        try {
            Vec3 eye = host.client.player.getEyePosition();
            // Another player's Hellfire detonating 20 blocks ahead at eye height.
            BallisticEffects.stopMissile(host.client, 42, eye.add(0, 0, 20));
            assertTrue(FireParticles.countParticles() > 0);
            assertEquals(0, ExplosionParticles.count());
            host.tick(1);
            // One tick later the particles have reached the vertex uploader.
            assertTrue(BufferUploader.drawnVertices() > 0);
            // The wave (radius 3.4 * 11, lifetime 12 + 3.4 * 4 ticks) is written for the post effect at the screen centre.
            assertEquals(1, ShockwaveRenderer.buildWaveData(0.0f));
            // Indices 4 and 5 of the wave data hold the screen position, 0.5 each at the centre.
            assertEquals(0.5f, ShockwaveRenderer.getWaveData()[4], 1e-3);
            assertEquals(0.5f, ShockwaveRenderer.getWaveData()[5], 1e-3);
            host.tick(7);
            assertEquals(0, ShockwaveRenderer.buildWaveData(0.0f)); // grown past the camera
            host.tick(17);
            // Lifetime 12 + 3.4 × 4 = 25.6 ticks: after 1 + 7 + 17 = 25 ticks the wave remains,
            // and after 26 it is gone.
            assertFalse(ShockwaveRenderer.isEmpty());
            host.tick(1);
            assertTrue(ShockwaveRenderer.isEmpty());
            // Up to 400 ticks for the fire particles to expire, then one more frame uploads no
            // vertices.
            for (int i = 0; i < 400 && FireParticles.countParticles() > 0; i++) host.tick(1);
            assertEquals(0, FireParticles.countParticles());
            host.tick(1);
            assertEquals(0, BufferUploader.drawnVertices());
        } finally {
            BallisticEffects.clear();
            host.run("leave");
        }
    }

    @Test
    void legacyExplosionsAreCappedPerBurstAndDieAfterTheirLongestLifetime() {
        Host host = TestHost.get();
        config(host, "legacyEffect", "true");
        config(host, "legacyEffectThermal", "true");
        try {
            host.run("join", "tick");
            Vec3 at = host.client.player.position().add(0, 0, 20);
            BallisticEffects.stopMissile(host.client, 43, at);
            // One burst's particle count, used as the unit for the cap checks.
            int burst = ExplosionParticles.count();
            // At scale 3.4: shock, core, 37 fire, 106 sparks, 64 debris, 73 smoke, 48 ground smoke.
            assertEquals(330, burst);
            assertEquals(0, FireParticles.countParticles());
            // The cap (3000) is checked before a burst only: the tenth still goes in, the eleventh not.
            for (int i = 0; i < 9; i++) BallisticEffects.stopMissile(host.client, 43, at);
            assertEquals(10 * burst, ExplosionParticles.count());
            BallisticEffects.stopMissile(host.client, 43, at);
            assertEquals(10 * burst, ExplosionParticles.count());
            // Smoke lives longest: at most 60 + 44 + 12 * 3.4 ticks.
            host.tick(1);
            assertTrue(BufferUploader.drawnVertices() > 0);
            host.tick(99);
            assertTrue(ExplosionParticles.count() > 0);
            host.tick(45);
            assertEquals(0, ExplosionParticles.count());
            host.tick(1);
            // With no particles left, the next frame draws no vertices.
            assertEquals(0, BufferUploader.drawnVertices());
        } finally {
            BallisticEffects.clear();
            host.run("leave");
            config(host, "legacyEffect", "false");
            config(host, "legacyEffectThermal", "false");
        }
    }
}
