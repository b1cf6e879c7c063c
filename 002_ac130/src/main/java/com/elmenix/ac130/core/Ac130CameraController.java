/*
 * Client-side controller for one gunship camera flight, kept entirely in static fields and driven
 * by per-tick calls to tick and per-frame calls to applyLookInput. A flight starts from
 * startFlightPathPoints or startOrbit, which store the route and call activate; activate pins the
 * player, spawns a camera entity and starts the CameraPath intro. tick then moves the camera along
 * the intro, switches to orbit or waypoint flight through initSatelliteCamera, counts down
 * reloads, shake and recoil, and drives the cannon spin-up sound. The getCamera* methods turn that
 * tick state into per-frame angles with bob, sway and shake, and deactivate undoes every change
 * and resets all counters.
 */
package com.elmenix.ac130.core;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static client-side state for one flight at a time. The phases are: inactive; detached &&
 * !attached, waiting for CameraPath to stabilize; detached && attached, the camera rides the intro
 * path; !detached, elmenix flight, which ends when deactivate resets everything.
 */
public final class Ac130CameraController {
    private Ac130CameraController() {
    }

    /**
     * Flight on or off; every public action except toggle and the getters is ignored while this is
     * false.
     */
    private static boolean active;
    private static boolean detached;
    private static boolean attached;
    /**
     * Entity the view is switched to during the flight; when it is null, tick and deactivate treat
     * the flight as torn down.
     */
    private static CameraEntity cameraEntity;
    private static float cameraYaw;
    private static float cameraPitch;
    private static float recoilOffset;
    private static float prevRecoilOffset;
    private static float yawDelta;
    private static double dirX;
    private static double dirZ;
    private static int tickCount;
    /**
     * Aircraft flight position; the camera entity is placed at a fixed offset from it by
     * updateCameraPosition, so it is not the eye position.
     */
    private static Vec3 cameraPos = Vec3.ZERO;
    private static Vec3 prevCameraPos = Vec3.ZERO;
    private static float targetYaw;
    private static float prevTargetYaw;
    private static float roll;
    private static float prevRoll;
    private static float playerYaw;
    /**
     * Player position saved at activation; restorePlayerState puts the player back here every
     * tick.
     */
    private static Vec3 playerPos;
    /**
     * Offsets in blocks used by updateCameraPosition; with the signs used there the camera sits 8
     * blocks ahead, 4 to the side and 5 below the aircraft.
     */
    private static final double orbitForwardOffset = 4.0D;
    private static final double orbitHeightOffset = -5.0D;
    private static final double orbitSideOffset = -8.0D;
    /**
     * clampToSurface keeps at most this many blocks of clearance over terrain, and climbs at most
     * climbStep blocks per tick to reach it.
     */
    private static final double maxClimb = 90.0D;
    private static final double climbStep = 0.6D;
    private static Vec3 pathStart;
    private static Vec3 pathEnd;
    /**
     * True for an orbit started by startOrbit, false for a waypoint route; tick uses it to choose
     * updateOrbit or updateFreeFlight.
     */
    private static boolean followingPath;
    private static double orbitCenterX;
    private static double orbitCenterZ;
    private static double orbitRadius;
    /**
     * Also used as a plain -1 factor: it turns the orbit tangent so the angle decreases each tick,
     * and it is the last SpawnPayload argument.
     */
    private static final int NO_TARGET = -1;
    private static double orbitAngle;
    /**
     * Waypoint coordinates after the first point, filled by startFlightPathPoints and passed both
     * to FlightPath and, encoded, to the server.
     */
    private static double[] pathXs = new double[0];
    private static double[] pathZs = new double[0];
    private static FlightPath pathFollower;
    private static float playerPitch;
    /**
     * Player pitch clamped to plus or minus 85 degrees; the player is held at this pitch during
     * the flight, while deactivate restores the unclamped playerPitch.
     */
    private static float playerPitchFixed;
    /**
     * Centre of the allowed yaw range; applyLookInput keeps cameraYaw within 110 degrees of it,
     * and updateYawDelta turns it together with the aircraft.
     */
    private static float yawAnchor;

    /**
     * Mouse movement gathered since the last applyLookInput call, which consumes and zeroes both
     * values.
     */
    private static float lookDeltaX;

    private static float lookDeltaY;
    private static final float pitchOffsetLimit = 50.0f;
    private static final float yawOffsetLimit = 90.0f;
    private static final float minYawDelta = -110.0f;
    private static final float maxYawDelta = 110.0f;
    private static final float minPitch = -20.0f;
    private static final float maxPitch = 90.0f;
    /**
     * Restored by deactivate; activate forces first person and tick forces it again if another
     * mode is set mid-flight.
     */
    private static CameraType savedCameraType = CameraType.FIRST_PERSON;
    private static int savedSlot;
    private static final float bobAmplitudeX = 0.45f;
    private static final float bobAmplitudeY = 0.30f;
    private static final float swayAmplitude = 0.24f;
    private static final float bobFrequencyX = 0.13f;
    private static final float bobFrequencyY = 0.17f;
    private static final float swayFrequency = 0.11f;
    /**
     * Set once the spawn request has been sent, so deactivate asks the server to despawn only when
     * there is something to despawn.
     */
    private static boolean packetSent;

    public static final int MODE_PRIMARY = 0;
    public static final int MODE_SECONDARY = 1;
    public static final int MODE_CANNON = 2;

