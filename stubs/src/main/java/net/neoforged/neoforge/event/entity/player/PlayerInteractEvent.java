// Stand-in for NeoForge: net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** A player uses a hand on something. */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final Level level;
    private final InteractionHand hand;
    private final BlockPos pos;
    private final ItemStack stack;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    /**
     * This stub takes the level and stack as arguments, while NeoForge reads them from the player
     * and the hand and also takes the clicked face.
     */
    protected PlayerInteractEvent(Player player, Level level, InteractionHand hand, BlockPos pos, ItemStack stack) {
        super(player);
        this.level = level;
        this.hand = hand;
        this.pos = pos;
        this.stack = stack;
    }

    public Level getLevel() {
        return level;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    /** What the interaction returns when a listener cancels it. */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, Level level, InteractionHand hand, BlockPos pos, ItemStack stack) {
            super(player, level, hand, pos, stack);
        }
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, Level level, InteractionHand hand, Entity target, ItemStack stack) {
            super(player, level, hand, target.blockPosition(), stack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        /**
         * NeoForge's version also carries the hit position relative to the target, which this stub
         * omits.
         */
        public EntityInteractSpecific(Player player, Level level, InteractionHand hand, Entity target, ItemStack stack) {
            super(player, level, hand, target.blockPosition(), stack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }
}
