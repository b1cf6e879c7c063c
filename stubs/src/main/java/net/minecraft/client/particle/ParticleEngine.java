// Stand-in for net.minecraft.client.particle.ParticleEngine (Minecraft 1.21.1): keeps, moves and ages particles (20 ticks each); draws nothing.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private static final int LIFETIME = 20;
    private final List<Particle> particles = new ArrayList<>();

    private static final class Particle {
        double x, y, z;
        final double xd, yd, zd;
        int age;

        Particle(double x, double y, double z, double xd, double yd, double zd) {
            this.x = x; this.y = y; this.z = z;
            this.xd = xd; this.yd = yd; this.zd = zd;
        }
    }

    /** ClientLevel.addParticle lands here. */
    public void createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        // Ignores the options, so all particles are alike; Minecraft builds a type-specific
        // particle with its own lifetime from them.
        particles.add(new Particle(x, y, z, xd, yd, zd));
    }

    public void tick() {
        particles.removeIf(p -> {
            p.x += p.xd;
            p.y += p.yd;
            p.z += p.zd;
            return ++p.age >= LIFETIME;
        });
    }

    public void clearParticles() { particles.clear(); }

}
