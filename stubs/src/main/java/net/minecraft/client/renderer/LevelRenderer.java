// Stand-in for net.minecraft.client.renderer.LevelRenderer (Minecraft 1.21.1 + NeoForge hooks): dirty sections rebuilt via AddSectionGeometryEvent, entities via the dispatcher, RenderLevelStageEvent stages; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final Set<Long> dirtySections = new LinkedHashSet<>();
    private final Map<Long, Map<RenderType, BufferBuilder>> sectionGeometry = new HashMap<>();
    private int allChangedCount;
    private int renderTick;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A new level (or none): what was built for the old one is dropped. */
    public void setLevel(ClientLevel level) {
        dirtySections.clear();
        sectionGeometry.clear();
    }

    /** Every section of the loaded chunks is to be rebuilt. */
    public void allChanged() {
        allChangedCount++;
        ClientLevel level = minecraft.level;
        if (level == null) return;
        for (long key : level.getChunkSource().loadedChunkKeys()) setChunkDirty(level, (int) key, (int) (key >> 32));
    }

    /** A chunk arrived or changed as a whole: all its sections are rebuilt. */
    public void setChunkDirty(Level level, int chunkX, int chunkZ) {
        for (int y = level.getMinBuildHeight() >> 4; y <= (level.getMaxBuildHeight() - 1) >> 4; y++) setSectionDirty(chunkX, y, chunkZ);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(sectionKey(sectionX, sectionY, sectionZ));
    }

    private static long sectionKey(int sectionX, int sectionY, int sectionZ) {
        return ((long) sectionX & 0x3FFFFFL) << 42 | ((long) sectionZ & 0x3FFFFFL) << 20 | ((long) sectionY & 0xFFFFFL);
    }

    /** Host: the extra geometry the section holding this block got at its last rebuild, by layer (empty when none). */
    public Map<RenderType, BufferBuilder> sectionGeometry(BlockPos pos) {
        return sectionGeometry.getOrDefault(sectionKey(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4), Map.of());
    }

    /** Host: the extra geometry of every built section, by layer. */
    public List<Map<RenderType, BufferBuilder>> allSectionGeometry() { return new ArrayList<>(sectionGeometry.values()); }

    /** Host: allChanged() calls so far. */
    public int allChangedCount() { return allChangedCount; }

    /** Rebuilds the dirty sections of loaded chunks: each posts AddSectionGeometryEvent and runs the renderers it collected. */
    public void compileSections(Level level) {
        if (dirtySections.isEmpty()) return;
        int minSection = level.getMinBuildHeight() >> 4;
        int maxSection = (level.getMaxBuildHeight() - 1) >> 4;
        List<Long> todo = new ArrayList<>(dirtySections);
        dirtySections.clear();
        for (long key : todo) {
            int x = (int) (key >> 42), z = (int) (key << 22 >> 42), y = (int) (key << 44 >> 44);
            if (y < minSection || y > maxSection || level.getChunkSource().getChunkNow(x, z) == null) continue;
            AddSectionGeometryEvent event = new AddSectionGeometryEvent(new BlockPos(x << 4, y << 4, z << 4), level);
            NeoForge.EVENT_BUS.post(event);
            Map<RenderType, BufferBuilder> layers = new HashMap<>();
            for (AddSectionGeometryEvent.AdditionalSectionRenderer renderer : event.getAdditionalRenderers())
                renderer.render(new AddSectionGeometryEvent.SectionRenderingContext(
                        type -> layers.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format())), level, new PoseStack()));
            if (layers.isEmpty()) sectionGeometry.remove(key);
            else sectionGeometry.put(key, layers);
        }
    }

    /** One world pass: sections, entities (culled by the frustum, drawn via the dispatcher), then the stage events in order. */
    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f modelView, Matrix4f projection) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        renderTick++;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        compileSections(level);
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(modelView);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            if (!dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
            double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
            double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
            float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
            dispatcher.render(entity, x - cam.x, y - cam.y, z - cam.z, yaw, partialTick, poseStack, buffers, LightTexture.FULL_BRIGHT);
        }
        buffers.endBatch();
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, modelView, projection, renderTick, deltaTracker, camera,
                    frustum));
        }
        buffers.endBatch();
    }
}