    private static int viewMode = MODE_CANNON;
    private static boolean firing;
    private static int fireCooldown;
    private static int cannonAmmo = ElmenixConfig.getGatling25mmCapacity();
    /**
     * Fractional shots carried between cannon calls, so a fire rate below one per call still fires
     * on some calls.
     */
    private static double cannonAccumulator;
    private static boolean cannonReloading;
    private static int cannonReloadTicks;
    /**
     * Spin-up state of the cannon: chargeActive while the spin-up counts down, chargeReady once
     * the fire loop runs; fireCannon fires only when ready.
     */
    private static boolean chargeActive;
    private static boolean chargeReady;
    private static int chargeTicks;
    private static SoundEffects.SoundRepeater chargeSound;
    private static SimpleSoundInstance chargeLoopSound;
    private static SimpleSoundInstance flyingSound;
    private static SoundEffects.LoopingSound startSound;

    /**
     * delayTicks counts down to the start of a shake, pendingDelay holds the shake length until
     * then, and shakeTicks counts the shake itself down.
     */
    private static int delayTicks;
    private static int pendingDelay;
    private static int shakeTicks;

    private static final float shakeStrengthA = 0.85f;
    private static final float shakeStrengthB = 0.65f;
    private static final float shakeStrengthC = 1.05f;
    private static final float shakeStrengthD = 1.15f;
    private static final int chargeSoundTicks = 21;

    public static boolean isActive() {
        return active;
    }

    public static boolean isDetached() {
        return detached;
    }

    /**
     * The scale is 1 unless the use key is held during elmenix flight. applyLookInput divides by
     * it.
     */
    public static float getZoomScale() {
        if (!active || detached) {
            return 1.0f;
        }
        if (!Minecraft.getInstance().options.keyUse.isDown()) {
            return 1.0f;
        }
        return switch (viewMode) {
            case MODE_PRIMARY -> ElmenixConfig.getHellfireZoom();
            case MODE_SECONDARY -> ElmenixConfig.getBofors40mmZoom();
            default -> ElmenixConfig.getGatling25mmZoom();
        };
    }

    /**
     * Returns the ticks left only inside the warning window: with 1200 total ticks and 200 warning
     * ticks, tick 1100 gives 100, while tick 900 gives 300, which is outside the window, so -1.
     */
    public static int getRemainingCooldown() {
        if (detached) {
            return NO_TARGET;
        }
        if (!ElmenixConfig.isTimeLimitActive()) {
            return NO_TARGET;
        }
        int warnTicks = ElmenixConfig.getWarnTicks();
        if (warnTicks <= 0) {
            return NO_TARGET;
        }
        int ticksLeft = ElmenixConfig.getTotalFlightTicks() - tickCount;
        return ticksLeft > 0 && ticksLeft <= warnTicks ? ticksLeft : NO_TARGET;
    }

    public static int getViewMode() {
        return viewMode;
    }

    /**
     * Manual reload of the selected weapon; it starts only when that weapon is not already
     * reloading and is below capacity, so a full magazine never reloads.
     */
    public static void startReload() {
        if (!active || detached) {
            return;
        }
        switch (viewMode) {
            case MODE_PRIMARY -> {
                if (!primaryReloading && primaryAmmo < ElmenixConfig.getHellfireCapacity()) {
                    primaryReloading = true;
                    primaryReloadTicks = ElmenixConfig.getHellfireReloadTicks();
                }
            }
            case MODE_SECONDARY -> {
                if (!secondaryReloading && secondaryAmmo < ElmenixConfig.getBofors40mmCapacity()) {
                    secondaryReloading = true;
                    secondaryReloadTicks = ElmenixConfig.getBofors40mmReloadTicks();
                }
            }
            default -> {
                if (!cannonReloading && cannonAmmo < ElmenixConfig.getGatling25mmCapacity()) {
                    cannonReloading = true;
                    cannonReloadTicks = ElmenixConfig.getGatling25mmReloadTicks();
                    // Dropping the charge stops the fire loop with a spin-down, so the cannon must
                    // spin up again after reloading.
                    updateChargeSound(Minecraft.getInstance());
                }
            }
        }
    }

    public static boolean isCannonReloading() {
        return cannonReloading;
    }

    public static int getCannonAmmo() {
        return cannonAmmo;
    }

    public static boolean isCannonAwaiting() {
        return cannonReloading;
    }

    public static int getSecondaryAmmo() {
        return secondaryAmmo;
    }

