package com.elmenix.ac130.core;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a {@link MultiBufferSource} for thermal rendering. Shadow and glint render types
 * are dropped, render types without a NORMAL attribute pass through unchanged, and the
 * rest are redirected to the {@link ThermalRenderTypes} render types through a
 * {@link HeatVertexConsumer}, which writes the heat value into the <em>green</em> channel
 * of the vertex color.
 */
public class ThermalBufferSource implements MultiBufferSource {

    private final MultiBufferSource delegate;
    private final float heat;
    private final boolean filterNonBody;

    /**
     * Default mode ({@code filterNonBody} is false).
     */
    public ThermalBufferSource(MultiBufferSource delegate, float heat) {
        this(delegate, heat, false);
    }

    /**
     * @param filterNonBody when true, render types with a {@code minecraft:textures} entity
     *   texture keep that texture on the thermal entity render type and every other render
     *   type with normals goes to the thermal layer; while {@link SuspendCounter} reports a
     *   suspension, requests go straight to the wrapped source.
     */
    public ThermalBufferSource(MultiBufferSource delegate, float heat, boolean filterNonBody) {
        this.delegate = delegate;
        this.heat = heat;
        this.filterNonBody = filterNonBody;
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // Every routing rule below matches substrings of the render type's string form, so the
        // order of the checks decides which rule wins when a name matches several.
        String name = renderType.toString();

        // Shadow render types are redirected to the null sink so they vanish.
        if (name.contains("shadow")) return NullVertexConsumer.INSTANCE;

        // Surfaces that lack a NORMAL vertex attribute keep their original render type.
        if (!renderType.format().getElements().contains(VertexFormatElement.NORMAL)) {
            // Types without normals pass through in both modes, before the mode check, so a
            // suspension never affects them.
            return delegate.getBuffer(renderType);
        }

        if (filterNonBody) {
            // This check comes after the shadow check, so shadows are still dropped while
            // suspended.
            if (SuspendCounter.isSuspended()) return delegate.getBuffer(renderType);
            if (name.contains("glint")) return NullVertexConsumer.INSTANCE;
            // Only NEW_ENTITY types are redirected, because the thermal entity type also uses
            // NEW_ENTITY and the caller's vertices must match its layout.
            if (name.contains("minecraft:textures") && renderType.format() == DefaultVertexFormat.NEW_ENTITY) {
                ResourceLocation tex = parseTexture(name);
                if (tex != null) {
                    VertexConsumer vc = delegate.getBuffer(ThermalRenderTypes.getThermalEntity(tex));
                    return new HeatVertexConsumer(vc, heat);
                }
            }
            // Reached both by textureless types and by texture names that could not be parsed.
            VertexConsumer vc = delegate.getBuffer(ThermalRenderTypes.getThermalLayer());
            return new HeatVertexConsumer(vc, heat);
        }

        // Default mode: glint is dropped, armor textures keep their texture on the thermal
        // entity render type, other minecraft:textures render types are dropped.
        if (name.contains("glint")) return NullVertexConsumer.INSTANCE;
        // An armor texture in another vertex format, or one that fails to parse, falls through to
        // the next check and is dropped.
        if (name.contains("models/armor/") && renderType.format() == DefaultVertexFormat.NEW_ENTITY) {
            ResourceLocation tex = parseTexture(name);
            if (tex != null) {
                VertexConsumer vc = delegate.getBuffer(ThermalRenderTypes.getThermalEntity(tex));
                return new HeatVertexConsumer(vc, heat);
            }
        }
        if (name.contains("minecraft:textures")
                || name.contains("glint")) {
            return NullVertexConsumer.INSTANCE;
        }
        // Everything else goes through the thermal render type.
        VertexConsumer vc = delegate.getBuffer(ThermalRenderTypes.getThermalLayer());
        return new HeatVertexConsumer(vc, heat);
    }

    /**
     * Pulls the first {@code minecraft:textures/...png} resource location out of a
     * RenderType's toString output. Returns null if no texture is present.
     */
    private static ResourceLocation parseTexture(String renderTypeName) {
        int start = renderTypeName.indexOf("minecraft:textures/");
        if (start < 0) return null;
        int end = renderTypeName.indexOf(".png", start);
        if (end < 0) return null;
        // Adding 4 keeps ".png", so "...minecraft:textures/entity/a.png..." yields
        // "minecraft:textures/entity/a.png".
        String path = renderTypeName.substring(start, end + 4);
        // Split "namespace:path" manually.
        int colon = path.indexOf(':');
        // The colon always exists because the matched prefix contains one, so the namespace is
        // always "minecraft". A path with characters the constructor rejects throws, and is
        // reported as no texture.
        try {
            return ResourceLocation.fromNamespaceAndPath(
                    path.substring(0, colon), path.substring(colon + 1));
        } catch (Exception ignored) {
            return null;
        }
    }
}
