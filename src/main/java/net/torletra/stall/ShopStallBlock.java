package net.torletra.stall;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Shop Stall block. Placing it makes the placer its owner; using it opens the stall screen
 * (owner and shoppers alike, {@link StallService#sendView}); breaking it drops the stock and takes
 * the stall out of the directory.
 */
public class ShopStallBlock extends BaseEntityBlock {
    public static final MapCodec<ShopStallBlock> CODEC = simpleCodec(ShopStallBlock::new);

    public ShopStallBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShopStallBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placing it on the server becomes the owner. setOwner also lists the stall
        // in the directory.
        if (!level.isClientSide() && placer instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof ShopStallBlockEntity stall) {
            stall.setOwner(sp.getUUID(), sp.getGameProfile().getName());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success; the server sends the stall's view, which opens the
        // screen.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof ShopStallBlockEntity stall) {
            StallService.sendView(sp, stall);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only when the block itself goes; a state change keeps the stall.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ShopStallBlockEntity stall) {
            // Dropped while the block entity is still reachable, before super.onRemove.
            Containers.dropContents(level, pos, stall.stock());
            if (level instanceof ServerLevel sl) {
                StallRegistry.get(sl.getServer()).remove(level.dimension().location().toString(), pos);
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
