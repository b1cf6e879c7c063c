// Stand-in for net.minecraft.world.entity.animal.Pig (Minecraft 1.21.1): 10 health, no AI.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Pig extends Mob {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    /**
     * Fixed here; the game reads the max-health attribute.
     */
    @Override
    public float getMaxHealth() { return 10.0f; }
}
