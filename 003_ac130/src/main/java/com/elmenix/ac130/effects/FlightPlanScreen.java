package com.elmenix.ac130.effects;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Flight-plan screen. WASD pans a view centred on screen over a map of block
 * colours, filled from loaded chunks and, where those are missing, from the
 * TileCache. Two modes:
 *
 * <ul>
 *   <li><b>Line mode</b> (default): up to the configured number of waypoints are
 *       clicked onto the map; the plane flies that path.</li>
 *   <li><b>Orbit mode</b>: click a centre, then a second point to fix the radius the
 *       plane will orbit. Switch modes with the on-screen buttons or 1/2.</li>
 * </ul>
 *
 * SPACE flies the plane. LMB places/confirms, RMB undoes. Coordinate input via the
 * button opens an X/Z field so the camera can jump to any location.
 */
public class FlightPlanScreen extends Screen {

    // ------------------------------------------------------------------
    // Camera / view
    // ------------------------------------------------------------------

    private static final double MIN_SCALE          = 0.5;
    private static final double MAX_SCALE          = 16.0;
    /** Camera pan speed in screen pixels per second. */
    private static final double PAN_SPEED          = 90.0;
    /** Responsiveness of camera velocity tracking. */
    private static final double RESPONSE_RATE      = 9.0;

    private final Minecraft minecraft;

    private double centerX;
    private double centerZ;
    /** Blocks per pixel. */
    private double scale = 2.0;

    private double velocityX;
    private double velocityZ;
    /**
     * 0 means no frame has been timed yet.
     */
    private long lastFrameNanos;

    private int mapLeft;
    private int mapTop;
    private int mapSize;

    // ------------------------------------------------------------------
    // Mode / planning state
    // ------------------------------------------------------------------

    private Vec3 orbitCenter;
    private Vec3 orbitEdge;

    private static final int MODE_LINE  = 1;
    private static final int MODE_ORBIT = 2;
    private int mode = MODE_LINE;

    // ------------------------------------------------------------------
    // Major grid (numbers anchored to an origin captured once, so they never
    // "reset" while the view pans)
    // ------------------------------------------------------------------

    /** Target minimum pixel spacing between major grid lines. */
    private static final double MIN_GRID_PIXELS = 40;

    /** Screen position of the Line/Orbit mode buttons (set each frame). */
    private int modeButtonX;
    private int modeButtonY;

    /** Waypoints placed in line mode, in world coordinates. */
    private final List<Vec3> waypoints = new ArrayList<>();

    /** Cached trajectory preview toward the pending point. */
    private String pendingKey = "";
    private double[] pendingPathX = new double[0];
    private double[] pendingPathZ = new double[0];

    // ------------------------------------------------------------------
    // Map texture
    // ------------------------------------------------------------------

    private static final int A_SIZE = 256;
    /**
     * The map image, re-sampled whenever the camera pans, zooms, or new tiles
     * arrive, and drawn with a single scaled blit.
     */
    private DynamicTexture texture;
    private ResourceLocation textureId;

    /**
     * These hold the view last sampled into the texture.
     */
    private double lastRenderX = Double.NaN;
    private double lastRenderZ = Double.NaN;
    private double lastRenderScale = -1;
    private int lastRevision = -1;

    // ------------------------------------------------------------------
    // Coordinate input (modal)
    // ------------------------------------------------------------------

    private EditBox xField;
    private EditBox zField;
    private boolean coordsOpen;

    // ------------------------------------------------------------------

    public FlightPlanScreen() {
        super(Component.m_237115_("ac130.screen.flightplan"));
        this.minecraft = Minecraft.m_91087_();
    }

    // ------------------------------------------------------------------
    // Init
    // ------------------------------------------------------------------

    @Override
    protected void m_7856_() {
        TileCache.onWorldChanged(minecraft.f_91073_);
        // The map is square, with a 30 px margin on each side of the shorter dimension and never
        // smaller than 120 px. A 854 by 480 screen gives 420.
        mapSize = Math.max(120, Math.min(this.f_96543_, this.f_96544_) - 60);
        mapLeft = (this.f_96543_  - mapSize) / 2;
        mapTop  = (this.f_96544_ - mapSize) / 2;
        // A new map size or position needs the texture sampled again.
        lastRenderScale = -1;

        // The centre is seeded from the player only while it is exactly (0, 0). A re-init after a
        // resize keeps the current pan, but a view panned to exactly (0, 0) is reseeded.
        if (centerX == 0 && centerZ == 0 && minecraft.f_91074_ != null) {
            centerX = minecraft.f_91074_.m_20185_();
            centerZ = minecraft.f_91074_.m_20189_();
        }

        // Capture the grid origin once so the labels stay put on later re-inits.
        if (!originSet) {
            originSet = true;
            originX = centerX;
            originZ = centerZ;
        }

        this.m_142416_(Button
                .m_253074_(Component.m_237115_("ac130.flightplan.enter_coords"), b -> showCoordsInput())
                .m_252987_(8, this.f_96544_ / 2 - 10, 76, 20)
                .m_253136_());

        xField = new EditBox(this.f_96547_, this.f_96543_ / 2 - 80, this.f_96544_ / 2 - 14, 70, 18,
                Component.m_237113_("X"));
        zField = new EditBox(this.f_96547_, this.f_96543_ / 2 + 10, this.f_96544_ / 2 - 14, 70, 18,
                Component.m_237113_("Z"));
        // The fields stay hidden unless the coordinate input is open.
        xField.m_94194_(coordsOpen);
        zField.m_94194_(coordsOpen);
        // The fields are drawn by hand in the render method only while the input is open, after
        // the modal backdrop.
        this.m_7787_(xField);
        this.m_7787_(zField);
        if (coordsOpen) {
            this.m_7522_(xField);
            xField.m_93692_(true);
        }
    }

    // ------------------------------------------------------------------
    // Coordinate input
    // ------------------------------------------------------------------

