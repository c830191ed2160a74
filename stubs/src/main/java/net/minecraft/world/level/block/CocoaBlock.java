// Stand-in for Minecraft: a cocoa pod.
package net.minecraft.world.level.block;

public class CocoaBlock extends Block {
    public CocoaBlock(Properties properties) { super(properties); }
}
