package com.elmenix.ac130.effects;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Plane entity. Flies straight along a heading, follows an encoded waypoint
 * route, or circles an orbit center, banking into its turns.
 */
public class ElmenixPlane extends Entity {

    public static final int MODE_NONE = 0;
    public static final int MODE_ORBIT = 1;
    public static final int MODE_ROUTE = 2;

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> MODE =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Float> ORBIT_X =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ORBIT_Z =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ORBIT_RADIUS =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPEED =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> ORBIT_DIRECTION =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135028_);

    /** Encoded waypoint route the plane is following. */
    private static final EntityDataAccessor<String> ROUTE =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135030_);

    /** Current waypoint index. */
    private static final EntityDataAccessor<Integer> ROUTE_INDEX =
        SynchedEntityData.m_135353_(ElmenixPlane.class, EntityDataSerializers.f_135028_);

    private double orbitAngle;
    private boolean orbitStarted;

    /** Waypoint follower for the route mode. built lazily from ROUTE. */
    private WaypointFollower route;

    private float bank;
    private float prevBank;
    /** Nose attitude derived from the bank. */
    private float pitch;
    private float prevPitch;

    public ElmenixPlane(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
        this.m_20225_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(MODE, MODE_NONE);
        this.f_19804_.m_135372_(ORBIT_X, 0.0f);
        this.f_19804_.m_135372_(ORBIT_Z, 0.0f);
        this.f_19804_.m_135372_(ORBIT_RADIUS, 0.0f);
        this.f_19804_.m_135372_(SPEED, 0.25f);
        this.f_19804_.m_135372_(ORBIT_DIRECTION, -1);
        this.f_19804_.m_135372_(ROUTE, "");
        this.f_19804_.m_135372_(ROUTE_INDEX, 0);
    }

    public void setOwnerUUID(UUID uuid) {
        this.f_19804_.m_135381_(OWNER, Optional.ofNullable(uuid));
    }

    public UUID getOwnerUUID() {
        return this.f_19804_.m_135370_(OWNER).orElse(null);
    }

    public int getMode() {
        return this.f_19804_.m_135370_(MODE);
    }

    // ---- launch modes ----

    /**
     * Straight flight along the given heading at the given speed.
     */
    public void launch(float yawDegrees, double speed) {
        this.f_19804_.m_135381_(MODE, MODE_NONE);
        this.f_19804_.m_135381_(SPEED, (float) speed);
        this.m_146922_(yawDegrees);
        this.f_19859_ = yawDegrees;
        double yawRad = Math.toRadians(yawDegrees);
        this.m_20334_(-Math.sin(yawRad) * speed, 0, Math.cos(yawRad) * speed);
        this.f_19812_ = true;
    }

    /**
     * Route mode: follow an encoded waypoint path, starting at its first point.
     */
    public void launchRoute(String encodedWaypoints, float yawDegrees, double speed) {
        this.f_19804_.m_135381_(MODE, MODE_ROUTE);
        this.f_19804_.m_135381_(ROUTE, encodedWaypoints == null ? "" : encodedWaypoints);
        this.f_19804_.m_135381_(ROUTE_INDEX, 0);
        this.route = null;
        this.f_19804_.m_135381_(SPEED, (float) speed);
        this.m_146922_(yawDegrees);
        this.f_19859_ = yawDegrees;
        double yawRad = Math.toRadians(yawDegrees);
        this.m_20334_(-Math.sin(yawRad) * speed, 0, Math.cos(yawRad) * speed);
        this.f_19812_ = true;
    }

    /**
     * Orbit mode: fly a ring of the given radius (at least 8) around a point.
     * The sign of the direction picks which way the plane circles.
     */
    public void launchOrbit(double centerX, double centerZ, double radius, double speed, int direction) {
        this.f_19804_.m_135381_(MODE, MODE_ORBIT);
        this.f_19804_.m_135381_(ORBIT_X, (float) centerX);
        this.f_19804_.m_135381_(ORBIT_Z, (float) centerZ);
        this.f_19804_.m_135381_(ORBIT_RADIUS, (float) Math.max(8, radius));
        this.f_19804_.m_135381_(SPEED, (float) speed);
        this.f_19804_.m_135381_(ORBIT_DIRECTION, direction < 0 ? -1 : 1);
        this.orbitStarted = false;
        this.f_19812_ = true;
    }

    @Override
    public void m_8119_() {
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.prevBank = this.bank;
        this.prevPitch = this.pitch;

        if (this.getMode() == MODE_ORBIT) {
            this.flyOrbit();
        } else if (this.getMode() == MODE_ROUTE) {
            this.followRoute();
        } else {
            Vec3 motion = this.m_20184_();
            this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
            this.bank = AngleMath.approach(this.bank, 0f);
            this.pitch = AngleMath.pitchFor(this.bank);
        }

        // Server side: remove the plane once its owner is no longer online.
        if (!this.m_9236_().f_46443_) {
            UUID owner = this.getOwnerUUID();
            if (owner != null && this.m_9236_() instanceof ServerLevel sl
                    && sl.m_7654_().m_6846_().m_11259_(owner) == null) {
                this.m_146870_();
            }
        }
    }

    private void followRoute() {
        double speed = this.f_19804_.m_135370_(SPEED);
        if (route == null) {
            double[][] wp = WaypointFollower.decodeWaypoints(this.f_19804_.m_135370_(ROUTE));
            route = new WaypointFollower(this.m_20185_(), this.m_20189_(), this.m_146908_(), wp[0], wp[1], this.f_19804_.m_135370_(ROUTE_INDEX));
        }
        route.advance(speed);

        this.m_6034_(route.posX, this.m_20186_(), route.posZ);
        this.f_19859_ = this.m_146908_();
        this.m_146922_(route.heading);

        double yawRad = Math.toRadians(route.heading);
        this.m_20334_(-Math.sin(yawRad) * speed, 0, Math.cos(yawRad) * speed);
        this.bank = route.turnVelocity;
        this.pitch = AngleMath.pitchFor(this.bank);

        // Sync the waypoint index, writing only when it changes.
        if (!this.m_9236_().f_46443_ && this.f_19804_.m_135370_(ROUTE_INDEX) != route.getWaypointIndex()) {
            this.f_19804_.m_135381_(ROUTE_INDEX, route.getWaypointIndex());
        }
    }

    private void flyOrbit() {
        double ox = this.f_19804_.m_135370_(ORBIT_X);
        double oz = this.f_19804_.m_135370_(ORBIT_Z);
        double radius = this.f_19804_.m_135370_(ORBIT_RADIUS);
        double speed = this.f_19804_.m_135370_(SPEED);
        int direction = this.f_19804_.m_135370_(ORBIT_DIRECTION);

        // no radius, no orbit: the angle step below divides by it.
        if (radius < 1.0e-3) return;

        if (!this.orbitStarted) {
            this.orbitStarted = true;
            this.orbitAngle = Math.atan2(this.m_20189_() - oz, this.m_20185_() - ox);
        }

        // Advance along the circle by the arc covered this tick.
        this.orbitAngle += direction * speed / radius;

        double newX = ox + radius * Math.cos(orbitAngle);
        double newZ = oz + radius * Math.sin(orbitAngle);
        this.m_6034_(newX, this.m_20186_(), newZ);

        double vx = -Math.sin(orbitAngle) * direction;
        double vz = Math.cos(orbitAngle) * direction;
        float yaw = (float) Math.toDegrees(Math.atan2(-vx, vz));
        this.f_19859_ = this.m_146908_();
        this.m_146922_(yaw);
        this.m_20334_(vx * speed, 0, vz * speed);

        float targetBank = -direction * AngleMath.bankFor(speed, radius);
        this.bank = AngleMath.approach(this.bank, targetBank);
        this.pitch = AngleMath.pitchFor(this.bank);
    }

    public float getBank(float partialTick) {
        return Mth.m_14179_(partialTick, this.prevBank, this.bank);
    }

    public float getPitchDeg(float partialTick) {
        return Mth.m_14179_(partialTick, this.prevPitch, this.pitch);
    }

    /**
     * Position updates from entity tracking. In orbit and route mode the local
     * flight owns the horizontal position: a small non-teleport correction only
     * takes the altitude, a larger one resets the local flight state.
     */
    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        if ((this.getMode() == MODE_ORBIT || this.getMode() == MODE_ROUTE) && !teleport) {
            // within six blocks horizontally: keep the local position, take the altitude.
            double dx = x - this.m_20185_();
            double dz = z - this.m_20189_();
            if (dx * dx + dz * dz < 36.0) {
                this.m_6034_(this.m_20185_(), y, this.m_20189_());
                return;
            }
            // too far off: restart the orbit and route state from the server's position.
            this.orbitStarted = false;
            this.route = null;
        }
        this.m_6034_(x, y, z);
        this.m_19915_(yRot, xRot);
    }

    // Widen the culling box well past the hitbox.
    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82400_(30.0);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
