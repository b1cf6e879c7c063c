package com.elmenix.ac130.core;

import com.elmenix.ac130.thermal.ThermalShaders;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types for the thermal heat substitution.
 *
 * <p>{@link #getThermalLayer()} is a single translucent layer drawn with a white texture.
 * {@link #getThermalEntity} returns an entity-format render type per texture that uses
 * the thermal shader.
 */
public class ThermalRenderTypes extends RenderType {

    /** Pure-white texture used by the thermal layer. */
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("ac130", "textures/entity/white.png");

    /**
     * Never called. Extending RenderType gives this class access to the protected create method
     * and shard constants used below.
     */
    private ThermalRenderTypes() {
        super("ac130_dummy", DefaultVertexFormat.POSITION,
                VertexFormat.Mode.QUADS, 0, false, false, () -> {}, () -> {});
    }

    /**
     * Thermal layer render type: NEW_ENTITY format, translucent emissive entity shader,
     * white texture, translucent blending and no culling.
     */
    private static final RenderType THERMAL_LAYER = create(
            "ac130_thermal",
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            256,
            false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(WHITE_TEXTURE, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .createCompositeState(false));

    /**
     * Always the same instance, so all heat geometry shares one buffer.
     */
    public static RenderType getThermalLayer() {
        return THERMAL_LAYER;
    }

    /**
     * Shader state for the entity render types. Uses
     * {@link ThermalShaders#getThermalShader()} and falls back to the vanilla entity
     * cutout shader if the thermal shader is unavailable. The shader is resolved each
     * time the state is set up; the same shard is shared by every entity texture.
     */
    private static final RenderStateShard.ShaderStateShard entityShader =
            new RenderStateShard.ShaderStateShard(() -> {
                // Resolved at every setup rather than once, so a shader that becomes available
                // later is picked up without rebuilding the render types.
                ShaderInstance s = ThermalShaders.getThermalShader();
                // The fallback keeps the state from ever holding a null shader.
                if (s == null) s = GameRenderer.getRendertypeEntityCutoutShader();
                return s;
            });

    /**
     * One render type per texture, created on first request. Entries are never removed, so the map
     * grows with the number of distinct textures.
     */
    private static final Map<ResourceLocation, RenderType> entityLayerCache =
            new ConcurrentHashMap<>();

    public static RenderType getThermalEntity(ResourceLocation texture) {
        // Every entry shares the name "ac130_entity" and differs only in its texture state. Unlike
        // the thermal layer it is opaque (NO_TRANSPARENCY).
        return entityLayerCache.computeIfAbsent(texture, tex -> create(
                "ac130_entity",
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                256,
                false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(entityShader)
                        .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .createCompositeState(false)));
    }
}
