// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.21.1): the client: its subsystems, screen, camera entity, the
// client tick (network work, key handling, entity and sound ticks, tick events) and one render frame (world pass, hand,
// GUI layers and events, screen). It draws nothing; what it shows is printed through standin.Out.
package net.minecraft.client;

import java.util.List;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import standin.Out;

public class Minecraft extends BlockableEventLoop<Runnable> {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderTarget mainRenderTarget;
    private final ResourceManager resourceManager;
    private EntityModelSet entityModels;
    private EntityRenderDispatcher entityRenderDispatcher;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    /** Host: the pointer over the open screen, in GUI-scaled pixels (what the real mouse handler hands the screen). */
    public double screenMouseX, screenMouseY;

    /**
     * Minecraft's constructor takes a GameConfig and creates its own resource manager; here the
     * host passes one in.
     */
    public Minecraft(ResourceManager resourceManager) {
        instance = this;
        this.resourceManager = resourceManager;
        this.mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    /** The loader sets the baked models and renderers once the mod registered its layers and renderers. */
    public void setEntityRendering(EntityModelSet models, EntityRenderDispatcher dispatcher) {
        this.entityModels = models;
        this.entityRenderDispatcher = dispatcher;
    }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public ClientPacketListener getConnection() { return connection; }

    /** The client of this stand-in always talks to a separate (dedicated) server. */
    public boolean hasSingleplayerServer() { return false; }

    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = newScreen;
        // Closing the screen with no level leaves no screen in this stub; Minecraft opens the
        // title screen in that case.
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            Out.line("screen opened " + newScreen.getClass().getSimpleName());
        } else if (old != null) {
            Out.line("screen closed " + old.getClass().getSimpleName());
        }
    }

    public Entity getCameraEntity() { return cameraEntity; }

    public void setCameraEntity(Entity entity) {
        // Minecraft also switches to the new entity's post effect through the game renderer; this
        // stub only records the entity and prints it.
        cameraEntity = entity;
        Out.line("camera entity " + (entity == null ? "none" : EntityType.getKey(entity.getType()) + " #" + entity.getId()));
    }

    public void startSession(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.level = level;
        this.player = player;
        this.connection = connection;
        this.cameraEntity = player;
        levelRenderer.setLevel(level);
        level.addEntity(player);
    }

    public void clearSession() {
        setScreen(null);
        soundManager.stopAll();
        level = null;
        levelRenderer.setLevel(null);
        player = null;
        connection = null;
        cameraEntity = null;
        dropAllTasks();
    }

    /** One client tick. */
    public void tick() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen == null && player != null) handleKeybinds();
        if (level != null) {
            level.tickEntities();
            particleEngine.tick();
        }
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void handleKeybinds() {
        // An attack click here only posts the input event and prints a swing; Minecraft's attack
        // handling also hits or mines whatever the crosshair targets.
        while (options.keyAttack.consumeClick()) {
            InputEvent.InteractionKeyMappingTriggered e = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
            if (!e.isCanceled() && e.shouldSwingHand()) Out.line(player.describe() + " swings");
        }
        while (options.keyUse.consumeClick()) startUseItem();
    }

    /** A right-click with what is in hand: mods may cancel it as an input, then as an item use. */
    private void startUseItem() {
        // The stub only posts the input and item-use events; Minecraft's startUseItem also checks
        // the hit result and really uses the item through the game mode.
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered input = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (input.isCanceled()) return;
            if (player.getItemInHand(hand).isEmpty()) continue;
            PlayerInteractEvent.RightClickItem use = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
            if (use.isCanceled()) return;
        }
    }

    /** One rendered frame; returns what the GUI drew. */
    public GuiGraphics renderFrame(float partialTick) {
        DeltaTracker delta = new DeltaTracker.DefaultValue(partialTick);
        renderBuffers.bufferSource().resetCounts();
        com.mojang.blaze3d.vertex.BufferUploader.resetCounts();
        if (level != null && player != null) {
            gameRenderer.renderLevel(delta);
            if (gameRenderer.currentEffect() != null) gameRenderer.currentEffect().process(partialTick);
            // Only a main-hand RenderHandEvent is posted, whatever the perspective; with NeoForge
            // it fires for each hand drawn in first person.
            NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, partialTick));
        }
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (level != null && player != null) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta));
            // Only these four vanilla layers get layer events here; NeoForge fires them for every
            // registered GUI layer, hotbar and chat included.
            for (ResourceLocation layer : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.JUMP_METER,
                    VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.SELECTED_ITEM_NAME)) {
                if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, delta, layer)).isCanceled()) {
                    NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, delta, layer));
                }
            }
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        }
        if (screen != null) screen.render(graphics, (int) screenMouseX, (int) screenMouseY, partialTick);
        graphics.flush();
        return graphics;
    }
}
