// Stand-in for Minecraft: what a noise generator builds with.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(BlockState defaultBlock, BlockState defaultFluid, SurfaceRules.RuleSource surfaceRule, int seaLevel) {
}
