// Stand-in for Minecraft: net.minecraft.util.profiling.ProfilerFiller.
package net.minecraft.util.profiling;

/** Receives named timing sections; the stand-in game keeps no timings. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() { };
}
