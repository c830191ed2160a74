// Stand-in for Minecraft: net.minecraft.util.random.Weight.
package net.minecraft.util.random;

public record Weight(int asInt) {
    public static Weight of(int weight) { return new Weight(weight); }
}
