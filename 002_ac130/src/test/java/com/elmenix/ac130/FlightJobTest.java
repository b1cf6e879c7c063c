/*
 * Exercises whole gunship flights end to end on the shared test host: planning through key, click
 * and tick commands, then checking the server's plane, the client's camera, the packets queued on
 * the owner's connection and the output lines. The plane is found by scanning the overworld for a
 * FlightEntity, and most tests wait for it with awaitPlane after the intro. Tests that need a
 * config change rewrite the common config file, tick once so it is reloaded, and restore the old
 * text in a finally block. The after-each hook disconnects and ticks 20 times, so no plane or fade
 * carries into the next test.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.elmenix.ac130.client.MarkerHud;
import com.elmenix.ac130.core.Ac130CameraController;
import com.elmenix.ac130.core.CameraEntity;
import com.elmenix.ac130.core.FlightEntity;
import com.elmenix.ac130.core.MarkerSyncPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import standin.Host;
import standin.Out;

/** Job: a flight (intro, camera entity, spawn, orbit or route, markers and streaming around the plane, the endings). */
class FlightJobTest {
    private static final Host host = TestHost.get();

    @AfterEach
    void leave() {
        host.run("leave", "tick 20"); // the plane goes with its owner, a fade runs out
    }

    @Test
    void orbitFlightIsSpawnedFlownEndedAndRemoved() {
        host.run("join", "tick 5");
        Out.take();
        orbit(30); // centre on the player (0.5, 0.5), edge 60 blocks east
        host.tick(15);
        assertInstanceOf(CameraEntity.class, host.client.getCameraEntity(), "the intro views through the camera entity");
        // Packet count taken before the plane appears, so the later slice holds only what was sent
        // during this flight.
        int sentBefore = sent().size();
        FlightEntity plane = awaitPlane();
        List<String> out = Out.take();
        assertTrue(out.contains("sound started ac130:elmenix_intro"), out::toString);
        assertTrue(out.contains("Dev -> server: ac130:elmenix_spawn"), out::toString);
        // The edge point chosen 60 blocks east of x 0.5 gives x 60.5; the plane spawns there with
        // z unchanged.
        assertTrue(out.contains("entity added ac130:elmenix_plane #" + plane.getId() + " at 60.5 215.6 0.5"), "at spawn altitude: " + out);
        assertTrue(hand().isEmpty(), "the beacon is taken from a survival player");

        // Angle of the plane around the orbit centre before 80 more ticks are flown.
        double angle = Math.atan2(plane.getZ() - 0.5, plane.getX() - 0.5);
        host.tick(80);
        assertEquals(60.0, Math.hypot(plane.getX() - 0.5, plane.getZ() - 0.5), 1e-6);
        // 80 ticks at 0.25 blocks a tick cover 20 blocks of arc; on a 60-block radius that is 1/3
        // radian, negative for this direction.
        assertEquals(-80 * 0.25 / 60, Math.atan2(plane.getZ() - 0.5, plane.getX() - 0.5) - angle, 1e-6, "clockwise at flightSpeed");
        assertEquals(43.058, plane.getBank(1), 1e-3, "banked to the lead angle of speed 0.25 at radius 60");
        assertEquals(0.07 * 43.058, plane.getPitchDeg(1), 1e-3, "pitch follows the bank");
        FlightEntity copy = (FlightEntity) host.client.level.getEntity(plane.getId());
        assertEquals(FlightEntity.MODE_ORBIT, copy.getMode(), "the client's copy has the synced orbit");
        assertEquals(0.0, copy.position().distanceTo(plane.position()), 0.5, "and flies it in step");
        List<Object> streamed = sent().subList(sentBefore, sent().size());
        assertTrue(radii(streamed).contains(14), "cache radius: server view 10 (under render distance 12) + 4");
        // At least 80 chunk packets must reach the owner while the plane orbits.
        assertTrue(streamed.stream().filter(p -> p instanceof ClientboundLevelChunkWithLightPacket).count() >= 80);

        // The toggle key in flight sends the despawn request; two ticks are enough for the removal
        // and for the camera to return to the player.
        host.run("key toggle", "tick 2");
        out = Out.take();
        assertTrue(out.contains("Dev -> server: ac130:elmenix_despawn"), out::toString);
        assertTrue(out.contains("entity removed ac130:elmenix_plane #" + plane.getId()), out::toString);
        assertSame(host.client.player, host.client.getCameraEntity());
        assertNull(plane());
    }

