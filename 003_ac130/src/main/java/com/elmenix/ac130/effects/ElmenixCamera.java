/*
 * Runs a client-side gunship view as one static state machine. startPath, startPathBetween or
 * startOrbit records a route and calls beginCamera, which saves the player's pose and camera type,
 * creates an OrbitCameraEntity and starts an intro flight in ElmenixFlightPath. tick then advances
 * reloads, cooldowns, recoil, shake and the cannon spool each game tick. Once the intro stops
 * orbiting, beginFlight sends a StrikePacket and each later tick moves the aircraft along a
 * straight, waypoint or circular route while the player's body stays pinned in place.
 * applyMouseLook turns queued mouse deltas into aim, the getCamera* methods blend tick state with
 * the frame's partial tick for rendering, and stopCamera puts the view, pose and camera type back.
 */
package com.elmenix.ac130.effects;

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

public final class ElmenixCamera {
    /**
     * Offsets used by updateCameraEntityPosition. Because sideOffset is negative, the camera ends
     * up 8 blocks ahead along the heading, 4 blocks to the side and 5 below the aircraft.
     */
    private static final double followDistance = 4.0;
    private static final double heightOffset = -5.0;
    private static final double sideOffset = -8.0;
    private static final float defaultPitch = 50.0f;
    private static final float altMaxPitchUp = 90.0f;
    private static final float minYawOffset = -110.0f;
    private static final float maxYawOffset = 110.0f;
    private static final float minPitch = -20.0f;
    private static final float maxPitch = 90.0f;
    /**
     * Idle sway amplitudes are in degrees and speeds are in radians per tick, and they feed sine
     * waves in the getCamera* methods. The sway keeps running while the player is aiming.
     */
    private static final float yawSwayAmplitude = 0.45f;
    private static final float pitchSwayAmplitude = 0.3f;
    private static final float rollAmplitude = 0.24f;
    private static final float yawSwaySpeed = 0.13f;
    private static final float pitchSwaySpeed = 0.17f;
    private static final float rollSwaySpeed = 0.11f;
    /**
     * The mode order matters because switchMode clamps between MODE_FLARE and MODE_CANNON rather
     * than wrapping around.
     */
    public static final int MODE_FLARE = 0;
    public static final int MODE_HOWITZER = 1;
    public static final int MODE_CANNON = 2;
    /**
     * Per-axis multipliers for computeShake, so a single shake moves roll the most and pitch the
     * least.
     */
    private static final float shakeScaleYaw = 0.85f;
    private static final float shakeScalePitch = 0.65f;
    private static final float shakeScaleRoll = 1.05f;
    private static final float shakeFrequency = 1.15f;
    /**
     * warmupTicks is how many held ticks the cannon spools before it may fire. sirenTicks is
     * passed to the firing loop.
     */
    private static final int warmupTicks = 21;
    private static final int sirenTicks = 38;
    /**
     * active means a session exists. intro covers the whole lead-in flight, and introStarted
     * becomes true once the view has switched to cameraEntity.
     */
    private static boolean active = false;
    private static boolean intro = false;
    private static boolean introStarted = false;
    private static OrbitCameraEntity cameraEntity;
    private static float cameraYaw;
    private static float cameraPitch;
    private static float recoil;
    private static float prevRecoil;
    /**
     * Change in aircraft heading over the last tick. getCameraYaw uses it to ease the camera
     * across the jump during frames.
     */
    private static float yawDelta;
    private static double dirX;
    private static double dirZ;
    private static int tickCount;
    /**
     * Aircraft position for this tick and the one before it. interpolatePosition blends the two.
     */
    private static Vec3 orbitPosition = Vec3.f_82478_;
    private static Vec3 prevOrbitPosition = Vec3.f_82478_;
    /**
     * Aircraft heading and turn rate, each kept with its previous-tick value for interpolation.
     */
    private static float targetYaw;
    private static float prevTargetYaw;
    private static float turnRate;
    private static float prevTurnRate;
    /**
     * Heading fixed at session start. The player's body is held at this heading, and beginFlight
     * aims the gun relative to it.
     */
    private static float baseYaw;
    private static Vec3 savedPlayerPosition;
    private static final double surfaceClearanceMax = 90.0;
    private static final double stepHeight = 0.6;
    /**
     * Route endpoints. pathEnd is only used to derive the starting heading, and stopCamera clears
     * both.
     */
    private static Vec3 pathStart;
    private static Vec3 pathEnd;
    private static boolean circularPath;
    private static double orbitCenterX;
    private static double orbitCenterZ;
    private static double orbitRadius;
    private static final int noIndex = -1;
    private static double orbitAngle;
    /**
     * Waypoints after the first one, passed to WaypointFollower and encoded into the strike
     * packet.
     */
    private static double[] pathX = new double[0];
    private static double[] pathZ = new double[0];
    private static WaypointFollower pathFollower;
    private static float playerPitch;
    private static float clampedPitch;
    private static float mouseDeltaX;
    private static float mouseDeltaY;
    private static int savedHotbarSlot;
    private static CameraType savedCameraType = CameraType.FIRST_PERSON;
    /**
     * Centre of the allowed yaw range. applyMouseLook keeps cameraYaw within 110 degrees of it,
     * and turns move it along with the camera.
     */
    private static float yawAnchor;
    /**
     * Set once beginFlight has sent a StrikePacket, so stopCamera sends a StopPacket only after a
     * strike was started.
     */
    private static boolean needsServerReset;
    private static int weaponMode = MODE_CANNON;
    /**
     * Magazines start full from ConfigHolder when the class loads, and beginCamera and stopCamera
     * refill them again.
     */
    private static int shellCount = ConfigHolder.getCannonMagazine();
    /**
     * Holds the fractional shots left over between ticks, so fire rates that are not whole numbers
     * still average out correctly.
     */
    private static double fireAccumulator;
    private static boolean reloading;
    private static int reloadTicks;
    /**
     * The cannon spool state: idle, then spooling for warmupTicks, then sirenActive, which is the
     * only state in which fireCannon shoots.
     */
    private static boolean spooling;
    private static boolean sirenActive;
    private static int spoolTicks;
    private static SoundPlayer.SoundLoop alarmSound;
    private static SimpleSoundInstance loopSound;
    private static SimpleSoundInstance ambientSound;
    private static SoundPlayer.LoopingSound introSound;
    /**
     * shakeTicks counts down a warmup delay. During that delay shakeStrength holds the pending
     * duration, which moves into shakeRemaining and shakeDuration when the shake starts.
     */
    private static int shakeTicks;
    private static int shakeStrength;
    private static int shakeRemaining;
    private static int shakeDuration;
    private static int flareCount = ConfigHolder.getFlareMagazine();
    private static boolean flareReloading;
    private static int flareReloadTicks;
    private static int flareCooldown;
    /**
     * Cleared by each flare shot and set again by tick only when the key is up, so each flare
     * needs its own press.
     */
    private static boolean flareReady = true;
    private static int howitzerCount = ConfigHolder.getHowitzerMagazine();
    private static int howitzerCooldown;
    private static boolean howitzerReloading;
    private static int howitzerReloadTicks;

