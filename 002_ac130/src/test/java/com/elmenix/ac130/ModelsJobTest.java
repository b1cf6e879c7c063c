/*
 * Checks how the plane and missile models are drawn on the shared test host. The first test flies
 * a plane through scripted input and records the vertices drawn under entity_solid in one frame.
 * It then shows that a plane owned by another player adds exactly that count, while the local
 * player's own plane adds nothing. The second test writes .acm files into the test's classpath
 * folder with mesh and resets the cached ElmenixModel2 and MissileModel so they reload. It checks
 * quad counts, bounds, textures and drawn vertices, then deletes the files and resets both caches.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.elmenix.ac130.core.BallisticEffects;
import com.elmenix.ac130.core.ElmenixModel2;
import com.elmenix.ac130.core.FlightEntity;
import com.elmenix.ac130.core.MissileModel;
import com.elmenix.ac130.core.SpawnPayload;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import standin.Host;

/** Job: plane and missile models (ElmenixRenderer, the built-in ElmenixModel, ElmenixModel2 / MissileModel from .acm meshes). */
class ModelsJobTest {

    /** Vertices the built-in model (render type entity_solid) drew in one frame. */
    private static long builtInVertices(Host host) {
        // Renders one frame at partial tick 1.0 and reads the buffer source's per-type tally,
        // giving 0 when nothing used entity_solid.
        host.client.renderFrame(1.0f);
        return host.client.renderBuffers().bufferSource().drawnVerticesByType().getOrDefault("entity_solid", 0L);
    }

