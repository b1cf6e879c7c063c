// Stand-in for net.minecraft.world.level.Explosion (Minecraft 1.21.1): where, how strong, what it broke and hit.
// The blast rule is the stand-in's own: blocks within power/2 break when blocks are destroyed; entities within 2×power
// take power×4 damage scaled down linearly with distance.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean destroyBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean destroyBlocks) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
        this.destroyBlocks = destroyBlocks;
    }

    public Vec3 center() { return center; }

    public float radius() { return radius; }

    public Entity getDirectSourceEntity() { return source; }

    public List<BlockPos> getToBlow() { return toBlow; }

    /** Finds the blocks to break; they are only broken by {@link #finalizeExplosion()}. */
    public void explode() {
        if (!destroyBlocks) return;
        double r = radius / 2.0;
        int n = (int) Math.ceil(r);
        BlockPos c = BlockPos.containing(center);
        for (int dx = -n; dx <= n; dx++) {
            for (int dy = -n; dy <= n; dy++) {
                for (int dz = -n; dz <= n; dz++) {
                    BlockPos p = new BlockPos(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    if (dx * dx + dy * dy + dz * dz <= r * r && !level.getBlockState(p).isAir()) toBlow.add(p);
                }
            }
        }
    }

    /** Entities the blast reaches, before anyone filters them. */
    public List<Entity> entitiesInReach() {
        double reach = radius * 2.0;
        List<Entity> out = new ArrayList<>();
        for (Entity e : level.getEntities(null, new AABB(center, center).inflate(reach))) {
            if (e.position().distanceTo(center) <= reach) out.add(e);
        }
        return out;
    }

    public float damageAt(Entity e) {
        double reach = radius * 2.0;
        return (float) (radius * 4.0 * Math.max(0.0, 1.0 - e.position().distanceTo(center) / reach));
    }
}
