// Stand-in for net.minecraft.core.particles.ParticleType (Minecraft 1.21.1): a particle kind, registered in BuiltInRegistries.PARTICLE_TYPE.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

}
