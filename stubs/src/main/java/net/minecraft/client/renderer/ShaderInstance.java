// Stand-in for net.minecraft.client.renderer.ShaderInstance (Minecraft 1.21.1): a core shader; loading reads its JSON and sources through the resource provider (fails honestly when absent).
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat) throws IOException {
        this.name = shaderLocation.getNamespace().equals("minecraft") ? shaderLocation.getPath() : shaderLocation.toString();
        this.vertexFormat = vertexFormat;
        // Only reads the program JSON and checks that both source files exist; Minecraft also
        // compiles and links the shaders and sets up uniforms and samplers.
        readProgram(resourceProvider, shaderLocation, "shaders/core/");
    }

    /** A built-in shader (the game's own, always present). */
    ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    /** Reads {@code <dir><path>.json} and checks its vertex and fragment sources exist. */
    static JsonObject readProgram(ResourceProvider provider, ResourceLocation id, String dir) throws IOException {
        ResourceLocation jsonLocation = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), dir + id.getPath() + ".json");
        JsonObject json = JsonParser.parseString(read(provider, jsonLocation)).getAsJsonObject();
        for (String stage : new String[] {"vertex", "fragment"}) {
            if (!json.has(stage)) throw new JsonSyntaxException("Missing " + stage + " in " + jsonLocation);
            ResourceLocation source = ResourceLocation.parse(json.get(stage).getAsString());
            read(provider, ResourceLocation.fromNamespaceAndPath(source.getNamespace(),
                    dir + source.getPath() + (stage.equals("vertex") ? ".vsh" : ".fsh")));
        }
        return json;
    }

    static String read(ResourceProvider provider, ResourceLocation location) throws IOException {
        Resource resource = provider.getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        try (InputStream in = resource.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String getName() { return name; }

    @Override
    public void close() {}
}
