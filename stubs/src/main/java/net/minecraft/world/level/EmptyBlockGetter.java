// Stand-in for Minecraft: net.minecraft.world.level.EmptyBlockGetter.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
