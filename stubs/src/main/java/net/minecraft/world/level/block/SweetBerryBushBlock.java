// Stand-in for Minecraft: a sweet berry bush.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends Block implements BonemealableBlock {
    public SweetBerryBushBlock(Properties properties) { super(properties); }
}