    private ElmenixCamera() {
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isIntro() {
        return intro;
    }

    /**
     * Zoom is only applied after the intro and while a key is held, and each weapon mode has its
     * own configured factor. Every other case returns 1, which leaves mouse sensitivity unchanged
     * in applyMouseLook.
     */
    public static float getZoomFactor() {
        if (!active || intro) return 1.0f;
        if (!Minecraft.m_91087_().f_91066_.f_92095_.m_90857_()) return 1.0f;
        return switch (weaponMode) {
            case MODE_FLARE -> ConfigHolder.getFlareZoom();
            case MODE_HOWITZER -> ConfigHolder.getHowitzerZoom();
            default -> ConfigHolder.getCannonZoom();
        };
    }

    /**
     * Returns the ticks left before the time limit, but only inside the warning window. For
     * example, with a limit of 1200, a window of 200 and tickCount at 1100, it returns 100. At
     * tickCount 900 the 300 remaining ticks fall outside the window, so it returns -1, as it also
     * does during the intro or when the limit is off.
     */
    public static int getTicksUntilFlare() {
        if (intro || !ConfigHolder.isTimeLimitEnabled()) return -1;
        int window = ConfigHolder.getTimeWarningTicks();
        if (window <= 0) return -1;
        int remaining = ConfigHolder.getTimeLimitTicks() - tickCount;
        return (remaining > 0 && remaining <= window) ? remaining : -1;
    }

    public static int getWeaponMode() {
        return weaponMode;
    }

    /**
     * Starts a manual reload for the current mode only if that mode is not already reloading and
     * its magazine is not full. The cannon branch also updates the alarm so that any spool stops
     * right away.
     */
    public static void startReload() {
        if (!active || intro) return;
        switch (weaponMode) {
            case MODE_HOWITZER -> {
                if (!howitzerReloading && howitzerCount < ConfigHolder.getHowitzerMagazine()) {
                    howitzerReloading = true;
                    howitzerReloadTicks = ConfigHolder.getHowitzerReloadTicks();
                }
            }
            case MODE_FLARE -> {
                if (!flareReloading && flareCount < ConfigHolder.getFlareMagazine()) {
                    flareReloading = true;
                    flareReloadTicks = ConfigHolder.getFlareReloadTicks();
                }
            }
            default -> {
                if (!reloading && shellCount < ConfigHolder.getCannonMagazine()) {
                    reloading = true;
                    reloadTicks = ConfigHolder.getCannonReloadTicks();
                    updateAlarm(Minecraft.m_91087_());
                }
            }
        }
    }

    public static boolean isReloading() {
        return reloading;
    }

    public static int getShellCount() {
        return shellCount;
    }

    public static boolean hasReloadPending() {
        return reloading;
    }

    public static int getHowitzerCount() {
        return howitzerCount;
    }

    /**
     * Casts a 600-block ray from cameraEntity along the current aim, hitting block collision
     * shapes and passing through fluids. It returns the hit point, or null when there is no
     * session, during the intro, or when nothing is hit.
     */
    public static Vec3 findTargetPoint(Minecraft mc) {
        if (!active || intro || cameraEntity == null || mc.f_91073_ == null) return null;
        Vec3 start = cameraEntity.m_20182_();
        Vec3 end = start.m_82549_(Vec3.m_82498_(cameraPitch, cameraYaw).m_82490_(600.0));
        HitResult result = mc.f_91073_.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        if (result.m_6662_() == HitResult.Type.MISS) return null;
        return result.m_82450_();
    }

    /**
     * The second argument is the shake length in ticks. For example, startShake(5, 20) waits 5
     * ticks and then shakes for 20, while startShake(0, 20) starts at once. Negative warmups count
     * as 0 and lengths below 1 count as 1.
     */
    public static void startShake(int warmup, int duration) {
        shakeTicks = Math.max(0, warmup);
        shakeStrength = Math.max(1, duration);
        if (shakeTicks == 0) {
            shakeRemaining = shakeStrength;
            shakeDuration = shakeStrength;
            shakeStrength = 0;
        }
    }

    public static int getFlareCount() {
        return flareCount;
    }

    public static boolean isFlareReloading() {
        return flareReloading;
    }

    public static boolean isHowitzerReloading() {
        return howitzerReloading;
    }

    /**
     * Steps through the modes without wrapping. For example, at MODE_CANNON a direction of +1
     * stays at MODE_CANNON.
     */
    public static void switchMode(int direction) {
        if (!active || intro) return;
        weaponMode = Mth.m_14045_(weaponMode + direction, MODE_FLARE, MODE_CANNON);
    }

    public static float getYawValue() {
        return cameraYaw;
    }

    public static float getPitchValue() {
        return cameraPitch;
    }

    public static boolean isTargeting() {
        return active && !intro && introStarted;
    }

    /**
     * Both values are updated once per tick in advanceOrbit or advancePath, so these blends give
     * smooth motion between ticks.
     */
    public static Vec3 interpolatePosition(float partial) {
        return prevOrbitPosition.m_165921_(orbitPosition, partial);
    }

    /**
     * Uses the wrap-aware rotation blend so a heading crossing ±180 does not swing the long way
     * round. The turn rate below uses a plain linear blend.
     */
    public static float interpolateYaw(float partial) {
        return Mth.m_14189_(partial, prevTargetYaw, targetYaw);
    }

    public static float interpolateTurnRate(float partial) {
        return Mth.m_14179_(partial, prevTurnRate, turnRate);
    }

    /**
     * Grows by 31 degrees per tick from tickCount, which beginFlight resets to 0.
     */
    public static float getSpinDegrees(float partial) {
        return (tickCount + partial) * 31.0f;
    }

    /**
     * While the intro is showing, rendering follows the flight path. Otherwise yawDelta times
     * (partial - 1) takes back the turn already applied this tick and lets it in gradually: at
     * partial 0 the yaw is the previous tick's, and at partial 1 it is the current one.
     */
    public static float getCameraYaw(float partial) {
        if (intro && introStarted) return ElmenixFlightPath.getRenderYaw(partial);
        float yawLag = yawDelta * (partial - 1.0f);
        return cameraYaw + yawLag + yawSwayAmplitude * Mth.m_14031_(getElapsedTicks(partial) * yawSwaySpeed)
                + computeShake(partial, shakeScaleYaw, 0.0f);
    }

    /**
     * Adds the interpolated recoil, which is negative and so pitches the view up, plus sway and
     * shake, each with its own phase offset so the axes do not move in step.
     */
    public static float getCameraPitch(float partial) {
        if (intro && introStarted) return ElmenixFlightPath.getRenderPitch(partial);
        return cameraPitch + Mth.m_14179_(partial, prevRecoil, recoil)
                + pitchSwayAmplitude * Mth.m_14031_(getElapsedTicks(partial) * pitchSwaySpeed + 1.3f)
                + computeShake(partial, shakeScalePitch, 1.7f);
    }

    public static float getCameraRoll(float partial) {
        if (intro && introStarted) return ElmenixFlightPath.getRenderRoll(partial);
        return rollAmplitude * Mth.m_14031_(getElapsedTicks(partial) * rollSwaySpeed + 0.5f)
                + computeShake(partial, shakeScaleRoll, 3.4f);
    }

    /**
     * Recoil only builds up from positive amounts, and tick decays it back to zero.
     */
    private static void applyRecoil(float amount) {
        if (amount > 0.0f) recoil -= amount;
    }

    /**
     * The result is the sum of three sine waves at unrelated frequencies, faded linearly by the
     * remaining fraction. With duration 20 and 10 ticks left, the strength is 0.5. The phase
     * argument gives each axis a different waveform, so yaw, pitch and roll do not move together.
     */
    private static float computeShake(float partial, float scale, float phase) {
        if (shakeRemaining <= 0 || shakeDuration <= 0) return 0.0f;
        float remaining = shakeRemaining - partial;
        if (remaining <= 0.0f) return 0.0f;
        float strength = remaining / shakeDuration;
        float t = (shakeDuration - remaining) * shakeFrequency;
        float envelope = Mth.m_14031_(t * (1.0f + phase * 0.07f) + phase)
                + 0.55f * Mth.m_14031_(t * (1.73f + phase * 0.11f) + phase * 2.3f)
                + 0.31f * Mth.m_14031_(t * (2.61f + phase * 0.05f) + phase * 4.7f);
        return scale * strength * envelope * 0.55f;
    }

    private static float getElapsedTicks(float partial) {
        return tickCount + partial;
    }

    /**
     * When no session is running this only opens StrikeSetupScreen, which is expected to start a
     * route.
     */
    public static void toggleCamera(Minecraft mc) {
        if (active) {
            stopCamera(mc);
        } else {
            mc.m_91152_(new StrikeSetupScreen());
        }
    }

    /**
     * With no route this returns a copy of the player's eye position. Otherwise it uses the route
     * start's x and z at 1.6 above the surface, with the player's own y as the fallback.
     */
    private static Vec3 getStartPosition(LocalPlayer player) {
        if (pathStart == null) {
            Vec3 eye = player.m_146892_();
            return new Vec3(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        }
        int bx = Mth.m_14107_(pathStart.f_82479_);
        int bz = Mth.m_14107_(pathStart.f_82481_);
        double ground = getSurfaceHeight(player, bx, bz, player.m_20186_());
        return new Vec3(pathStart.f_82479_, ground + 1.6, pathStart.f_82481_);
    }

    /**
     * Returns fallback when the chunk is not loaded, or when the heightmap is within 2 blocks of
     * the level's lowest y, which would mean an empty column.
     */
    private static double getSurfaceHeight(LocalPlayer player, int bx, int bz, double fallback) {
        Level level = player.m_9236_();
        if (level.m_7726_().m_7131_(bx >> 4, bz >> 4) == null) return fallback;
        double y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        return y <= level.m_141937_() + 2 ? fallback : y;
    }

    /**
     * Keeps the aircraft at least min(90, configured altitude) above the ground beneath it,
     * climbing at most 0.6 per tick and never pushing it down. For example, with the surface at 70
     * and altitude 120, the floor is 160, so an aircraft at 150 moves to 150.6. Nothing happens
     * while the chunk is unloaded.
     */
    private static void clampToSurface() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        int bx = Mth.m_14107_(orbitPosition.f_82479_);
        int bz = Mth.m_14107_(orbitPosition.f_82481_);
        if (mc.f_91073_.m_7726_().m_7131_(bx >> 4, bz >> 4) == null) return;
        double surface = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        double floor = surface + Math.min(surfaceClearanceMax, ConfigHolder.getAltitude());
        if (orbitPosition.f_82480_ < floor) {
            double y = Math.min(floor, orbitPosition.f_82480_ + stepHeight);
            orbitPosition = new Vec3(orbitPosition.f_82479_, y, orbitPosition.f_82481_);
        }
    }

    public static void startPathBetween(Minecraft mc, Vec3 from, Vec3 to) {
        startPath(mc, List.of(from, to));
    }

    /**
     * Fewer than two waypoints are ignored with no feedback. The first waypoint is the start and
     * the second sets the initial heading. The arrays get every waypoint after the first, so A, B,
     * C gives [B, C].
     */
    public static void startPath(Minecraft mc, List<Vec3> waypoints) {
        if (waypoints == null || waypoints.size() < 2) return;
        circularPath = false;
        pathStart = waypoints.get(0);
        pathEnd = waypoints.get(1);
        int extraCount = waypoints.size() - 1;
        pathX = new double[extraCount];
        pathZ = new double[extraCount];
        for (int i = 0; i < extraCount; i++) {
            pathX[i] = waypoints.get(i + 1).f_82479_;
            pathZ[i] = waypoints.get(i + 1).f_82481_;
        }
        beginCamera(mc);
    }

    /**
     * Starts the circle at the point on its edge nearest the player. The radius is at least 24,
     * and a player standing within 0.01 blocks of the centre starts on the +X side.
     */
    public static void startOrbit(Minecraft mc, Vec3 center, double radius) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        circularPath = true;
        orbitCenterX = center.f_82479_;
        orbitCenterZ = center.f_82481_;
        orbitRadius = Math.max(24.0, radius);
        double sx = player.m_20185_() - orbitCenterX;
        double sz = player.m_20189_() - orbitCenterZ;
        if (sx * sx + sz * sz < 1e-4) {
            sx = 1.0;
            sz = 0.0;
        }
        orbitAngle = Math.atan2(sz, sx);
        double startX = orbitCenterX + orbitRadius * Math.cos(orbitAngle);
        double startZ = orbitCenterZ + orbitRadius * Math.sin(orbitAngle);
        // tangent of the circle in the (clockwise) direction of travel
        double cw = -1.0;
        // With cw = -1 the tangent is (sin a, -cos a), which matches the per-tick movement in
        // advanceOrbit. pathEnd is 64 blocks along it and only sets the starting heading.
        double tx = -Math.sin(orbitAngle) * cw;
        double tz = Math.cos(orbitAngle) * cw;
        pathStart = new Vec3(startX, 0.0, startZ);
        pathEnd = new Vec3(startX + tx * 64.0, 0.0, startZ + tz * 64.0);
        beginCamera(mc);
    }

