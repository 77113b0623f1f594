package com.valtelin.jp.gum.common.Utils;

/**
 * Stand-in for the maker's shared library class PerlinNoise: Ken Perlin's improved gradient
 * noise in one and two dimensions, scaled into [0, 1].
 */
public class PerlinNoise {

    private static final int[] P = new int[512];

    static {
        int[] permutation = new int[256];
        for (int i = 0; i < 256; i++) {
            permutation[i] = i;
        }
        // A fixed shuffle (linear congruential), so the noise is the same on every run.
        long seed = 12345;
        for (int i = 255; i > 0; i--) {
            seed = (seed * 6364136223846793005L + 1442695040888963407L);
            int j = (int) ((seed >>> 33) % (i + 1));
            int t = permutation[i];
            permutation[i] = permutation[j];
            permutation[j] = t;
        }
        for (int i = 0; i < 512; i++) {
            P[i] = permutation[i & 255];
        }
    }

    public float noise(float x) {
        double fx = Math.floor(x);
        int xi = (int) ((long) fx & 255);
        double xf = x - fx;
        double u = fade(xf);
        double n = lerp(u, grad1(P[xi], xf), grad1(P[xi + 1], xf - 1));
        return (float) (n + 0.5);
    }

    public float noise(float x, float y) {
        double fx = Math.floor(x);
        double fy = Math.floor(y);
        int xi = (int) ((long) fx & 255);
        int yi = (int) ((long) fy & 255);
        double xf = x - fx;
        double yf = y - fy;
        double u = fade(xf);
        double v = fade(yf);
        int aa = P[P[xi] + yi];
        int ab = P[P[xi] + yi + 1];
        int ba = P[P[xi + 1] + yi];
        int bb = P[P[xi + 1] + yi + 1];
        double x1 = lerp(u, grad2(aa, xf, yf), grad2(ba, xf - 1, yf));
        double x2 = lerp(u, grad2(ab, xf, yf - 1), grad2(bb, xf - 1, yf - 1));
        // 2D gradient noise with these gradients lies in [-1, 1].
        return (float) ((lerp(v, x1, x2) + 1) / 2);
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** A slope of 1 to 1.875, its sign picked by the hash, halved so the 1D noise stays within [-0.5, 0.5]. */
    private static double grad1(int hash, double x) {
        double g = 1 + (hash & 7) / 8.0;
        return ((hash & 8) == 0 ? g : -g) * x / 2;
    }

    private static double grad2(int hash, double x, double y) {
        switch (hash & 3) {
            case 0: return x + y;
            case 1: return -x + y;
            case 2: return x - y;
            default: return -x - y;
        }
    }
}
