// Stand-in for Minecraft: a trial spawner.
package net.minecraft.world.level.block;

public class TrialSpawnerBlock extends Block {
    public TrialSpawnerBlock(Properties properties) { super(properties); }
}
