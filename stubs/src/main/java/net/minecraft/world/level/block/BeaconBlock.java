// Stand-in for Minecraft: net.minecraft.world.level.block.BeaconBlock.
package net.minecraft.world.level.block;

public class BeaconBlock {
}
