package com.lanravo.util;

import java.util.Random;

/**
 * Deterministic random source of a match, returned to the game by Lanravo.getRandom(). Every
 * player of a match gets a generator with the same seed and strategy, so all of them draw the
 * same sequence.
 *
 * Two strategies: the Mersenne Twister (MT19937), seeded with an array of seeds or a single seed,
 * and the linear congruential generator of java.util.Random. All the usual methods (nextInt(),
 * nextInt(int), nextLong(), nextBoolean(), nextFloat(), nextDouble(), nextGaussian()) are those
 * of java.util.Random on top of the chosen generator.
 */
public class LanravoRandom extends Random {

    private static final long serialVersionUID = 1L;

    private final MersenneTwister mMersenneTwister;

    private LanravoRandom(long seed, MersenneTwister mersenneTwister) {
        super(seed);
        mMersenneTwister = mersenneTwister;
    }

    /**
     * java.util.Random strategy.
     */
    static LanravoRandom withJavaRandom(long seed) {
        return new LanravoRandom(seed, null);
    }

    /**
     * Mersenne Twister strategy seeded with one 32-bit seed.
     */
    static LanravoRandom withMersenneTwister(int seed) {
        return new LanravoRandom(seed, new MersenneTwister(seed));
    }

    /**
     * Mersenne Twister strategy seeded with an array of 32-bit seeds.
     */
    static LanravoRandom withMersenneTwister(int[] seeds) {
        return new LanravoRandom(0, new MersenneTwister(seeds));
    }

    /**
     * A number in [min, max), max exclusive; max must be greater than min.
     */
    public int nextInt(int min, int max) {
        return min + nextInt(max - min);
    }

    @Override
    protected int next(int bits) {
        if (mMersenneTwister == null) {
            return super.next(bits);
        }
        synchronized (this) {
            return mMersenneTwister.nextInt32() >>> (32 - bits);
        }
    }

    /**
     * MT19937, 32-bit (Matsumoto and Nishimura); int arithmetic wraps modulo 2^32 as the
     * algorithm requires.
     */
    private static final class MersenneTwister {
        private static final int N = 624;
        private static final int M = 397;
        private static final int MATRIX_A = 0x9908b0df;
        private static final int UPPER_MASK = 0x80000000;
        private static final int LOWER_MASK = 0x7fffffff;

        private final int[] mt = new int[N];
        private int mti;

        MersenneTwister(int seed) {
            initGenrand(seed);
        }

        MersenneTwister(int[] key) {
            initGenrand(19650218);
            int i = 1;
            int j = 0;
            for (int k = Math.max(N, key.length); k > 0; k--) {
                mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + key[j] + j;
                i++;
                j++;
                if (i >= N) {
                    mt[0] = mt[N - 1];
                    i = 1;
                }
                if (j >= key.length) {
                    j = 0;
                }
            }
            for (int k = N - 1; k > 0; k--) {
                mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i;
                i++;
                if (i >= N) {
                    mt[0] = mt[N - 1];
                    i = 1;
                }
            }
            mt[0] = UPPER_MASK;
        }

        private void initGenrand(int seed) {
            mt[0] = seed;
            for (mti = 1; mti < N; mti++) {
                mt[mti] = 1812433253 * (mt[mti - 1] ^ (mt[mti - 1] >>> 30)) + mti;
            }
        }

        int nextInt32() {
            int y;
            if (mti >= N) {
                int kk;
                for (kk = 0; kk < N - M; kk++) {
                    y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
                    mt[kk] = mt[kk + M] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
                }
                for (; kk < N - 1; kk++) {
                    y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
                    mt[kk] = mt[kk + (M - N)] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
                }
                y = (mt[N - 1] & UPPER_MASK) | (mt[0] & LOWER_MASK);
                mt[N - 1] = mt[M - 1] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
                mti = 0;
            }

            y = mt[mti++];
            y ^= (y >>> 11);
            y ^= (y << 7) & 0x9d2c5680;
            y ^= (y << 15) & 0xefc60000;
            y ^= (y >>> 18);
            return y;
        }
    }
}
