// Stand-in for Minecraft: concrete powder, which hardens into concrete in water.
package net.minecraft.world.level.block;

public class ConcretePowderBlock extends FallingBlock {
    private final Block concrete;

    public ConcretePowderBlock(Block concrete, Properties properties) {
        super(properties);
        this.concrete = concrete;
    }

    public Block getConcrete() { return concrete; }
}
