// Stand-in for net.minecraft.util.RandomSource (Minecraft 1.21.1): random numbers (a java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

/**
 * The game's interface also has setSeed, fork and range helpers; here seeded sources wrap
 * java.util.Random.
 */
public interface RandomSource {
    static RandomSource create() { return create(new Random().nextLong() ^ System.nanoTime()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public int nextInt() { return r.nextInt(); }
            public int nextInt(int bound) { return r.nextInt(bound); }
            public long nextLong() { return r.nextLong(); }
            public boolean nextBoolean() { return r.nextBoolean(); }
            public float nextFloat() { return r.nextFloat(); }
            public double nextDouble() { return r.nextDouble(); }
            public double nextGaussian() { return r.nextGaussian(); }
        };
    }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
}