    /**
     * Casts a 600-block ray from the camera entity along the camera angles, stopping at block
     * collision shapes and passing through fluids; a miss yields null.
     */
    public static Vec3 getAimTarget(Minecraft minecraft) {
        if (!active || detached || cameraEntity == null || minecraft.level == null) {
            return null;
        }
        Vec3 from = cameraEntity.position();
        Vec3 to = from.add(Vec3.directionFromRotation(cameraPitch, cameraYaw).scale(600.0D));
        HitResult hit = minecraft.level.clip(
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
    }

    /**
     * A zero delay starts the shake at once; otherwise tick counts the delay down and then starts
     * it. The duration is raised to at least 1 so computeShake never divides by zero.
     */
    public static void setCountdown(int delay, int duration) {
        delayTicks = Math.max(0, delay);
        pendingDelay = Math.max(1, duration);
        if (delayTicks == 0) {
            shakeTicks = pendingDelay;
            shakeDuration = pendingDelay;
            pendingDelay = 0;
        }
    }

    public static int getPrimaryAmmo() {
        return primaryAmmo;
    }

    public static boolean isPrimaryReloading() {
        return primaryReloading;
    }

    public static boolean isSecondaryReloading() {
        return secondaryReloading;
    }

    /**
     * Steps the weapon mode without wrapping: from MODE_CANNON a step of +1 stays at MODE_CANNON,
     * and from MODE_PRIMARY a step of -1 stays at MODE_PRIMARY.
     */
    public static void cycleMode(int direction) {
        if (!active || detached) {
            return;
        }
        viewMode = Mth.clamp(viewMode + direction, MODE_PRIMARY, MODE_CANNON);
    }

    public static float getCameraYaw() {
        return cameraYaw;
    }

    public static float getCameraPitch() {
        return cameraPitch;
    }

    public static boolean isFullyAttached() {
        return active && !detached && attached;
    }

    /**
     * Per-frame aircraft position blended between the last two ticks; prevCameraPos is set equal
     * to cameraPos at the start of flight so the first frame does not jump.
     */
    public static Vec3 getInterpolatedPosition(float partialTick) {
        return prevCameraPos.lerp(cameraPos, partialTick);
    }

    public static float getInterpolatedYaw(float partialTick) {
        return Mth.rotLerp(partialTick, prevTargetYaw, targetYaw);
    }

    public static float getInterpolatedRoll(float partialTick) {
        return Mth.lerp(partialTick, prevRoll, roll);
    }

    public static float getBobPhase(float partialTick) {
        return (tickCount + partialTick) * 31.0f;
    }

    /**
     * During the intro the angle comes from CameraPath; otherwise it is cameraYaw plus bob, shake
     * and a turn correction.
     */
    public static float getCameraX(float partialTick) {
        if (detached && attached) {
            return CameraPath.getLerpedYaw(partialTick);
        }
        // cameraYaw already includes this tick's turn, so this backs it out and lets the frame
        // catch up: with yawDelta 2 and partialTick 0.25 it adds -1.5, and at partialTick 1 it
        // adds nothing.
        float pitchDelta = yawDelta * (partialTick - 1.0f);
        float shake = computeShake(partialTick, shakeStrengthA, 0.0f);
        return cameraYaw + pitchDelta + bobAmplitudeX * Mth.sin(getPhase(partialTick) * bobFrequencyX) + shake;
    }

    public static float getCameraY(float partialTick) {
        if (detached && attached) {
            return CameraPath.getLerpedPitch(partialTick);
        }
        // Recoil is blended between ticks so the kick and its recovery look smooth between tick
        // updates.
        float recoil = Mth.lerp(partialTick, prevRecoilOffset, recoilOffset);
        float shake = computeShake(partialTick, shakeStrengthB, 1.7f);
        return cameraPitch
                + recoil
                + bobAmplitudeY * Mth.sin(getPhase(partialTick) * bobFrequencyY + 1.3f)
                + shake;
    }

    public static float getCameraSway(float partialTick) {
        if (detached && attached) {
            return CameraPath.getLerpedRoll(partialTick);
        }
        float shake = computeShake(partialTick, shakeStrengthC, 3.4f);
        return swayAmplitude * Mth.sin(getPhase(partialTick) * swayFrequency + 0.5f) + shake;
    }

    /**
     * Only positive strengths add recoil; subtracting from pitch makes the view kick upward, since
     * a lower Minecraft pitch looks higher.
     */
    private static void applyRecoil(float strength) {
        if (strength > 0.0f) {
            recoilOffset -= strength;
        }
    }

    /**
     * Full length of the current shake; computeShake divides by it to get the fade.
     */
    private static int shakeDuration;

    // Fading sum of three sine waves; the offset varies frequency and phase per axis.
    private static float computeShake(float partialTick, float strength, float offset) {
        if (shakeTicks <= 0 || shakeDuration <= 0) {
            return 0.0f;
        }
        // elapsed runs from the shake length down to 0, so fade falls from 1 to 0 while t grows:
        // with duration 20, shakeTicks 10 and partialTick 0.5, elapsed is 9.5, fade is 0.475 and t
        // is 10.5 × 1.15 = 12.075.
        float elapsed = shakeTicks - partialTick;
        if (elapsed <= 0.0f) {
            return 0.0f;
        }
        float fade = elapsed / shakeDuration;
        float t = (shakeDuration - elapsed) * shakeStrengthD;
        float wave1 = Mth.sin(t * (1.0f + offset * 0.07f) + offset);
        float wave2 = 0.55f * Mth.sin(t * (1.73f + offset * 0.11f) + offset * 2.3f);
        float wave3 = 0.31f * Mth.sin(t * (2.61f + offset * 0.05f) + offset * 4.7f);
        return strength * fade * (wave1 + wave2 + wave3) * 0.55f;
    }

    private static float getPhase(float partialTick) {
        return tickCount + partialTick;
    }

    /**
     * A second toggle ends the flight; the first only opens the flight plan screen, which is
     * expected to call one of the start methods.
     */
    public static void toggle(Minecraft minecraft) {
        if (active) {
            deactivate(minecraft);
            return;
        }
        minecraft.setScreen(new FlightPlanScreen());
    }

    /**
     * Without a route, the point above the player's eye x and z is used; otherwise the point above
     * the route start. In both cases the height is the surface plus 1.6.
     */
    private static Vec3 getCameraPosition(LocalPlayer player) {
        if (pathStart == null) {
            Vec3 eyePosition = player.getEyePosition();
            double surface = getSurfaceHeight(player, Mth.floor(eyePosition.x), Mth.floor(eyePosition.z), player.getY());
            return new Vec3(eyePosition.x, surface + 1.6D, eyePosition.z);
        }
        int sx = Mth.floor(pathStart.x);
        int sz = Mth.floor(pathStart.z);
        double surface = getSurfaceHeight(player, sx, sz, player.getY());
        return new Vec3(pathStart.x, surface + 1.6D, pathStart.z);
    }

    /**
     * Falls back to the given height when the chunk is not loaded or when the heightmap is within
     * 2 blocks of the world floor, as over an empty column.
     */
    private static double getSurfaceHeight(LocalPlayer player, int x, int z, double fallback) {
        Level level = player.level();
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
            return fallback;
        }
        double surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        return surface <= level.getMinBuildHeight() + 2 ? fallback : surface;
    }

