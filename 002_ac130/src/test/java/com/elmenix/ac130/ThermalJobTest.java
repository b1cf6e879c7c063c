/*
 * Exercises thermal vision through the shared host and direct calls. The flight test enters the
 * flying camera, places blocks and reads the colours baked into their render section. It toggles
 * thermal with its key, follows the weather inputs and checks the cooldown after the camera is
 * left. Other tests scan for heat around a fixed centre, route render types through
 * ThermalBufferSource with and without body filtering, nest SuspendCounter, and check
 * BrightnessCurve clamping and how HeatVertexConsumer replaces colours. The @AfterEach leave means
 * each test begins without a joined player.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.elmenix.ac130.core.Ac130CameraController;
import com.elmenix.ac130.core.BrightnessCurve;
import com.elmenix.ac130.core.HeatSourceTracker;
import com.elmenix.ac130.core.HeatVertexConsumer;
import com.elmenix.ac130.core.NullVertexConsumer;
import com.elmenix.ac130.core.SuspendCounter;
import com.elmenix.ac130.core.ThermalBufferSource;
import com.elmenix.ac130.core.ThermalEntityLayer;
import com.elmenix.ac130.core.ThermalMode;
import com.elmenix.ac130.core.ThermalRenderTypes;
import com.elmenix.ac130.core.WeatherTracker;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import standin.Host;

/** Issue 14: thermal vision in flight, and the rules it rests on. */
class ThermalJobTest {
    /**
     * ARGB with red and blue zero; 0x7F is 127 on the green byte.
     */
    private static final int TORCH = 0xFF007F00; // heat 0.5 on green, full light and alpha
    private static final int LAVA = 0xFF00FF00;  // heat 1.0

    /**
     * Every test instance gets the same host, so world changes persist across tests; that is why
     * each test sets its blocks back afterwards.
     */
    private final Host host = TestHost.get();

    @AfterEach
    void leave() {
        host.act("leave");
    }

    /**
     * Gathers the distinct colours from every layer's builder of the section holding the position.
     */
    private Set<Integer> heatColours(int x, int y, int z) {
        Set<Integer> colours = new HashSet<>();
        for (BufferBuilder layer : host.client.levelRenderer.sectionGeometry(new BlockPos(x, y, z)).values()) colours.addAll(layer.colours());
        return colours;
    }

    @Test
    void thermalIsOnInFlightTogglesWithItsKeyAndWritesHeatIntoTheSections() {
        Minecraft mc = host.client;
        host.run("join", "tick", "use", "tick", "press 2", "click 213 120", "click 243 120", "click 243 120", "tick 150");
        assertTrue(Ac130CameraController.isFullyAttached());
        assertTrue(ThermalMode.isRendering());
        // Glint strength is held at 0 while thermal renders; it is restored to 1 after the
        // cooldown below.
        assertEquals(0.0, (double) mc.options.glintStrength().get());

        host.run("setblock 40 64 -20 minecraft:torch", "tick");
        // With one torch in the section, only its heat colour appears.
        assertEquals(Set.of(TORCH), heatColours(40, 64, -20));

        // Thermal is turned off before the lava is placed, so the rebuilt section carries no heat
        // colours.
        host.run("key thermal", "tick", "setblock 41 64 -20 minecraft:lava", "tick");
        assertFalse(ThermalMode.isRendering());
        assertTrue(heatColours(40, 64, -20).isEmpty());

        host.run("key thermal", "tick", "setblock 42 64 -20 minecraft:furnace", "tick");
        assertTrue(ThermalMode.isRendering());
        // After turning thermal back on, the rebuilt section holds all three sources' colours,
        // including 0x59 green for the furnace.
        assertEquals(Set.of(TORCH, LAVA, 0xFF005900), heatColours(40, 64, -20)); // furnace 0.35

        // The weather inputs of the thermal post chain follow the camera's biome and the rain.
        host.run("weather rain", "tick 3");
        float rain = WeatherTracker.getRain();
        assertTrue(rain > 0.0f);
        assertEquals(0.0f, WeatherTracker.getCold());
        // The snowy biome raises the cold input and lowers the rain input below its plains value.
        host.run("biome snowy_plains", "tick 3");
        assertTrue(WeatherTracker.getCold() > 0.0f);
        assertTrue(WeatherTracker.getRain() < rain);
        // Weather and biome are restored so later tests see the defaults.
        host.run("weather clear", "biome plains");

        host.run("key toggle", "tick");
        assertFalse(Ac130CameraController.isActive());
        assertFalse(ThermalMode.isRendering());
        // Leaving the camera empties the block heat list at once, while thermal stays active for
        // the cooldown.
        assertEquals(0, HeatSourceTracker.getBlockHeatCount());
        // The cooldown runs on GameRendererMixin's frames (no mixin is applied by the stand-in): 8 frames, then the glint is back.
        for (int frame = 0; frame < 8; frame++) {
            assertTrue(ThermalMode.isThermalActive());
            ThermalMode.tick();
        }
        assertFalse(ThermalMode.isThermalActive());
        assertEquals(1.0, (double) mc.options.glintStrength().get());
        // Clears the placed blocks from the shared world.
        host.run("setblock 40 64 -20 minecraft:air", "setblock 41 64 -20 minecraft:air", "setblock 42 64 -20 minecraft:air");
    }

