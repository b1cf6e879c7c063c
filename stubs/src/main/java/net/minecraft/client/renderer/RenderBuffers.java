// Stand-in for net.minecraft.client.renderer.RenderBuffers (Minecraft 1.21.1): holds the main counting buffer source.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
