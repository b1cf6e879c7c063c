// Stand-in for net.minecraft.client.renderer.PostPass (Minecraft 1.21.1): one program of a post chain; processing draws nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;

    /**
     * The real pass also takes input and output targets; here only the program name.
     */
    public PostPass(ResourceProvider resourceProvider, String name) throws IOException {
        this.effect = new EffectInstance(resourceProvider, name);
    }

    public void process(float partialTick) {}

    public EffectInstance getEffect() { return effect; }

    public String getName() { return effect.getName(); }

    @Override
    public void close() { effect.close(); }
}