    @Test
    void aRouteIsFlownInOrderAndEndsWithTheFade() {
        String config = setConfig("enabled", "true", "endAtRouteEnd", "true");
        try {
            host.run("join", "tick 5", "use", "tick 2");
            // start (0.5, 0.5), then (0.5, -79.5), then (80.5, -159.5)
            host.run("click 213 120", "click 213 80", "click 253 40", "press space");
            FlightEntity plane = awaitPlane();
            double[][] waypoints = {{0.5, -79.5}, {80.5, -159.5}};
            int reached = 0;
            int ticks = 0;
            // Capped at 2000 ticks, so a flight that never ends fails on the count instead of
            // hanging.
            while (Ac130CameraController.isActive() && ticks++ < 2000) {
                host.tick(1);
                // A waypoint counts once the plane is within 8 blocks of it, and only the next
                // unreached one is tested, which enforces the order.
                if (reached < 2 && Math.hypot(plane.getX() - waypoints[reached][0], plane.getZ() - waypoints[reached][1]) <= 8) reached++;
                assertFalse(reached == 0 && Math.hypot(plane.getX() - 80.5, plane.getZ() + 159.5) <= 8, "second waypoint before the first");
            }
            assertEquals(2, reached, "both waypoints, in order");
            assertFalse(Ac130CameraController.isActive(), "the flight ends at the end of the route");
            host.tick(2);
            assertTrue(Out.take().contains("entity removed ac130:elmenix_plane #" + plane.getId()));
            // The camera is back on the player after the fade.
            assertSame(host.client.player, host.client.getCameraEntity());
        } finally {
            restoreConfig(config);
        }
    }

    @Test
    void theTimeLimitEndsTheFlightAndCreativeKeepsTheBeacon() {
        String config = setConfig("enabled", "true", "timeLimitEnabled", "true", "totalSeconds", "5");
        try {
            host.run("join", "gamemode creative", "tick 5");
            orbit(30);
            FlightEntity plane = awaitPlane();
            assertEquals(1, hand().getCount(), "creative keeps the beacon");
            int ticks = 0;
            while (Ac130CameraController.isActive() && ticks < 300) {
                host.tick(1);
                ticks++;
            }
            // 5 seconds are 100 ticks; the window allows up to 15 more for the fade before the
            // controller stops.
            assertTrue(ticks >= 100 && ticks <= 115, "100 ticks of flight, then the fade: " + ticks);
            host.tick(2);
            assertTrue(plane.isRemoved());
        } finally {
            restoreConfig(config);
        }
    }

