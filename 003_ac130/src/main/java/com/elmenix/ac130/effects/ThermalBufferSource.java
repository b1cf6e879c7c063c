/*
 * Wraps another buffer source and decides for each render type whether its vertices are dropped,
 * passed through unchanged, or sent to a thermal render type through a HeatVertexConsumer carrying
 * this source's heat. The choice relies on substrings of the render type's toString and on its
 * vertex format. Shadows are always dropped. With filterNonBody set, everything except glint is
 * redirected, unless SuspendDepth is active, in which case it passes through. Without it, only
 * armor textures and types naming no minecraft texture are redirected, and the rest is dropped.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * MultiBufferSource wrapper that redirects render requests to thermal RenderTypes.
 */
public class ThermalBufferSource implements MultiBufferSource {
    private final MultiBufferSource delegate;
    private final float heat;
    /**
     * When true, m_6299_ takes the body branch; the two-argument constructor sets it false.
     */
    private final boolean filterNonBody;

    public ThermalBufferSource(MultiBufferSource delegate, float heat) {
        this(delegate, heat, false);
    }

    public ThermalBufferSource(MultiBufferSource delegate, float heat, boolean filterNonBody) {
        this.delegate = delegate;
        this.heat = heat;
        this.filterNonBody = filterNonBody;
    }

    @Override
    public VertexConsumer m_6299_(RenderType rt) {
        // The string form is the only source for shadow, glint, armor and texture matching, so
        // every check below depends on its text.
        String blockName = rt.toString();
        // 阴影直接丢弃
        if (blockName.contains("shadow")) {
            return NullVertexConsumer.INSTANCE;
        }

        // 顶点格式缺少该元素时原样交给下游
        if (!rt.m_110508_().m_86023_().contains(DefaultVertexFormat.f_85809_)) {
            return this.delegate.m_6299_(rt);
        }

        if (this.filterNonBody) {
            // While SuspendDepth is active, body filtering is off and every request goes straight
            // to the delegate.
            if (SuspendDepth.isActive()) {
                return this.delegate.m_6299_(rt);
            }
            if (blockName.contains("glint")) {
                return NullVertexConsumer.INSTANCE;
            }
            // A per-texture thermal type is used only for the f_85812_ format with a parsable
            // path; anything else falls back to the shared white-texture layer.
            if (blockName.contains("minecraft:textures")
                && rt.m_110508_() == DefaultVertexFormat.f_85812_) {
                ResourceLocation tex = parseTexture(blockName);
                if (tex != null) {
                    VertexConsumer inner = this.delegate.m_6299_(ThermalRenderTypes.getThermalEntity(tex));
                    return new HeatVertexConsumer(inner, this.heat);
                }
            }
            VertexConsumer inner = this.delegate.m_6299_(ThermalRenderTypes.getThermalLayer());
            return new HeatVertexConsumer(inner, this.heat);
        }

        // ==================== A. Armor textures ====================
        if (blockName.contains("glint")) {
            return NullVertexConsumer.INSTANCE;
        }
        if (blockName.contains("models/armor/")
            && rt.m_110508_() == DefaultVertexFormat.f_85812_) {
            ResourceLocation tex = parseTexture(blockName);
            if (tex != null) {
                VertexConsumer inner = this.delegate.m_6299_(ThermalRenderTypes.getThermalEntity(tex));
                return new HeatVertexConsumer(inner, this.heat);
            }
        }

        // ==================== B. Everything without a minecraft:textures texture uses the thermal layer ====================
        if (!blockName.contains("minecraft:textures")
            && !blockName.contains("glint")) {
            VertexConsumer inner = this.delegate.m_6299_(ThermalRenderTypes.getThermalLayer());
            return new HeatVertexConsumer(inner, this.heat);
        }
        // Reached by types that name a minecraft texture but are not armor in the f_85812_ format;
        // their geometry is discarded.
        return NullVertexConsumer.INSTANCE;
    }


    /**
     * 从 toString() 中提取以 minecraft:textures/ 开头、.png 结尾的 ResourceLocation
     * 例：minecraft:textures/entity/creeper/creeper.png
     */
    private static ResourceLocation parseTexture(String text) {
        // Example: for "...minecraft:textures/entity/a.png..." the substring runs from the prefix
        // to 4 characters past ".png" and splits at the first colon into namespace minecraft and
        // path textures/entity/a.png.
        int prefixIdx = text.indexOf("minecraft:textures/");
        if (prefixIdx < 0) return null;
        int pngIdx = text.indexOf(".png", prefixIdx);
        if (pngIdx < 0) return null;

        String texString = text.substring(prefixIdx, pngIdx + 4);
        int colon = texString.indexOf(':');
        try {
            // Characters that the ResourceLocation constructor rejects make it throw; this is
            // mapped to null, and the caller then skips the per-texture type.
            return new ResourceLocation(texString.substring(0, colon), texString.substring(colon + 1));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A stateless sink: every vertex call is accepted and chained back to itself, so dropped
     * geometry reaches nothing downstream.
     */
    enum NullVertexConsumer implements VertexConsumer
    {
        INSTANCE;

        public VertexConsumer m_5483_(double pX, double pY, double pZ) {
            return this;
        }

        public VertexConsumer m_6122_(int pRed, int pGreen, int pBlue, int pAlpha) {
            return this;
        }

        public VertexConsumer m_7421_(float pU, float pV) {
            return this;
        }

        public VertexConsumer m_7122_(int pU, int pV) {
            return this;
        }

        public VertexConsumer m_7120_(int pU, int pV) {
            return this;
        }

        public VertexConsumer m_5601_(float pNormalX, float pNormalY, float pNormalZ) {
            return this;
        }

        public void m_5752_() {
        }

        public void m_7404_(int pRed, int pGreen, int pBlue, int pAlpha) {
        }

        public void m_141991_() {
        }

        @Override
        public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {

        }
    }
}
