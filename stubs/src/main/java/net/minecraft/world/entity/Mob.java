// Stand-in for net.minecraft.world.entity.Mob (Minecraft 1.21.1): a living entity the host can summon; it has no AI here.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
