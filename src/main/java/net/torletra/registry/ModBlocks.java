/*
 * Registers two blocks, each paired with a block entity type, under the "torletra" namespace. Each
 * block entity supplier calls its block holder's get(), so it resolves only after blocks exist.
 * Both registers have to be attached to the mod event bus.
 */
package net.torletra.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.torletra.sellbin.SellBinBlock;
import net.torletra.sellbin.SellBinBlockEntity;
import net.torletra.stall.ShopStallBlock;
import net.torletra.stall.ShopStallBlockEntity;

public final class ModBlocks {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("torletra");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "torletra");

    /**
     * Hardness 2.5 sets the mining time. A resistance of 3,600,000 keeps explosions from
     * destroying it, and PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<ShopStallBlock> SHOP_STALL = BLOCKS.register("shop_stall", () ->
            new ShopStallBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.5f, 3_600_000f)
                    .sound(SoundType.WOOD)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * The type is valid only for the SHOP_STALL block. build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShopStallBlockEntity>> SHOP_STALL_BE =
            BLOCK_ENTITIES.register("shop_stall",
                    () -> BlockEntityType.Builder.of(ShopStallBlockEntity::new, SHOP_STALL.get()).build(null));

    /**
     * Same hardness, blast resistance and piston behaviour as the stall. noOcclusion makes
     * neighbouring faces render against it, as for a block that is not a full opaque cube.
     */
    public static final DeferredBlock<SellBinBlock> SELL_BIN = BLOCKS.register("sell_bin", () ->
            new SellBinBlock(BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .mapColor(MapColor.WOOD)
                    .strength(2.5f, 3_600_000f)
                    .sound(SoundType.WOOD)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Valid only for the SELL_BIN block, mirroring SHOP_STALL_BE.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SellBinBlockEntity>> SELL_BIN_BE =
            BLOCK_ENTITIES.register("sell_bin",
                    () -> BlockEntityType.Builder.of(SellBinBlockEntity::new, SELL_BIN.get()).build(null));

    private ModBlocks() {}
}
