// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft 1.21.1): main camera, post effect and the world pass (renderLevel: camera + viewport events + level renderer; draws nothing).
package net.minecraft.client.renderer;

import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameRenderer implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameRenderer.class);
    private static final Map<String, ShaderInstance> SHADERS = new ConcurrentHashMap<>();

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;
    private boolean effectActive;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private static ShaderInstance builtIn(String name, VertexFormat format) {
        // Made on first request and cached by name for the process, so the getters never return
        // null; Minecraft hands back shaders from the last resource reload, null before one.
        return SHADERS.computeIfAbsent(name, n -> new ShaderInstance(n, format));
    }

    public static ShaderInstance getPositionColorShader() { return builtIn("position_color", DefaultVertexFormat.POSITION_COLOR); }

    public static ShaderInstance getPositionTexColorShader() { return builtIn("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR); }

    public static ShaderInstance getRendertypeSolidShader() { return builtIn("rendertype_solid", DefaultVertexFormat.BLOCK); }

    public static ShaderInstance getRendertypeCutoutMippedShader() { return builtIn("rendertype_cutout_mipped", DefaultVertexFormat.BLOCK); }

    public static ShaderInstance getRendertypeCutoutShader() { return builtIn("rendertype_cutout", DefaultVertexFormat.BLOCK); }

    public static ShaderInstance getRendertypeTranslucentShader() { return builtIn("rendertype_translucent", DefaultVertexFormat.BLOCK); }

    public static ShaderInstance getRendertypeEntitySolidShader() { return builtIn("rendertype_entity_solid", DefaultVertexFormat.NEW_ENTITY); }

    public static ShaderInstance getRendertypeEntityCutoutShader() { return builtIn("rendertype_entity_cutout", DefaultVertexFormat.NEW_ENTITY); }

    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return builtIn("rendertype_entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY);
    }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return builtIn("rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
    }

    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return builtIn("rendertype_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY);
    }

    public static ShaderInstance getRendertypeEnergySwirlShader() { return builtIn("rendertype_energy_swirl", DefaultVertexFormat.NEW_ENTITY); }

    public Camera getMainCamera() { return mainCamera; }

    public void loadEffect(ResourceLocation location) {
        if (postEffect != null) postEffect.close();
        postEffect = null;
        try {
            RenderTarget target = minecraft.getMainRenderTarget();
            postEffect = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(), target, location);
            postEffect.resize(target.width, target.height);
            effectActive = true;
        } catch (IOException e) {
            LOGGER.warn("Failed to load shader: {}", location, e);
            effectActive = false;
        } catch (JsonSyntaxException e) {
            LOGGER.warn("Failed to parse shader: {}", location, e);
            effectActive = false;
        }
    }

    public void shutdownEffect() {
        if (postEffect != null) postEffect.close();
        postEffect = null;
        effectActive = false;
    }

    /** Host: the post effect in use, or null (real name in 1.21.1). */
    public PostChain currentEffect() { return effectActive ? postEffect : null; }

    public Matrix4f getProjectionMatrix(double fov) {
        RenderTarget target = minecraft.getMainRenderTarget();
        // Aspect comes from the main render target, 854:480 if it is absent or zero high;
        // Minecraft uses the window size.
        float aspect = target != null && target.height > 0 ? (float) target.width / target.height : 854f / 480f;
        float depthFar = Math.max(2, minecraft.options.renderDistance().get()) * 16 * 4.0F;
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, depthFar);
    }

    /**
     * One world pass: sets the main camera up on the camera entity, posts ViewportEvent.ComputeCameraAngles, ComputeFov,
     * ComputeFogColor and RenderFog, builds the view and projection matrices and runs the level renderer (section geometry,
     * entities, stage events). The host processes currentEffect() after it, as the real frame does.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        Entity cameraEntity = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        if (minecraft.level == null || cameraEntity == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(cameraEntity, !minecraft.options.getCameraType().isFirstPerson(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick,
                mainCamera.getYRot(), mainCamera.getXRot(), 0.0F));
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        mainCamera.setRoll(angles.getRoll());
        // The event starts from a fixed 70 degrees, where Minecraft starts from the field-of-view
        // option and in-game modifiers.
        double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(this, mainCamera, partialTick, 70.0, true)).getFOV();
        // Fog colour starts from fixed values, where Minecraft derives it from biome, time and
        // weather.
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(this, mainCamera, partialTick, 0.7529F, 0.8471F, 1.0F));
        float far = minecraft.options.renderDistance().get() * 16.0F;
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(this, mainCamera, partialTick, far - Math.min(Math.max(far / 10.0F, 4.0F), 64.0F), far));
        // No view bobbing, hurt tilt or nausea warp goes into the projection, which Minecraft's
        // renderLevel adds.
        Matrix4f projection = getProjectionMatrix(fov);
        RenderSystem.setProjectionMatrix(projection);
        float rad = (float) Math.PI / 180F;
        Matrix4f modelView = new Matrix4f().rotationZ(mainCamera.getRoll() * rad).rotateX(mainCamera.getXRot() * rad)
                .rotateY((mainCamera.getYRot() + 180.0F) * rad);
        minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera, modelView, projection);
    }

    public void resize(int width, int height) {
        if (postEffect != null) postEffect.resize(width, height);
    }

    @Override
    public void close() {
        shutdownEffect();
    }
}
