// Stand-in for net.minecraft.util.Mth (Minecraft 1.21.1): maths helpers (table sine like the game's).
package net.minecraft.util;

public final class Mth {
    private static final float[] SIN = new float[65536];
    static { for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0); }

    private Mth() {}

    public static float sin(float value) { return SIN[(int) (value * 10430.378F) & 65535]; }
    public static float cos(float value) { return SIN[(int) (value * 10430.378F + 16384.0F) & 65535]; }

    public static int floor(double value) { int i = (int) value; return value < i ? i - 1 : i; }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    public static float wrapDegrees(float value) {
        float f = value % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
}
