// Stand-in for Minecraft: the vanilla blocks this stand-in game knows, registered in the block registry.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block STONE = register("stone", new Block(stone(1.5F, 6.0F)));
    public static final Block GRANITE = register("granite", new Block(stone(1.5F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(stone(3.0F, 6.0F).mapColor(MapColor.DEEPSLATE)));
    /**
     * Grass never spreads or takes bone meal here, while Minecraft's grass block spreads onto
     * nearby dirt and turns to dirt when covered.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    /**
     * Farmland has no moisture here, while Minecraft's farmland tracks moisture and dries back to
     * dirt.
     */
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block MUD = register("mud", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(2.0F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(stone(2.0F, 6.0F)));
    public static final Block BRICKS = register("bricks", new Block(stone(2.0F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3_600_000.0F).noLootTable()));
    public static final Block SAND = register("sand", new FallingBlock(Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new FallingBlock(Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).speedFactor(0.4F).sound(SoundType.SAND)));
    public static final Block WATER = register("water", new LiquidBlock(() -> Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable()));
    public static final Block LAVA = register("lava", new LiquidBlock(() -> Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable()));

    public static final Block COAL_ORE = register("coal_ore", new Block(ore(3.0F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(ore(3.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(ore(3.0F)));
    public static final Block GOLD_ORE = register("gold_ore", new Block(ore(3.0F)));
    /**
     * A plain block here, whereas Minecraft's redstone ore lights up when touched or stepped on.
     */
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(ore(3.0F)));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(ore(3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(ore(3.0F)));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(ore(3.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block INFESTED_STONE = register("infested_stone", new InfestedBlock(STONE, Properties.of().mapColor(MapColor.STONE).strength(0.75F, 0.75F)));

    public static final Block IRON_BLOCK = register("iron_block", new Block(metal(MapColor.METAL)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(metal(MapColor.GOLD)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(metal(MapColor.DIAMOND)));
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block(metal(MapColor.EMERALD)));
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block COPPER_BLOCK = register("copper_block", new WeatheringCopperFullBlock(WeatheringCopper.WeatherState.UNAFFECTED, metal(MapColor.COLOR_ORANGE)));
    public static final Block EXPOSED_COPPER = register("exposed_copper", new WeatheringCopperFullBlock(WeatheringCopper.WeatherState.EXPOSED, metal(MapColor.COLOR_ORANGE)));
    public static final Block WEATHERED_COPPER = register("weathered_copper", new WeatheringCopperFullBlock(WeatheringCopper.WeatherState.WEATHERED, metal(MapColor.COLOR_ORANGE)));
    public static final Block OXIDIZED_COPPER = register("oxidized_copper", new WeatheringCopperFullBlock(WeatheringCopper.WeatherState.OXIDIZED, metal(MapColor.COLOR_ORANGE)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(metal(MapColor.FIRE)));

    /**
     * No axis property here, whereas Minecraft's log can lie along any of the three axes.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(wood().strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood().strength(2.0F, 3.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion().sound(SoundType.GRASS).ignitedByLava()));
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(plant()));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(wood().strength(2.0F, 3.0F)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(wood().strength(2.0F, 3.0F)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(wood().strength(2.0F, 3.0F)));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(wood().strength(2.0F, 3.0F)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(wood().strength(3.0F).noOcclusion()));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(wood().strength(3.0F).noOcclusion()));
    /**
     * A plain block here, whereas Minecraft's sign keeps its text in a block entity and turns to
     * face the placer.
     */
    public static final Block OAK_SIGN = register("oak_sign", new Block(wood().noCollission().strength(1.0F)));
    public static final Block OAK_BUTTON = register("oak_button", new ButtonBlock(wood().noCollission().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", new PressurePlateBlock(wood().noCollission().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block LEVER = register("lever", new LeverBlock(Properties.of().noCollission().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block LADDER = register("ladder", new LadderBlock(wood().strength(0.4F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(stone(2.0F, 6.0F)));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(Properties.of().noCollission().instabreak().pushReaction(PushReaction.DESTROY)));
    /**
     * A bare diode here, without the delay and locked states of Minecraft's repeater.
     */
    public static final Block REPEATER = register("repeater", new DiodeBlock(Properties.of().instabreak().pushReaction(PushReaction.DESTROY)));
    public static final Block OBSERVER = register("observer", new ObserverBlock(stone(3.0F, 3.0F)));
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable()));
    public static final Block PISTON = register("piston", new PistonBaseBlock(false, Properties.of().mapColor(MapColor.STONE).strength(1.5F).pushReaction(PushReaction.BLOCK)));
    /**
     * A plain block here that needs no support, whereas Minecraft's torch breaks when its
     * supporting block goes.
     */
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission().instabreak().lightLevel(s -> 14).pushReaction(PushReaction.DESTROY)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block WHITE_BED = register("white_bed", new BedBlock(Properties.of().mapColor(MapColor.WOOL).strength(0.2F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new Block(light()));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", new Block(light()));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", new Block(light()));

    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(wood().strength(2.5F)));
    /**
     * The furnace is a plain block here, with no block entity, fuel or menu, unlike Minecraft's
     * smelting furnace.
     */
    public static final Block FURNACE = register("furnace", new Block(stone(3.5F, 3.5F)));
    /**
     * Chest and shulker box share one container class here, whereas Minecraft gives each its own
     * class and lets its chests pair into a double chest.
     */
    public static final Block CHEST = register("chest", new ContainerBlock(wood().strength(2.5F), true));
    public static final Block SHULKER_BOX = register("shulker_box", new ContainerBlock(Properties.of().strength(2.0F).noOcclusion().pushReaction(PushReaction.DESTROY), false));
    static final BlockEntityType<ContainerBlockEntity> CONTAINER = new BlockEntityType<>(ContainerBlockEntity::new, java.util.Set.of(CHEST, SHULKER_BOX));
    /**
     * A plain block here, whereas Minecraft's decorated pot keeps its sherds and an item in a
     * block entity.
     */
    public static final Block DECORATED_POT = register("decorated_pot", new Block(Properties.of().strength(0.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block STONECUTTER = register("stonecutter", new StonecutterBlock(stone(3.5F, 3.5F)));
    public static final Block GRINDSTONE = register("grindstone", new GrindstoneBlock(stone(2.0F, 6.0F).pushReaction(PushReaction.BLOCK)));
    public static final Block LOOM = register("loom", new LoomBlock(wood().strength(2.5F)));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new CartographyTableBlock(wood().strength(2.5F)));
    public static final Block ANVIL = register("anvil", new AnvilBlock(anvil()));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new AnvilBlock(anvil()));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new AnvilBlock(anvil()));
    public static final Block SPAWNER = register("spawner", new SpawnerBlock(stone(5.0F, 5.0F).noOcclusion().noLootTable()));

    public static final Block WHEAT = register("wheat", new CropBlock(plant()));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(1.0F).sound(SoundType.WOOD)));
    /**
     * No facing here and no golem build is checked, unlike Minecraft's carved pumpkin.
     */
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(1.0F).sound(SoundType.WOOD)));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(plant()));
    public static final Block CACTUS = register("cactus", new CactusBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.4F)));
    public static final Block POPPY = register("poppy", new BushBlock(plant()));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new BushBlock(plant().lightLevel(s -> 1)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new BushBlock(plant()));
    /**
     * A plain block here, without the bees and honey level of Minecraft's bee nest.
     */
    public static final Block BEE_NEST = register("bee_nest", new Block(wood().strength(0.3F)));
    /**
     * A plain block here, whereas in Minecraft this skull has a block entity and can complete a
     * wither build.
     */
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Block(Properties.of().strength(1.0F).pushReaction(PushReaction.DESTROY)));

    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().replaceable().noCollission().noLootTable().pushReaction(PushReaction.DESTROY)));
    /**
     * A plain block here, whereas Minecraft's jigsaw keeps its connection settings in a block
     * entity.
     */
    public static final Block JIGSAW = register("jigsaw", new Block(Properties.of().strength(-1.0F, 3_600_000.0F).noLootTable()));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    private static Properties stone(float hardness, float resistance) {
        return Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(hardness, resistance);
    }
    private static Properties ore(float hardness) { return stone(hardness, 3.0F); }
    private static Properties metal(MapColor c) {
        return Properties.of().mapColor(c).requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL);
    }
    private static Properties wood() { return Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).ignitedByLava(); }
    private static Properties plant() {
        return Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY);
    }
    private static Properties light() { return Properties.of().strength(0.3F).lightLevel(s -> 15); }
    private static Properties anvil() {
        return Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 1200.0F).sound(SoundType.ANVIL).pushReaction(PushReaction.BLOCK);
    }

    /** Air: no shape, replaceable. */
    static final class AirBlock extends Block {
        AirBlock(Properties p) { super(p); }
        @Override protected RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState s) { return RenderShape.INVISIBLE; }
    }

    /** A chest or shulker box: right-clicked, its 27 slots open as a chest menu; broken, a chest spills them, a shulker box's loot table copies them onto its item. */
    static final class ContainerBlock extends BaseEntityBlock {
        private final boolean spills;
        ContainerBlock(Properties p, boolean spills) { super(p); this.spills = spills; }
        @Override protected MapCodec<ContainerBlock> codec() { return null; }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ContainerBlockEntity(pos, state); }
        @Override protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // The menu opens whenever the server finds the block entity, whereas Minecraft keeps a
            // chest shut under a solid block and a shulker box shut when its lid has no room.
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof ContainerBlockEntity c) player.openMenu(c);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            if (level.getBlockEntity(pos) instanceof ContainerBlockEntity c) stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(c.items);
        }
        @Override protected void onRemove(BlockState s, Level level, BlockPos pos, BlockState next, boolean moved) {
            if (spills && !s.is(next.getBlock()) && level.getBlockEntity(pos) instanceof ContainerBlockEntity c) Containers.dropContents(level, pos, c);
            super.onRemove(s, level, pos, next, moved);
        }
    }

    static final class ContainerBlockEntity extends BaseContainerBlockEntity {
        private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
        ContainerBlockEntity(BlockPos pos, BlockState state) { super(CONTAINER, pos, state); }
        @Override protected Component getDefaultName() { return getBlockState().getBlock().getName(); }
        @Override protected NonNullList<ItemStack> getItems() { return items; }
        @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
        @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return ChestMenu.threeRows(id, inventory, this); }
        @Override public int getContainerSize() { return 27; }
    }

    /** A full block that always gives a redstone signal. */
    static final class PoweredBlock extends Block {
        PoweredBlock(Properties p) { super(p); }
        @Override protected boolean isSignalSource(net.minecraft.world.level.block.state.BlockState s) { return true; }
    }
}
