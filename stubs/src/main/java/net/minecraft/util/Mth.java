// Stand-in for Minecraft: net.minecraft.util.Mth.
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180.0F;

    /**
     * Computes an exact Math.sin, while Minecraft's Mth.sin reads a lookup table.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float sqrt(float a) { return (float) Math.sqrt(a); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
}
