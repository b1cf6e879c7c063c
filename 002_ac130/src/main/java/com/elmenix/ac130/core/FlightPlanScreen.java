/*
 * Draws a zoomable, pannable top-down map of the world around the player and lets them lay out
 * either a chain of waypoints or a circle, then hands that plan to Ac130CameraController and
 * closes. init sizes a square map area and its widgets. Each render frame first advances the
 * inertial pan, asks MapTileCache for the visible area, rebuilds the map texture only when the
 * view or tile data changed, then layers grid, plan preview, mode menu and text over it. centerX,
 * centerZ and scale are the shared view state behind every screen-to-world conversion, so changing
 * them moves map, grid, markers and click targets together. Line-mode previews come from stepping
 * FlightPath simulations, cached under string keys so they are recomputed only when a waypoint or
 * the cursor's block changes.
 */
package com.elmenix.ac130.core;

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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Map view of the elmenix flight plan: a map sampled from loaded chunks,
 * keyboard panning, scroll zooming, a coordinate grid and a coordinate jump box.
 *
 * Two modes:
 *  1 - LINE:  click waypoints one by one; a simulated flight path is previewed
 *      through them and towards the cursor. Space starts the flight.
 *  2 - ORBIT: click the centre, then a radius point; a further click or Space
 *      starts the orbit there.
 */
public class FlightPlanScreen extends Screen {

    /**
     * Zoom limits in world units per screen pixel; mouseScrolled multiplies by 0.8 or 1.25 and
     * clamps into this range, so 0.5 is the closest zoom and 16.0 the widest.
     */
    private static final double MIN_SCALE = 0.5;
    private static final double MAX_SCALE = 16.0;
    /** Pan speed at scale 1.0 (world units per second). Scales with zoom. */
    private static final double PAN_SPEED = 90.0;
    /** Pan acceleration smoothing (higher = snappier starts and stops). */
    private static final double SMOOTHING = 9.0;

    /**
     * Cached game client, read for the level, player, window handle and texture manager.
     */
    private final Minecraft minecraft;
    /**
     * World X and Z shown at the centre of the map square; set from the player on the first init,
     * then moved by panning and by the coordinate box.
     */
    private double centerX;
    private double centerZ;
    /**
     * Larger is more zoomed out: at 2.0 a 420 px map spans 840 world units.
     */
    private double scale = 2.0; // world units per screen pixel
    /** Smoothed pan velocity, so movement accelerates and eases out. */
    private double velocityX;
    private double velocityZ;
    /**
     * Timestamp of the previous render frame in System.nanoTime units; zero until the first frame,
     * which makes that frame's pan step zero.
     */
    private long lastFrameNanos;

    /**
     * Screen-space square holding the map, set in init and read by every coordinate conversion and
     * hit test.
     */
    private int mapLeft;
    private int mapTop;
    private int mapSize;

    // ORBIT mode drawing state.
    private Vec3 orbitCenter;
    /**
     * Orbit placement goes from both null, to centre set, to both set; a null edge means the
     * radius still follows the cursor.
     */
    private Vec3 orbitEdge;

    // Modes
    private static final int MODE_LINE = 1;
    private static final int MODE_ORBIT = 2;
    /**
     * Either MODE_LINE or MODE_ORBIT; changed only through setMode, which also discards the
     * current plan.
     */
    private int mode = MODE_LINE;

    // LINE mode state. Waypoints are the plan (1..N). The preview draws the
    // committed path solid and the pending one to the cursor translucent.
    private final List<Vec3> waypoints = new ArrayList<>();
    /** Screen-space spacing (px) between flow arrows / dash gaps. */
    private static final double MIN_TICK_PIXELS = 40.0;
    /** Top-left of the mode menu, for click hit-testing: option i sits at my+14/28. */
    private int modeButtonX;
    /**
     * Stored by drawModeButtons each frame, so mouseClicked tests against where the menu was last
     * drawn; until the first frame both stay zero.
     */
    private int modeButtonY;

    // LINE mode preview cache. Committed flights only re-simulate when the
    // waypoint list changes; the pending one (to the cursor) while placing.
    private String pathKey = "";
    /**
     * Sampled world positions of the committed plan, as parallel arrays of equal length that
     * updateCommittedPath replaces together.
     */
    private double[] committedXs = new double[0];
    private double[] committedZs = new double[0];
    /**
     * Where the pending flight begins: the committed plan's end point, or waypoint 1 while it is
     * alone.
     */
    private double pathStartX;
    private double pathStartZ;
    /**
     * Heading and turn rate carried from the committed simulation into the pending one; a NaN
     * heading means there is no committed flight and the pending flight aims straight at the
     * cursor.
     */
    private float pathHeading;
    private float pathTurnRate;
    /**
     * Cache key for the pending preview: the committed key plus the cursor's block, so a change to
     * either re-simulates it.
     */
    private String pendingKey = "";
    private double[] pendingXs = new double[0];
    private double[] pendingZs = new double[0];

    // Map sampler: we paint a low-res texture from chunks already loaded
    // client-side. Vanilla map colours give basic terrain awareness.
    private static final int MAP_SIZE = 256;
    /**
     * One 256x256 texture reused for every rebuild; created lazily on first paint and closed in
     * removed.
     */
    private DynamicTexture mapTexture;
    private ResourceLocation mapTextureId;
    /**
     * View state the texture was last painted for; NaN and -1 guarantee that the first check sees
     * a change.
     */
    private double lastRenderX = Double.NaN;
    private double lastRenderZ = Double.NaN;
    private double lastRenderScale = -1;
    /**
     * MapTileCache version at the last paint, so new tile data repaints the map even while the
     * view stands still.
     */
    private int lastMapVersion = -1;

    // Coordinate jump
    private EditBox xInput;
    private EditBox zInput;
    /**
     * True while the coordinate jump box is showing; it blocks WASD panning, mode keys, Space and
     * map clicks, and it survives a re-init.
     */
    private boolean coordsOpen;

    // Grid registered to the map centre of the first init
    private double gridOriginX;
    private double gridOriginZ;
    /**
     * Set by the first init, so later inits such as on a resize keep the grid anchored where it
     * started.
     */
    private boolean originSet;

    // Sampling diagnostics, reset every map texture rebuild
    private int blockColorSamples;
    /**
     * Counters reset at each texture rebuild and incremented per sample in sampleColor.
     */
    private int derivedColorSamples;
    private int emptySamples;
    /**
     * First non-zero tile-cache colour seen during the current rebuild; zero means none yet.
     */
    private int fallbackColor;

    private long lastTickTime;

    /** Simulation step for the path previews. */
    private static final double SIM_STEP = 0.25;

