// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.21.1): health, damage, death.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

import standin.Out;

public abstract class LivingEntity extends Entity {
    /**
     * Health is a plain field in this stub, while Minecraft keeps it in synced entity data.
     */
    private float health;
    public int deathTime;
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Fixed at 20 in this stub (Pig overrides it), while Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() { return 20.0f; }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0f, Math.min(getMaxHealth(), health)); }

    public boolean isDeadOrDying() { return health <= 0.0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && !isDeadOrDying(); }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive(); }

    /** The host's damage rule: refused while still invulnerable from the last hit (over 10 ticks left) or dead. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Refuses any hit while invulnerableTime exceeds 10 and applies no armour, while Minecraft
        // still deals the excess of a bigger hit over the last one.
        if (level().isClientSide || isDeadOrDying() || isInvulnerable() || invulnerableTime > 10) return false;
        setHealth(getHealth() - amount);
        invulnerableTime = 20;
        Out.line(describe() + " hurt " + amount + " by " + source.getMsgId() + ", health " + getHealth());
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void die(DamageSource source) {
        Out.line(describe() + " died");
        level().broadcastEntityEvent(this, (byte) 3);
    }

    @Override
    public void tick() {
        super.tick();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        if (isDeadOrDying() && !level().isClientSide && ++deathTime >= 20) remove();
    }

    /** A client copy plays the death when the server says so (entity event 3). */
    public void handleEntityEvent(byte id) {
        if (id == 3) setHealth(0.0f);
    }
}
