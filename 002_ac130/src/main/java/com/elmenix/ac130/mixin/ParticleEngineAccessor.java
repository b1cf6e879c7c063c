/*
 * Mixin interface exposing ParticleEngine's clearParticles; cast a ParticleEngine to this
 * interface and call ac130$clearParticles.
 */
package com.elmenix.ac130.mixin;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** 经 Invoker 调用粒子引擎的 clearParticles()。 */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {
    @Invoker("clearParticles")
    void ac130$clearParticles();
}