    /**
     * Puts the beacon item in the owner's selected slot, then handles a SpawnPayload as if owner
     * sent it. Only the first payload value varies, taken from x.
     */
    private static void spawnPlane(ServerPlayer owner, double x) {
        owner.getInventory().items.set(owner.getInventory().selected,
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("ac130:elmenix_beacon"))));
        SpawnPayload.handle(new SpawnPayload(x, 80, 30, 0.0f, 0.05, 8), () -> owner);
    }

    @Test
    void anotherPlayersPlaneIsDrawnFromTheBuiltInModelAndTheOwnIsSkipped() {
        Host host = TestHost.get();
        // The intro plane (no .acm here) is the built-in model.
        host.run("join", "tick", "use", "tick", "press 2", "click 213 120", "click 243 120", "click 243 120", "tick 20");
        // The reference count: one plane drawn by the built-in model.
        long onePlane = builtInVertices(host);
        assertTrue(onePlane > 0);
        // After leaving and rejoining, no plane remains to draw, so the count is zero.
        host.run("leave", "join", "tick");
        assertEquals(0, builtInVertices(host));

        ServerPlayer other = (ServerPlayer) host.summon("player", 0.5, 64, 40.5, "Other");
        spawnPlane(other, 6.5);
        host.tick(2);
        // Exactly one FlightEntity is known to the client within 100 blocks of the player's box.
        assertEquals(1, host.client.level.getEntitiesOfClass(FlightEntity.class, host.client.player.getBoundingBox().inflate(100)).size());
        assertEquals(onePlane, builtInVertices(host));

        // Our own plane is on the client too, but its renderer skips it.
        spawnPlane(host.serverPlayer(), -5.5);
        host.tick(2);
        // Both planes are on the client, yet the drawn count stays at one plane's worth.
        assertEquals(2, host.client.level.getEntitiesOfClass(FlightEntity.class, host.client.player.getBoundingBox().inflate(100)).size());
        assertEquals(onePlane, builtInVertices(host));
        // The other player is removed and the session ends, so later tests on the shared host
        // start clean.
        host.server.removePlayer(other);
        host.run("tick 2", "leave");
    }

    /**
     * Layout: an int submesh count; for each submesh an int triangle count, triangles × 24 floats
     * and an int material; then the bounds floats. Float values follow i % 9 offset by the submesh
     * index. For {2, 1}: 4 + (4 + 192 + 4) + (4 + 96 + 4) + 24 = 332 bytes.
     */
    private static byte[] mesh(int[] triangles, int[] materials, float[] bounds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(triangles.length);
        for (int m = 0; m < triangles.length; m++) {
            out.writeInt(triangles[m]);
            for (int i = 0; i < triangles[m] * 24; i++) out.writeFloat(i % 9 + m);
            out.writeInt(materials[m]);
        }
        for (float b : bounds) out.writeFloat(b);
        return bytes.toByteArray();
    }

    @Test
    void meshesWrittenByTheTestLoadThroughMeshDecoderIntoBothModels() throws Exception {
        Host host = TestHost.get();
        host.run("join", "tick");
        // On this test's own classpath, which the resource manager answers from.
        Path root = Path.of(ModelsJobTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path models = root.resolve("assets/ac130/models");
        Files.createDirectories(models);
        Path plane = models.resolve("elmenix.acm");
        Path missile = models.resolve("missile.acm");
        // Gives a frame missile effects to draw even before any model exists.
        BallisticEffects.aimMissile(7, new Vec3(0.5, 70, 20.5), new Vec3(0, -1, 0));
        host.client.renderFrame(1.0f);
        long withoutMesh = BufferUploader.drawnVertices();
        // 6 × 4 + 9 × 8 = 96 vertices from the flare alone.
        assertEquals(6 * 4 + 9 * 8, withoutMesh); // no missile model, only its screen flare (6 glows, 9 bursts)
        try {
            // Bounds: minX, minY, minZ, maxX, maxY, maxZ. Material 1 is the wing, 9 is out of range (the body).
            Files.write(plane, mesh(new int[] {2, 1}, new int[] {1, 9}, new float[] {-3, -1, -10, 3, 4, 40}));
            Files.write(missile, mesh(new int[] {3, 5}, new int[] {4, 0}, new float[] {0, 0, 0, 1, 1, 1}));
            // Both caches are cleared so the next getInstance reads the files just written.
            ElmenixModel2.reset();
            MissileModel.reset();

            ElmenixModel2 model = ElmenixModel2.getInstance();
            assertNotNull(model);
            // 2 + 1 triangles give 3 quads.
            assertEquals(3, model.getQuadCount());
            float s = ElmenixModel2.SCALE;
            assertEquals(-1 * s, model.getMinY());
            assertEquals(4 * s, model.getMaxY());
            assertEquals(-10 * s, model.getMinZ());
            assertEquals(50 * s, model.getDepth(), 1e-4);
            // Counters are reset so the next assertion counts only this model's draw.
            BufferUploader.resetCounts();
            model.render(new PoseStack(), host.client.renderBuffers().bufferSource(), 0xF000F0);
            assertEquals(3 * 4, BufferUploader.drawnVertices()); // each triangle as a quad, from vertex buffers
            var textures = host.client.getTextureManager();
            assertTrue(textures.has(ResourceLocation.parse("ac130:textures/entity/elmenix/wing.png")));
            assertTrue(textures.has(ResourceLocation.parse("ac130:textures/entity/elmenix/body.png")));
            assertFalse(textures.has(ResourceLocation.parse("ac130:textures/entity/elmenix/glass.png")));

            // The missile keeps its first submesh only, and BallisticEffects now draws it in flight.
            assertEquals(3, MissileModel.getInstance().getQuadCount());
            host.client.renderFrame(1.0f);
            // The same frame as before plus 3 quads × 4 vertices.
            assertEquals(withoutMesh + 3 * 4, BufferUploader.drawnVertices());
        } finally {
            Files.deleteIfExists(plane);
            Files.deleteIfExists(missile);
            // Walks up from models toward root and deletes each directory while it is empty. It
            // stops at the first one still holding entries, so other assets survive, and it never
            // deletes root.
            for (Path dir = models; dir.getNameCount() > root.getNameCount(); dir = dir.getParent()) {
                try (var left = Files.list(dir)) {
                    if (left.findAny().isPresent()) break;
                }
                Files.delete(dir);
            }
            // Reset after the files are gone, so the cached models do not reach other tests and
            // getInstance returns null.
            ElmenixModel2.reset();
            MissileModel.reset();
            BallisticEffects.clear();
        }
        assertNull(ElmenixModel2.getInstance());
        host.run("leave");
    }
}