    private void showCoordsInput() {
        coordsOpen = true;
        xField.m_94194_(true);
        zField.m_94194_(true);
        xField.m_94144_("");
        zField.m_94144_("");
        this.m_7522_(xField);
        xField.m_93692_(true);
    }

    private void applyCoordsInput() {
        try {
            double newX = Double.parseDouble(xField.m_94155_().trim());
            double newZ = Double.parseDouble(zField.m_94155_().trim());
            centerX = newX;
            centerZ = newZ;
        } catch (Exception ignored) {
            // leave position unchanged
        }
        hideCoordsInput();
    }

    private void hideCoordsInput() {
        coordsOpen = false;
        xField.m_94194_(false);
        zField.m_94194_(false);
        this.m_7522_(null);
    }

    // ------------------------------------------------------------------
    // Coordinate mapping
    // ------------------------------------------------------------------

    private Vec3 screenToWorld(double sx, double sy) {
        // Screen offsets from the map centre times blocks per pixel give world offsets. Y is
        // always 0; only X and Z are used.
        double worldX = centerX + (sx - (mapLeft + mapSize / 2.0)) * scale;
        double worldZ = centerZ + (sy - (mapTop  + mapSize / 2.0)) * scale;
        return new Vec3(worldX, 0, worldZ);
    }

    private double worldToScreenX(double wx) { return mapLeft + mapSize / 2.0 + (wx - centerX) / scale; }
    private double worldToScreenZ(double wz) { return mapTop  + mapSize / 2.0 + (wz - centerZ) / scale; }

    // ------------------------------------------------------------------
    // Major grid
    // ------------------------------------------------------------------

