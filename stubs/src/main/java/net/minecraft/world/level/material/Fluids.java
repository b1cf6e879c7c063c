// Stand-in for net.minecraft.world.level.material.Fluids (Minecraft 1.21.1): the fluid kinds (source states only).
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("minecraft:empty", 0);
    public static final Fluid WATER = new Fluid("minecraft:water", 8);
    public static final Fluid LAVA = new Fluid("minecraft:lava", 8);

    private Fluids() {}
}
