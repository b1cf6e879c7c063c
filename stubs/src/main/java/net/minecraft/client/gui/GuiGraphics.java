// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.21.1): draws nothing, records the strings drawn and counts fills and blits.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

public class GuiGraphics {
    /** One string drawn: its text and where it landed on screen (the pose applied), in GUI pixels. */
    public record DrawnText(String text, int x, int y, int color) {
        @Override public String toString() { return x + "," + y + " " + text; }
    }

    /** One rectangle filled: its corners on screen (the pose applied), in GUI pixels, and its colour. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> drawnText = new ArrayList<>();
    private final List<ResourceLocation> blitTextures = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }

    public void flush() { bufferSource.endBatch(); }

    public void drawManaged(Runnable drawer) {
        drawer.run();
        flush();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { recordFill(x1, y1, x2, y2, color); }
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) { recordFill(x1, y1, x2, y2, colorFrom); }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blitTextures.add(texture);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        record(text, x, y, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        record(text.toString(), x, y, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    private void recordFill(int x1, int y1, int x2, int y2, int color) {
        Vector3f a = pose.last().pose().transformPosition(x1, y1, 0.0F, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x2, y2, 0.0F, new Vector3f());
        fills.add(new Fill(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color));
    }

    private void record(String text, int x, int y, int color) {
        Vector3f p = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        drawnText.add(new DrawnText(text, Math.round(p.x), Math.round(p.y), color));
    }

    /** Host: every string drawn through this GuiGraphics, in order. */
    public List<DrawnText> drawnText() { return Collections.unmodifiableList(drawnText); }
    /** Host: number of fill / fillGradient calls. */
    public int fillCount() { return fills.size(); }
    /** Host: every fill / fillGradient (its first colour), in order. */
    public List<Fill> fills() { return Collections.unmodifiableList(fills); }
    /** Host: number of blit calls. */
    public int blitCount() { return blitTextures.size(); }
    /** Host: the texture of every blit, in order. */
    public List<ResourceLocation> blitTextures() { return Collections.unmodifiableList(blitTextures); }
}
