/*
 * Adds an entity render layer whose render call draws nothing, together with a static set of
 * entity ids that beginFrame clears and wasRendered queries.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * ThermalLayer — 不绘制任何内容的实体渲染层，并维护每帧已渲染实体 id 集合。
 */
public class ThermalLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {


    /**
     * 本帧已标记为已渲染的实体 id。
     */
    private static final IntSet renderedIds = new IntOpenHashSet();


    /**
     * Hands the parent renderer to RenderLayer; the layer keeps no per-instance state.
     */
    public ThermalLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    /**
     * 清除已渲染标记
     */
    public static void beginFrame() {
        // The set is static and shared by every layer instance, so this clears it for all entity
        // types at once; call it at the start of a frame, before any wasRendered query.
        renderedIds.clear();
    }

    /**
     * 检查实体 id 是否已被标记为已渲染
     */
    public static boolean wasRendered(int entityId) {
        // An int-keyed fastutil set, so the lookup does not box the id.
        return renderedIds.contains(entityId);
    }


    /**
     * The empty body is what makes this layer draw nothing for the entity.
     */
    public void render(PoseStack matrixStack, MultiBufferSource buffers,
                       int light, T livingEntity, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_6494_(PoseStack matrixStack, MultiBufferSource buffers, int light, T livingEntity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // This override is the entry point that RenderLayer exposes; it forwards every argument to
        // render, so the behaviour lives entirely in render.
        render(matrixStack, buffers, light, livingEntity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
    }
}
