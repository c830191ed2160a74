// Stand-in for Minecraft: net.minecraft.world.level.block.entity.BlockEntityTicker.
package net.minecraft.world.level.block.entity;

public class BlockEntityTicker<T> {
}
