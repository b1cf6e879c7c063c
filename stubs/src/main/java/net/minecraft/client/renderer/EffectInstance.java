// Stand-in for net.minecraft.client.renderer.EffectInstance (Minecraft 1.21.1): a post-processing program loaded from shaders/program/<name>.json; uniforms take values and draw nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.shaders.AbstractUniform;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class EffectInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();

    public EffectInstance(ResourceProvider resourceProvider, String name) throws IOException {
        this.name = name;
        JsonObject json = ShaderInstance.readProgram(resourceProvider, ResourceLocation.parse(name), "shaders/program/");
        // Only uniform names are read and no shader is compiled; Minecraft also reads uniform
        // types and default values and builds the program.
        if (json.has("uniforms"))
            for (JsonElement uniform : json.getAsJsonArray("uniforms"))
                uniforms.put(uniform.getAsJsonObject().get("name").getAsString(), new AbstractUniform());
    }

    public AbstractUniform safeGetUniform(String name) { return uniforms.getOrDefault(name, DUMMY_UNIFORM); }

    public String getName() { return name; }

    @Override
    public void close() {}
}