    private static void applyEdgeBlur(Minecraft mc) {
        try {
            mc.f_91063_.m_109128_(new ResourceLocation("ac130", "shaders/post/edge_blur.json"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when there is no player or level. The last lines turn on intro and active, so
     * tick starts the intro sequence on its next call.
     */
    private static void beginCamera(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;
        if (pathStart != null && pathEnd != null) {
            double hx = pathEnd.f_82479_ - pathStart.f_82479_;
            double hz = pathEnd.f_82481_ - pathStart.f_82481_;
            // Segments shorter than 1 block give no reliable direction, so the player's yaw is
            // used instead.
            if (hx * hx + hz * hz > 1.0) {
                // Yaw 0 faces +Z and the heading vector is (-sin, cos). For example, a route
                // heading +X gives atan2(-1, 0) = -90 degrees, and dirX becomes 1 below.
                baseYaw = (float) Math.toDegrees(Math.atan2(-hx, hz));
            } else {
                baseYaw = player.m_146908_();
            }
        } else {
            baseYaw = player.m_146908_();
        }
        playerPitch = player.m_146909_();
        // The player's pitch is limited to ±85 while they are pinned, and stopCamera restores the
        // raw playerPitch.
        clampedPitch = Mth.m_14036_(playerPitch, -85.0F, 85.0F);
        savedHotbarSlot = player.m_150109_().f_35977_;
        savedCameraType = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        cameraYaw = baseYaw;
        yawDelta = 0.0f;
        savedPlayerPosition = player.m_20182_();
        cameraPitch = clampedPitch;
        double yawRad = Math.toRadians(baseYaw);
        dirX = -Math.sin(yawRad);
        dirZ = Math.cos(yawRad);
        // The entity is created here, but the view only switches to it when the intro first fires
        // in tick.
        cameraEntity = new OrbitCameraEntity(ElmenixEntities.CAMERA_ENTITY.get(), mc.f_91073_);
        Vec3 camStart = getStartPosition(player);
        setCameraPosition(camStart.f_82479_, camStart.f_82480_, camStart.f_82481_);
        mouseDeltaX = 0.0f;
        mouseDeltaY = 0.0f;
        ExitSequence.reset();
        ElmenixFlightPath.start(camStart, baseYaw, ConfigHolder.getAltitude());
        ambientSound = SoundPlayer.playTrackedSound(Sounds.PLANE_4.get(), 1.0f, 1.0f);
        ThermalVisionCompat.apply();
        if (ConfigHolder.shouldPauseEntityCulling()) {
            EntityCullingCompat.pause();
        }
        weaponMode = MODE_CANNON;
        shellCount = ConfigHolder.getCannonMagazine();
        fireAccumulator = 0.0;
        reloading = false;
        reloadTicks = 0;
        flareCount = ConfigHolder.getFlareMagazine();
        flareReloading = false;
        flareReloadTicks = 0;
        howitzerCount = ConfigHolder.getHowitzerMagazine();
        howitzerCooldown = 0;
        flareCooldown = 0;
        flareReady = true;
        howitzerReloading = false;
        howitzerReloadTicks = 0;
        intro = true;
        introStarted = false;
        active = true;
    }

    public static void stopCamera(Minecraft mc) {
        // Runs if either a session is active or a camera entity still exists, so a partly
        // torn-down session is still cleaned up.
        if (!active && cameraEntity == null) return;
        LocalPlayer player = mc.f_91074_;
        if (player != null) {
            // Gives the view back to the player and restores the saved heading in the current and
            // previous rotation fields, so the restored pose is not interpolated from elsewhere.
            mc.m_91118_(player);
            player.m_146922_(baseYaw);
            player.f_19859_ = baseYaw;
            player.m_146926_(playerPitch);
            player.f_19860_ = playerPitch;
            player.f_20885_ = baseYaw;
            player.f_20886_ = baseYaw;
            player.f_20883_ = baseYaw;
            player.f_20884_ = baseYaw;
        }
        mc.f_91066_.m_92157_(savedCameraType);
        // Removes the post-processing shader that applyEdgeBlur loaded.
        mc.f_91063_.m_109086_();
        ScanlineOverlay.reset();
        ReticleRenderer.resetSpread();
        resetState();
        Elmenix.stop();
        ThermalVisionCompat.release();
        EntityCullingCompat.resume();
        pathStart = null;
        pathEnd = null;
        ElmenixFlightPath.stop();
        cameraEntity = null;
        active = false;
        intro = false;
        introStarted = false;
        tickCount = 0;
        weaponMode = MODE_CANNON;
        shellCount = ConfigHolder.getCannonMagazine();
        fireAccumulator = 0.0;
        reloading = false;
        reloadTicks = 0;
        flareCount = ConfigHolder.getFlareMagazine();
        flareReloading = false;
        flareReloadTicks = 0;
        flareCooldown = 0;
        flareReady = true;
        howitzerCount = ConfigHolder.getHowitzerMagazine();
        howitzerCooldown = 0;
        howitzerReloading = false;
        howitzerReloadTicks = 0;
        // Only sent when beginFlight reached the server. needsServerReset is then cleared so a
        // second stop does not send it again.
        if (needsServerReset) {
            NetworkHandler.channel.sendToServer(new StopPacket());
            needsServerReset = false;
        }
    }

    /**
     * The order matters. Teardown checks come first, then timers and reloads, which still run
     * during the intro, and then the player is pinned. Movement only happens once the flight path
     * is firing.
     */
    public static void tick(Minecraft mc) {
        if (!active) return;
        LocalPlayer player = mc.f_91074_;
        // Losing the player, level or camera entity, or the player dying, ends the session instead
        // of leaving it half open.
        if (player == null || mc.f_91073_ == null || cameraEntity == null) {
            stopCamera(mc);
            return;
        }
        if (player.m_21224_()) {
            stopCamera(mc);
            return;
        }
        ThermalVisionCompat.reapply();
        updateAlarm(mc);
        // Once the limit is reached this fires on every following tick until the exit sequence
        // ends the session.
        if (!intro && ConfigHolder.isTimeLimitEnabled() && tickCount >= ConfigHolder.getTimeLimitTicks()) {
            ExitSequence.trigger();
        }
        prevRecoil = recoil;
        if (recoil != 0.0f) {
            // Exponential decay. With a recovery of 0.2, recoil of -3 becomes -2.4 and then -1.92,
            // and it snaps to 0 once below 0.01.
            recoil -= recoil * ConfigHolder.getRecoilRecovery();
            if (Math.abs(recoil) < 0.01f) recoil = 0.0f;
        }
        // On the tick the warmup ends, the shake begins at full length without losing a tick.
        // Otherwise a running shake counts down.
        if (shakeTicks > 0 && --shakeTicks == 0) {
            shakeRemaining = shakeStrength;
            shakeDuration = shakeStrength;
            shakeStrength = 0;
        } else if (shakeRemaining > 0) {
            shakeRemaining--;
        }
        if (reloading) {
            reloadTicks--;
            if (reloadTicks <= 0) { reloading = false; shellCount = ConfigHolder.getCannonMagazine(); }
        }
        if (flareReloading) {
            flareReloadTicks--;
            if (flareReloadTicks <= 0) { flareReloading = false; flareCount = ConfigHolder.getFlareMagazine(); }
        }
        if (howitzerReloading) {
            howitzerReloadTicks--;
            if (howitzerReloadTicks <= 0) { howitzerReloading = false; howitzerCount = ConfigHolder.getHowitzerMagazine(); }
        }
        if (howitzerCooldown > 0) howitzerCooldown--;
        if (flareCooldown > 0) flareCooldown--;
        // Re-arms the flare only after the key is released, giving one flare per press.
        if (!mc.f_91066_.f_92096_.m_90857_()) flareReady = true;
        restorePlayer(player);
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
        // The previous-position and rotation copies below are skipped until the intro is firing,
        // because the entity is not yet in view.
        if (intro && !ElmenixFlightPath.isFiring()) return;
        // Copies the current position into the previous-position fields so this tick's move is
        // interpolated from where the entity actually was.
        cameraEntity.f_19854_ = cameraEntity.m_20185_();
        cameraEntity.f_19855_ = cameraEntity.m_20186_();
        cameraEntity.f_19856_ = cameraEntity.m_20189_();
        cameraEntity.f_19790_ = cameraEntity.m_20185_();
        cameraEntity.f_19791_ = cameraEntity.m_20186_();
        cameraEntity.f_19792_ = cameraEntity.m_20189_();
        cameraEntity.f_19859_ = cameraYaw;
        cameraEntity.f_19860_ = cameraPitch;
        if (intro) {
            // On the first firing tick, snaps the camera to the gun with no interpolation and
            // switches the view to it.
            if (!introStarted) {
                Vec3 start = ElmenixFlightPath.getGunPosition();
                setCameraPosition(start.f_82479_, start.f_82480_, start.f_82481_);
                mc.m_91118_(cameraEntity);
                introStarted = true;
            }
            // While the flight path is still orbiting, the camera follows it directly. When it
            // stops, the intro ends and beginFlight starts real movement from the next tick.
            if (ElmenixFlightPath.isOrbiting()) {
                Vec3 pos = ElmenixFlightPath.getGunPosition();
                cameraEntity.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                cameraYaw = ElmenixFlightPath.getYaw();
                cameraPitch = ElmenixFlightPath.getPitch();
            } else {
                intro = false;
                beginFlight(player);
            }
        } else if (circularPath) {
            advanceOrbit();
        } else {
            advancePath();
        }
        cameraEntity.m_146922_(cameraYaw);
        cameraEntity.m_146926_(cameraPitch);
    }

    public static void fireWeapon(Minecraft mc) {
        if (!active || intro || cameraEntity == null || mc.f_91073_ == null) return;
        if (weaponMode == MODE_CANNON) {
            fireCannon(mc);
        } else if (weaponMode == MODE_HOWITZER) {
            fireHowitzer(mc);
        } else if (weaponMode == MODE_FLARE) {
            fireFlare(mc);
        }
    }

    /**
     * Needs the spool to have reached sirenActive. Shots are rounded down from the accumulated
     * rate, so a rate of 2.5 fires 2 and then 3, and a rate of 0.5 fires on every other call. The
     * count is capped at the shells left, and an empty magazine starts an automatic reload.
     */
    private static void fireCannon(Minecraft mc) {
        if (reloading || shellCount <= 0) return;
        if (!sirenActive) return;
        fireAccumulator += ConfigHolder.getCannonFireRate();
        int toFire = (int) fireAccumulator;
        fireAccumulator -= toFire;
        if (toFire > shellCount) toFire = shellCount;
        if (toFire <= 0) return;
        ElmenixEffects.fireBurst(mc, cameraEntity.m_20182_(), cameraYaw, cameraPitch, toFire);
        applyRecoil(ConfigHolder.getCannonRecoil() * toFire);
        shellCount -= toFire;
        if (shellCount <= 0) {
            shellCount = 0;
            reloading = true;
            reloadTicks = ConfigHolder.getCannonReloadTicks();
        }
    }

    private static void updateAlarm(Minecraft mc) {
        // The cannon wants to fire only with no screen open, its key held, cannon mode selected
        // and shells loaded. If any of these fails, the spool resets.
        boolean wantsFire = mc.f_91080_ == null && mc.f_91066_.f_92096_.m_90857_()
                && weaponMode == MODE_CANNON && !reloading && shellCount > 0;
        if (wantsFire) {
            // Starting from idle stops the spin-down sound and begins spooling. After warmupTicks
            // further calls the firing loop starts, and while firing the loop is ticked on each
            // call.
            if (!spooling && !sirenActive) {
                SoundPlayer.stopSound(loopSound);
                loopSound = null;
                SoundPlayer.playUnitSound(Sounds.BOFORS_SPINUP.get());
                spooling = true;
                spoolTicks = warmupTicks;
            } else if (spooling) {
                spoolTicks--;
                if (spoolTicks <= 0) {
                    spooling = false;
                    sirenActive = true;
                    alarmSound = SoundPlayer.startLoop(Sounds.BOFORS_FIRE.get(), 1.0f, 1.0f, sirenTicks);
                }
            } else if (sirenActive) {
                if (alarmSound != null) alarmSound.tick();
            }
        } else {
            // Releasing from either active state plays the spin-down sound and sends an
            // EffectPacket of type 1 at the camera position, and the next press spools from the
            // beginning.
            if (spooling || sirenActive) {
                spooling = false;
                sirenActive = false;
                SoundPlayer.stopLoop(alarmSound);
                alarmSound = null;
                loopSound = SoundPlayer.playTrackedSound(Sounds.BOFORS_SPINDOWN.get(), 1.0f, 1.0f);
                if (NetworkHandler.channel != null && cameraEntity != null) {
                    NetworkHandler.channel.sendToServer(new EffectPacket(1, cameraEntity.m_20182_(), cameraEntity.m_20182_(), 0));
                }
            }
        }
    }

    /**
     * Stops every sound this class tracks and clears spool, shake and recoil state. stopCamera
     * calls it before resetting ammo.
     */
    private static void resetState() {
        SoundPlayer.stopAll();
        SoundPlayer.stopSound(ambientSound);
        ambientSound = null;
        SoundPlayer.stopLoop(alarmSound);
        alarmSound = null;
        SoundPlayer.stopHeldSound(introSound);
        introSound = null;
        SoundPlayer.stopSound(loopSound);
        loopSound = null;
        SoundPlayer.clearDelayed();
        spooling = false;
        sirenActive = false;
        spoolTicks = 0;
        shakeTicks = 0;
        shakeStrength = 0;
        shakeRemaining = 0;
        shakeDuration = 0;
        recoil = 0.0f;
        prevRecoil = 0.0f;
    }

    private static void fireFlare(Minecraft mc) {
        // Blocked while reloading, while empty, during cooldown, or until the key has been
        // released since the last shot.
        if (flareReloading || flareCount <= 0 || flareCooldown > 0 || !flareReady) return;
        flareReady = false;
        flareCooldown = ConfigHolder.getFlareCooldown();
        SoundPlayer.playUnitSound(Sounds.HELLFIRE_FIRE.get());
        ElmenixEffects.fireMissile(mc, cameraEntity.m_20182_(), cameraYaw, cameraPitch);
        applyRecoil(ConfigHolder.getFlareRecoil());
        flareCount--;
        if (flareCount <= 0) {
            flareCount = 0;
            flareReloading = true;
            flareReloadTicks = ConfigHolder.getFlareReloadTicks();
        }
    }

    /**
     * One shell per call with a configured cooldown between shots. An empty magazine starts an
     * automatic reload.
     */
    private static void fireHowitzer(Minecraft mc) {
        if (howitzerReloading || howitzerCount <= 0 || howitzerCooldown > 0) return;
        SoundPlayer.playUnitSound(Sounds.C105_FIRE.get());
        ElmenixEffects.fireShell(mc, cameraEntity.m_20182_(), cameraYaw, cameraPitch);
        applyRecoil(ConfigHolder.getHowitzerRecoil());
        howitzerCount--;
        howitzerCooldown = ConfigHolder.getHowitzerCooldown();
        if (howitzerCount <= 0) {
            howitzerCount = 0;
            howitzerReloading = true;
            howitzerReloadTicks = ConfigHolder.getHowitzerReloadTicks();
        }
    }

    /**
     * Only queues movement. applyMouseLook consumes it, so several mouse events between frames add
     * together.
     */
    public static void addMouseDelta(double dx, double dy) {
        mouseDeltaX += (float) dx;
        mouseDeltaY += (float) dy;
    }

    /**
     * Consumes the queued deltas even during the intro, so movement made then is thrown away
     * rather than applied later.
     */
    public static void applyMouseLook(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null || cameraEntity == null) return;
        float dx = mouseDeltaX;
        float dy = mouseDeltaY;
        mouseDeltaX = 0.0F;
        mouseDeltaY = 0.0F;
        if (!intro) {
            // Dividing by the zoom factor slows aim when zoomed in. At a factor of 4, 8 units of
            // mouse movement turn the view 2 degrees.
            float zoom = getZoomFactor();
            cameraYaw += dx / zoom;
            cameraPitch += dy / zoom;
            // Wrapping before clamping keeps the limit correct across ±180. For example, with an
            // anchor of 170 and a yaw of -160, the offset wraps to 30, which is allowed.
            float yawOffset = Mth.m_14177_(cameraYaw - yawAnchor);
            yawOffset = Mth.m_14036_(yawOffset, -110.0f, 110.0f);
            cameraYaw = yawAnchor + yawOffset;
            cameraPitch = Mth.m_14036_(cameraPitch, -20.0f, 90.0f);
        }
        // Holds the player's body at the saved heading every frame, so mouse input only moves the
        // camera.
        player.m_146922_(baseYaw);
        player.f_19859_ = baseYaw;
        player.m_146926_(clampedPitch);
        player.f_19860_ = clampedPitch;
        player.f_20885_ = baseYaw;
        player.f_20886_ = baseYaw;
        player.f_20883_ = baseYaw;
        player.f_20884_ = baseYaw;
        cameraEntity.m_146922_(cameraYaw);
        cameraEntity.m_146926_(cameraPitch);
    }

    /**
     * Called once when the intro hands over to the flight. tickCount restarts here, so the time
     * limit and spin count from this point.
     */
    private static void beginFlight(LocalPlayer player) {
        tickCount = 0;
        Vec3 start = getStartPosition(player);
        // The aircraft flies at the configured altitude above the start position, and
        // clampToSurface later only raises it.
        orbitPosition = new Vec3(start.f_82479_, start.f_82480_ + ConfigHolder.getAltitude(), start.f_82481_);
        prevOrbitPosition = orbitPosition;
        targetYaw = baseYaw;
        prevTargetYaw = targetYaw;
        turnRate = 0.0F;
        prevTurnRate = 0.0F;
        // Circular routes are driven by angle in advanceOrbit, so only straight and waypoint
        // routes get a follower.
        pathFollower = circularPath ? null : new WaypointFollower(orbitPosition.f_82479_, orbitPosition.f_82481_, baseYaw, pathX, pathZ, 0);
        updateCameraEntityPosition();
        // Turns the gun 90 degrees from the heading, toward the same side that
        // updateCameraEntityPosition offsets the camera to.
        cameraYaw = baseYaw - 90.0f;
        cameraPitch = defaultPitch;
        yawAnchor = cameraYaw;
        int fov = (int) Minecraft.m_91087_().f_91066_.m_231984_().m_231551_();
        // The server receives the start position, heading, speed and field of view, plus either
        // the circle or the encoded waypoints, marked with route type 1 or 2.
        if (circularPath) {
            NetworkHandler.channel.sendToServer(new StrikePacket(
                    orbitPosition.f_82479_, orbitPosition.f_82480_, orbitPosition.f_82481_,
                    targetYaw, ConfigHolder.getFlightSpeed(), fov,
                    1, orbitCenterX, orbitCenterZ, orbitRadius,
                    -1));
        } else {
            NetworkHandler.channel.sendToServer(new StrikePacket(
                    orbitPosition.f_82479_, orbitPosition.f_82480_, orbitPosition.f_82481_,
                    baseYaw, ConfigHolder.getFlightSpeed(), fov,
                    2, 0.0, 0.0, 0.0,
                    -1, WaypointFollower.encodeWaypoints(pathX, pathZ)));
        }
        needsServerReset = true;
        applyEdgeBlur(Minecraft.m_91087_());
        introSound = SoundPlayer.startHeldSound(Sounds.FLIGHT_LOOP.get(), 1.0f, 1.0f);
    }

    private static void advanceOrbit() {
        tickCount++;
        prevOrbitPosition = orbitPosition;
        prevTargetYaw = targetYaw;
        prevTurnRate = turnRate;
        double cw = -1.0;
        double speed = ConfigHolder.getFlightSpeed();
        // Moves along the arc by the flight speed, since the angle step equals the arc length
        // divided by the radius. For example, a speed of 2 on a radius of 100 turns 0.02 radians
        // per tick, clockwise.
        orbitAngle += cw * speed / orbitRadius;
        double centerX = orbitCenterX + orbitRadius * Math.cos(orbitAngle);
        double centerZ = orbitCenterZ + orbitRadius * Math.sin(orbitAngle);
        orbitPosition = new Vec3(centerX, orbitPosition.f_82480_, centerZ);
        double tx = -Math.sin(orbitAngle);
        double tz = Math.cos(orbitAngle);
        // The heading is the clockwise tangent (sin a, -cos a). The side offset (dirZ, -dirX) then
        // points at the circle's centre, so the camera sits inside the circle and looks at its
        // centre.
        dirX = tx * cw;
        dirZ = tz * cw;
        targetYaw = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
        // Eases the rendered turn rate toward the value the speed and radius require, instead of
        // jumping to it.
        float desired = AngleMath.turnRateFor(speed, orbitRadius);
        turnRate = AngleMath.approach(turnRate, desired);
        clampToSurface();
        updateYawDelta();
        updateCameraEntityPosition();
    }

    /**
     * Lets the follower move and steer, then takes its position and heading. The altitude is kept
     * as it was before clampToSurface runs.
     */
    private static void advancePath() {
        tickCount++;
        prevOrbitPosition = orbitPosition;
        prevTargetYaw = targetYaw;
        prevTurnRate = turnRate;
        if (pathFollower == null) {
            orbitPosition = orbitPosition.m_82520_(dirX * ConfigHolder.getFlightSpeed(), 0.0, dirZ * ConfigHolder.getFlightSpeed());
            updateCameraEntityPosition();
            return;
        }
        pathFollower.advance(ConfigHolder.getFlightSpeed());
        // When configured to, reaching the last waypoint starts the exit sequence on this tick and
        // every later one.
        if (ConfigHolder.isExitAtPathEnd() && pathFollower.isFinished()) {
            ExitSequence.trigger();
        }
        orbitPosition = new Vec3(pathFollower.posX, orbitPosition.f_82480_, pathFollower.posZ);
        targetYaw = pathFollower.heading;
        turnRate = pathFollower.turnVelocity;
        double yawRad = Math.toRadians(targetYaw);
        dirX = -Math.sin(yawRad);
        dirZ = Math.cos(yawRad);
        clampToSurface();
        updateYawDelta();
        updateCameraEntityPosition();
    }

    private static void updateYawDelta() {
        // The wrapped difference treats a heading going from 179 to -179 as a 2-degree turn, not
        // -358. The camera and its yaw range turn by the same amount, so the aim stays fixed
        // relative to the aircraft.
        yawDelta = Mth.m_14177_(targetYaw - prevTargetYaw);
        if (yawDelta == 0.0f) return;
        cameraYaw = Mth.m_14177_(cameraYaw + yawDelta);
        yawAnchor = Mth.m_14177_(yawAnchor + yawDelta);
    }

    // places the gun camera beside and behind the aircraft, below its flight altitude
    private static void updateCameraEntityPosition() {
        // The side vector (dirZ, -dirX) points right of the heading. For example, heading +Z at
        // (0, 100, 0) puts the camera at (4, 95, 8).
        double perpX = dirZ;
        double perpZ = -dirX;
        double camX = orbitPosition.f_82479_ + perpX * followDistance - dirX * sideOffset;
        double camY = orbitPosition.f_82480_ + heightOffset;
        double camZ = orbitPosition.f_82481_ + perpZ * followDistance - dirZ * sideOffset;
        cameraEntity.m_6034_(camX, camY, camZ);
    }

    /**
     * Each tick, holds the player at the saved heading, pitch, hotbar slot and position with zero
     * motion, so nothing the player does during the session moves them.
     */
    private static void restorePlayer(LocalPlayer player) {
        player.m_146922_(baseYaw);
        player.f_19859_ = baseYaw;
        player.m_146926_(clampedPitch);
        player.f_19860_ = clampedPitch;
        player.f_20885_ = baseYaw;
        player.f_20886_ = baseYaw;
        player.f_20883_ = baseYaw;
        player.f_20884_ = baseYaw;
        player.m_6858_(false);
        player.m_150109_().f_35977_ = savedHotbarSlot;
        if (savedPlayerPosition != null) {
            player.m_6034_(savedPlayerPosition.f_82479_, savedPlayerPosition.f_82480_, savedPlayerPosition.f_82481_);
            player.f_19854_ = savedPlayerPosition.f_82479_;
            player.f_19855_ = savedPlayerPosition.f_82480_;
            player.f_19856_ = savedPlayerPosition.f_82481_;
            player.f_19790_ = savedPlayerPosition.f_82479_;
            player.f_19791_ = savedPlayerPosition.f_82480_;
            player.f_19792_ = savedPlayerPosition.f_82481_;
            player.f_19789_ = 0.0F;
            player.m_6853_(true);
        }
        player.m_20256_(Vec3.f_82478_);
    }

    /**
     * Also sets the previous-position fields, so the first rendered frame after a jump is not
     * interpolated from the old spot.
     */
    private static void setCameraPosition(double x, double y, double z) {
        cameraEntity.m_6034_(x, y, z);
        cameraEntity.f_19854_ = x;
        cameraEntity.f_19855_ = y;
        cameraEntity.f_19856_ = z;
        cameraEntity.f_19790_ = x;
        cameraEntity.f_19791_ = y;
        cameraEntity.f_19792_ = z;
    }
}
