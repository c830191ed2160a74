// Stand-in for Minecraft: a beacon.
package net.minecraft.world.level.block;

public class BeaconBlock extends Block {
    public BeaconBlock(Properties properties) { super(properties); }
}
