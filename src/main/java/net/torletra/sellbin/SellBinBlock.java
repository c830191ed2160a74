/*
 * Implements a chest-style block whose block entity holds the items to be sold, while the block
 * handles facing, shape, ticking, ownership and removal. When a server-side player places it, that
 * player is stored as owner in the block entity and the position is registered in
 * ProtectedBlocksData. Breaking or replacing the block drops the contents and deletes that
 * protection entry, so the two records stay in step. Right-clicks are resolved on the server: a
 * bin owned by someone else refuses to open, and otherwise the chest menu opens with the sell hour
 * and a current value estimate.
 */
package net.torletra.sellbin;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.torletra.component.OwnerData;
import net.torletra.ownership.ProtectedBlocksData;
import net.torletra.registry.ModBlocks;
import net.torletra.util.Money;

import org.jetbrains.annotations.Nullable;

/**
 * The Sell Bin: a chest-like block whose contents are sold at the configured hour
 * (see {@link SellBinBlockEntity}). Placing it records the placer as owner and
 * protects the block; only the owner can open it.
 */
public class SellBinBlock extends BaseEntityBlock {
    /**
     * Built by simpleCodec from the Properties constructor and handed out through codec().
     */
    public static final MapCodec<SellBinBlock> CODEC = simpleCodec(SellBinBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * A body 15 pixels wide, 9 tall and 12 deep, topped by a full-width lid slab from height 9 to
     * 10.5. getShape returns this one shape for every state, whatever the FACING.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0.5, 0, 2, 15.5, 9, 14),       // chest body
            Block.box(0.0, 9, 2, 16.0, 10.5, 14));   // lid

    public SellBinBlock(BlockBehaviour.Properties props) {
        super(props);
        // FACING is the only state property, so setting NORTH fully defines the default state.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Opposite of the placer's horizontal look direction, so the front faces the player:
        // someone looking north places a bin facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it implies for the current facing, which then
        // goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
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
        return new SellBinBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // createTickerHelper returns the lambda only when the requested type is the sell bin's
        // block entity type, and null otherwise. The side check chooses the client or server tick
        // once, when the ticker is created.
        return createTickerHelper(type, ModBlocks.SELL_BIN_BE.get(),
                level.isClientSide()
                        ? (lvl, pos, st, be) -> SellBinBlockEntity.clientTick(lvl, pos, st, (SellBinBlockEntity) be)
                        : (lvl, pos, st, be) -> SellBinBlockEntity.serverTick(lvl, pos, st, (SellBinBlockEntity) be));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is set only on the server and only for a player placer. A bin placed any other
        // way keeps a null owner, which useWithoutItem treats as open to everyone.
        if (level instanceof ServerLevel sl && placer instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SellBinBlockEntity bin) {
            bin.setOwner(sp.getUUID(), sp.getGameProfile().getName());
            // The same UUID and profile name go into the protection record, which onRemove deletes
            // when the block leaves.
            ProtectedBlocksData.get(sl).protect(pos, new OwnerData(sp.getUUID(), sp.getGameProfile().getName()));
            sp.sendSystemMessage(Component.translatable("torletra.msg.sell_bin.placed",
                    SellBinService.timeText()).withStyle(net.minecraft.ChatFormatting.GOLD));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client answers success at once; the ownership check and menu opening happen only on
        // the server, which returns CONSUME on every path.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SellBinBlockEntity bin) {
            // soft lock: you can't even open someone else's bin
            if (bin.owner() != null && !bin.owner().equals(sp.getUUID())) {
                // Shown on the action bar (the true flag) with the stored owner name, and the menu
                // stays closed.
                sp.displayClientMessage(Component.translatable("torletra.msg.sell_bin.not_yours",
                        bin.ownerName()).withStyle(net.minecraft.ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            sp.openMenu(bin); // acts as a normal chest
            // The estimate is recomputed on each open, so it reflects the bin's contents at that
            // moment, before the scheduled sale.
            sp.displayClientMessage(Component.translatable("torletra.msg.sell_bin.opened",
                            SellBinService.timeText(),
                            Money.format(SellBinService.estimate(bin)))
                    .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to a different block counts as removal. A state change of the same block,
        // such as a new FACING, keeps both the contents and the protection.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof SellBinBlockEntity bin) {
                // Contents are dropped before super.onRemove, which removes the block entity that
                // still holds the items here.
                Containers.dropContents(level, pos, bin);
                if (level instanceof ServerLevel sl) ProtectedBlocksData.get(sl).remove(pos);
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