    /**
     * Only ever raises the aircraft, never lowers it. With spawn altitude 120, clearance is capped
     * at 90; if the surface is 70, the floor is 160, and a camera at 150 rises to 150.6 on this
     * tick.
     */
    private static void clampToSurface() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        int x = Mth.floor(cameraPos.x);
        int z = Mth.floor(cameraPos.z);
        if (minecraft.level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
            return;
        }
        double surface = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z)
                + Math.min(maxClimb, ElmenixConfig.getSpawnAltitude());
        if (cameraPos.y >= surface) {
            return;
        }
        double nextY = Math.min(surface, cameraPos.y + climbStep);
        cameraPos = new Vec3(cameraPos.x, nextY, cameraPos.z);
    }

    public static void startFlightPath(Minecraft minecraft, Vec3 startPos, Vec3 endPos) {
        startFlightPathPoints(minecraft, List.of(startPos, endPos));
    }

    /**
     * Needs at least two points. The first becomes pathStart, and the rest go into pathXs and
     * pathZs, so three waypoints give arrays of length 2; pathEnd only sets the initial heading in
     * activate.
     */
    public static void startFlightPathPoints(Minecraft minecraft, List<Vec3> waypoints) {
        if (waypoints == null || waypoints.size() < 2) {
            return;
        }
        followingPath = false;
        pathStart = waypoints.get(0);
        pathEnd = waypoints.get(1);
        int pointCount = waypoints.size() - 1;
        pathXs = new double[pointCount];
        pathZs = new double[pointCount];
        for (int index = 0; index < pointCount; index++) {
            pathXs[index] = waypoints.get(index + 1).x;
            pathZs[index] = waypoints.get(index + 1).z;
        }
        activate(minecraft);
    }

    /**
     * Places the start on the circle at the player's bearing from the centre, with a radius of at
     * least 24; a player within 0.01 blocks of the centre is treated as lying at angle 0.
     */
    public static void startOrbit(Minecraft minecraft, Vec3 center, double radius) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        followingPath = true;
        orbitCenterX = center.x;
        orbitCenterZ = center.z;
        orbitRadius = Math.max(24.0D, radius);
        double dx = player.getX() - orbitCenterX;
        double dz = player.getZ() - orbitCenterZ;
        if (dx * dx + dz * dz < 1.0E-4D) {
            dx = 1.0D;
            dz = 0.0D;
        }
        orbitAngle = Math.atan2(dz, dx);
        double startX = orbitCenterX + orbitRadius * Math.cos(orbitAngle);
        double startZ = orbitCenterZ + orbitRadius * Math.sin(orbitAngle);
        // Tangent at the start point, turned by -1, so pathEnd lies 64 blocks along the direction
        // updateOrbit moves in, and activate takes the initial heading from it.
        double tx = -Math.sin(orbitAngle) * NO_TARGET;
        double tz = Math.cos(orbitAngle) * NO_TARGET;
        pathStart = new Vec3(startX, 0.0D, startZ);
        pathEnd = new Vec3(startX + tx * 64.0D, 0.0D, startZ + tz * 64.0D);
        activate(minecraft);
    }

    /**
     * Any failure to load the post effect is ignored, so the flight still runs without it.
     */
    private static void loadBlurShader(Minecraft minecraft) {
        try {
            minecraft.gameRenderer.loadEffect(
                    ResourceLocation.fromNamespaceAndPath("ac130", "shaders/post/edge_blur.json"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets up the intro phase (detached and not attached), saves everything deactivate restores,
     * and resets every weapon counter to a full load.
     */
    private static void activate(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        if (pathStart != null && pathEnd != null) {
            double dx = pathEnd.x - pathStart.x;
            double dz = pathEnd.z - pathStart.z;
            if (dx * dx + dz * dz > 1.0D) {
                // Minecraft yaw, where 0 faces +Z and 90 faces -X, matching dirX = -sin and dirZ =
                // cos below; route ends closer than 1 block keep the player's own yaw.
                playerYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            } else {
                playerYaw = player.getYRot();
            }
        } else {
            playerYaw = player.getYRot();
        }
        playerPitch = player.getXRot();
        playerPitchFixed = Mth.clamp(playerPitch, -85.0f, 85.0f);
        savedSlot = player.getInventory().selected;
        savedCameraType = minecraft.options.getCameraType();
        minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        cameraYaw = playerYaw;
        yawDelta = 0.0f;
        playerPos = player.position();
        cameraPitch = playerPitchFixed;
        double rad = Math.toRadians(playerYaw);
        dirX = -Math.sin(rad);
        dirZ = Math.cos(rad);
        // The entity must exist before setCameraPosition is called, since that method writes to it
        // directly.
        cameraEntity = new CameraEntity(ElmenixEntities.elmenixCamera.get(), minecraft.level);
        Vec3 spawn = getCameraPosition(player);
        setCameraPosition(spawn.x, spawn.y, spawn.z);
        lookDeltaX = 0.0f;
        lookDeltaY = 0.0f;
        ScreenFade.stop();
        CameraPath.start(spawn, playerYaw, ElmenixConfig.getSpawnAltitude());
        flyingSound = SoundEffects.playUiAndTrack(ModSounds.ELMENIX_INTRO.get(), 1.0f, 1.0f);
        ThermalVisionCompat.enable();
        if (ElmenixConfig.isNoEntityCulling()) {
            EntityCullingCompat.suspendCulling();
        }
        viewMode = MODE_CANNON;
        firing = false;
        fireCooldown = 0;
        cannonAmmo = ElmenixConfig.getGatling25mmCapacity();
        cannonAccumulator = 0.0f;
        cannonReloading = false;
        cannonReloadTicks = 0;
        primaryAmmo = ElmenixConfig.getHellfireCapacity();
        primaryReloading = false;
        primaryReloadTicks = 0;
        secondaryAmmo = ElmenixConfig.getBofors40mmCapacity();
        secondaryCooldown = 0;
        firePauseCounter = 0;
        canFire = true;
        secondaryReloading = false;
        secondaryReloadTicks = 0;
        detached = true;
        attached = false;
        active = true;
    }

    /**
     * Safe to call twice: it returns early when nothing is active and no camera entity is left.
     */
    public static void deactivate(Minecraft minecraft) {
        if (!active && cameraEntity == null) {
            return;
        }
        LocalPlayer player = minecraft.player;
        if (player != null) {
            // Gives the view back to the player before the camera entity reference is dropped
            // further down.
            minecraft.setCameraEntity(player);
            player.setYRot(playerYaw);
            player.yRotO = playerYaw;
            player.setXRot(playerPitch);
            player.xRotO = playerPitch;
            player.yHeadRot = playerYaw;
            player.yHeadRotO = playerYaw;
            player.yBodyRot = playerYaw;
            player.yBodyRotO = playerYaw;
        }
        minecraft.options.setCameraType(savedCameraType);
        minecraft.gameRenderer.shutdownEffect();
        StaticNoise.reset();
        ReticleHud.reset();
        stopAllSounds();
        ThermalMode.suspend();
        ThermalVisionCompat.disable();
        EntityCullingCompat.restoreCulling();
        pathStart = null;
        pathEnd = null;
        CameraPath.stop();
        cameraEntity = null;
        active = false;
        detached = false;
        attached = false;
        tickCount = 0;
        viewMode = MODE_CANNON;
        firing = false;
        fireCooldown = 0;
        cannonAmmo = ElmenixConfig.getGatling25mmCapacity();
        cannonAccumulator = 0.0f;
        cannonReloading = false;
        cannonReloadTicks = 0;
        primaryAmmo = ElmenixConfig.getHellfireCapacity();
        primaryReloading = false;
        primaryReloadTicks = 0;
        secondaryAmmo = ElmenixConfig.getBofors40mmCapacity();
        secondaryCooldown = 0;
        firePauseCounter = 0;
        canFire = true;
        secondaryReloading = false;
        secondaryReloadTicks = 0;
        if (packetSent) {
            PacketDistributor.sendToServer(DespawnPayload.INSTANCE);
            packetSent = false;
        }
    }

    /**
     * Runs input, sound and counter updates every tick even during the intro, then moves the
     * camera only once CameraPath reports it has settled.
     */
    public static void tick(Minecraft minecraft) {
        if (!active) {
            return;
        }
        LocalPlayer player = minecraft.player;
        // A missing player, level or camera, or a dying player, ends the flight at once.
        if (player == null || minecraft.level == null || cameraEntity == null || player.isDeadOrDying()) {
            deactivate(minecraft);
            return;
        }
        ThermalVisionCompat.enforceOffMode();
        updateFireInput(minecraft);
        updateChargeSound(minecraft);
        if (!detached && ElmenixConfig.isTimeLimitActive() && tickCount >= ElmenixConfig.getTotalFlightTicks()) {
            ScreenFade.start();
        }
        // Recoil decays geometrically: with a recovery of 0.2, an offset of -3 becomes -2.4 on the
        // next tick, and it snaps to 0 once it is below 0.01 in size.
        prevRecoilOffset = recoilOffset;
        if (recoilOffset != 0.0f) {
            recoilOffset -= recoilOffset * ElmenixConfig.getRecoilRecovery();
            if (Math.abs(recoilOffset) < 0.01f) {
                recoilOffset = 0.0f;
            }
        }
        // The delay countdown and the shake countdown never both advance on the same tick; when
        // the delay reaches 0, the shake starts at its full length.
        if (delayTicks > 0 && --delayTicks == 0) {
            shakeTicks = pendingDelay;
            shakeDuration = pendingDelay;
            pendingDelay = 0;
        } else if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (cannonReloading) {
            cannonReloadTicks--;
            if (cannonReloadTicks <= 0) {
                cannonReloading = false;
                cannonAmmo = ElmenixConfig.getGatling25mmCapacity();
            }
        }
        if (primaryReloading) {
            primaryReloadTicks--;
            if (primaryReloadTicks <= 0) {
                primaryReloading = false;
                primaryAmmo = ElmenixConfig.getHellfireCapacity();
            }
        }
        if (secondaryReloading) {
            secondaryReloadTicks--;
            if (secondaryReloadTicks <= 0) {
                secondaryReloading = false;
                secondaryAmmo = ElmenixConfig.getBofors40mmCapacity();
            }
        }
        if (secondaryCooldown > 0) {
            secondaryCooldown--;
        }
        if (firePauseCounter > 0) {
            firePauseCounter--;
        }
        // Releasing fire re-arms the primary weapon, which fires once per press.
        if (!firing) {
            canFire = true;
        }
        // The player is pinned every tick, even before the camera moves.
        restorePlayerState(player);
        if (minecraft.options.getCameraType() != CameraType.FIRST_PERSON) {
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (detached && !CameraPath.isStabilized()) {
            return;
        }
        // Copies the current position into the previous-position fields so that frame
        // interpolation runs from here to wherever this tick moves the entity.
        cameraEntity.xo = cameraEntity.getX();
        cameraEntity.yo = cameraEntity.getY();
        cameraEntity.zo = cameraEntity.getZ();
        cameraEntity.xOld = cameraEntity.getX();
        cameraEntity.yOld = cameraEntity.getY();
        cameraEntity.zOld = cameraEntity.getZ();
        cameraEntity.yRotO = cameraYaw;
        cameraEntity.xRotO = cameraPitch;
        if (detached) {
            if (!attached) {
                Vec3 pos = CameraPath.getCameraPosition();
                setCameraPosition(pos.x, pos.y, pos.z);
                minecraft.setCameraEntity(cameraEntity);
                attached = true;
            }
            // Once the path reaches its fade-out, the intro ends and the elmenix flight starts in
            // place, on this same tick.
            if (CameraPath.isBeforeFadeOut()) {
                Vec3 pos = CameraPath.getCameraPosition();
                cameraEntity.setPos(pos.x, pos.y, pos.z);
                cameraYaw = CameraPath.getYaw();
                cameraPitch = CameraPath.getPitch();
            } else {
                detached = false;
                initSatelliteCamera(player);
            }
        } else if (followingPath) {
            updateOrbit();
        } else {
            updateFreeFlight();
        }
        cameraEntity.setYRot(cameraYaw);
        cameraEntity.setXRot(cameraPitch);
    }

    /**
     * Fire stays on for 4 ticks after the attack key is released, bridging short gaps; any open
     * screen cancels it at once.
     */
    private static void updateFireInput(Minecraft minecraft) {
        if (minecraft.screen != null) {
            fireCooldown = 0;
            firing = false;
            return;
        }
        if (minecraft.options.keyAttack.isDown()) {
            fireCooldown = 4;
            firing = true;
        } else if (fireCooldown > 0) {
            fireCooldown--;
        } else {
            firing = false;
        }
    }

    public static boolean isFiring() {
        return firing;
    }

    public static void fireWeapon(Minecraft minecraft) {
        if (!active || detached || cameraEntity == null || minecraft.level == null) {
            return;
        }
        if (viewMode == MODE_CANNON) {
            fireCannon(minecraft);
        } else if (viewMode == MODE_SECONDARY) {
            fireSecondary(minecraft);
        } else if (viewMode == MODE_PRIMARY) {
            firePrimary(minecraft);
        }
    }

    /**
     * Shots per call come from the accumulator: an interval of 0.5 fires 0, then 1, alternately,
     * and an interval of 2.5 fires 2, then 3. The count is capped at the rounds left, and recoil
     * scales with the shots fired.
     */
    private static void fireCannon(Minecraft minecraft) {
        if (cannonReloading || cannonAmmo <= 0 || !chargeReady) {
            return;
        }
        cannonAccumulator += ElmenixConfig.getGatling25mmFireInterval();
        int shots = (int) cannonAccumulator;
        cannonAccumulator -= shots;
        if (shots > cannonAmmo) {
            shots = cannonAmmo;
        }
        if (shots <= 0) {
            return;
        }
        BallisticEffects.fireSpread(minecraft, cameraEntity.position(), cameraYaw, cameraPitch, shots);
        applyRecoil(ElmenixConfig.getGatling25mmRecoil() * shots);
        cannonAmmo -= shots;
        if (cannonAmmo <= 0) {
            cannonAmmo = 0;
            cannonReloading = true;
            cannonReloadTicks = ElmenixConfig.getGatling25mmReloadTicks();
        }
    }

    /**
     * Spin-up plays for 21 ticks before the cannon may fire; the fire loop then ticks while the
     * cannon is wanted. When fire stops, the cannon reloads, runs dry or another mode is selected,
     * it plays the spin-down and notifies the server.
     */
    private static void updateChargeSound(Minecraft minecraft) {
        boolean needsCharge = firing && viewMode == MODE_CANNON && !cannonReloading && cannonAmmo > 0;
        if (needsCharge) {
            // Stopping the spin-down sound first keeps an old spin-down from overlapping a new
            // spin-up.
            if (!chargeActive && !chargeReady) {
                SoundEffects.stopSound(chargeLoopSound);
                chargeLoopSound = null;
                SoundEffects.playUi(ModSounds.BOFORS_SPINUP.get());
                chargeActive = true;
                chargeTicks = chargeSoundTicks;
            } else if (chargeActive) {
                chargeTicks--;
                if (chargeTicks <= 0) {
                    chargeActive = false;
                    chargeReady = true;
                    chargeSound = SoundEffects.startRepeating(ModSounds.BOFORS_FIRE.get(), 1.0f, 1.0f, 38);
                }
            } else if (chargeReady && chargeSound != null) {
                chargeSound.tick();
            }
            return;
        }
        if (chargeActive || chargeReady) {
            chargeActive = false;
            chargeReady = false;
            SoundEffects.stopRepeating(chargeSound);
            chargeSound = null;
            chargeLoopSound = SoundEffects.playUiAndTrack(ModSounds.BOFORS_SPINDOWN.get(), 1.0f, 1.0f);
            if (cameraEntity != null) {
                PacketDistributor.sendToServer(
                        new EffectPayload(1, cameraEntity.position(), cameraEntity.position(), 0));
            }
        }
    }

    /**
     * Besides sounds, also clears the charge, shake and recoil state, so a later flight starts
     * calm.
     */
    private static void stopAllSounds() {
        SoundEffects.stopAll();
        SoundEffects.stopSound(flyingSound);
        flyingSound = null;
        SoundEffects.stopRepeating(chargeSound);
        chargeSound = null;
        SoundEffects.stopLooping(startSound);
        startSound = null;
        SoundEffects.stopSound(chargeLoopSound);
        chargeLoopSound = null;
        SoundEffects.cancelDelayed();
        chargeActive = false;
        chargeReady = false;
        chargeTicks = 0;
        delayTicks = 0;
        pendingDelay = 0;
        shakeTicks = 0;
        shakeDuration = 0;
        recoilOffset = 0.0f;
        prevRecoilOffset = 0.0f;
    }

    private static int primaryAmmo = ElmenixConfig.getHellfireCapacity();
    private static boolean primaryReloading;
    private static int primaryReloadTicks;
    private static int firePauseCounter;
    private static boolean canFire = true;
    private static int secondaryAmmo = ElmenixConfig.getBofors40mmCapacity();
    private static int secondaryCooldown;
    private static boolean secondaryReloading;
    private static int secondaryReloadTicks;

    /**
     * Blocked while reloading, while the pause after the last shot runs, and until fire is
     * released; the last shot starts the reload.
     */
    private static void firePrimary(Minecraft minecraft) {
        if (primaryReloading || primaryAmmo <= 0 || firePauseCounter > 0 || !canFire) {
            return;
        }
        canFire = false;
        firePauseCounter = ElmenixConfig.getHellfireFireTicks();
        SoundEffects.playUi(ModSounds.HELLFIRE_FIRE.get());
        BallisticEffects.fireMissile(minecraft, cameraEntity.position(), cameraYaw, cameraPitch);
        applyRecoil(ElmenixConfig.getHellfireRecoil());
        primaryAmmo--;
        if (primaryAmmo <= 0) {
            primaryAmmo = 0;
            primaryReloading = true;
            primaryReloadTicks = ElmenixConfig.getHellfireReloadTicks();
        }
    }

    /**
     * Allows held fire with a fixed cooldown between shells; the last shell starts the reload.
     */
    private static void fireSecondary(Minecraft minecraft) {
        if (secondaryReloading || secondaryAmmo <= 0 || secondaryCooldown > 0) {
            return;
        }
        SoundEffects.playUi(ModSounds.C105_FIRE.get());
        BallisticEffects.fireShell(minecraft, cameraEntity.position(), cameraYaw, cameraPitch);
        applyRecoil(ElmenixConfig.getBofors40mmRecoil());
        secondaryAmmo--;
        secondaryCooldown = ElmenixConfig.getBofors40mmFireTicks();
        if (secondaryAmmo <= 0) {
            secondaryAmmo = 0;
            secondaryReloading = true;
            secondaryReloadTicks = ElmenixConfig.getBofors40mmReloadTicks();
        }
    }

    public static void addLookDelta(double deltaX, double deltaY) {
        lookDeltaX += (float) deltaX;
        lookDeltaY += (float) deltaY;
    }

    /**
     * Called per frame; during the intro the gathered input is consumed and thrown away, so it
     * does not build up for later.
     */
    public static void applyLookInput(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null || cameraEntity == null) {
            return;
        }
        // The mouse turns the player, who is pinned below each frame; what it turned since is the look input.
        addLookDelta(player.getYRot() - playerYaw, player.getXRot() - playerPitchFixed);
        float deltaX = lookDeltaX;
        float deltaY = lookDeltaY;
        lookDeltaX = 0.0f;
        lookDeltaY = 0.0f;
        if (!detached) {
            // Zoom slows turning: at zoom 4, a mouse delta of 8 moves the camera 2 degrees.
            float zoom = getZoomScale();
            cameraYaw += deltaX / zoom;
            cameraPitch += deltaY / zoom;
            // Yaw stays within 110 degrees of the anchor: with the anchor at 0 and cameraYaw at
            // 100, a turn of 30 gives 130, which is clamped to 110. Pitch is limited to -20 to 90
            // degrees, where positive looks down.
            float diff = Mth.clamp(Mth.wrapDegrees(cameraYaw - yawAnchor), minYawDelta, maxYawDelta);
            cameraYaw = yawAnchor + diff;
            cameraPitch = Mth.clamp(cameraPitch, minPitch, maxPitch);
        }
        player.setYRot(playerYaw);
        player.yRotO = playerYaw;
        player.setXRot(playerPitchFixed);
        player.xRotO = playerPitchFixed;
        player.yHeadRot = playerYaw;
        player.yHeadRotO = playerYaw;
        player.yBodyRot = playerYaw;
        player.yBodyRotO = playerYaw;
        cameraEntity.setYRot(cameraYaw);
        cameraEntity.setXRot(cameraPitch);
    }

    // Switches from the intro path to the elmenix flight and tells the server to spawn it.
    private static void initSatelliteCamera(LocalPlayer player) {
        // Resetting tickCount restarts the flight time limit and the bob phase for the flight
        // proper.
        tickCount = 0;
        Vec3 start = getCameraPosition(player);
        cameraPos = new Vec3(start.x, start.y + ElmenixConfig.getSpawnAltitude(), start.z);
        prevCameraPos = cameraPos;
        targetYaw = playerYaw;
        prevTargetYaw = targetYaw;
        roll = 0.0f;
        prevRoll = 0.0f;
        // Waypoint flights follow a FlightPath from the aircraft position along the stored points;
        // orbits leave it null.
        pathFollower = followingPath ? null : new FlightPath(cameraPos.x, cameraPos.z, playerYaw, pathXs, pathZs, 0);
        updateCameraPosition();
        // The view starts a quarter turn from the heading and 50 degrees down, and this yaw
        // becomes the centre of the look range.
        cameraYaw = playerYaw - 90.0f;
        cameraPitch = 50.0f;
        yawAnchor = cameraYaw;
        int distance = (Integer) Minecraft.getInstance().options.renderDistance().get();
        // The orbit request carries the centre and radius; the route request carries the waypoints
        // encoded by FlightPath instead.
        if (followingPath) {
            PacketDistributor.sendToServer(new SpawnPayload(cameraPos.x, cameraPos.y, cameraPos.z, targetYaw,
                    ElmenixConfig.getFlightSpeed(), distance, 1, orbitCenterX, orbitCenterZ, orbitRadius, NO_TARGET));
        } else {
            PacketDistributor.sendToServer(new SpawnPayload(cameraPos.x, cameraPos.y, cameraPos.z, playerYaw,
                    ElmenixConfig.getFlightSpeed(), distance, 2, 0.0D, 0.0D, 0.0D, NO_TARGET, FlightPath.encode(pathXs, pathZs)));
        }
        packetSent = true;
        loadBlurShader(Minecraft.getInstance());
        startSound = SoundEffects.playLooping(ModSounds.FLIGHT_LOOP.get(), 1.0f, 1.0f);
    }

    /**
     * Moves along the circle at the flight speed: the angle step is speed / radius radians, so
     * speed 2 on radius 64 takes 0.03125 radians off the angle each tick.
     */
    private static void updateOrbit() {
        tickCount++;
        prevCameraPos = cameraPos;
        prevTargetYaw = targetYaw;
        prevRoll = roll;
        double direction = NO_TARGET;
        double angularSpeed = direction * ElmenixConfig.getFlightSpeed() / orbitRadius;
        orbitAngle += angularSpeed;
        double x = orbitCenterX + orbitRadius * Math.cos(orbitAngle);
        double z = orbitCenterZ + orbitRadius * Math.sin(orbitAngle);
        cameraPos = new Vec3(x, cameraPos.y, z);
        dirX = -Math.sin(orbitAngle) * direction;
        dirZ = Math.cos(orbitAngle) * direction;
        // Heading taken from the tangent with the same yaw formula as activate; roll eases toward
        // the lead angle for this speed and radius.
        targetYaw = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
        float targetRoll = 1.0f * BallisticsMath.getLeadAngle(ElmenixConfig.getFlightSpeed(), orbitRadius);
        roll = BallisticsMath.stepTowards(roll, targetRoll);
        clampToSurface();
        updateYawDelta();
        updateCameraPosition();
    }

    /**
     * Without a follower, flies straight along the current heading; with one, takes position, yaw
     * and roll from it, and fades out at the route end when that option is on.
     */
    private static void updateFreeFlight() {
        tickCount++;
        prevCameraPos = cameraPos;
        prevTargetYaw = targetYaw;
        prevRoll = roll;
        if (pathFollower == null) {
            cameraPos = cameraPos.add(dirX * ElmenixConfig.getFlightSpeed(), 0.0D, dirZ * ElmenixConfig.getFlightSpeed());
            updateCameraPosition();
        } else {
            pathFollower.advance(ElmenixConfig.getFlightSpeed());
            if (ElmenixConfig.isEndAtRouteEndActive() && pathFollower.isFinished()) {
                ScreenFade.start();
            }
            cameraPos = new Vec3(pathFollower.x, cameraPos.y, pathFollower.z);
            targetYaw = pathFollower.yaw;
            roll = pathFollower.yawSpeed;
            double rad = Math.toRadians(targetYaw);
            dirX = -Math.sin(rad);
            dirZ = Math.cos(rad);
            clampToSurface();
            updateYawDelta();
            updateCameraPosition();
        }
    }

    /**
     * Turns the camera and its anchor with the aircraft so the look offset from the heading is
     * kept; wrapping makes a move from 179 to -179 count as +2, not -358.
     */
    private static void updateYawDelta() {
        float delta = Mth.wrapDegrees(targetYaw - prevTargetYaw);
        yawDelta = delta;
        if (delta == 0.0f) {
            return;
        }
        cameraYaw = Mth.wrapDegrees(cameraYaw + delta);
        yawAnchor = Mth.wrapDegrees(yawAnchor + delta);
    }

    // Places the camera entity offset sideways and below the flight position.
    private static void updateCameraPosition() {
        double sideZ = dirX;
        double sideX = dirZ;
        double sideBack = sideX;
        double sideFwd = -sideZ;
        double x = cameraPos.x + sideBack * orbitForwardOffset - sideZ * orbitSideOffset;
        double y = cameraPos.y + orbitHeightOffset;
        double z = cameraPos.z + sideFwd * orbitForwardOffset - sideX * orbitSideOffset;
        cameraEntity.setPos(x, y, z);
    }

    /**
     * Holds the player at the saved spot with no motion, no fall damage and the saved hotbar slot,
     * so neither input nor physics moves them during the flight.
     */
    private static void restorePlayerState(LocalPlayer player) {
        player.setYRot(playerYaw);
        player.yRotO = playerYaw;
        player.setXRot(playerPitchFixed);
        player.xRotO = playerPitchFixed;
        player.yHeadRot = playerYaw;
        player.yHeadRotO = playerYaw;
        player.yBodyRot = playerYaw;
        player.yBodyRotO = playerYaw;
        player.setSprinting(false);
        player.getInventory().selected = savedSlot;
        if (playerPos != null) {
            player.setPos(playerPos.x, playerPos.y, playerPos.z);
            player.xo = playerPos.x;
            player.yo = playerPos.y;
            player.zo = playerPos.z;
            player.xOld = playerPos.x;
            player.yOld = playerPos.y;
            player.zOld = playerPos.z;
            player.fallDistance = 0.0f;
            player.setOnGround(true);
        }
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Writing the old-position fields as well makes this a teleport, so rendering does not blend
     * from the previous spot.
     */
    private static void setCameraPosition(double x, double y, double z) {
        cameraEntity.setPos(x, y, z);
        cameraEntity.xo = x;
        cameraEntity.yo = y;
        cameraEntity.zo = z;
        cameraEntity.xOld = x;
        cameraEntity.yOld = y;
        cameraEntity.zOld = z;
    }
}