    @Test
    void markersListTheOwnerPlayersAndHostilesInRangeAndStreamedEntitiesFollowThePlane() {
        // Click 20 120 opens the coordinates entry; the X and Z boxes take 480 and 0.5 before
        // enter moves the map.
        host.run("join", "tick 5", "use", "tick 2", "click 20 120", "click 150 112", "type 480", "click 250 112", "type 0.5", "press enter"); // map centred on 480, 0.5
        // Orbit mode, centre at the map centre, edge 30 px east (60 blocks), and the repeated edge
        // click starts the flight.
        host.run("press 2", "click 213 120", "click 243 120", "click 243 120");
        FlightEntity plane = awaitPlane();
        Entity zombie = host.summon("minecraft:zombie", 480, 64, 0.5, null);
        Entity pig = host.summon("minecraft:pig", 482, 64, 0.5, null);
        // The far zombie and the pig are the entities expected to be left out of the markers.
        Entity farZombie = host.summon("minecraft:zombie", 900, 64, 0.5, null);
        ServerPlayer alex = (ServerPlayer) host.summon("player", 478, 64, 0.5, "Alex");
        try {
            host.tick(4);
            MarkerSyncPayload markers = null;
            // Keeps the last marker payload sent, which is the freshest list after four ticks.
            for (Object p : sent()) if (p instanceof MarkerSyncPayload m) markers = m;
            Map<Integer, Byte> types = new HashMap<>();
            for (var t : markers.targets()) types.put(t.id(), t.type());
            // the owner stands 420 blocks off, outside the 300-block box, and is listed all the same
            assertEquals(Map.of(host.serverPlayer().getId(), (byte) 0, alex.getId(), (byte) 1, zombie.getId(), (byte) 2), types);
            assertNotNull(host.client.level.getEntity(zombie.getId()), "streamed to the owner far beyond vanilla tracking");

            int shown = markerFills();
            host.run("key hostiles", "tick 1");
            // Each marker box is four fills, so hiding one hostile removes exactly four.
            assertEquals(shown - 4, markerFills(), "the hostiles key hides the zombie's box");
            // Toggled back so the hostile flag does not leak into later steps.
            host.run("key hostiles", "tick 1");

            int dyingFrom = sent().size();
            ((LivingEntity) zombie).setHealth(0);
            host.tick(2);
            // Only packets sent after the health drop are searched for the event.
            assertTrue(sent().subList(dyingFrom, sent().size()).stream().anyMatch(p -> p instanceof ClientboundEntityEventPacket e
                    && e.getEventId() == 3), "the streamed zombie's death is shown");

            int sentBefore = sent().size();
            host.run("key toggle", "tick 2");
            List<Integer> removed = new ArrayList<>();
            // Collects every entity id the server told the client to remove once the flight ended.
            for (Object p : sent().subList(sentBefore, sent().size())) if (p instanceof ClientboundRemoveEntitiesPacket r) removed.addAll(r.getEntityIds());
            assertTrue(removed.contains(zombie.getId()) && removed.contains(alex.getId()), removed::toString);
            assertTrue(plane.isRemoved());
            assertNull(host.client.level.getEntity(zombie.getId()));
        } finally {
            // Cleanup runs even on failure, since the summoned entities and the extra player would
            // otherwise stay in the shared host's world.
            for (Entity e : List.of(zombie, pig, farZombie)) e.discard();
            host.server.removePlayer(alex);
        }
    }

    @Test
    void streamingSendsAtMostSixteenChunksATickWithinTheClampedRadius() {
        host.client.options.renderDistance().set(2); // asks for 2, the streamer keeps at least 4
        try {
            // centre (0.5, -7.5), radius 60: the plane starts at (0.5, 52.5), in chunk (0, 3) for its first 60 ticks
            host.run("join", "tick 5", "use", "tick 2", "press 2", "click 213 116", "click 243 116", "click 243 116", "tick 20");
            List<Object> streamed = new ArrayList<>();
            Set<String> chunks = new HashSet<>();
            // Runs until 30 ticks have passed with the plane present, or 150 ticks in all.
            for (int i = 0, flown = 0; i < 150 && flown < 30; i++) {
                int from = sent().size();
                host.tick(1);
                int count = 0;
                for (Object p : sent().subList(from, sent().size())) {
                    streamed.add(p);
                    if (!(p instanceof ClientboundLevelChunkWithLightPacket c)) continue;
                    count++;
                    // Every chunk must lie in the disc of radius 4 around chunk (0, 3), checked as
                    // dx² + dz² ≤ 16.
                    assertTrue(c.getX() * c.getX() + (c.getZ() - 3) * (c.getZ() - 3) <= 16, "outside radius 4: " + c.getX() + "," + c.getZ());
                    chunks.add(c.getX() + "," + c.getZ());
                }
                // Streaming is rate limited: no tick may carry more than 16 chunk packets.
                assertTrue(count <= 16, "chunks in one tick: " + count);
                if (plane() != null) flown++;
            }
            // Chunks with dx² + dz² ≤ 16 number 9 + 2·7 + 2·7 + 2·5 + 2·1 = 49, counting the
            // columns dx = 0, ±1, ±2, ±3, ±4.
            assertEquals(49, chunks.size(), "every chunk of the radius-4 circle");
            assertEquals(List.of(8), radii(streamed).stream().distinct().toList(), "cache radius 4 + 4");
            host.run("key toggle", "tick 2");
            List<Integer> radii = radii(sent());
            // After the flight the last cache radius sent is 10, the server view distance seen in
            // the orbit test.
            assertEquals(10, radii.get(radii.size() - 1), "the player's own view distance again");
        } finally {
            // Restores the render distance the other tests run with.
            host.client.options.renderDistance().set(12);
        }
    }

