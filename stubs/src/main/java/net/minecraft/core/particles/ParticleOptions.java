// Stand-in for net.minecraft.core.particles.ParticleOptions (Minecraft 1.21.1): what Level.addParticle takes.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