    /**
     * The title comes from a translation key; the Minecraft instance is captured once for the
     * screen's lifetime.
     */
    public FlightPlanScreen() {
        super(Component.translatable("ac130.screen.flightplan"));
        this.minecraft = Minecraft.getInstance();
    }

    @Override
    protected void init() {
        // Runs on every init, with the current level, before anything asks the tile cache for
        // data.
        MapTileCache.onWorldChanged(minecraft.level);
        // Safe margin around the square map for color map, lablels and coords toolings.
        mapSize = Math.max(120, Math.min(width, height) - 60);
        // Centres the square; e.g. a 854x480 GUI gives mapSize max(120, 480 - 60) = 420, mapLeft
        // 217 and mapTop 30.
        mapLeft = (width - mapSize) / 2;
        mapTop = (height - mapSize) / 2;
        // A new map size or position needs the texture sampled again.
        lastRenderScale = -1;
        // A centre of exactly (0, 0) counts as not yet placed, so the first init starts the view
        // on the player while later inits keep the panned position.
        if (centerX == 0 && centerZ == 0 && minecraft.player != null) {
            centerX = minecraft.player.getX();
            centerZ = minecraft.player.getZ();
        }
        // Origin set on first init
        if (!originSet) {
            originSet = true;
            gridOriginX = centerX;
            gridOriginZ = centerZ;
        }
        // The jump button sits at the left screen edge and calls showCoordInput; as a renderable
        // widget it is drawn by super.render.
        addRenderableWidget(Button.builder(Component.translatable("ac130.flightplan.enter_coords"),
                        b -> showCoordInput())
                .bounds(8, height / 2 - 10, 76, 20).build());

        // The two boxes sit side by side around the screen centre and start hidden; they are
        // rebuilt on every init, so typed text does not survive a resize.
        xInput = new EditBox(font, width / 2 - 80, height / 2 - 14, 70, 18,
                Component.literal("X"));
        zInput = new EditBox(font, width / 2 + 10, height / 2 - 14, 70, 18,
                Component.literal("Z"));
        xInput.setVisible(false);
        zInput.setVisible(false);
        // addWidget registers them for input only; render draws them itself, after the dark panel
        // behind them.
        addWidget(xInput);
        addWidget(zInput);
        // Reopens the box after a re-init if it was open, with both fields cleared by
        // showCoordInput.
        if (coordsOpen) {
            showCoordInput();
        }
    }

    /**
     * Clears both fields and gives keyboard focus to X, so typing goes straight into the first
     * box.
     */
    private void showCoordInput() {
        coordsOpen = true;
        xInput.setVisible(true);
        zInput.setVisible(true);
        xInput.setValue("");
        zInput.setValue("");
        setFocused(xInput);
        xInput.setFocused(true);
    }

    private void applyCoordInput() {
        try {
            // Both values must parse before either is assigned, so invalid input leaves the view
            // where it was. The box closes either way.
            double x = Double.parseDouble(xInput.getValue().trim());
            centerZ = Double.parseDouble(zInput.getValue().trim());
            centerX = x;
        } catch (Exception ignored) {
            // ignore invalid input
        }
        hideCoordInput();
    }

    /**
     * Hides both boxes and clears screen focus so key presses stop going to the text fields.
     */
    private void hideCoordInput() {
        coordsOpen = false;
        xInput.setVisible(false);
        zInput.setVisible(false);
        setFocused(null);
    }

    /**
     * Linear map from screen pixels to world X/Z about the map centre; e.g. at scale 2.0 a point
     * 10 px right of centre is centerX + 20. Y is always 0, so only X and Z of the result mean
     * anything.
     */
    private Vec3 screenToWorld(double sx, double sy) {
        double wx = centerX + (sx - (mapLeft + mapSize / 2.0)) * scale;
        double wz = centerZ + (sy - (mapTop + mapSize / 2.0)) * scale;
        return new Vec3(wx, 0, wz);
    }

    /**
     * Inverse of screenToWorld per axis; results are fractional and may fall outside the map
     * square, so callers clip.
     */
    private double worldToScreenX(double wx) {
        return mapLeft + mapSize / 2.0 + (wx - centerX) / scale;
    }

    private double worldToScreenZ(double wz) {
        return mapTop + mapSize / 2.0 + (wz - centerZ) / scale;
    }

