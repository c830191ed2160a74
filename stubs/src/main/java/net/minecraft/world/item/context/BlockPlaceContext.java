// Stand-in for Minecraft: net.minecraft.world.item.context.BlockPlaceContext (where and how a block is being placed).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockPos pos;
    private final Direction clickedFace;
    private final Direction horizontalDirection;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockPos pos, Direction clickedFace,
                             Direction horizontalDirection) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.pos = pos;
        this.clickedFace = clickedFace;
        this.horizontalDirection = horizontalDirection;
    }

    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public InteractionHand getHand() { return hand; }
    public ItemStack getItemInHand() { return stack; }
    /**
     * Returns the position as given; Minecraft offsets it from the clicked block unless that block
     * can be replaced.
     */
    public BlockPos getClickedPos() { return pos; }
    public Direction getClickedFace() { return clickedFace; }
    /** The horizontal direction the placer faces. */
    public Direction getHorizontalDirection() { return horizontalDirection; }
}
