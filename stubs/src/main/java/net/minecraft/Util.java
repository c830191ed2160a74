// Stand-in for Minecraft: net.minecraft.Util.
package net.minecraft;

public class Util {
    public static long getMillis() { return getNanos() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }
}
