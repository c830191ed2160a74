// Stand-in for Minecraft: a piston.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class PistonBaseBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");
    private final boolean isSticky;

    public PistonBaseBlock(boolean sticky, Properties properties) {
        super(properties);
        this.isSticky = sticky;
    }

    public boolean isSticky() { return isSticky; }

    /**
     * Adds no extend or retract logic, which Minecraft's piston runs when it is powered.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, EXTENDED); }
}
