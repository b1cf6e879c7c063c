/*
 * Builds the render types used for thermal drawing: one shared type with a fixed white texture,
 * and per-texture types cached by location. Both use the same vertex format, quad mode, buffer
 * size 256 and most of the same state shards; they differ in their shader shard and in the shard
 * passed to m_110685_. Extending RenderType gives these static builders access to its protected
 * shard constants such as f_110110_.
 */
package com.elmenix.ac130.effects;

import com.elmenix.ac130.thermal.ThermalShaders;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Custom RenderTypes for thermal vision.
 */
public class ThermalRenderTypes extends RenderType {

    /**
     * Bound by the shared layer, so any geometry routed there samples this texture in place of its
     * own.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("ac130", "textures/entity/white.png");

    /**
     * Shared thermal RenderType using the white texture.
     */
    private static final RenderType THERMAL_LAYER = RenderType.m_173215_(
            "ac130_thermal",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_234323_)
                    .m_173290_(new RenderStateShard.TextureStateShard(WHITE_TEXTURE, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(f_110119_)
                    .m_110691_(false)
    );

    /**
     * Thermal shader, falling back to GameRenderer.m_172664_() when it is unavailable.
     */
    private static final RenderStateShard.ShaderStateShard THERMAL_SHADER =
            new RenderStateShard.ShaderStateShard(() -> {
                // Resolved through a supplier rather than once at class load, so a thermal shader
                // that becomes available later is picked up; until then the fallback is used.
                ShaderInstance shader = ThermalShaders.getThermalShader();
                return shader != null ? shader : GameRenderer.m_172664_();
            });

    /**
     * Thermal RenderTypes cached per texture.
     */
    private static final Map<ResourceLocation, RenderType> ENTITY_CACHE = new HashMap<>();

    /**
     * Required by the RenderType superclass; its setup and clear runnables do nothing.
     */
    private ThermalRenderTypes() {
        super("ac130_dummy", DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 0, false, false,
                () -> {
                }, () -> {
        });
    }

    /**
     * Returns the shared thermal RenderType.
     */
    public static RenderType getThermalLayer() {
        // The same instance on every call, so all geometry routed here lands in one buffer.
        return THERMAL_LAYER;
    }

    public static RenderType getThermalEntity(ResourceLocation texture) {
        // computeIfAbsent builds one type per distinct texture and returns that instance
        // afterwards. The map is a plain HashMap without locking, and entries are never removed,
        // so it grows with each new texture.
        return ENTITY_CACHE.computeIfAbsent(texture, id ->

                RenderType.m_173215_(
                        "ac130_entity",
                        DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.QUADS,
                        256,
                        false, true,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(THERMAL_SHADER)
                                .m_173290_(new RenderStateShard.TextureStateShard(id, false, false))
                                .m_110685_(f_110134_)
                                .m_110661_(f_110110_)
                                .m_110671_(f_110152_)
                                .m_110677_(f_110154_)
                                .m_110669_(f_110119_)
                                .m_110691_(false)
                )
        );
    }
}
