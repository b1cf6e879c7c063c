/*
 * Hooks into an entity renderer as a render layer that draws nothing, and holds one static set of
 * entity ids for the current frame. beginFrame() empties the set and wasRendered() checks whether
 * an id is in it.
 */
package com.elmenix.ac130.core;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Render layer that does NOT render anything. Keeps a per-frame set of entity ids that
 * {@link #beginFrame()} clears and {@link #wasRendered(int)} queries.
 */
public class ThermalEntityLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /**
     * Static, so one set is shared by every layer instance, whatever its type parameters.
     */
    private static final IntSet renderedEntities = new IntOpenHashSet();

    public ThermalEntityLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    public static void beginFrame() {
        renderedEntities.clear();
    }

    public static boolean wasRendered(int entityId) {
        return renderedEntities.contains(entityId);
    }

    /**
     * The body is empty, so adding this layer changes nothing drawn for the entity.
     */
    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float ageInTicks, float netHeadYaw, float headPitch, float partialTicks) {}
}
