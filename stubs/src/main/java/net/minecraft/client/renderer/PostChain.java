// Stand-in for net.minecraft.client.renderer.PostChain (Minecraft 1.21.1): reads a post-effect JSON and its programs through the resource provider; processing draws nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceLocation location;
    private final List<PostPass> passes = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textureManager, ResourceProvider resourceProvider, RenderTarget screenTarget, ResourceLocation location)
            throws IOException, JsonSyntaxException {
        this.screenTarget = screenTarget;
        this.location = location;
        this.screenWidth = screenTarget.width;
        this.screenHeight = screenTarget.height;
        JsonObject json = JsonParser.parseString(ShaderInstance.read(resourceProvider, location)).getAsJsonObject();
        // Only each pass's program name is read; the real chain also builds its targets, pass
        // inputs and outputs, and uniforms.
        try {
            if (json.has("passes"))
                for (JsonElement pass : json.getAsJsonArray("passes"))
                    passes.add(new PostPass(resourceProvider, pass.getAsJsonObject().get("name").getAsString()));
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Only stores the size; the real chain also resizes its targets and passes.
     */
    public void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void process(float partialTick) {
        for (PostPass pass : passes) pass.process(partialTick);
    }

    public String getName() { return location.toString(); }

    @Override
    public void close() {
        passes.forEach(PostPass::close);
        passes.clear();
    }
}
