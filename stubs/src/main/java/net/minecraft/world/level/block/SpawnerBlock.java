// Stand-in for Minecraft: a mob spawner.
package net.minecraft.world.level.block;

public class SpawnerBlock extends Block {
    public SpawnerBlock(Properties properties) { super(properties); }
}
