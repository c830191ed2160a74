// Stand-in for Minecraft: net.minecraft.core.HolderLookup.
package net.minecraft.core;

public class HolderLookup {
    public static class Provider {
    }
}