    /**
     * Picks the smallest "nice" world spacing (1-2-5 series) that keeps
     * lines at least MIN_TICK_PIXELS apart at the current zoom.
     */
    private int gridSpacing() {
        // World spacing that keeps lines MIN_TICK_PIXELS apart on screen; e.g. scale 2.0 needs 80,
        // so the loop returns 100, and scale 0.5 needs 20, returning 20.
        double minSpacing = MIN_TICK_PIXELS * scale;
        int[] nice = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000};
        for (int s : nice) {
            if (s >= minSpacing) return s;
        }
        // Only reached when even 5000 is too small, which needs a scale above 125; within
        // MAX_SCALE 16 the widest need is 640, answered by 1000.
        return nice[nice.length - 1];
    }

    private void drawGrid(GuiGraphics g) {
        int spacing = gridSpacing();
        int x0 = mapLeft;
        int y0 = mapTop;
        int x1 = mapLeft + mapSize;
        int y1 = mapTop + mapSize;
        int gridColor = 0x18B4C0CC;
        int originColor = 0x55C6D2DE;
        int labelColor = 0x8CA8B4C0;

        // World bounds of the visible square; min and max keep the ordering explicit even though a
        // positive scale already makes topLeft the smaller corner.
        Vec3 topLeft = screenToWorld(x0, y0);
        Vec3 bottomRight = screenToWorld(x1, y1);
        double minWorldX = Math.min(topLeft.x, bottomRight.x);
        double maxWorldX = Math.max(topLeft.x, bottomRight.x);
        double minWorldZ = Math.min(topLeft.z, bottomRight.z);
        double maxWorldZ = Math.max(topLeft.z, bottomRight.z);

        // Vertical lines: register to gridOriginX
        int iA = (int) Math.floor((minWorldX - gridOriginX) / spacing);
        // Index range of lines around the view, floored and ceiled so partly visible edges are
        // included; e.g. origin 0, spacing 100 and view X from -250 to 150 give i from -3 to 2.
        int iB = (int) Math.ceil((maxWorldX - gridOriginX) / spacing);
        for (int i = iA; i <= iB; i++) {
            double worldX = gridOriginX + (double) i * spacing;
            int sx = (int) Math.round(worldToScreenX(worldX));
            // Lines that round to outside the square are skipped rather than drawn on the border.
            if (sx < x0 || sx >= x1) continue;
            boolean isAxis = i == 0; // the grid origin line
            g.fill(sx, y0, sx + 1, y1, isAxis ? originColor : gridColor);
            // Labels give the offset from the grid origin, not absolute world X; line i = 3 at
            // spacing 100 reads 300.
            g.drawString(font, String.valueOf(i * spacing), sx + 2, y0 + 3, labelColor, false);
        }

        // Horizontal lines: register to gridOriginZ
        int jA = (int) Math.floor((minWorldZ - gridOriginZ) / spacing);
        // Same index range for Z, anchored to gridOriginZ.
        int jB = (int) Math.ceil((maxWorldZ - gridOriginZ) / spacing);
        for (int j = jA; j <= jB; j++) {
            double worldZ = gridOriginZ + (double) j * spacing;
            int sy = (int) Math.round(worldToScreenZ(worldZ));
            if (sy < y0 || sy >= y1) continue;
            boolean isAxis = j == 0; // the grid origin line
            g.fill(x0, sy, x1, sy + 1, isAxis ? originColor : gridColor);
            g.drawString(font, String.valueOf(j * spacing), x0 + 3, sy + 2, labelColor, false);
        }

        // Axis labels at the origin lines, clamped to the map edges
        int originSY = (int) Math.round(worldToScreenZ(gridOriginZ));
        // Origin lines may be off screen, so the axis letters are clamped into the map: X on the
        // right edge at the Z-origin row, Z on the bottom edge at the X-origin column.
        int originSX = (int) Math.round(worldToScreenX(gridOriginX));
        g.drawString(font, "X", x1 - 9, Mth.clamp(originSY + 3, y0 + 3, y1 - 11), labelColor, false);
        g.drawString(font, "Z", Mth.clamp(originSX + 3, x0 + 3, x1 - 9), y1 - 11, labelColor, false);
    }

    /**
     * Colour of one map sample: the map colour of the top block when its chunk
     * is loaded client-side, otherwise the colour from the tile cache.
     */
    private int sampleColor(double worldX, double worldZ) {
        // Live block colours are preferred; with no level or no usable chunk the tile cache
        // supplies the colour.
        if (minecraft.level != null) {
            // Mth.floor keeps negative coordinates in the right block, and >> 4 turns block into
            // chunk coordinates with flooring, so block -1 is in chunk -1.
            int bx = Mth.floor(worldX);
            int bz = Mth.floor(worldZ);
            // getChunkNow gives null for chunks the client does not hold, and empty chunks are
            // skipped too, leaving both cases to the tile cache.
            LevelChunk chunk = minecraft.level.getChunkSource()
                    .getChunkNow(bx >> 4, bz >> 4);
            if (chunk != null && !chunk.isEmpty()) {
                // WORLD_SURFACE gives the height just above the highest non-air block, so h - 1
                // addresses that top block itself.
                int h = minecraft.level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
                BlockPos pos = new BlockPos(bx, h - 1, bz);
                int rgb = minecraft.level.getBlockState(pos)
                        .getMapColor(minecraft.level, pos)
                        .calculateRGBColor(MapColor.Brightness.NORMAL);
                // A zero colour is treated as no colour and falls through to the tile cache.
                if (rgb != 0) {
                    // Moves the lowest byte of the game colour into the red position and the third
                    // byte into blue, returning an opaque ARGB value.
                    int r = rgb & 0xFF;
                    int gr = (rgb >> 8) & 0xFF;
                    int b = (rgb >> 16) & 0xFF;
                    blockColorSamples++;
                    return 0xFF000000 | (r << 16) | (gr << 8) | b;
                }
            }
        }
        // Tile cache result; zero here means no data for this position, painted as a dark fill and
        // counted as empty.
        int derived = MapTileCache.sampleColor(worldX, worldZ);
        if (derived == 0) {
            emptySamples++;
            return 0xFF0E1216;
        }
        derivedColorSamples++;
        // Only the first tile colour of a rebuild is kept, since this check passes only while the
        // field is still zero.
        if (fallbackColor == 0) {
            fallbackColor = derived;
        }
        return derived;
    }

    /**
     * Left empty because render paints its own translucent gradient over the world.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No blur, dark only.
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // Intentionally empty, avoids the gaussian blur / post-effect.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: the gradient comes first, the map texture, grid, plan and markers
        // stack on it, widgets follow, and the coordinate panel is painted last so it covers
        // everything.
        g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        // Pan runs before any world bounds are read, so the texture, grid and markers of this
        // frame all use the same centre.
        updatePan();

        Vec3 topLeft = screenToWorld(mapLeft, mapTop);
        Vec3 bottomRight = screenToWorld(mapLeft + mapSize, mapTop + mapSize);
        // The visible world rectangle and the centre are passed so the tile cache can fetch what
        // this view needs.
        MapTileCache.requestTilesAround(centerX, centerZ,
                Math.min(topLeft.x, bottomRight.x), Math.min(topLeft.z, bottomRight.z),
                Math.max(topLeft.x, bottomRight.x), Math.max(topLeft.z, bottomRight.z));

        updateMapTexture();
        if (mapTextureId != null) {
            // The 256x256 texture is stretched over the whole mapSize square, so one texel covers
            // mapSize / 256 screen pixels.
            g.blit(mapTextureId, mapLeft, mapTop, mapSize, mapSize,
                    0.0F, 0.0F, MAP_SIZE, MAP_SIZE, MAP_SIZE, MAP_SIZE);
        }
        drawGrid(g);
        int borderColor = 0xFF6A7A88;
        g.fill(mapLeft - 1, mapTop - 1, mapLeft + mapSize + 1, mapTop, borderColor); // top
        g.fill(mapLeft - 1, mapTop + mapSize, mapLeft + mapSize + 1, mapTop + mapSize + 1, borderColor); // bottom
        g.fill(mapLeft - 1, mapTop, mapLeft, mapTop + mapSize, borderColor);        // left
        g.fill(mapLeft + mapSize, mapTop, mapLeft + mapSize + 1, mapTop + mapSize, borderColor); // right

        // Player marker on the map
        if (minecraft.player != null) {
            // The player dot is drawn only when its pixel falls inside the square, so a far-away
            // player simply has no marker.
            int px = (int) worldToScreenX(minecraft.player.getX());
            int py = (int) worldToScreenZ(minecraft.player.getZ());
            if (px >= mapLeft && px < mapLeft + mapSize && py >= mapTop && py < mapTop + mapSize) {
                g.fill(px - 2, py - 2, px + 3, py + 3, 0xFF35E06A);
            }
        }

        if (mode == MODE_ORBIT) {
            if (orbitCenter != null) {
                // Until the radius point is placed, the circle follows the cursor and is drawn
                // faded.
                Vec3 edge = orbitEdge != null ? orbitEdge : screenToWorld(mouseX, mouseY);
                drawOrbit(g, orbitCenter, edge, orbitEdge == null);
            }
        } else if (!waypoints.isEmpty()) {
            drawLinePlan(g, mouseX, mouseY);
        }

        // Drawing the menu also records its position for mouseClicked.
        drawModeButtons(g);

        // Center marker (crosshair with dot)
        int cx = mapLeft + mapSize / 2;
        // The crosshair marks the map centre, which is the point the coordinate line below
        // reports.
        int cy = mapTop + mapSize / 2;
        g.fill(cx - 5, cy, cx + 6, cy + 1, 0xFFFFFFFF);
        g.fill(cx, cy - 5, cx + 1, cy + 6, 0xFFFFFFFF);
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFFFF3B30);

        // Map centre world coordinates
        int surfaceY = 0;
        // Y is the surface height at the map centre, or 0 with no level.
        if (minecraft.level != null) {
            surfaceY = minecraft.level.getHeight(Heightmap.Types.WORLD_SURFACE,
                    Mth.floor(centerX), Mth.floor(centerZ));
        }
        g.drawString(font, String.format("X %.0f   Y %d   Z %.0f", centerX, surfaceY, centerZ),
                8, height - 40, 0xFFDDE6EE, false);
        // The second argument is scale times mapSize, the world width the square spans; e.g. 2.0 x
        // 420 = 840.
        g.drawString(font, Component.translatable("ac130.flightplan.scale",
                        String.format("%.1f", scale), String.format("%.0f", scale * mapSize)),
                8, height - 28, 0xFF90A0B0, false);

        // Hints
        MutableComponent status;
        // The hint follows the placement stage: orbit centre, then radius, then confirm; in line
        // mode none, one or more waypoints, where the one-waypoint hint also reports the
        // configured maximum.
        if (mode == MODE_ORBIT) {
            status = orbitCenter == null ? Component.translatable("ac130.flightplan.tip.orbit.center")
                    : orbitEdge == null ? Component.translatable("ac130.flightplan.tip.orbit.radius")
                    : Component.translatable("ac130.flightplan.tip.orbit.confirm");
        } else {
            status = waypoints.isEmpty() ? Component.translatable("ac130.flightplan.tip.line.start")
                    : waypoints.size() == 1
                    ? Component.translatable("ac130.flightplan.tip.line.first",
                            ElmenixConfig.getMaxWaypoints())
                    : Component.translatable("ac130.flightplan.tip.line.more");
        }
        g.drawCenteredString(font, status, width / 2, mapTop - 14, 0xFFDDE6EE);
        g.drawCenteredString(font, Component.translatable("ac130.flightplan.red_edge"),
                width / 2, mapTop + mapSize + 6, 0xFFB08050);
        // super.render draws renderable widgets, here the jump button, above the map layers.
        super.render(g, mouseX, mouseY, partialTick);

        // The panel and edit boxes are drawn after super.render so they sit above the jump button;
        // the boxes were added with addWidget, so super does not draw them.
        if (coordsOpen) {
            g.fill(width / 2 - 90, height / 2 - 34, width / 2 + 90, height / 2 + 18, 0xE0101418);
            g.drawCenteredString(font, Component.translatable("ac130.flightplan.enter_coords.title"),
                    width / 2, height / 2 - 30, 0xFFDDE6EE);
            g.drawString(font, "X", width / 2 - 90, height / 2 - 10, 0xFFAAAAAA, false);
            g.drawString(font, "Z", width / 2 + 2, height / 2 - 10, 0xFFAAAAAA, false);
            xInput.render(g, mouseX, mouseY, partialTick);
            zInput.render(g, mouseX, mouseY, partialTick);
        }
    }

    private void updateMapTexture() {
        // A move counts only once the centre shifts by more than half a screen pixel (scale * 0.5
        // world units), so sub-pixel drift does not repaint all 65,536 samples; any zoom change
        // always repaints.
        boolean moved = lastRenderScale != scale
                || Math.abs(lastRenderX - centerX) > scale * 0.5
                || Math.abs(lastRenderZ - centerZ) > scale * 0.5;
        boolean tilesChanged = lastMapVersion != MapTileCache.version();
        // A null mapTextureId forces the first paint even if nothing else changed.
        if (!moved && !tilesChanged && mapTextureId != null) {
            return;
        }
        // Recorded before painting, so the next frame compares against this view.
        lastRenderX = centerX;
        lastRenderZ = centerZ;
        lastRenderScale = scale;
        lastMapVersion = MapTileCache.version();

        if (mapTexture == null) {
            mapTexture = new DynamicTexture(MAP_SIZE, MAP_SIZE, false);
            // Registered once under a fixed name and released in removed, which closing also
            // reaches through setScreen.
            mapTextureId = minecraft.getTextureManager().register("ac130_flightmap", mapTexture);
        }
        NativeImage img = mapTexture.getPixels();
        if (img == null) {
            return;
        }
        // Screen pixels per texel; with a 420 px map each texel samples the world point under its
        // top-left corner, 1.64 px apart.
        double step = mapSize / (double) MAP_SIZE;
        blockColorSamples = 0;
        derivedColorSamples = 0;
        emptySamples = 0;
        fallbackColor = 0;
        for (int py = 0; py < MAP_SIZE; py++) {
            for (int px = 0; px < MAP_SIZE; px++) {
                Vec3 world = screenToWorld(mapLeft + px * step, mapTop + py * step);
                int rgb = sampleColor(world.x, world.z);
                // Swaps the low and third bytes of the sampled ARGB colour back before writing,
                // and forces full alpha.
                img.setPixelRGBA(px, py, 0xFF000000
                        | ((rgb & 0xFF) << 16)
                        | (((rgb >> 8) & 0xFF) << 8)
                        | ((rgb >> 16) & 0xFF));
            }
        }
        // Pushes the painted pixels to the GPU texture; without it the blit keeps showing the
        // previous image.
        mapTexture.upload();
    }

    @Override
    public void removed() {
        // Releases the registered id and closes the texture, nulling both so a later paint of this
        // screen creates and registers a new one.
        if (mapTextureId != null) {
            minecraft.getTextureManager().release(mapTextureId);
            mapTextureId = null;
        }
        if (mapTexture != null) {
            mapTexture.close();
            mapTexture = null;
        }
        super.removed();
    }

    // Inertial pan movement: WASD accelerates towards a target velocity and
    // coasts to a stop when keys are released. Zoom is on the scroll wheel.
    private void updatePan() {
        // dt is real seconds since the previous frame, so pan speed does not depend on frame rate.
        long now = System.nanoTime();
        double dt = lastFrameNanos == 0 ? 0 : (now - lastFrameNanos) / 1_000_000_000.0;
        lastFrameNanos = now;
        // E.g. a half-second hitch counts as 0.1 s, so the view moves at most one tenth of a
        // second's travel.
        dt = Math.min(0.1, dt); // cap after stalls so movement never jumps

        double inX = 0;
        double inZ = 0;
        // With the coordinate box open the input stays zero, so typing W, A, S or D only lets the
        // view coast to a stop.
        if (!coordsOpen) {
            // Keys are polled from the GLFW window every frame, not taken from key events, so
            // holding a key moves the view continuously.
            long window = minecraft.getWindow().getWindow();
            if (isKeyDown(window, GLFW.GLFW_KEY_W)) {
                inZ -= 1;
            }
            if (isKeyDown(window, GLFW.GLFW_KEY_S)) {
                inZ += 1;
            }
            if (isKeyDown(window, GLFW.GLFW_KEY_A)) {
                inX -= 1;
            }
            if (isKeyDown(window, GLFW.GLFW_KEY_D)) {
                inX += 1;
            }
            // Keep diagonal speed consistent with axis speed
            double inLength = Math.sqrt(inX * inX + inZ * inZ);
            // E.g. W+D gives length 1.414, scaled to about 0.707 per axis, so the diagonal moves
            // at full speed rather than 41 % faster.
            if (inLength > 1) {
                inX /= inLength;
                inZ /= inLength;
            }
        }

        // Speed in world units scales with zoom, so the map slides at 90 screen pixels per second
        // at any zoom; at scale 2.0 that is 180 world units per second.
        double maxSpeed = PAN_SPEED * scale;
        // Exponential approach to the target velocity; at 60 fps dt is about 0.0167, so each frame
        // closes about 15 % of the gap, and the 0.1 s cap keeps blend at most 0.9.
        double blend = Math.min(1.0, dt * SMOOTHING);
        velocityX += (inX * maxSpeed - velocityX) * blend;
        velocityZ += (inZ * maxSpeed - velocityZ) * blend;
        // The centre moves by the smoothed velocity, so releasing keys leaves residual velocity
        // that decays over several frames.
        centerX += velocityX * dt;
        centerZ += velocityZ * dt;
    }

    /**
     * True only while GLFW reports the key held down.
     */
    private static boolean isKeyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /**
     * Switching modes clears both plans; selecting the active mode again keeps the plan.
     */
    private void setMode(int newMode) {
        if (newMode == mode) return;
        mode = newMode;
        waypoints.clear();
        orbitCenter = null;
        orbitEdge = null;
    }

    private void drawModeButtons(GuiGraphics g) {
        // Left of the map, or right of it when there is no room on the left.
        int bx = mapLeft - 104;
        // E.g. mapLeft 217 puts the menu at x 113; when mapLeft is under 108 it moves 8 px to the
        // right of the map instead.
        if (bx < 4) bx = mapLeft + mapSize + 8;
        int by = mapTop + 6;
        // Saved for hit testing; the click bands in mouseClicked, by+12 to by+25 and by+26 to
        // by+39, match the highlight rectangles of these two rows.
        modeButtonX = bx;
        modeButtonY = by;
        g.fill(bx - 4, by - 5, bx + 98, by + 42, 0x99101820);
        g.drawString(font, Component.translatable("ac130.flightplan.mode"), bx, by, 0xFF8FA0B0, false);
        drawModeOption(g, bx, by + 14, "1", Component.translatable("ac130.flightplan.mode.line"), mode == MODE_LINE);
        drawModeOption(g, bx, by + 28, "2", Component.translatable("ac130.flightplan.mode.orbit"), mode == MODE_ORBIT);
    }

    /**
     * The highlight spans y-2 to y+11, the same band mouseClicked accepts for this row.
     */
    private void drawModeOption(GuiGraphics g, int x, int y, String key, Component name, boolean active) {
        if (active) g.fill(x - 2, y - 2, x + 96, y + 11, 0x553FA9F5);
        g.drawString(font, "[" + key + "]", x, y, active ? 0xFF7FD4FF : 0xFF6A7A88, false);
        g.drawString(font, name, x + 20, y, active ? 0xFFFFFFFF : 0xFF9AA8B4, false);
    }

    /** Draws the orbit circle as a polyline; the preview is drawn faded. */
    private void drawOrbit(GuiGraphics g, Vec3 c, Vec3 e, boolean preview) {
        // The radius is the flat X/Z distance between centre and edge point, in world units.
        double r = Math.sqrt((e.x - c.x) * (e.x - c.x) + (e.z - c.z) * (e.z - c.z));
        double radiusScreen = r / scale;
        // Circles under 3 screen pixels in radius are not drawn, which covers the moment centre
        // and cursor coincide.
        if (radiusScreen < 3) {
            return;
        }
        // About 1.2 points per screen pixel of radius, clamped to 64..360; e.g. radius 200 at
        // scale 2.0 is 100 px and gives 120 points.
        int points = (int) Mth.clamp(radiusScreen * 1.2, 64, 360);
        // One extra point so the last sample, a full turn from the first, closes the loop.
        double[] xs = new double[points + 1];
        double[] zs = new double[points + 1];
        // Starting at the edge point's angle puts a vertex exactly on that point.
        double startAngle = Math.atan2(e.z - c.z, e.x - c.x);
        for (int i = 0; i <= points; i++) {
            // Steps backwards from the edge point's angle
            double angle = startAngle - 2.0 * Math.PI * i / (double) points;
            xs[i] = worldToScreenX(c.x + r * Math.cos(angle));
            zs[i] = worldToScreenZ(c.z + r * Math.sin(angle));
        }
        // flow is false, so the circle gets edges but no direction arrows.
        drawPolyline(g, xs, zs, xs.length, preview, false);
        int centerColor = preview ? 0xAAFF3B30 : 0xFFFF3B30;
        int cx = (int) worldToScreenX(c.x);
        int cy = (int) worldToScreenZ(c.z);
        // The centre dot and R label are drawn on top of the ring.
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, centerColor);
        g.drawString(font, String.format("R %.0f", r), cx + 5, cy - 10, 0xFFCBD6E0, false);
    }

    // ---- LINE mode: simulated path previews ----------------

    private void drawLinePlan(GuiGraphics g, int mouseX, int mouseY) {
        // Only called with at least one waypoint; waypoint 1 is the start, drawn green.
        Vec3 base = waypoints.get(0);
        // Committed flights: waypoint 1 has no flight of its own, so no preview
        // for a single waypoint. The paths are simulated once and cached; see
        // updateCommittedPath.
        if (waypoints.size() >= 2) {
            // The key uses int-truncated coordinates, so the simulation reruns only when a
            // waypoint lands in another block or one is added or removed.
            StringBuilder key = new StringBuilder();
            for (Vec3 wp : waypoints) {
                key.append((int) wp.x).append('_').append((int) wp.z).append('|');
            }
            // Re-simulating also moves the exit anchor, and because pathKey feeds the pending key,
            // the pending preview is rebuilt right after.
            if (!key.toString().equals(pathKey)) {
                pathKey = key.toString();
                updateCommittedPath(waypoints);
            }
            if (committedXs.length >= 2) {
                drawPathOverlay(g, committedXs, committedZs, false);
            }
        } else {
            // With one waypoint the anchor is the waypoint itself, with NaN heading and no turn
            // rate, so the pending flight starts there and aims straight at the cursor.
            pathKey = "s" + (int) base.x + "_" + (int) base.z;
            pathStartX = base.x;
            pathStartZ = base.z;
            pathTurnRate = 0F;
            pathHeading = Float.NaN;
        }
        // Pending flight from the end of the committed path to the cursor,
        // re-simulated when the cursor moves to another block.
        Vec3 pending = null;
        // No pending preview once the plan holds the configured maximum, matching the click limit.
        if (waypoints.size() < ElmenixConfig.getMaxWaypoints()) {
            Vec3 cursor = screenToWorld(mouseX, mouseY);
            Vec3 last = waypoints.get(waypoints.size() - 1);
            // The cursor must be more than 40 world units from the last waypoint, the same spacing
            // mouseClicked enforces; squared values avoid a square root.
            if (squaredDistance(cursor, last) > 40 * 40) {
                pending = cursor;
            }
        }
        if (pending != null) {
            // E.g. "s100_200#340_200" for a lone waypoint at (100, 200) and the cursor over block
            // (340, 200).
            String pkey = pathKey + "#" + (int) pending.x + "_" + (int) pending.z;
            if (!pkey.equals(pendingKey)) {
                pendingKey = pkey;
                updatePendingPath(pending);
            }
            if (pendingXs.length >= 2) {
                drawPathOverlay(g, pendingXs, pendingZs, true);
            }
        }
        // Waypoints on top
        for (int i = 0; i < waypoints.size(); i++) {
            // Waypoints are drawn after the paths so their squares sit on top.
            int px = (int) worldToScreenX(waypoints.get(i).x);
            int py = (int) worldToScreenZ(waypoints.get(i).z);
            // Waypoint 1 is green and unnumbered; later ones are red and labelled 1, 2, ..., so
            // label i marks the i-th flight target.
            g.fill(px - 3, py - 3, px + 4, py + 4, i == 0 ? 0xFF35E06A : 0xFFFF3B30);
            if (i > 0) {
                g.drawString(font, String.valueOf(i), px + 5, py - 4, 0xFFCBD6E0, false);
            }
        }
        if (pending != null) {
            int px = (int) worldToScreenX(pending.x);
            int py = (int) worldToScreenZ(pending.z);
            g.fill(px - 3, py - 3, px + 4, py + 4, 0xAAFF3B30);
            // The pending point takes the next label; with three waypoints (labels none, 1, 2) it
            // reads 3.
            g.drawString(font, String.valueOf(waypoints.size()), px + 5, py - 4, 0xFFCBD6E0, false);
        }
    }

    /**
     * Converts world samples to screen pixels every frame, so cached paths stay correct while
     * panning and zooming without re-simulating.
     */
    private void drawPathOverlay(GuiGraphics g, double[] wxs, double[] wzs, boolean pending) {
        double[] sxs = new double[wxs.length];
        double[] szs = new double[wxs.length];
        for (int i = 0; i < wxs.length; i++) {
            sxs[i] = worldToScreenX(wxs[i]);
            szs[i] = worldToScreenZ(wzs[i]);
        }
        drawPolyline(g, sxs, szs, sxs.length, pending, true);
    }

    /** Simulates the committed plan and keeps its end state as the start of
     *  the pending flight. */
    private void updateCommittedPath(List<Vec3> wps) {
        // Waypoint 1 is the start; the flight targets are waypoints 2..N.
        int pathCount = wps.size() - 1;
        // Needs at least two waypoints, since targetXs[0] is read below.
        double[] targetXs = new double[pathCount];
        double[] targetZs = new double[pathCount];
        for (int i = 0; i < pathCount; i++) {
            targetXs[i] = wps.get(i + 1).x;
            targetZs[i] = wps.get(i + 1).z;
        }
        Vec3 p0 = wps.get(0);
        // The initial heading points from waypoint 1 to target 1 in degrees: atan2(-dx, dz) gives
        // 0 for a target straight along +Z and -90 for one along +X.
        float startYaw = (float) Math.toDegrees(Math.atan2(-(targetXs[0] - p0.x), targetZs[0] - p0.z));
        FlightPath sim = new FlightPath(
                p0.x, p0.z, startYaw, targetXs, targetZs, 0);
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{sim.x, sim.z});
        // At most 40,000 steps of SIM_STEP 0.25 bound the work if the simulation never reports
        // finished.
        for (int i = 0; i < 40000 && !sim.isFinished(); i++) {
            sim.advance(SIM_STEP);
            // Keeps every fourth step to thin the polyline; the first and final positions are
            // added outside the loop, so the result always has at least two points.
            if ((i & 3) == 0) {
                pts.add(new double[]{sim.x, sim.z});
            }
        }
        pts.add(new double[]{sim.x, sim.z});
        committedXs = new double[pts.size()];
        committedZs = new double[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            committedXs[i] = pts.get(i)[0];
            committedZs[i] = pts.get(i)[1];
        }
        // Exit anchor for the pending flight
        pathStartX = sim.x;
        pathStartZ = sim.z;
        pathHeading = sim.yaw;
        pathTurnRate = sim.yawSpeed;
    }

    /** Simulates the pending flight from the committed exit anchor towards the
     *  cursor. */
    private void updatePendingPath(Vec3 cursor) {
        // With a NaN heading (lone waypoint) the entry heading aims at the cursor, using the same
        // atan2 convention as the committed start.
        float entry = Float.isNaN(pathHeading) ? (float) Math.toDegrees(
                Math.atan2(-(cursor.x - pathStartX), cursor.z - pathStartZ)) : pathHeading;
        FlightPath sim = new FlightPath(
                pathStartX, pathStartZ, entry,
                new double[]{cursor.x}, new double[]{cursor.z}, 0);
        // Carries the committed turn rate over so the pending curve continues from where the
        // committed one ends.
        sim.yawSpeed = pathTurnRate;
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{sim.x, sim.z});
        // Same step cap and every-fourth-point thinning as the committed simulation, with a single
        // target at the cursor.
        for (int i = 0; i < 40000 && !sim.isFinished(); i++) {
            sim.advance(SIM_STEP);
            if ((i & 3) == 0) {
                pts.add(new double[]{sim.x, sim.z});
            }
        }
        pts.add(new double[]{sim.x, sim.z});
        pendingXs = new double[pts.size()];
        pendingZs = new double[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            pendingXs[i] = pts.get(i)[0];
            pendingZs[i] = pts.get(i)[1];
        }
    }

    /**
     * Squared distance on X and Z only; callers compare it with squared thresholds such as 40 *
     * 40.
     */
    private static double squaredDistance(Vec3 a, Vec3 b) {
        return (a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z);
    }

    /**
     * Draws a band along screen-space points: a translucent core, a red stroke on one side and a
     * light stroke on the other, plus optional direction arrows; count limits how many points are
     * used.
     */
    private void drawPolyline(GuiGraphics g, double[] xs, double[] zs, int count,
                              boolean faded, boolean flow) {
        if (count < 2) {
            return;
        }
        double halfWidth = 9.0;
        int baseColor = faded ? 0x5528405A : 0x88203048;
        int edgeColor = faded ? 0x88AFC6D8 : 0xFFAFC6D8;
        int cornerColor = faded ? 0xAAFF3B30 : 0xFFFF3B30;

        // The first pass skips all render state changes when no segment touches the padded map
        // area.
        boolean anyVisible = false;
        for (int i = 1; i < count; i++) {
            if (isSegmentVisible(xs[i - 1], zs[i - 1], xs[i], zs[i], halfWidth)) {
                anyVisible = true;
                break;
            }
        }
        if (!anyVisible) {
            return;
        }

        // Uses the current pose matrix so the quads follow any transform already applied to the
        // GUI.
        Matrix4f matrix = g.pose().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the quads draw whichever way their corners wind; it is re-enabled at
        // the end.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // All segments go into one quad buffer that is drawn in a single call after the loop.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Screen length accumulated since the last arrow; only segments that are drawn add to it.
        double sinceTick = 0;
        for (int i = 1; i < count; i++) {
            double x0 = xs[i - 1];
            double z0 = zs[i - 1];
            double x1 = xs[i];
            double z1 = zs[i];
            double dx = x1 - x0;
            double dz = z1 - z0;
            double length = Math.sqrt(dx * dx + dz * dz);
            // Zero-length segments are skipped so the direction vector below never divides by
            // zero.
            if (length < 1.0e-6 || !isSegmentVisible(x0, z0, x1, z1, halfWidth)) {
                continue;
            }
            double ux = dx / length;
            double uz = dz / length;
            // The perpendicular is (uz, -ux): for a segment heading right on screen it is (0, -1),
            // pointing up, so the +p side is left of the direction of travel.
            double px = uz;
            double pz = -ux;
            // The core band reaches 0.55 of halfWidth on each side, about 9.9 px wide in total,
            // leaving a gap before the edge strokes at ±9 px.
            double wHalf = halfWidth * 0.55;
            addQuad(buffer, matrix,
                    x0 + px * wHalf, z0 + pz * wHalf,
                    x1 + px * wHalf, z1 + pz * wHalf,
                    x1 - px * wHalf, z1 - pz * wHalf,
                    x0 - px * wHalf, z0 - pz * wHalf,
                    baseColor);
            // The red stroke runs along the +p side, the light stroke along the -p side.
            addThickSegment(buffer, matrix, x0 + px * halfWidth, z0 + pz * halfWidth,
                    x1 + px * halfWidth, z1 + pz * halfWidth, px, pz, cornerColor);
            addThickSegment(buffer, matrix, x0 - px * halfWidth, z0 - pz * halfWidth,
                    x1 - px * halfWidth, z1 - pz * halfWidth, px, pz, edgeColor);
            if (flow) {
                sinceTick += length;
                // An arrow is placed at the end of the segment on which the accumulated length
                // reaches 40 px, then counting restarts; short samples put arrows roughly 40 px
                // apart.
                if (sinceTick >= MIN_TICK_PIXELS) {
                    sinceTick = 0;
                    double arrowLength = 5.0;
                    double arrowHalf = 3.5;
                    // The arrow base is 5 px back along the segment; the two strokes run from the
                    // tip to points 3.5 px either side of it.
                    double bx = x1 - ux * arrowLength;
                    double bz = z1 - uz * arrowLength;
                    addThickSegment(buffer, matrix, x1, z1,
                            bx + px * arrowHalf, bz + pz * arrowHalf, px, pz, edgeColor);
                    addThickSegment(buffer, matrix, x1, z1,
                            bx - px * arrowHalf, bz - pz * arrowHalf, px, pz, edgeColor);
                }
            }
        }
        // Submits the buffered quads with the position-colour shader; blending enabled above lets
        // the alpha in each colour show.
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Bounding-box test against the map square grown by padding: a segment whose box overlaps
     * counts as visible even if the line itself passes outside.
     */
    private boolean isSegmentVisible(double x0, double z0, double x1, double z1, double padding) {
        if (Math.max(x0, x1) < mapLeft - padding
                || Math.min(x0, x1) > mapLeft + mapSize + padding
                || Math.max(z0, z1) < mapTop - padding
                || Math.min(z0, z1) > mapTop + mapSize + padding) {
            return false;
        }
        return true;
    }

    /**
     * A 1.6 px wide stroke between two points, widened along the given perpendicular, which for
     * arrow strokes is the path's rather than the stroke's own.
     */
    private static void addThickSegment(BufferBuilder buffer, Matrix4f matrix, double x0, double z0,
                                        double x1, double z1, double px, double pz, int color) {
        double halfWidth = 0.8;
        addQuad(buffer, matrix,
                x0 + px * halfWidth, z0 + pz * halfWidth,
                x1 + px * halfWidth, z1 + pz * halfWidth,
                x1 - px * halfWidth, z1 - pz * halfWidth,
                x0 - px * halfWidth, z0 - pz * halfWidth,
                color);
    }

    private static void addQuad(BufferBuilder buffer, Matrix4f matrix,
                                double x0, double z0, double x1, double z1,
                                double x2, double z2, double x3, double z3, int color) {
        // Unsigned shift so alpha reads 0..255; a signed shift would make alpha of 0x80 and above
        // negative.
        float a = (color >>> 24) / 255.0F;
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float gr = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        // Vertices go in the order given, corner 0 to 3; z is 0 because this is flat GUI geometry.
        buffer.addVertex(matrix, (float) x0, (float) z0, 0.0F).setColor(r, gr, b, a);
        buffer.addVertex(matrix, (float) x1, (float) z1, 0.0F).setColor(r, gr, b, a);
        buffer.addVertex(matrix, (float) x2, (float) z2, 0.0F).setColor(r, gr, b, a);
        buffer.addVertex(matrix, (float) x3, (float) z3, 0.0F).setColor(r, gr, b, a);
    }

    /**
     * Normalises the corner order and clips to the screen before filling, skipping rectangles that
     * end up empty.
     */
    private void fillClamped(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int w = this.width;
        int h = this.height;
        int cx0 = Math.max(0, Math.min(x0, x1));
        int cy0 = Math.max(0, Math.min(y0, y1));
        int cx1 = Math.min(w, Math.max(x0, x1));
        int cy1 = Math.min(h, Math.max(y0, y1));
        if (cx0 < cx1 && cy0 < cy1) {
            g.fill(cx0, cy0, cx1, cy1, color);
        }
    }

    private void drawSegment(GuiGraphics g, double sx0, double sy0, double sx1, double sy1, int color) {
        double dx = sx1 - sx0;
        double dy = sy1 - sy0;
        // One 2x2 square roughly every 2 px along the line, never fewer than 2 steps; e.g. a 10 px
        // line takes 5 steps and 6 squares.
        int steps = (int) Math.max(2, Math.sqrt(dx * dx + dy * dy) / 2.0);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            int px = (int) (sx0 + dx * t);
            int py = (int) (sy0 + dy * t);
            fillClamped(g, px, py, px + 2, py + 2, color);
        }
    }

    /**
     * (dx, dy) sets the arrow direction and its size scales with that vector's length, so a unit
     * vector gives a 5 px by 3.5 px head.
     */
    private void drawArrowHead(GuiGraphics g, double sx, double sy, double dx, double dy, int color) {
        double length = 5.0;
        double half = 3.5;
        double bx = sx - dx * length;
        double by = sy - dy * length;
        double px = dy;
        double py = -dx;
        drawSegment(g, sx, sy, bx + px * half, by + py * half, color);
        drawSegment(g, sx, sy, bx - px * half, by - py * half, color);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll up zooms in by 0.8, anything else zooms out by 1.25; the factors cancel, so from
        // 2.0 one notch each way gives 1.6 and back to 2.0. The cursor plays no part: zoom is
        // about the map centre.
        scale = Mth.clamp(scale * (scrollY > 0 ? 0.8 : 1.25), MIN_SCALE, MAX_SCALE);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the box is open, clicks go only to the widgets, so map and menu clicks are
        // ignored.
        if (coordsOpen) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Mode menu: click an option
        if (button == 0 && mouseX >= modeButtonX - 4 && mouseX < modeButtonX + 98) {
            // Checked before the map bounds test, which would otherwise hand every click outside
            // the square to super.
            if (mouseY >= modeButtonY + 12 && mouseY < modeButtonY + 25) {
                setMode(MODE_LINE);
                return true;
            }
            if (mouseY >= modeButtonY + 26 && mouseY < modeButtonY + 39) {
                setMode(MODE_ORBIT);
                return true;
            }
        }
        if (mouseX < mapLeft || mouseX >= mapLeft + mapSize
                || mouseY < mapTop || mouseY >= mapTop + mapSize) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Right click removes
        if (button == 1) {
            // Right click undoes: in orbit mode it discards centre and radius together, in line
            // mode it drops the last waypoint and does nothing on an empty list; the click is
            // consumed either way.
            if (mode == MODE_ORBIT) {
                orbitCenter = null;
                orbitEdge = null;
            } else if (!waypoints.isEmpty()) {
                waypoints.remove(waypoints.size() - 1);
            }
            return true;
        }
        if (button == 0) {
            if (mode == MODE_ORBIT) {
                // Left clicks step the orbit: centre, then edge, then a third click anywhere on
                // the map starts the orbit with the centre-to-edge distance and closes the screen.
                if (orbitCenter == null) {
                    orbitCenter = screenToWorld(mouseX, mouseY);
                } else if (orbitEdge == null) {
                    orbitEdge = screenToWorld(mouseX, mouseY);
                } else {
                    double radius = Math.sqrt(squaredDistance(orbitCenter, orbitEdge));
                    Ac130CameraController.startOrbit(minecraft, orbitCenter, radius);
                    onClose();
                }
                return true;
            }
            // LINE: add waypoint
            Vec3 point = screenToWorld(mouseX, mouseY);
            // Clicks beyond the waypoint limit are swallowed without change.
            if (waypoints.size() >= ElmenixConfig.getMaxWaypoints()) {
                return true;
            }
            // Rejects points under 40 world units from the last waypoint; the first waypoint is
            // always accepted.
            if (!waypoints.isEmpty() && squaredDistance(point, waypoints.get(waypoints.size() - 1)) < 40 * 40) {
                return true;
            }
            waypoints.add(point);
            return true;
        }
        // Other mouse buttons inside the map fall through to default handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Digit keys switch mode only while the coordinate box is closed, so 1 and 2 can be typed
        // into it.
        if (!coordsOpen && (keyCode == GLFW.GLFW_KEY_1 || keyCode == GLFW.GLFW_KEY_2)) {
            setMode(keyCode == GLFW.GLFW_KEY_1 ? MODE_LINE : MODE_ORBIT);
            return true;
        }
        // Space is always consumed here, even when no plan is ready, so it never reaches other
        // handlers.
        if (!coordsOpen && keyCode == GLFW.GLFW_KEY_SPACE) {
            // A line flight needs at least one target, hence two waypoints.
            if (mode == MODE_LINE && waypoints.size() >= 2) {
                // The controller receives its own copy of the list, so later edits to waypoints
                // here cannot change the flight.
                Ac130CameraController.startFlightPathPoints(minecraft, new ArrayList<>(waypoints));
                onClose();
                return true;
            }
            if (mode == MODE_ORBIT && orbitCenter != null && orbitEdge != null) {
                double radius = Math.sqrt(squaredDistance(orbitCenter, orbitEdge));
                Ac130CameraController.startOrbit(minecraft, orbitCenter, radius);
                onClose();
            }
            return true;
        }
        // While the box is open, Enter applies the jump and Escape closes only the box, leaving
        // the screen open.
        if (coordsOpen) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                applyCoordInput();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                hideCoordInput();
                return true;
            }
            // Other keys go to the focused text box.
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // Outside the box, other keys take the default path, which includes Escape closing the
        // screen.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps the game running behind the screen in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
