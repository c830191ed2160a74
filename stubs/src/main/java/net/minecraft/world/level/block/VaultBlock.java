// Stand-in for Minecraft: a vault.
package net.minecraft.world.level.block;

public class VaultBlock extends Block {
    public VaultBlock(Properties properties) { super(properties); }
}
