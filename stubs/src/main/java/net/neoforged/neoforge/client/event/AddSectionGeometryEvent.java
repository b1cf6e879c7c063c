// Stand-in for net.neoforged.neoforge.client.event.AddSectionGeometryEvent (NeoForge 21.1): posted when a section is rebuilt; collects extra geometry renderers.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class AddSectionGeometryEvent extends Event {
    private final List<AdditionalSectionRenderer> additionalRenderers = new ArrayList<>();
    private final BlockPos sectionOrigin;
    private final Level level;

    public AddSectionGeometryEvent(BlockPos sectionOrigin, Level level) {
        this.sectionOrigin = sectionOrigin;
        this.level = level;
    }

    public void addRenderer(AdditionalSectionRenderer renderer) { additionalRenderers.add(renderer); }

    /** Host: the renderers listeners added, run when the section's geometry is built. */
    public List<AdditionalSectionRenderer> getAdditionalRenderers() { return additionalRenderers; }

    public BlockPos getSectionOrigin() { return sectionOrigin; }

    public Level getLevel() { return level; }

    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render(SectionRenderingContext context);
    }

    public static final class SectionRenderingContext {
        private final Function<RenderType, VertexConsumer> getOrCreateLayer;
        private final BlockAndTintGetter region;
        private final PoseStack poseStack;

        public SectionRenderingContext(Function<RenderType, VertexConsumer> getOrCreateLayer, BlockAndTintGetter region, PoseStack poseStack) {
            this.getOrCreateLayer = getOrCreateLayer;
            this.region = region;
            this.poseStack = poseStack;
        }

        public VertexConsumer getOrCreateChunkBuffer(RenderType renderType) { return getOrCreateLayer.apply(renderType); }

        public PoseStack getPoseStack() { return poseStack; }

        public BlockAndTintGetter getRegion() { return region; }
    }
}
