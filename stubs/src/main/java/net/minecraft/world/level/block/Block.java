// Stand-in for Minecraft: a kind of block, with its states.
package net.minecraft.world.level.block;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private ResourceKey<LootTable> lootTable;
    private String descriptionId;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    /** A codec that rebuilds the block from default properties (blocks are never read from data here). */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        // Any encoded data is ignored and each decode builds a new unregistered block from default
        // properties, unlike Minecraft, whose simpleCodec reads the block's properties from the
        // encoded input.
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    /** A shape from pixel coordinates (0..16). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    /** The block's item; reading Items first makes sure every block item exists. */
    @Override
    public Item asItem() {
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.AIR);
        return Item.byBlock(this);
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Block> builtInRegistryHolder() {
        return (Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    /** The registry id, or null while unregistered. */
    public ResourceLocation getRegistryName() { return BuiltInRegistries.BLOCK.getKey(this); }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = getRegistryName();
            descriptionId = id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    /** blocks/<path> in the block's namespace, unless the block drops nothing. */
    public ResourceKey<LootTable> getLootTable() {
        if (lootTable == null) {
            ResourceLocation id = getRegistryName();
            ResourceLocation table = !properties.hasLootTable() || id == null
                    ? ResourceLocation.withDefaultNamespace("empty")
                    : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath());
            lootTable = ResourceKey.create(Registries.LOOT_TABLE, table);
        }
        return lootTable;
    }

    public float getExplosionResistance() { return properties.explosionResistance(); }
    public float defaultDestroyTime() { return properties.destroyTime(); }
    public float getFriction() { return properties.friction(); }
    public float getSpeedFactor() { return properties.speedFactor(); }
    public float getJumpFactor() { return properties.jumpFactor(); }

    public static Block byItem(Item item) {
        return item instanceof net.minecraft.world.item.BlockItem bi ? bi.getBlock() : Blocks.AIR;
    }

    @Override
    public String toString() {
        ResourceLocation id = getRegistryName();
        return "Block{" + (id == null ? getClass().getSimpleName() : id.toString()) + "}";
    }
}
