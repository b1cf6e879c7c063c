// Stand-in for net.minecraft.world.entity.Entity (Minecraft 1.21.1): id, uuid, position, rotation, box, synced data, ticking, removal.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    /**
     * In the game no-gravity, silence and sprinting live in synced entity data, seen by clients;
     * here they are plain fields.
     */
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean sprinting;
    private boolean removed;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public boolean noPhysics;
    public boolean hasImpulse;
    public float fallDistance;
    public int invulnerableTime;
    public int tickCount;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // The game defines base entries (shared flags, air, custom name, pose) before the
        // subclass's; here only the subclass defines any.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    /**
     * Only saves previous position and rotation and counts ticks; the game's tick also handles
     * fire, fluids and portals.
     */
    public void tick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public SynchedEntityData getEntityData() { return entityData; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = getBbWidth() / 2.0f;
        bb = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public float getBbWidth() { return type.getWidth(); }

    public float getBbHeight() { return type.getHeight(); }

    public float getEyeHeight() { return type.getEyeHeight(); }

    public AABB getBoundingBox() { return bb; }

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getY() + getEyeHeight(), getZ()); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    protected void setRot(float yRot, float xRot) {
        this.yRot = yRot % 360.0f;
        this.xRot = xRot % 360.0f;
    }

    /** What the mouse does to an entity: input in mouse units, 0.15 degrees each, pitch kept within ±90. */
    public void turn(double yRotInput, double xRotInput) {
        float dx = (float) xRotInput * 0.15f;
        float dy = (float) yRotInput * 0.15f;
        setXRot(Mth.clamp(getXRot() + dx, -90.0f, 90.0f));
        setYRot(getYRot() + dy);
        xRotO = Mth.clamp(xRotO + dx, -90.0f, 90.0f);
        yRotO += dy;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    /**
     * Checks only for the water block at eye level; the game uses fluid state, so waterlogged
     * blocks count too.
     */
    public boolean isUnderWater() { return level.getBlockState(BlockPos.containing(getEyePosition())).is(Blocks.WATER); }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    public void discard() { remove(); }

    public void remove() {
        if (removed) return;
        removed = true;
        level.removeEntity(this);
    }

    /** Taking damage: a plain entity ignores it. */
    public boolean hurt(DamageSource source, float amount) { return false; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    /** Distance culling: boxes are drawn up to 64 times their average edge. */
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        // The game also scales this by the entity distance setting; here that factor is left out.
        size *= 64.0;
        return distanceSqr < size * size;
    }

    public boolean shouldRender(double camX, double camY, double camZ) {
        return shouldRenderAtSqrDistance(distanceToSqr(camX, camY, camZ));
    }

    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return new ClientboundAddEntityPacket(this, serverEntity);
    }

    /**
     * Ignores custom names, which the game's getName returns first.
     */
    public Component getName() { return Component.translatable(type.getDescriptionId()); }

    public boolean hasPermissions(int level) { return false; }

    @Override
    public void sendSystemMessage(Component message) {
    }

    /**
     * The game accepts success feedback by the sendCommandFeedback rule and always accepts failure
     * and informs admins.
     */
    @Override
    public boolean acceptsSuccess() { return false; }

    @Override
    public boolean acceptsFailure() { return false; }

    @Override
    public boolean shouldInformAdmins() { return false; }

    /** How the host names an entity in what it prints, e.g. "minecraft:zombie #5". */
    public String describe() { return EntityType.getKey(type) + " #" + id; }

    @Override
    public String toString() { return describe(); }
}
