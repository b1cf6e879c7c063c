// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft 1.21.1): a fluid kind (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    Fluid(String name, int sourceAmount) { this.name = name; this.defaultState = new FluidState(this, sourceAmount); }

    public FluidState defaultFluidState() { return defaultState; }
    @Override public String toString() { return name; }
}