    /** Nice grid spacing (in blocks) guaranteeing at least ~{@code MIN_GRID_PIXELS} apart. */
    private int gridSpacing() {
        // The target is in blocks: 40 px times blocks per pixel. At scale 2 the target is 80, so
        // the spacing is 100. At MAX_SCALE 16 the target is 640, so the spacing is 1000. The last
        // entry is returned only when the target exceeds 5000.
        double target = MIN_GRID_PIXELS * scale;
        int[] nice = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000};
        for (int n : nice) {
            if (n >= target) return n;
        }
        return nice[nice.length - 1];
    }

    /**
     * Draw the major grid with numbering anchored to the grid origin captured
     * once in init: grid lines sit at origin + k*spacing and each shows its
     * offset from the origin (a multiple of spacing). Anchoring to a constant
     * means the labels never reset while the view pans. X increases rightward,
     * Z downward.
     */
    private void drawGrid(GuiGraphics g) {
        int spacing = gridSpacing();
        int left   = mapLeft;
        int top    = mapTop;
        int right  = mapLeft + mapSize;
        int bottom = mapTop  + mapSize;

        int major       = 0x18B4C0CC;
        int majorAxis   = 0x55C6D2DE;
        int labelColor  = 0x8CA8B4C0;

        Vec3 topLeft = screenToWorld(left, top);
        Vec3 bottomRight = screenToWorld(right, bottom);
        double visMinX = Math.min(topLeft.f_82479_, bottomRight.f_82479_);
        double visMaxX = Math.max(topLeft.f_82479_, bottomRight.f_82479_);
        double visMinZ = Math.min(topLeft.f_82481_, bottomRight.f_82481_);
        double visMaxZ = Math.max(topLeft.f_82481_, bottomRight.f_82481_);

        // Vertical lines + labels (screen X ↔ world along X)
        int kStart = (int) Math.floor((visMinX - originX) / spacing);
        int kEnd   = (int) Math.ceil((visMaxX - originX) / spacing);
        for (int k = kStart; k <= kEnd; k++) {
            double wx = originX + (double) k * spacing;
            int sx = (int) Math.round(worldToScreenX(wx));
            if (sx < left || sx >= right) continue;
            g.m_280509_(sx, top, sx + 1, bottom, k == 0 ? majorAxis : major);
            // Labels show the offset from the captured origin, not the world coordinate. With
            // origin 137 and spacing 100, the line at world 237 reads 100.
            g.m_280056_(this.f_96547_, String.valueOf(k * spacing), sx + 2, top + 3, labelColor, false);
        }

        // Horizontal lines + labels (screen Z ↔ world along Z)
        int jStart = (int) Math.floor((visMinZ - originZ) / spacing);
        int jEnd   = (int) Math.ceil((visMaxZ - originZ) / spacing);
        for (int j = jStart; j <= jEnd; j++) {
            double wz = originZ + (double) j * spacing;
            int sz = (int) Math.round(worldToScreenZ(wz));
            if (sz < top || sz >= bottom) continue;
            g.m_280509_(left, sz, right, sz + 1, j == 0 ? majorAxis : major);
            g.m_280056_(this.f_96547_, String.valueOf(j * spacing), left + 3, sz + 2, labelColor, false);
        }

        // Axis indicators at the grid origin.
        int zeroY = (int) Math.round(worldToScreenZ(originZ));
        int zeroX = (int) Math.round(worldToScreenX(originX));
        // The axis letters are held inside the map even when the origin is off-screen.
        g.m_280056_(this.f_96547_, "X", right - 9,
                Mth.m_14045_(zeroY + 3, top + 3, bottom - 11), labelColor, false);
        g.m_280056_(this.f_96547_, "Z", Mth.m_14045_(zeroX + 3, left + 3, right - 9),
                bottom - 11, labelColor, false);
    }

    // Number origin for the major grid: captured once from the view centre in
    // init so labels stay fixed as the view pans.
    private double originX;
    private double originZ;
    private boolean originSet;

    // ------------------------------------------------------------------
    // Map content (background + path overlays)
    // ------------------------------------------------------------------

    /** Counters for the current map colour sampling pass. */
    private int chunkSamples;
    private int surfaceSamples;
    private int emptySamples;
    private int fallbackColor; // first TileCache colour seen in the pass
    private long lastTick;

    /**
     * Map colour of the top block from a loaded chunk, without shading. Falls
     * back to the TileCache colour while the chunk is not loaded or the block
     * has no map colour.
     */
    private int sampleColor(double wx, double wz) {
        if (minecraft.f_91073_ != null) {
            int ix = Mth.m_14107_(wx);
            int iz = Mth.m_14107_(wz);
            // The arithmetic shift floors negative coordinates, so block -1 lies in chunk -1 and
            // block 16 in chunk 1.
            LevelChunk chunk = minecraft.f_91073_.m_7726_().m_7131_(ix >> 4, iz >> 4);
            if (chunk != null && !chunk.m_6430_()) {
                int top = minecraft.f_91073_.m_6924_(Heightmap.Types.WORLD_SURFACE, ix, iz);
                // The WORLD_SURFACE height is the first position above the top block, so the block
                // sampled is the one beneath it.
                BlockPos pos = new BlockPos(ix, top - 1, iz);
                int packed = minecraft.f_91073_.m_8055_(pos)
                        .m_284242_(minecraft.f_91073_, pos).m_284280_(MapColor.Brightness.NORMAL);
                if (packed != 0) { // 0 = MapColor.NONE (e.g. air) → use the fallback
                    // The packed map colour keeps red in the low byte and blue in bits 16 to 23.
                    // It is reordered to 0xAARRGGBB so both sources hand back the same layout.
                    // updateTexture then swaps it back for the image.
                    int r = packed & 0xFF, gr = (packed >> 8) & 0xFF, b = (packed >> 16) & 0xFF;
                    chunkSamples++;
                    return 0xFF000000 | (r << 16) | (gr << 8) | b;
                }
            }
        }
        // Fallback: TileCache colour (0 = none available yet).
        int tile = com.elmenix.ac130.effects.TileCache.getTileValue(wx, wz);
        // Samples with neither a chunk nor a tile colour get a fixed dark colour.
        if (tile == 0) { emptySamples++; return 0xFF0E1216; }
        surfaceSamples++;
        // Only the first nonzero tile colour in each pass is kept.
        if (fallbackColor == 0) fallbackColor = tile;
        return tile;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        updateCamera();

        // Request tiles covering the current view.
        Vec3 tl = screenToWorld(mapLeft, mapTop);
        Vec3 br = screenToWorld(mapLeft + mapSize, mapTop + mapSize);
        com.elmenix.ac130.effects.TileCache.requestArea(centerX, centerZ,
                Math.min(tl.f_82479_, br.f_82479_), Math.min(tl.f_82481_, br.f_82481_),
                Math.max(tl.f_82479_, br.f_82479_), Math.max(tl.f_82481_, br.f_82481_));

        updateTexture(); // refresh the map image if the view moved/zoomed

        // The map as one scaled blit.
        if (textureId != null) {
            g.m_280411_(textureId, mapLeft, mapTop, mapSize, mapSize, 0.0F, 0.0F, A_SIZE, A_SIZE, A_SIZE, A_SIZE);
        }

        drawGrid(g);

        // Map border.
        int border = 0xFF6A7A88;
        g.m_280509_(mapLeft - 1, mapTop - 1, mapLeft + mapSize + 1, mapTop, border);
        g.m_280509_(mapLeft - 1, mapTop + mapSize, mapLeft + mapSize + 1, mapTop + mapSize + 1, border);
        g.m_280509_(mapLeft - 1, mapTop, mapLeft, mapTop + mapSize, border);
        g.m_280509_(mapLeft + mapSize, mapTop, mapLeft + mapSize + 1, mapTop + mapSize, border);

        // Player position marker.
        if (minecraft.f_91074_ != null) {
            // The cast truncates, so the marker can sit up to a pixel off the rounded position.
            int px = (int) worldToScreenX(minecraft.f_91074_.m_20185_());
            int pz = (int) worldToScreenZ(minecraft.f_91074_.m_20189_());
            if (px >= mapLeft && px < mapLeft + mapSize && pz >= mapTop && pz < mapTop + mapSize) {
                g.m_280509_(px - 2, pz - 2, px + 3, pz + 3, 0xFF35E06A);
            }
        }

        // Overlays.
        if (mode == MODE_ORBIT) {
            if (orbitCenter != null) {
                // Until the rim is clicked, the cursor acts as the rim for the preview.
                Vec3 r = (orbitEdge != null) ? orbitEdge : screenToWorld(mouseX, mouseY);
                drawOrbit(g, orbitCenter, r, orbitEdge == null);
            }
        } else {
            if (!waypoints.isEmpty()) {
                drawWaypoints(g, mouseX, mouseY);
            }
        }

        drawModeButtons(g);

        // World-centre crosshair.
        int cx = mapLeft + mapSize / 2;
        int cz = mapTop  + mapSize / 2;
        g.m_280509_(cx - 5, cz, cx + 6, cz + 1, 0xFFFFFFFF);
        g.m_280509_(cx, cz - 5, cx + 1, cz + 6, 0xFFFFFFFF);
        g.m_280509_(cx - 1, cz - 1, cx + 2, cz + 2, 0xFFFF3B30);

        // Surface height at the view centre (if a level is loaded).
        int y = minecraft.f_91073_ != null
                ? minecraft.f_91073_.m_6924_(Heightmap.Types.WORLD_SURFACE, Mth.m_14107_(centerX), Mth.m_14107_(centerZ))
                : 0;
        g.m_280056_(this.f_96547_,
                String.format("X %.0f   Y %d   Z %.0f", centerX, y, centerZ),
                8, this.f_96544_ - 40, 0xFFDDE6EE, false);
        // scale times mapSize is the map's width in blocks. Scale 2 with a 420 px map gives 840.
        g.m_280614_(this.f_96547_,
                Component.m_237110_("ac130.flightplan.scale", String.format("%.1f", scale),
                        String.format("%.0f", scale * mapSize)),
                8, this.f_96544_ - 28, 0xFF90A0B0, false);

        // Mode hint + legend.
        Component tip;
        if (mode == MODE_ORBIT) {
            if (orbitCenter == null)      tip = Component.m_237115_("ac130.flightplan.tip.orbit.center");
            else if (orbitEdge == null)   tip = Component.m_237115_("ac130.flightplan.tip.orbit.radius");
            else                          tip = Component.m_237115_("ac130.flightplan.tip.orbit.confirm");
        } else {
            if (waypoints.isEmpty())          tip = Component.m_237115_("ac130.flightplan.tip.line.start");
            else if (waypoints.size() == 1)   tip = Component.m_237110_("ac130.flightplan.tip.line.first", ConfigHolder.getMaxWaypoints());
            else                              tip = Component.m_237115_("ac130.flightplan.tip.line.more");
        }
        g.m_280653_(this.f_96547_, tip, this.f_96543_ / 2, mapTop - 14, 0xFFDDE6EE);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("ac130.flightplan.red_edge"),
                this.f_96543_ / 2, mapTop + mapSize + 6, 0xFFB08050);
        // Widgets are drawn before the modal so its backdrop covers them.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Coordinate input overlay (modal).
        if (coordsOpen) {
            g.m_280509_(this.f_96543_ / 2 - 90, this.f_96544_ / 2 - 34, this.f_96543_ / 2 + 90, this.f_96544_ / 2 + 18, 0xE0101418);
            g.m_280653_(this.f_96547_, Component.m_237115_("ac130.flightplan.enter_coords.title"),
                    this.f_96543_ / 2, this.f_96544_ / 2 - 30, 0xFFDDE6EE);
            g.m_280056_(this.f_96547_, "X", this.f_96543_ / 2 - 90, this.f_96544_ / 2 - 10, 0xFFAAAAAA, false);
            g.m_280056_(this.f_96547_, "Z", this.f_96543_ / 2 + 2, this.f_96544_ / 2 - 10, 0xFFAAAAAA, false);
            xField.m_88315_(g, mouseX, mouseY, partialTick);
            zField.m_88315_(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Refresh the map texture for the current view. Re-samples only when the
     * view actually changed: pan moved more than half a screen pixel, scale
     * changed, or TileCache filled new tiles. Computes per-texel surface colours
     * into a NativeImage, then uploads it.
     */
    private void updateTexture() {
        // Scale is in blocks per pixel, so scale * 0.5 blocks is half a screen pixel. At scale 2,
        // pans under 1 block reuse the old image. Each rebuild samples all 65536 texels.
        boolean panMoved = Math.abs(lastRenderX - centerX) > scale * 0.5
                || Math.abs(lastRenderZ - centerZ) > scale * 0.5;
        boolean filled = lastRevision != com.elmenix.ac130.effects.TileCache.getVersion();
        boolean needsRebuild = lastRenderScale != scale || panMoved || filled;
        // On the first call lastRenderX is NaN, so panMoved is false because every comparison with
        // NaN is false. It is the -1 in lastRenderScale, together with the null textureId, that
        // forces the first build.
        if (!needsRebuild && textureId != null) return;

        lastRenderX = centerX;
        lastRenderZ = centerZ;
        lastRenderScale = scale;
        // The version is recorded before sampling. Tiles that arrive mid-pass bump it again, so
        // the next frame rebuilds.
        lastRevision = com.elmenix.ac130.effects.TileCache.getVersion();

        // Lazily create the texture and register it with the TextureManager.
        if (texture == null) {
            texture = new DynamicTexture(A_SIZE, A_SIZE, false);
            textureId = minecraft.m_91097_().m_118490_("ac130_flightmap", texture);
        }
        NativeImage img = texture.m_117991_();
        if (img == null) return;

        // This is screen pixels per texel. A 300 px map gives about 1.17. Each texel samples the
        // world at its top-left screen corner, not its centre.
        double scaleScreen = mapSize / (double) A_SIZE; // screen px per texel
        chunkSamples = 0; surfaceSamples = 0; emptySamples = 0; fallbackColor = 0;
        for (int ty = 0; ty < A_SIZE; ty++) {
            for (int tx = 0; tx < A_SIZE; tx++) {
                Vec3 wp = screenToWorld(mapLeft + tx * scaleScreen, mapTop + ty * scaleScreen);
                int rgb = sampleColor(wp.f_82479_, wp.f_82481_);
                // NativeImage.setPixelRGBA is ABGR: alpha<<24 | blue<<16 | green<<8 | red.
                int abgr = 0xFF000000 | ((rgb & 0xFF) << 16) | (((rgb >> 8) & 0xFF) << 8) | ((rgb >> 16) & 0xFF);
                img.m_84988_(tx, ty, abgr);
            }
        }
        texture.m_117985_();
    }

    @Override
    public void m_7861_() {
        if (textureId != null) {
            minecraft.m_91097_().m_118513_(textureId);
            textureId = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
        super.m_7861_();
    }

    // ------------------------------------------------------------------
    // WASD free pan
    // ------------------------------------------------------------------

    private void updateCamera() {
        long now = System.nanoTime();
        // The first frame has no previous timestamp, so dt is 0 and the camera does not jump.
        double dt = lastFrameNanos == 0 ? 0 : (now - lastFrameNanos) / 1e9;
        lastFrameNanos = now;
        // Capping dt at 0.1 s keeps a stalled frame from flinging the view.
        dt = Math.min(0.1, dt);

        double dx = 0;
        double dz = 0;
        // While the coordinate box is open the target velocity is 0, so the camera glides to a
        // stop rather than halting at once.
        if (!coordsOpen) {
            long window = minecraft.m_91268_().m_85439_();
            if (isKeyDown(window, GLFW.GLFW_KEY_W)) dz -= 1;
            if (isKeyDown(window, GLFW.GLFW_KEY_S)) dz += 1;
            if (isKeyDown(window, GLFW.GLFW_KEY_A)) dx -= 1;
            if (isKeyDown(window, GLFW.GLFW_KEY_D)) dx += 1;

            double len = Math.sqrt(dx * dx + dz * dz);
            // This normalises diagonals only. W plus D gives length √2, which leaves each axis at
            // about 0.707, the same speed as a single key.
            if (len > 1) { dx /= len; dz /= len; }
        }

        // Velocity is scaled by blocks per pixel, so the pan looks like PAN_SPEED pixels per
        // second at any zoom. At scale 2 that is 180 blocks per second.
        double targetVx = dx * (PAN_SPEED * scale);
        double targetVz = dz * (PAN_SPEED * scale);
        // Velocity moves a fraction of the way toward the target each frame, capped at 1 so a long
        // frame cannot overshoot. At 60 fps, dt is about 0.0167 and the fraction is about 0.15.
        double amount = Math.min(1.0, dt * RESPONSE_RATE);
        velocityX += (targetVx - velocityX) * amount;
        velocityZ += (targetVz - velocityZ) * amount;

        centerX += velocityX * dt;
        centerZ += velocityZ * dt;
    }

    private static boolean isKeyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    // ------------------------------------------------------------------
    // Mode buttons
    // ------------------------------------------------------------------

    private void setMode(int m) {
        // Re-selecting the current mode keeps the plan. Switching discards both the waypoints and
        // the orbit.
        if (m == mode) return;
        mode = m;
        waypoints.clear();
        orbitCenter = null;
        orbitEdge = null;
    }

    /**
     * Draw the mode selector beside the map: on the left, or on the right when
     * there is no room. Modes switch by clicking an entry or pressing 1/2.
     */
    private void drawModeButtons(GuiGraphics g) {
        int w = 96;
        int bx = mapLeft - w - 8;
        // If the left side has under 4 px free, the selector moves to the right of the map.
        if (bx < 4) bx = mapLeft + mapSize + 8;
        int by = mapTop + 6;
        modeButtonX = bx;
        modeButtonY = by;

        // Semi-transparent backdrop.
        g.m_280509_(bx - 4, by - 5, bx + w + 2, by + 42, 0x99101820);
        g.m_280614_(this.f_96547_, Component.m_237115_("ac130.flightplan.mode"),
                bx, by, 0xFF8FA0B0, false);

        drawModeButton(g, bx, by + 14, "1", Component.m_237115_("ac130.flightplan.mode.line"),
                mode == MODE_LINE);
        drawModeButton(g, bx, by + 28, "2", Component.m_237115_("ac130.flightplan.mode.orbit"),
                mode == MODE_ORBIT);
    }

    private void drawModeButton(GuiGraphics g, int x, int y, String idx, Component label, boolean active) {
        if (active) g.m_280509_(x - 2, y - 2, x + 96, y + 11, 0x553FA9F5);
        g.m_280056_(this.f_96547_, "[" + idx + "]", x, y, active ? 0xFF7FD4FF : 0xFF6A7A88, false);
        g.m_280614_(this.f_96547_, label, x + 20, y, active ? 0xFFFFFFFF : 0xFF9AA8B4, false);
    }

    /**
     * Orbit circle as a ribbon (same style as the line path), drawn as a full
     * loop that starts and ends at the rim point.
     */
    private void drawOrbit(GuiGraphics g, Vec3 ctr, Vec3 rim, boolean preview) {
        // Rings under 3 px in radius are not drawn, and neither is the centre dot.
        double realR = Math.sqrt(distanceSquared(ctr, rim));
        double pixR = realR / scale;
        if (pixR < 3.0) return;

        // This gives about 1.2 steps per pixel of radius.
        int stepsFull = (int) Mth.m_14008_(pixR * 1.2, 64, 360);
        double[] px = new double[stepsFull + 1];
        double[] pz = new double[stepsFull + 1];
        // The angle decreases along the loop, so with Z drawn downward the ring runs
        // counter-clockwise on screen. Index stepsFull returns to the rim point, closing it.
        double a0 = Math.atan2(rim.f_82481_ - ctr.f_82481_, rim.f_82479_ - ctr.f_82479_);
        for (int i = 0; i <= stepsFull; i++) {
            double a = a0 - 2 * Math.PI * i / stepsFull;
            px[i] = worldToScreenX(ctr.f_82479_ + realR * Math.cos(a));
            pz[i] = worldToScreenZ(ctr.f_82481_ + realR * Math.sin(a));
        }
        // gradient is false, so an orbit ring has no arrows.
        drawPolyline(g, px, pz, px.length, preview, false);

        // Centre dot (solid red when confirmed, translucent while previewing) + radius text.
        int dot = preview ? 0xAAFF3B30 : 0xFFFF3B30;
        int ssx = (int) worldToScreenX(ctr.f_82479_);
        int ssz = (int) worldToScreenZ(ctr.f_82481_);
        g.m_280509_(ssx - 2, ssz - 2, ssx + 3, ssz + 3, dot);
        g.m_280056_(this.f_96547_, String.format("R %.0f", realR), ssx + 5, ssz - 10, 0xFFCBD6E0, false);
    }

    // ------------------------------------------------------------------
    // Line-mode waypoints + path
    // ------------------------------------------------------------------

    /** The actual path the plane will follow (confirmed chain + live preview). */
    private void drawWaypoints(GuiGraphics g, int mouseX, int mouseY) {
        Vec3 start = waypoints.get(0);

        // Confirmed path. A single waypoint has no target yet, so there is no
        // path — just the marker and the rubber band.
        if (waypoints.size() >= 2) {
            StringBuilder keyB = new StringBuilder();
            for (Vec3 w : waypoints)
                keyB.append((int) w.f_82479_).append('_').append((int) w.f_82481_).append('|');
            String key = keyB.toString();
            // Recomputing the line path also overwrites the saved sim state. It must run before
            // the pending preview, because the preview starts from that state and keys off
            // lineKey.
            if (!key.equals(lineKey)) { lineKey = key; computeLinePath(waypoints); }
            if (linePathX.length >= 2) drawCurve(g, linePathX, linePathZ, false);
        } else {
            // Keep the simulation state seeded from the single waypoint.
            lineKey = "s" + (int) start.f_82479_ + "_" + (int) start.f_82481_;
            simX = start.f_82479_; simZ = start.f_82481_; simSpeed = 0;
            simHeading = Float.NaN; // heading is then taken from the direction to the pending point
        }

        Vec3 pending = null;
        if (waypoints.size() < ConfigHolder.getMaxWaypoints()) {
            Vec3 c = screenToWorld(mouseX, mouseY);
            Vec3 last = waypoints.get(waypoints.size() - 1);
            // 1600 is 40 squared, so the pending point must be over 40 blocks from the last
            // waypoint. This is the same threshold as placement.
            if (distanceSquared(c, last) > 1600) pending = c;
        }

        // Live trajectory preview from the end of the confirmed path to the
        // point under the cursor.
        if (pending != null) {
            // The preview key includes lineKey, so changing the confirmed chain also invalidates
            // the preview even when the cursor stays still.
            String pKey = lineKey + "#" + (int) pending.f_82479_ + "_" + (int) pending.f_82481_;
            if (!pKey.equals(pendingKey)) { pendingKey = pKey; computePendingPath(pending); }
            if (pendingPathX.length >= 2) drawCurve(g, pendingPathX, pendingPathZ, true);
        }

        // Waypoint markers + numbering (green start, red stages).
        for (int i = 0; i < waypoints.size(); i++) {
            int sx = (int) worldToScreenX(waypoints.get(i).f_82479_);
            int sz = (int) worldToScreenZ(waypoints.get(i).f_82481_);
            g.m_280509_(sx - 3, sz - 3, sx + 4, sz + 4, i == 0 ? 0xFF35E06A : 0xFFFF3B30);
            if (i > 0) {
                g.m_280056_(this.f_96547_, String.valueOf(i), sx + 5, sz - 4, 0xFFCBD6E0, false);
            }
        }

        // Pending point preview (translucent) + its number.
        if (pending != null) {
            int sx = (int) worldToScreenX(pending.f_82479_);
            int sz = (int) worldToScreenZ(pending.f_82481_);
            g.m_280509_(sx - 3, sz - 3, sx + 4, sz + 4, 0xAAFF3B30);
            // The start is waypoint 0, so the next point's number is the current count.
            g.m_280056_(this.f_96547_, String.valueOf(waypoints.size()), sx + 5, sz - 4, 0xFFCBD6E0, false);
        }
    }

    /** Draw a world-space path as a screen-space polyline with arrows. */
    private void drawCurve(GuiGraphics g, double[] lx, double[] lz, boolean preview) {
        double[] sx = new double[lx.length];
        double[] sz = new double[lx.length];
        for (int i = 0; i < lx.length; i++) {
            sx[i] = worldToScreenX(lx[i]);
            sz[i] = worldToScreenZ(lz[i]);
        }
        drawPolyline(g, sx, sz, sx.length, preview, true);
    }

    /**
     * Simulate the plane from the saved state toward the pending point, without
     * changing that saved state.
     */
    private void computePendingPath(Vec3 pending) {
        // Use the saved heading, or point straight at the pending point if none.
        float h = simHeading;
        if (Float.isNaN(h))
            h = (float) Math.toDegrees(Math.atan2(-(pending.f_82479_ - simX), pending.f_82481_ - simZ));
        WaypointFollower sim = new WaypointFollower(simX, simZ, h,
                new double[]{pending.f_82479_}, new double[]{pending.f_82481_}, 0);
        sim.turnVelocity = simSpeed;
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{sim.posX, sim.posZ});
        // The loop is capped at 40000 steps so a target that is never reached cannot hang a frame.
        // Every 4th position is kept, giving at most 10002 points including the first and last.
        for (int i = 0; i < 40000 && !sim.isFinished(); i++) {
            sim.advance(STEP_SIZE);
            if ((i & 3) == 0) pts.add(new double[]{sim.posX, sim.posZ});
        }
        pts.add(new double[]{sim.posX, sim.posZ});
        pendingPathX = new double[pts.size()];
        pendingPathZ = new double[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            pendingPathX[i] = pts.get(i)[0];
            pendingPathZ[i] = pts.get(i)[1];
        }
    }

    private void computeLinePath(List<Vec3> stages) {
        // Callers pass at least two stages, so tx[0] exists.
        int n = stages.size() - 1;
        double[] tx = new double[n];
        double[] tz = new double[n];
        for (int i = 0; i < n; i++) {
            tx[i] = stages.get(i + 1).f_82479_;
            tz[i] = stages.get(i + 1).f_82481_;
        }
        // Start the simulated plane pointing at the first waypoint.
        Vec3 first = stages.get(0);
        float startHeading = (float) Math.toDegrees(Math.atan2(-(tx[0] - first.f_82479_), tz[0] - first.f_82481_));
        WaypointFollower sim = new WaypointFollower(first.f_82479_, first.f_82481_, startHeading, tx, tz, 0);
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{sim.posX, sim.posZ});
        // This uses the same 40000-step cap and every-4th-point sampling as the pending preview.
        for (int i = 0; i < 40000 && !sim.isFinished(); i++) {
            sim.advance(STEP_SIZE);
            if ((i & 3) == 0) pts.add(new double[]{sim.posX, sim.posZ});
        }
        pts.add(new double[]{sim.posX, sim.posZ});
        linePathX = new double[pts.size()];
        linePathZ = new double[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            linePathX[i] = pts.get(i)[0];
            linePathZ[i] = pts.get(i)[1];
        }
        // Save the settled state so the next segment continues from here smoothly.
        simX = sim.posX; simZ = sim.posZ; simHeading = sim.heading; simSpeed = sim.turnVelocity;
    }

    private String lineKey = "";
    private double[] linePathX = new double[0];
    private double[] linePathZ = new double[0];

    /** Persistent simulated-plane state so additional waypoints continue smoothly. */
    private double simX, simZ;
    private float simHeading, simSpeed;

    private static final double STEP_SIZE = 0.25;

    private static double distanceSquared(Vec3 a, Vec3 b) {
        return (a.f_82479_ - b.f_82479_) * (a.f_82479_ - b.f_82479_) + (a.f_82481_ - b.f_82481_) * (a.f_82481_ - b.f_82481_);
    }

    // ------------------------------------------------------------------
    // Path polyline (ribbon + arrows)
    // ------------------------------------------------------------------

    /**
     * Draw the polyline as quads (QUADS + POSITION_COLOR) in the current pose:
     * per segment a soft underlay plus a thin strip on each side of the line.
     * When {@code gradient} is set, an arrow head is added every 40 px of path.
     */
    private void drawPolyline(GuiGraphics g, double[] xs, double[] zs, int n, boolean preview, boolean gradient) {
        if (n < 2) return;

        final double WIDTH = 9.0;
        int glow;   // soft underlay between the edges
        int side;   // edge strip on the negative-normal side, also used for arrows
        int linear; // edge strip on the positive-normal side
        if (preview) {
            glow   = 0x5528405A;
            side   = 0x88AFC6D8;
            linear = 0xAAFF3B30;
        } else {
            glow   = 0x88203048;
            side   = 0xFFAFC6D8;
            linear = 0xFFFF3B30;
        }

        boolean onScreen = false;
        for (int i = 1; i < n; i++) {
            // This checks the whole path before touching any render state, so a path fully off-map
            // changes nothing.
            if (isSegmentVisible(xs[i - 1], zs[i - 1], xs[i], zs[i], WIDTH)) { onScreen = true; break; }
        }
        if (!onScreen) return;

        // The current pose is used, so the ribbon follows any transform on the GuiGraphics stack.
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so every quad is kept whatever its vertex winding. The arrow strips do
        // not share the segment's orientation.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        double arrowAccum = 0;
        for (int i = 1; i < n; i++) {
            double x0 = xs[i - 1], z0 = zs[i - 1], x1 = xs[i], z1 = zs[i];
            double dx = x1 - x0, dz = z1 - z0;
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 1e-6 || !isSegmentVisible(x0, z0, x1, z1, WIDTH)) continue;
            double ux = dx / len, uz = dz / len;     // unit tangent
            // The normal is the tangent turned 90 degrees. Edge strips sit one full WIDTH out on
            // each side.
            double nx = uz, nz = -ux;                // unit normal

            // Soft underlay, a bit over half the width on each side.
            addQuad(buf, matrix, x0 + nx * WIDTH * 0.55, z0 + nz * WIDTH * 0.55,
                    x1 + nx * WIDTH * 0.55, z1 + nz * WIDTH * 0.55,
                    x1 - nx * WIDTH * 0.55, z1 - nz * WIDTH * 0.55,
                    x0 - nx * WIDTH * 0.55, z0 - nz * WIDTH * 0.55, glow);
            // Edge strips on both sides.
            addRibbon(buf, matrix, x0 + nx * WIDTH, z0 + nz * WIDTH, x1 + nx * WIDTH, z1 + nz * WIDTH, nx, nz, linear);
            addRibbon(buf, matrix, x0 - nx * WIDTH, z0 - nz * WIDTH, x1 - nx * WIDTH, z1 - nz * WIDTH, nx, nz, side);

            // Arrow head every 40 px of path.
            if (gradient) {
                arrowAccum += len;
                // Resetting to 0 rather than subtracting 40 makes the gap at least 40 px. The tip
                // always sits at a segment end.
                if (arrowAccum >= 40) {
                    arrowAccum = 0;
                    double L = 5.0, W = 3.5;
                    double ax = x1 - ux * L, az = z1 - uz * L;
                    addRibbon(buf, matrix, x1, z1, ax + nx * W, az + nz * W, nx, nz, side);
                    addRibbon(buf, matrix, x1, z1, ax - nx * W, az - nz * W, nx, nz, side);
                }
            }
        }
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private boolean isSegmentVisible(double x0, double z0, double x1, double z1, double pad) {
        // Padding by WIDTH keeps segments whose ribbon reaches into the map even when the centre
        // line lies just outside.
        return !(Math.max(x0, x1) < mapLeft - pad
                || Math.min(x0, x1) > mapLeft + mapSize + pad
                || Math.max(z0, z1) < mapTop - pad
                || Math.min(z0, z1) > mapTop + mapSize + pad);
    }

    /** A thin strip from a to b, offset 0.8 px to each side along the normal. */
    private static void addRibbon(BufferBuilder buf, Matrix4f m, double ax, double az,
                           double bx, double bz, double nx, double nz, int color) {
        final double OV = 0.8; // half width of the strip
        addQuad(buf, m,
                ax + nx * OV, az + nz * OV,
                bx + nx * OV, bz + nz * OV,
                bx - nx * OV, bz - nz * OV,
                ax - nx * OV, az - nz * OV, color);
    }

    /** One solid quad via QUADS + POSITION_COLOR (color is 0xAARRGGBB). */
    private static void addQuad(BufferBuilder buf, Matrix4f m,
                         double x0, double y0, double x1, double y1,
                         double x2, double y2, double x3, double y3, int c) {
        // Each channel is 0 to 255 and is divided to 0 to 1 below.
        float a = (c >>> 24) & 0xFF, r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, b = c & 0xFF;
        float ca = a / 255f, cr = r / 255f, cg = gr / 255f, cb = b / 255f;
        buf.m_252986_(m, (float) x0, (float) y0, 0f).m_85950_(cr, cg, cb, ca).m_5752_();
        buf.m_252986_(m, (float) x1, (float) y1, 0f).m_85950_(cr, cg, cb, ca).m_5752_();
        buf.m_252986_(m, (float) x2, (float) y2, 0f).m_85950_(cr, cg, cb, ca).m_5752_();
        buf.m_252986_(m, (float) x3, (float) y3, 0f).m_85950_(cr, cg, cb, ca).m_5752_();
    }

    // ------------------------------------------------------------------
    // Clipped fills and stamped lines
    // ------------------------------------------------------------------

    // Fill clipped to the screen.
    private void fillClipped(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        int screenW = this.f_96543_;
        int screenH = this.f_96544_;
        // Corners may come in either order. They are sorted and then cut to the screen, and an
        // empty result draws nothing.
        int cx1 = Math.max(0, Math.min(x1, x2));
        int cy1 = Math.max(0, Math.min(y1, y2));
        int cx2 = Math.min(screenW, Math.max(x1, x2));
        int cy2 = Math.min(screenH, Math.max(y1, y2));
        if (cx1 < cx2 && cy1 < cy2) g.m_280509_(cx1, cy1, cx2, cy2, color);
    }

    // Line of 2×2 pixel stamps spaced about 2 px apart.
    private void drawLine(GuiGraphics g, double x0, double y0, double x1, double y1, int color) {
        double dx = x1 - x0, dy = y1 - y0;
        // Zero-length lines still take at least 2 steps, so 3 stamps land on the start point.
        int steps = (int) Math.max(2, Math.sqrt(dx * dx + dy * dy) / 2.0);
        for (int s = 0; s <= steps; s++) {
            double t = (double) s / steps;
            int px = (int) (x0 + dx * t);
            int py = (int) (y0 + dy * t);
            fillClipped(g, px, py, px + 2, py + 2, color);
        }
    }

    // Arrow head with its tip at (x,y), pointing along (ux,uz).
    private void drawArrowHead(GuiGraphics g, double x, double y, double ux, double uz, int color) {
        double len = 5.0, width = 3.5;
        double bx = x - ux * len, by = y - uz * len;
        double px = uz, py = -ux;
        drawLine(g, x, y, bx + px * width, by + py * width, color);
        drawLine(g, x, y, bx - px * width, by - py * width, color);
    }

    // ------------------------------------------------------------------
    // Interaction
    // ------------------------------------------------------------------

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The factors 0.8 and 1.25 are reciprocal, so one notch in and one out returns to the same
        // scale: 2.0 becomes 1.6 and then 2.0 again.
        scale = Mth.m_14008_(scale * (delta > 0 ? 0.8 : 1.25), MIN_SCALE, MAX_SCALE);
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the modal is open, clicks reach only the default screen handling, never the map.
        if (coordsOpen) return super.m_6375_(mouseX, mouseY, button);

        // Mode buttons beside the map.
        if (button == 0 && mouseX >= modeButtonX - 4 && mouseX < modeButtonX + 98) {
            if (mouseY >= modeButtonY + 12 && mouseY < modeButtonY + 25) { setMode(MODE_LINE);  return true; }
            if (mouseY >= modeButtonY + 26 && mouseY < modeButtonY + 39) { setMode(MODE_ORBIT); return true; }
        }

        if (mouseX < mapLeft || mouseX >= mapLeft + mapSize || mouseY < mapTop || mouseY >= mapTop + mapSize) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        // In orbit mode, RMB clears both the centre and the rim, not just the last click.
        if (button == 1) { // RMB: undo last point / centre
            if (mode == MODE_ORBIT) {
                orbitCenter = null;
                orbitEdge = null;
            } else if (!waypoints.isEmpty()) {
                waypoints.remove(waypoints.size() - 1);
            }
            return true;
        }

        if (button == 0) { // LMB
            if (mode == MODE_ORBIT) {
                if (orbitCenter == null) {
                    orbitCenter = screenToWorld(mouseX, mouseY);
                } else if (orbitEdge == null) {
                    orbitEdge = screenToWorld(mouseX, mouseY);
                } else {
                    // Confirm and fly.
                    double r = Math.sqrt(distanceSquared(orbitCenter, orbitEdge));
                    ElmenixCamera.startOrbit(minecraft, orbitCenter, r);
                    this.m_7379_();
                }
                return true;
            }

            // Line mode: place waypoint.
            Vec3 c = screenToWorld(mouseX, mouseY);
            if (waypoints.size() >= ConfigHolder.getMaxWaypoints()) return true;
            if (!waypoints.isEmpty()
                    && distanceSquared(c, waypoints.get(waypoints.size() - 1)) < 1600) {
                return true; // too close to previous waypoint
            }
            waypoints.add(c);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Digit keys are left to the fields while typing.
        if (!coordsOpen && (keyCode == GLFW.GLFW_KEY_1 || keyCode == GLFW.GLFW_KEY_2)) {
            setMode(keyCode == GLFW.GLFW_KEY_1 ? MODE_LINE : MODE_ORBIT);
            return true;
        }
        if (!coordsOpen && keyCode == GLFW.GLFW_KEY_SPACE) {
            // Fly: line mode commits the whole path; orbit mode commits the orbit.
            if (mode == MODE_LINE && waypoints.size() >= 2) {
                // A copy is handed over, so later edits to waypoints do not reach the flight.
                ElmenixCamera.startPath(minecraft, new ArrayList<>(waypoints));
                this.m_7379_();
                return true;
            }
            if (mode == MODE_ORBIT && orbitCenter != null && orbitEdge != null) {
                double r = Math.sqrt(distanceSquared(orbitCenter, orbitEdge));
                ElmenixCamera.startOrbit(minecraft, orbitCenter, r);
                this.m_7379_();
                return true;
            }
            // SPACE is consumed even when there is nothing to fly yet.
            return true;
        }
        if (coordsOpen) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                applyCoordsInput();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                hideCoordsInput();
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