    @Test
    void heatTrackerFindsHotBlocksTenAcrossAndSixUpOrDown() {
        host.run("join", "tick 5", "setblock 10 64 0 minecraft:lava", "setblock 11 64 0 minecraft:lava",
                "setblock 0 70 -10 minecraft:torch", "setblock 0 71 0 minecraft:torch", "setblock -10 58 10 minecraft:furnace",
                "setblock 3 64 3 minecraft:stone");
        HeatSourceTracker.clear();
        // Thirty ticks at the same centre run before the results are read.
        for (int i = 0; i < 30; i++) HeatSourceTracker.tick(host.client.level, new BlockPos(0, 64, 0));
        Map<Long, Float> found = new java.util.HashMap<>();
        for (int i = 0; i < HeatSourceTracker.getBlockHeatCount(); i++)
            found.put(HeatSourceTracker.getBlockHeatKey(i), HeatSourceTracker.getBlockHeatValue(i));
        // From the centre (0, 64, 0): lava at x 10 is in but x 11 is out; the torch 6 up is in but
        // the one 7 up is out; the furnace 10 across on both axes and 6 down is in; stone has no
        // heat. Keys are BlockPos.asLong values.
        assertEquals(Map.of(new BlockPos(10, 64, 0).asLong(), 1.0f, new BlockPos(0, 70, -10).asLong(), 0.5f,
                new BlockPos(-10, 58, 10).asLong(), 0.35f), found);
        // The heat spreads onto the solid ground around a source.
        boolean groundWarm = false;
        for (int i = 0; i < HeatSourceTracker.getHeatCount(); i++)
            groundWarm |= HeatSourceTracker.getHeatKey(i) == new BlockPos(10, 63, 0).asLong();
        // Heat placed on the block under the lava shows up in the wider heat list.
        assertTrue(groundWarm);
        HeatSourceTracker.clear();
        host.run("setblock 10 64 0 minecraft:air", "setblock 11 64 0 minecraft:air", "setblock 0 70 -10 minecraft:air",
                "setblock 0 71 0 minecraft:air", "setblock -10 58 10 minecraft:stone", "setblock 3 64 3 minecraft:air");
    }

