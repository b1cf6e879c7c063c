package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.elmenix.ac130.core.FlightEntity;
import com.elmenix.ac130.core.FlightPlanScreen;
import com.elmenix.ac130.core.MapDataPayload;
import com.elmenix.ac130.core.MapTileCache;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.Host;
import standin.Out;

/**
 * Job 3/4: the flight planner and its map. The 854x480 window at GUI scale 2 gives a 427x240 screen, a 180 px map from
 * (123, 30) with its centre pixel (213, 120) on the player at x 0.5, z 0.5, 2 blocks a pixel; the mode menu at x 19,
 * the coordinates button at (8..84, 110..130), the X box at (133.., 106..), the Z box at (223.., 106..).
 */
class FlightPlannerJobTest {
    private static final int WATER = 0xFF3737DC; // MapColor.WATER at NORMAL brightness, as ARGB
    private static final int GRASS = 0xFF6D9930;

    @AfterEach
    void leave() {
        TestHost.get().run("leave", "tick 2");
        MapTileCache.clear();
    }

    @Test
    void beaconOpensThePlannerAndItsMapFillsFromTheServer() {
        Host host = TestHost.get();
        host.run("join", "setblock 1000 63 -500 minecraft:water", "tick 20");
        Out.take();
        host.run("use", "tick 3");
        assertInstanceOf(FlightPlanScreen.class, host.client.screen);
        List<String> lines = Out.take();
        assertTrue(lines.contains("Dev -> server: 4 ac130:map_request"), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("server -> Dev: ") && l.contains("ac130:map_data")), lines::toString);

        // Typed coordinates move the view; the tiles there are sampled by the server from its world.
        host.run("click 40 115", "click 140 110", "type 1000", "click 230 110", "type -500", "press enter", "tick 20");
        assertTrue(host.hud().stream().anyMatch(t -> t.startsWith("X 1000 ") && t.endsWith(" Z -500")));
        assertEquals(WATER, MapTileCache.sampleColor(1000, -500));
        assertEquals(GRASS, MapTileCache.sampleColor(1002, -501));
        assertEquals(MapDataPayload.UNSURVEYED, MapTileCache.sampleColor(900, -500)); // a chunk never generated
        // ... and painted into the map texture (ABGR), whose centre sample is the view centre.
        ResourceLocation map = host.client.renderFrame(1f).blitTextures().stream()
                .filter(t -> t.getPath().startsWith("dynamic/ac130_flightmap")).findFirst().orElseThrow();
        DynamicTexture texture = (DynamicTexture) host.client.getTextureManager().getTexture(map);
        assertEquals(0xFFDC3737, texture.getPixels().getPixelRGBA(128, 128));

        host.run("press escape");
        assertNull(host.client.screen);
        assertFalse(host.client.getTextureManager().has(map));
        // The toggle key opens it too, but only with the beacon in hand.
        host.run("scroll -1", "key toggle", "tick 1");
        assertNull(host.client.screen);
        host.run("scroll 1", "key toggle", "tick 1");
        assertInstanceOf(FlightPlanScreen.class, host.client.screen);
        host.run("press escape");
    }

    @Test
    void lineModeKeepsWaypointsFortyBlocksApartUpToTheMaximumAndRightClickUndoes() {
        Host host = TestHost.get();
        host.run("join", "use", "tick 1", "click 125 120", "click 144 120"); // 38 blocks from the first: refused
        assertEquals(0, waypointLabels(host));
        assertTrue(host.hud().contains("ac130.flightplan.tip.line.first[8]"));
        host.run("click 145 120"); // exactly 40 blocks: taken
        assertEquals(1, waypointLabels(host));
        for (int x = 165; x <= 285; x += 20) host.act("click " + x + " 120"); // 7 more, the last past the maximum of 8
        assertEquals(7, waypointLabels(host));
        host.run("click 265 120 right"); // the cursor stays 40 blocks from the new last one: no pending point
        assertEquals(6, waypointLabels(host));
        host.run("press 2", "press 1"); // switching modes clears the plan
        assertEquals(0, waypointLabels(host));
        host.run("press escape");
    }

    /** Waypoints 2..N carry their number; the pending point at the cursor is never drawn here (the cursor is on the last). */
    private static long waypointLabels(Host host) {
        return host.hud().stream().filter(t -> t.matches("[1-9]")).count();
    }

    @Test
    void orbitModeTakesCentreAndEdgeAndHandsOffAtLeastTwentyFourBlocks() {
        Host host = TestHost.get();
        host.run("join", "tick 20", "use", "tick 1", "press 2", "click 233 120", "click 213 120 right");
        assertTrue(host.hud().contains("ac130.flightplan.tip.orbit.center")); // the right click cleared the centre
        host.run("click 233 120", "click 238 120"); // centre x 40.5, z 0.5; edge 10 blocks east
        assertTrue(host.hud().contains("R 10"));
        host.run("click 238 120");
        assertNull(host.client.screen);
        FlightEntity plane = null;
        for (int i = 0; i < 400 && plane == null; i++) {
            host.tick(1);
            for (Entity e : host.server.overworld().getAllEntities()) if (e instanceof FlightEntity f) plane = f;
        }
        assertNotNull(plane);
        host.tick(5);
        assertEquals(24.0, Math.hypot(plane.getX() - 40.5, plane.getZ() - 0.5), 0.05);
    }

    @Test
    void tileCacheKeepsTheNearestFiveHundredTwelveAndFindsNegativeOrigins() {
        MapTileCache.clear();
        int[] colors = new int[128 * 128];
        colors[127 * 128 + 127] = 0xFF123456;
        MapTileCache.storeTile(-256, -256, colors);
        assertEquals(0xFF123456, MapTileCache.sampleColor(-1.5, -1.5));
        for (int i = 0; i <= 512; i++) MapTileCache.storeTile(i * 256, 0, new int[128 * 128]);
        assertEquals(512, MapTileCache.tileCount());
        assertEquals(0, MapTileCache.sampleColor(-1.5, -1.5)); // the farthest from the newest went
    }

    @Test
    void requestsStayEightInFlightAndLapseAfterSixSecondsAndTheServerTakesEightAPlayer() throws InterruptedException {
        Host host = TestHost.get();
        host.run("join", "tick 20");
        MapTileCache.clear();
        Out.take();
        MapTileCache.requestTilesAround(0, 0, -600, -600, 600, 600); // 36 tiles in view
        MapTileCache.requestTilesAround(0, 0, -600, -600, 600, 600);
        assertEquals(8, MapTileCache.pendingCount());
        Thread.sleep(6100); // no reply yet: the requests lapse and go out again
        MapTileCache.requestTilesAround(0, 0, -600, -600, 600, 600);
        host.tick(25);
        assertTrue(Out.take().contains("Dev -> server: 16 ac130:map_request"));
        assertEquals(8, mapReplies(host));
        assertEquals(8, MapTileCache.tileCount());
        assertEquals(0, MapTileCache.pendingCount());

        // A client that asks for more than 8 at once gets 8.
        for (int i = 0; i < 10; i++) PacketDistributor.sendToServer(new MapDataPayload.MapRequestPayload(4096 + i * 256, 0));
        host.tick(25);
        assertEquals(16, mapReplies(host));
    }

    private static long mapReplies(Host host) {
        return host.serverPlayer().connection.sent().stream().filter(p -> p instanceof MapDataPayload).count();
    }
}
