// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft 1.21.1 + NeoForge chunk layer ids): named vertex layouts with their state; toString like the real one.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private int chunkLayerId = -1;

    /**
     * The buffer size, affectsCrumbling and sortOnUpload are dropped; the real type keeps them
     * behind getters, and its buffer source sorts quads of sortOnUpload types before drawing.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false,
            CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_SOLID_SHADER).setTextureState(BLOCK_SHEET_MIPPED)
                    .createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false,
            CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_CUTOUT_MIPPED_SHADER).setTextureState(BLOCK_SHEET_MIPPED)
                    .createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false,
            CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_CUTOUT_SHADER).setTextureState(BLOCK_SHEET)
                    .createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true,
            CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_TRANSLUCENT_SHADER).setTextureState(BLOCK_SHEET_MIPPED)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));
    /**
     * The real list also holds tripwire as a fifth layer, so chunk layer ids here run only from 0
     * to 3.
     */
    private static final List<RenderType> CHUNK_BUFFER_LAYERS = List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT);

    static {
        for (int i = 0; i < CHUNK_BUFFER_LAYERS.size(); i++) CHUNK_BUFFER_LAYERS.get(i).chunkLayerId = i;
    }

    private static final Function<ResourceLocation, RenderType> ENTITY_SOLID = memoize(texture -> create("entity_solid",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_SOLID_SHADER).setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(NO_TRANSPARENCY).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = memoize(texture -> create("entity_cutout_no_cull",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER).setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(NO_TRANSPARENCY).setCullState(NO_CULL).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                    .createCompositeState(true)));
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = memoize(texture -> create("entity_translucent",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER).setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                    .createCompositeState(true)));
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_EMISSIVE = memoize(texture -> create(
            "entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER).setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).setOverlayState(OVERLAY).createCompositeState(true)));

    private static Function<ResourceLocation, RenderType> memoize(Function<ResourceLocation, RenderType> factory) {
        Map<ResourceLocation, RenderType> cache = new ConcurrentHashMap<>();
        return texture -> cache.computeIfAbsent(texture, factory);
    }

    public static RenderType solid() { return SOLID; }

    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType translucent() { return TRANSLUCENT; }

    public static RenderType entitySolid(ResourceLocation texture) { return ENTITY_SOLID.apply(texture); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return ENTITY_CUTOUT_NO_CULL.apply(texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return ENTITY_TRANSLUCENT.apply(texture); }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return ENTITY_TRANSLUCENT_EMISSIVE.apply(texture); }

    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return create("energy_swirl", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder()
                .setShaderState(RENDERTYPE_ENERGY_SWIRL_SHADER).setTextureState(new TextureStateShard(texture, false, false))
                .setTransparencyState(ADDITIVE_TRANSPARENCY).setCullState(NO_CULL).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                .createCompositeState(false));
    }

    /** Draws a finished batch with this type's state set up (the draw is only counted). */
    public void draw(MeshData mesh) {
        setupRenderState();
        try {
            BufferUploader.drawWithShader(mesh);
        } finally {
            clearRenderState();
        }
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int getChunkLayerId() { return chunkLayerId; }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() { return "RenderType[" + name + ":" + state + "]"; }
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        private final boolean affectsOutline;

        private CompositeState(List<RenderStateShard> states, boolean affectsOutline) {
            this.states = states;
            this.affectsOutline = affectsOutline;
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        @Override
        public String toString() { return "CompositeState[" + states + ", outlineProperty=" + (affectsOutline ? "affects_outline" : "none") + "]"; }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;

            CompositeStateBuilder() {}

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) { textureState = state; return this; }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) { shaderState = state; return this; }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) { transparencyState = state; return this; }

            public CompositeStateBuilder setCullState(CullStateShard state) { cullState = state; return this; }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) { lightmapState = state; return this; }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) { overlayState = state; return this; }

            public CompositeStateBuilder setLayeringState(LayeringStateShard state) { layeringState = state; return this; }

            public CompositeState createCompositeState(boolean affectsOutline) {
                // Only seven shards; the real state also holds depth test, output target,
                // texturing, write mask, line and colour logic, and its outline property has a
                // third value, is_outline.
                return new CompositeState(List.of(textureState, shaderState, transparencyState, cullState, lightmapState, overlayState,
                        layeringState), affectsOutline);
            }
        }
    }
}
