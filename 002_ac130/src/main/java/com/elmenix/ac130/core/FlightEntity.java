/*
 * A flying entity that moves along a straight line, around a circle, or along an encoded route,
 * chosen by the synced MODE. The launch methods write the mode and its parameters into synced
 * entity data, so server and client both run tick and compute the same motion locally. tick
 * records previous position and angles, then dispatches to straight, orbit or route movement, each
 * of which also updates bank and pitch for getBank/getPitchDeg interpolation. On the server the
 * entity is discarded once its owner is no longer in the player list. lerpTo keeps the client's
 * own orbit or route position unless the server's differs by six blocks or more.
 */
package com.elmenix.ac130.core;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 飞行实体：无碰撞、无重力、无敌、静音，状态经实体数据同步到客户端。
 *
 * 模式：
 * - straight：按发射时的偏航恒速直线飞行，侧倾逐渐回正。
 * - orbit：绕给定圆心以给定半径、方向盘旋，偏航沿切线，侧倾趋向目标值。
 * - route：沿编码航路飞行，偏航与侧倾取自航路。
 *
 * 服务端上主人不在线时自行移除。
 */
public class FlightEntity extends Entity {

    /**
     * The synced fields below are defined in defineSynchedData; tick and the lerp logic read them
     * on both sides, so the client needs no separate motion packets.
     */
    private static final EntityDataAccessor<Optional<java.util.UUID>> OWNER_UUID =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ORBIT_CX =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORBIT_CZ =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORBIT_RADIUS =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> ORBIT_DIR =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> ROUTE_GEOMETRY =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> ROUTE_INDEX =
            SynchedEntityData.defineId(FlightEntity.class, EntityDataSerializers.INT);

    /**
     * Values stored in MODE; any value other than 1 or 2 is ticked as straight flight.
     */
    public static final int MODE_STRAIGHT = 0;
    public static final int MODE_ORBIT = 1;
    public static final int MODE_ROUTE = 2;

    /**
     * Current angle around the orbit centre in radians, kept only locally and rebuilt from
     * position whenever orbitStarted is false.
     */
    private double orbitAngle;
    private boolean orbitStarted;
    /**
     * Built lazily from the synced route and index; setting it to null forces a rebuild on the
     * next route tick.
     */
    private FlightPath flightPath;
    /**
     * Previous-tick copies of bank and pitch are kept so the getters can interpolate between
     * ticks.
     */
    private float bankAngle;
    private float prevBankAngle;
    private float pitchAngle;
    private float prevPitchAngle;