    @Test
    void bufferSourceRoutesByRenderTypeAndTheSuspendCounterNests() {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // With true, entity-texture types are heated; without it, plain drops them, as the
        // assertions below show.
        ThermalBufferSource body = new ThermalBufferSource(buffers, 0.5f, true);
        ThermalBufferSource plain = new ThermalBufferSource(buffers, 0.5f);
        // Opaque, with red and blue zero and the curve value of 127 on green.
        int heat = 0xFF000000 | BrightnessCurve.applyCurve(127) << 8;

        // A living entity redrawn as EntityRenderDispatcherMixin does: its own texture on the thermal entity type, the heat on green.
        Zombie zombie = EntityType.ZOMBIE.create(host.server.overworld());
        var renderer = (LivingEntityRenderer<?, ?>) host.client.getEntityRenderDispatcher().getRenderer(zombie);
        // Every living renderer, player skins included, carries the thermal layer.
        assertTrue(renderer.getLayers().stream().anyMatch(l -> l instanceof ThermalEntityLayer));
        for (var skin : host.client.getEntityRenderDispatcher().getSkinMap().values())
            assertTrue(((LivingEntityRenderer<?, ?>) skin).getLayers().stream().anyMatch(l -> l instanceof ThermalEntityLayer));
        host.client.getEntityRenderDispatcher().render(zombie, 0, 0, 0, 0, 1, new PoseStack(), body, LightTexture.FULL_BRIGHT);
        ResourceLocation skin = host.client.getEntityRenderDispatcher().getRenderer(zombie).getTextureLocation(zombie);
        // The zombie's geometry lands in the thermal entity buffer keyed by its own skin texture.
        BufferBuilder drawn = (BufferBuilder) buffers.getBuffer(ThermalRenderTypes.getThermalEntity(skin));
        assertTrue(drawn.vertexCount() > 0);
        assertEquals(Set.of(heat), drawn.colours());

        RenderType entity = RenderType.entityCutoutNoCull(skin);
        RenderType armor = RenderType.entityCutoutNoCull(ResourceLocation.parse("minecraft:textures/models/armor/iron_layer_1.png"));
        RenderType shadow = type("entity_shadow", DefaultVertexFormat.NEW_ENTITY);
        RenderType glint = type("entity_glint", DefaultVertexFormat.NEW_ENTITY);
        RenderType lines = type("lines", DefaultVertexFormat.POSITION_COLOR);
        RenderType modded = RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("ac130", "textures/entity/plane.png"));
        // Both sources drop shadow and glint, pass lines through unchanged, and heat armour and
        // mod textures.
        for (ThermalBufferSource source : new ThermalBufferSource[] {body, plain}) {
            assertSame(NullVertexConsumer.INSTANCE, source.getBuffer(shadow));
            assertSame(NullVertexConsumer.INSTANCE, source.getBuffer(glint));
            assertSame(buffers.getBuffer(lines), source.getBuffer(lines)); // no normals: passed through
            assertInstanceOf(HeatVertexConsumer.class, source.getBuffer(armor));
            assertInstanceOf(HeatVertexConsumer.class, source.getBuffer(modded));
        }
        assertInstanceOf(HeatVertexConsumer.class, body.getBuffer(entity));
        assertSame(NullVertexConsumer.INSTANCE, plain.getBuffer(entity));
        // A white colour written through plain reaches the thermal entity buffer for the armour
        // texture as the heat colour.
        plain.getBuffer(armor).setColor(-1);
        assertEquals(Set.of(heat), ((BufferBuilder) buffers.getBuffer(ThermalRenderTypes.getThermalEntity(
                ResourceLocation.parse("minecraft:textures/models/armor/iron_layer_1.png")))).colours());
        plain.getBuffer(modded).setColor(-1);
        // Mod-texture geometry goes to the shared thermal layer buffer instead.
        assertEquals(Set.of(heat), ((BufferBuilder) buffers.getBuffer(ThermalRenderTypes.getThermalLayer())).colours());

        // Items drawn inside an entity (ItemRendererMixin) suspend the body filter; suspensions nest and never go below zero.
        SuspendCounter.reset();
        // An end at zero leaves the count at zero; two begins and one end leave it at 1, which
        // passes the entity buffer through unchanged. The final end brings it back to 0 and
        // heating resumes.
        SuspendCounter.endSuspend();
        SuspendCounter.beginSuspend();
        SuspendCounter.beginSuspend();
        SuspendCounter.endSuspend();
        assertSame(buffers.getBuffer(entity), body.getBuffer(entity));
        SuspendCounter.endSuspend();
        assertInstanceOf(HeatVertexConsumer.class, body.getBuffer(entity));
    }

    /**
     * Builds a named render type with the given format and an empty composite state, which is
     * enough for routing by name and format.
     */
    private static RenderType type(String name, VertexFormat format) {
        return RenderType.create(name, format, VertexFormat.Mode.QUADS, 256, false, false, RenderType.CompositeState.builder()
                .createCompositeState(false));
    }

    @Test
    void brightnessCurveClampsAndHeatStaysOnGreen() {
        int[] table = BrightnessCurve.CURVE_TABLE;
        // Only the low byte of each table entry is used.
        int first = table[0] & 0xFF, last = table[table.length - 1] & 0xFF;
        // Inputs below 0 clamp to the first entry and inputs above 255 to the last.
        assertEquals(first, BrightnessCurve.applyCurve(-40));
        assertEquals(first, BrightnessCurve.applyCurve(0));
        assertEquals(last, BrightnessCurve.applyCurve(255));
        assertEquals(last, BrightnessCurve.applyCurve(400));
        int mid = BrightnessCurve.applyCurve(128); // between table entries 20 and 21
        // The result must lie between the two entries, whichever of them is larger.
        assertTrue(mid >= Math.min(table[20] & 0xFF, table[21] & 0xFF) && mid <= Math.max(table[20] & 0xFF, table[21] & 0xFF));

        BufferBuilder out = new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        // Heat 3.0 gives the last curve value. Every setColor overload discards the incoming
        // colour, and alpha is forced to 0xFF even after 0.1f or 0x80 is passed.
        VertexConsumer hot = new HeatVertexConsumer(out, 3.0f);
        hot.setColor(255, 255, 255, 255).setColor(0.2f, 0.4f, 0.6f, 0.1f).setColor(0x80FFFFFF);
        assertEquals(Set.of(0xFF000000 | last << 8), out.colours());
    }
}