    @Test
    void deathAndLogoutEndTheFlight() {
        host.run("join", "tick 5");
        orbit(30);
        FlightEntity plane = awaitPlane();
        // Killing the owner ends the flight within two ticks, removing the plane and returning the
        // camera.
        host.run("kill", "tick 2");
        assertFalse(Ac130CameraController.isActive());
        assertSame(host.client.player, host.client.getCameraEntity());
        assertTrue(plane.isRemoved());
        // Rejoins and flies again to check that logging out also removes the plane.
        host.run("leave", "join", "tick 5");
        orbit(30);
        plane = awaitPlane();
        host.run("leave", "tick 1");
        assertTrue(plane.isRemoved(), "the plane leaves with its owner");
    }

    /** Opens the planner with the beacon and starts an orbit around the map centre; the third click hands it on. */
    private static void orbit(int edgePixels) {
        // 213 is the map centre's x pixel; at 2 blocks a pixel, orbit(30) gives a 60-block radius.
        String edge = "click " + (213 + edgePixels) + " 120";
        host.run("use", "tick 2", "press 2", "click 213 120", edge, edge);
    }

    /** Ticks through the intro until the server has the plane. */
    private static FlightEntity awaitPlane() {
        // At most 150 ticks; plane() is called again after the loop so the assertion sees the
        // final state.
        for (int i = 0; i < 150 && plane() == null; i++) host.tick(1);
        assertNotNull(plane(), "no plane spawned");
        return plane();
    }

    private static FlightEntity plane() {
        // Returns the first FlightEntity found in the overworld, or null; the tests fly one plane
        // at a time.
        for (Entity e : host.server.overworld().getAllEntities()) if (e instanceof FlightEntity f) return f;
        return null;
    }

    private static ItemStack hand() {
        return host.serverPlayer().getItemInHand(InteractionHand.MAIN_HAND);
    }

    private static List<Object> sent() {
        // Every packet queued for the joined player, in order; tests slice it by a size taken
        // before an action.
        return host.serverPlayer().connection.sent();
    }

    private static List<Integer> radii(List<Object> packets) {
        List<Integer> out = new ArrayList<>();
        // Chunk cache radius values in the order they were sent.
        for (Object p : packets) if (p instanceof ClientboundSetChunkCacheRadiusPacket r) out.add(r.getRadius());
        return out;
    }

    /** The fills MarkerHud alone draws in one GUI frame (4 a marker box). */
    private static int markerFills() {
        GuiGraphics g = new GuiGraphics(host.client, host.client.renderBuffers().bufferSource());
        MarkerHud.onRenderGui(new RenderGuiEvent.Post(g, DeltaTracker.ONE));
        return g.fillCount();
    }

    /** Sets flightTime keys in the config file (the watcher reloads it on the next tick); returns the old text. */
    private static String setConfig(String... keyValues) {
        Path file = host.runDir.resolve("config/ac130-common.toml");
        try {
            String old = Files.readString(file);
            String text = old;
            for (int i = 0; i < keyValues.length; i += 2) {
                // Multiline pattern: replaces the rest of the first line that starts with the key
                // and " = ", keeping the indentation and the key through group 1.
                text = text.replaceFirst("(?m)^(\\s*" + keyValues[i] + " = ).*$", "$1" + keyValues[i + 1]);
            }
            Files.writeString(file, text);
            // One tick lets the file watcher load the new text before the test continues.
            host.tick(1);
            return old;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void restoreConfig(String text) {
        try {
            // Writes the saved text back and ticks once so the watcher reloads it.
            Files.writeString(host.runDir.resolve("config/ac130-common.toml"), text);
            host.tick(1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