    /**
     * Sets no physics, no gravity, invulnerability and silence, so movement comes only from tick's
     * explicit setPos calls.
     */
    public FlightEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends FlightEntity>) type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
        this.setSilent(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // An empty owner means the server's owner check never removes the entity.
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(MODE, MODE_STRAIGHT);
        builder.define(ORBIT_CX, 0f);
        builder.define(ORBIT_CZ, 0f);
        builder.define(ORBIT_RADIUS, 0f);
        builder.define(SPEED, 0.25f);
        // The default direction is -1, matching the value launchOrbit stores for any negative dir.
        builder.define(ORBIT_DIR, -1);
        builder.define(ROUTE_GEOMETRY, "");
        builder.define(ROUTE_INDEX, 0);
    }

    public void setOwnerUUID(java.util.UUID uuid) {
        this.entityData.set(OWNER_UUID, Optional.ofNullable(uuid));
    }

    public java.util.UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    public int getMode() {
        return this.entityData.get(MODE);
    }

    /**
     * Yaw to velocity uses -sin for X and cos for Z. Yaw 90 at speed 0.5 gives roughly (-0.5, 0,
     * 0), and yaw 0 gives (0, 0, 0.5). Straight ticks then add this delta every tick.
     */
    public void launch(float yaw, double speed) {
        this.entityData.set(MODE, MODE_STRAIGHT);
        this.entityData.set(SPEED, (float) speed);
        this.setYRot(yaw);
        this.yRotO = yaw;
        double rad = Math.toRadians(yaw);
        this.setDeltaMovement(-Math.sin(rad) * speed, 0, Math.cos(rad) * speed);
        this.hasImpulse = true;
    }

    /** 沿编码航路发射，航路索引从 0 开始；geometryB64 为 null 时按空串处理。 */
    public void launchRoute(String geometryB64, float initYaw, double speed) {
        this.entityData.set(MODE, MODE_ROUTE);
        this.entityData.set(ROUTE_GEOMETRY, geometryB64 != null ? geometryB64 : "");
        this.entityData.set(ROUTE_INDEX, 0);
        // Discards any old path so the next tick rebuilds one from the new geometry, starting at
        // the current position and yaw.
        this.flightPath = null;
        this.entityData.set(SPEED, (float) speed);
        this.setYRot(initYaw);
        this.yRotO = initYaw;
        double rad = Math.toRadians(initYaw);
        this.setDeltaMovement(-Math.sin(rad) * speed, 0, Math.cos(rad) * speed);
        this.hasImpulse = true;
    }

    public void launchOrbit(double cx, double cz, double radius, double speed, int dir) {
        this.entityData.set(MODE, MODE_ORBIT);
        this.entityData.set(ORBIT_CX, (float) cx);
        this.entityData.set(ORBIT_CZ, (float) cz);
        // Radius is clamped to at least 8, so a requested 3 becomes 8. Direction is forced to ±1,
        // with 0 treated as 1.
        this.entityData.set(ORBIT_RADIUS, (float) Math.max(8.0, radius));
        this.entityData.set(SPEED, (float) speed);
        this.entityData.set(ORBIT_DIR, dir < 0 ? -1 : 1);
        // Makes the first orbit tick take its angle from the current position instead of a stale
        // one.
        this.orbitStarted = false;
        this.hasImpulse = true;
    }

    @Override
    public void tick() {
        // Previous position and angles are saved before any movement, so interpolation runs from
        // last tick to this one.
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.prevBankAngle = this.bankAngle;
        this.prevPitchAngle = this.pitchAngle;

        if (this.getMode() == MODE_ORBIT) {
            tickOrbit();
        } else if (this.getMode() == MODE_ROUTE) {
            tickRoute();
        } else {
            // Straight mode only integrates the stored delta movement; its speed and heading are
            // whatever launch or an earlier mode left there.
            Vec3 dm = this.getDeltaMovement();
            this.setPos(this.getX() + dm.x, this.getY() + dm.y, this.getZ() + dm.z);
            // 直线飞行：侧倾逐渐回正
            this.bankAngle = BallisticsMath.stepTowards(this.bankAngle, 0);
            this.pitchAngle = BallisticsMath.getTolerance(this.bankAngle);
        }

        // 服务端：主人已不在线时移除
        if (!this.level().isClientSide) {
            // Runs after movement on every server tick in every mode.
            java.util.UUID owner = this.getOwnerUUID();
            if (owner != null && this.level() instanceof ServerLevel sl
                    && sl.getServer().getPlayerList().getPlayer(owner) == null) {
                this.discard();
            }
        }
    }

    /** 航路飞行：沿 xz 平面推进，yaw 贴齐航向，侧倾取自航路，俯仰由侧倾带出。 */
    private void tickRoute() {
        double speed = this.entityData.get(SPEED);
        // Both sides build the path from the synced route and index, so a client joining mid-route
        // starts at the server's current waypoint.
        if (this.flightPath == null) {
            double[][] geo = FlightPath.decode(this.entityData.get(ROUTE_GEOMETRY));
            this.flightPath = new FlightPath(
                    this.getX(), this.getZ(), this.getYRot(),
                    geo[0], geo[1], this.entityData.get(ROUTE_INDEX));
        }
        // Route motion is horizontal only; Y stays at whatever height the entity already has.
        this.flightPath.advance(speed);
        this.setPos(this.flightPath.x, this.getY(), this.flightPath.z);
        this.yRotO = this.getYRot();
        this.setYRot(this.flightPath.yaw);
        double rad = Math.toRadians(this.flightPath.yaw);
        this.setDeltaMovement(-Math.sin(rad) * speed, 0, Math.cos(rad) * speed);
        // Bank is taken directly from the path's yawSpeed, with no smoothing, unlike the other two
        // modes.
        this.bankAngle = this.flightPath.yawSpeed;
        this.pitchAngle = BallisticsMath.getTolerance(this.bankAngle);

        // 服务端同步当前航路索引
        if (!this.level().isClientSide
                && this.entityData.get(ROUTE_INDEX) != this.flightPath.getWaypointIndex()) {
            // Written only when the index changes, so the synced value is not set again every
            // tick.
            this.entityData.set(ROUTE_INDEX, this.flightPath.getWaypointIndex());
        }
    }

    /**
     * Puts the entity exactly on the circle each tick and derives yaw and velocity from the
     * tangent.
     */
    private void tickOrbit() {
        double cx = this.entityData.get(ORBIT_CX);
        double cz = this.entityData.get(ORBIT_CZ);
        double radius = this.entityData.get(ORBIT_RADIUS);
        double speed = this.entityData.get(SPEED);
        int dir = this.entityData.get(ORBIT_DIR);
        // With launchOrbit clamping the radius to 8 or more, this only catches the default 0,
        // which would otherwise divide by zero below.
        if (radius < 0.001) return;

        // The first tick keeps the current bearing from the centre, so the entity snaps radially
        // onto the circle rather than jumping around it.
        if (!this.orbitStarted) {
            this.orbitStarted = true;
            this.orbitAngle = Math.atan2(this.getZ() - cz, this.getX() - cx);
        }

        // Angular step in radians is the arc length per tick over the radius, e.g. speed 0.5 at
        // radius 50 adds 0.01 times dir.
        this.orbitAngle += dir * speed / radius;

        double newX = cx + radius * Math.cos(this.orbitAngle);
        double newZ = cz + radius * Math.sin(this.orbitAngle);
        this.setPos(newX, this.getY(), newZ);

        // 沿切线方向设置偏航与速度
        double vx = -Math.sin(this.orbitAngle) * dir;
        double vz = Math.cos(this.orbitAngle) * dir;
        // The tangent is the derivative of (cos, sin) times dir; atan2(-vx, vz) inverts launch's
        // yaw convention so the nose points along the motion.
        float newYaw = (float) Math.toDegrees(Math.atan2(-vx, vz));
        this.yRotO = this.getYRot();
        this.setYRot(newYaw);
        this.setDeltaMovement(vx * speed, 0, vz * speed);

        float targetBank = -dir * BallisticsMath.getLeadAngle(speed, radius);
        this.bankAngle = BallisticsMath.stepTowards(this.bankAngle, targetBank);
        this.pitchAngle = BallisticsMath.getTolerance(this.bankAngle);
    }

    /** 插值后的侧倾角（度）。 */
    public float getBank(float partialTicks) {
        // partialTicks of 0 gives last tick's bank and 1 gives the current one.
        return Mth.lerp(partialTicks, prevBankAngle, bankAngle);
    }

    /** 插值后的俯仰角（度）。 */
    public float getPitchDeg(float partialTicks) {
        return Mth.lerp(partialTicks, prevPitchAngle, pitchAngle);
    }

    /**
     * 盘旋/航路模式下，水平偏差小于 6 格时只同步高度；偏差更大时重置本地轨迹状态并直接同步位置。
     */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // In orbit and route modes the client computes its own horizontal motion, so server
        // position updates are mostly ignored to avoid jitter.
        if (this.getMode() == MODE_ORBIT || this.getMode() == MODE_ROUTE) {
            double dx = x - this.getX();
            double dz = z - this.getZ();
            // 36 is six blocks squared; for example dx=3 and dz=4 give 25, so only Y is taken.
            if (dx * dx + dz * dz < 36) {
                this.setPos(this.getX(), y, this.getZ()); // Y 仍吸收
                return;
            }
            // 偏差过大：重置盘旋角与航路
            this.orbitStarted = false;
            // Together with orbitStarted, this makes the next tick rebuild the orbit angle from
            // the corrected position and the route from the synced index.
            this.flightPath = null;
        }
        // Straight mode and large corrections apply the server position and rotation directly,
        // with no interpolation.
        this.setPos(x, y, z);
        this.setRot(yRot, xRot);
    }

    /** 扩大剔除包围盒。 */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The render box is the hitbox grown by 30 blocks on each side, so the entity keeps
        // rendering while that larger box is in view.
        return this.getBoundingBox().inflate(30.0D);
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean canBeCollidedWith() { return false; }

    /**
     * Nothing is read or written here, so after a reload from disk the synced fields hold their
     * defineSynchedData defaults.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity se) {
        // The standard spawn packet; the client then gets mode and route state through synced
        // entity data.
        return new ClientboundAddEntityPacket(this, se);
    }
}
