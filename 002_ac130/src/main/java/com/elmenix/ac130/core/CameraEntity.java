/*
 * Defines a bare Entity subclass for the camera: its synced-data builder hook registers nothing
 * and both extra save hooks ignore the tag, so it carries only the base Entity's own state.
 */
package com.elmenix.ac130.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 视点代理实体：仅客户端持有，作为炮艇视角的相机，无同步数据、不存档。 */
public class CameraEntity extends Entity {

    public CameraEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
