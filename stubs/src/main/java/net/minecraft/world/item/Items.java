// Stand-in for Minecraft: net.minecraft.world.item.Items (the vanilla items the mod and the stand-in data name).
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = block("air", new Item.Properties());
    public static final Item STONE = block("stone", new Item.Properties());
    public static final Item COBBLESTONE = block("cobblestone", new Item.Properties());
    public static final Item DIRT = block("dirt", new Item.Properties());
    public static final Item GRASS_BLOCK = block("grass_block", new Item.Properties());
    public static final Item MUD = block("mud", new Item.Properties());
    public static final Item BRICKS = block("bricks", new Item.Properties());
    public static final Item CHEST = block("chest", new Item.Properties());
    public static final Item COPPER_BLOCK = block("copper_block", new Item.Properties());
    public static final Item DECORATED_POT = block("decorated_pot", new Item.Properties());
    public static final Item DIAMOND_BLOCK = block("diamond_block", new Item.Properties());
    public static final Item EMERALD_BLOCK = block("emerald_block", new Item.Properties());
    public static final Item GOLD_BLOCK = block("gold_block", new Item.Properties());
    public static final Item IRON_BLOCK = block("iron_block", new Item.Properties());
    public static final Item NETHERITE_BLOCK = block("netherite_block", new Item.Properties().fireResistant());
    public static final Item OAK_LOG = block("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = block("oak_planks", new Item.Properties());
    public static final Item OAK_SIGN = block("oak_sign", new Item.Properties().stacksTo(16));
    public static final Item OCHRE_FROGLIGHT = block("ochre_froglight", new Item.Properties());
    public static final Item PEARLESCENT_FROGLIGHT = block("pearlescent_froglight", new Item.Properties());
    public static final Item VERDANT_FROGLIGHT = block("verdant_froglight", new Item.Properties());
    public static final Item POPPY = block("poppy", new Item.Properties());
    public static final Item BROWN_MUSHROOM = block("brown_mushroom", new Item.Properties());
    public static final Item RED_MUSHROOM = block("red_mushroom", new Item.Properties());
    public static final Item SHULKER_BOX = block("shulker_box", new Item.Properties().stacksTo(1).component(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
    public static final Item SOUL_SAND = block("soul_sand", new Item.Properties());
    public static final Item WITHER_SKELETON_SKULL = block("wither_skeleton_skull", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item SAND = block("sand", new Item.Properties());
    public static final Item GLASS = block("glass", new Item.Properties());
    public static final Item OBSIDIAN = block("obsidian", new Item.Properties());
    public static final Item IRON_ORE = block("iron_ore", new Item.Properties());
    public static final Item DIAMOND_ORE = block("diamond_ore", new Item.Properties());
    public static final Item PUMPKIN = block("pumpkin", new Item.Properties());
    public static final Item CARVED_PUMPKIN = block("carved_pumpkin", new Item.Properties());
    public static final Item BEE_NEST = block("bee_nest", new Item.Properties());
    public static final Item SMOOTH_STONE = block("smooth_stone", new Item.Properties());
    public static final Item FURNACE = block("furnace", new Item.Properties());
    public static final Item CRAFTING_TABLE = block("crafting_table", new Item.Properties());
    public static final Item ARMADILLO_SCUTE = register("armadillo_scute", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties().enchantable(1)));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item BRICK = register("brick", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new CompassItem(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DRAGON_BREATH = register("dragon_breath", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON).component(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item FIREWORK_STAR = register("firework_star", new Item(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GOAT_HORN = register("goat_horn", new InstrumentItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item HONEYCOMB = register("honeycomb", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item MAP = register("map", new EmptyMapItem(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPYGLASS = register("spyglass", new SpyglassItem(new Item.Properties().stacksTo(1)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item TURTLE_SCUTE = register("turtle_scute", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.8F).effect(new MobEffectInstance(MobEffects.POISON, 100, 0), 1.0F).build())));
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item(new Item.Properties()));
    public static final Item NETHER_WART = register("nether_wart", new Item(new Item.Properties()));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item MAGMA_CREAM = register("magma_cream", new Item(new Item.Properties()));
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.1F).effect(new MobEffectInstance(MobEffects.HUNGER, 600, 0), 0.8F).build())));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(food(8, 0.8F))));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(food(3, 0.3F))));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(food(4, 0.3F))));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().effect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1), 1.0F).effect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0), 1.0F).build()).rarity(Rarity.RARE)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().effect(new MobEffectInstance(MobEffects.REGENERATION, 400, 1), 1.0F).effect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 0), 1.0F).effect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 6000, 0), 1.0F).effect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 3), 1.0F).build()).rarity(Rarity.EPIC)));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties().food(food(3, 0.6F))));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(food(6, 1.2F))));
    public static final Item POTATO = register("potato", new Item(new Item.Properties().food(food(1, 0.3F))));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().food(food(6, 0.6F)).stacksTo(1)));
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6F).alwaysEdible().build()).stacksTo(1)));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().food(food(6, 0.1F)).stacksTo(16).craftRemainder(GLASS_BOTTLE)));
    public static final Item WHITE_DYE = register("white_dye", new DyeItem(DyeColor.WHITE, new Item.Properties()));
    public static final Item ORANGE_DYE = register("orange_dye", new DyeItem(DyeColor.ORANGE, new Item.Properties()));
    public static final Item MAGENTA_DYE = register("magenta_dye", new DyeItem(DyeColor.MAGENTA, new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", new DyeItem(DyeColor.LIGHT_BLUE, new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", new DyeItem(DyeColor.YELLOW, new Item.Properties()));
    public static final Item LIME_DYE = register("lime_dye", new DyeItem(DyeColor.LIME, new Item.Properties()));
    public static final Item PINK_DYE = register("pink_dye", new DyeItem(DyeColor.PINK, new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", new DyeItem(DyeColor.GRAY, new Item.Properties()));
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", new DyeItem(DyeColor.LIGHT_GRAY, new Item.Properties()));
    public static final Item CYAN_DYE = register("cyan_dye", new DyeItem(DyeColor.CYAN, new Item.Properties()));
    public static final Item PURPLE_DYE = register("purple_dye", new DyeItem(DyeColor.PURPLE, new Item.Properties()));
    public static final Item BLUE_DYE = register("blue_dye", new DyeItem(DyeColor.BLUE, new Item.Properties()));
    public static final Item BROWN_DYE = register("brown_dye", new DyeItem(DyeColor.BROWN, new Item.Properties()));
    public static final Item GREEN_DYE = register("green_dye", new DyeItem(DyeColor.GREEN, new Item.Properties()));
    public static final Item RED_DYE = register("red_dye", new DyeItem(DyeColor.RED, new Item.Properties()));
    public static final Item BLACK_DYE = register("black_dye", new DyeItem(DyeColor.BLACK, new Item.Properties()));

    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item MILK_BUCKET = register("milk_bucket", new MilkBucketItem(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item SPLASH_POTION = register("splash_potion", new PotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item LINGERING_POTION = register("lingering_potion", new PotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item TIPPED_ARROW = register("tipped_arrow", new ArrowItem(new Item.Properties().component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item BUNDLE = register("bundle", new BundleItem(new Item.Properties().stacksTo(1).component(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY)));

    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new PickaxeItem(tool(59, "pickaxe", "wooden", 2.0F, 1, -2.8)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new PickaxeItem(tool(131, "pickaxe", "stone", 4.0F, 2, -2.8)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(tool(250, "pickaxe", "iron", 6.0F, 3, -2.8)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(tool(1561, "pickaxe", "diamond", 8.0F, 4, -2.8)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(tool(250, "shovel", "iron", 6.0F, 3.5, -3.0)));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(tool(250, "axe", "iron", 6.0F, 8, -3.1)));
    public static final Item NETHERITE_AXE = register("netherite_axe", new AxeItem(tool(2031, "axe", "netherite", 9.0F, 9, -3.0).fireResistant()));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(weapon(250, 5, -2.4)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(weapon(1561, 6, -2.4)));
    public static final Item TRIDENT = register("trident", new TridentItem(weapon(250, 8, -2.9).rarity(Rarity.EPIC)));
    public static final Item MACE = register("mace", new MaceItem(weapon(500, 5, -3.4).rarity(Rarity.EPIC)));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465).component(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item SHEARS = register("shears", new ShearsItem(new Item.Properties().durability(238)));
    public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(new Item.Properties().durability(64)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().durability(64)));
    public static final Item BRUSH = register("brush", new BrushItem(new Item.Properties().durability(64)));
    public static final Item ELYTRA = register("elytra", new ElytraItem(new Item.Properties().durability(432).rarity(Rarity.EPIC)));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorItem.Type.HELMET, armor(165, 2)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE, armor(240, 6)));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS, armor(225, 5)));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(ArmorItem.Type.BOOTS, armor(195, 2)));

    private Items() {}

    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, id(id), item);
    }

    /** An item placing the block of the same id; the block is looked up when first needed. */
    private static Item block(String id, Item.Properties properties) {
        // Vanilla block items are built from the registered Block object itself. Here the
        // BlockItem gets a supplier that looks the block up by the same id, so nothing ties the
        // item to a block until that lookup runs.
        return register(id, new BlockItem(() -> BuiltInRegistries.BLOCK.get(id(id)), properties));
    }

    private static FoodProperties food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build();
    }

    private static TagKey<Block> blockTag(String path) { return TagKey.create(Registries.BLOCK, id(path)); }

    private static ItemAttributeModifiers attack(double damage, double speed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(id("base_attack_damage"), damage, AttributeModifier.Operation.ADD_VALUE))
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(id("base_attack_speed"), speed, AttributeModifier.Operation.ADD_VALUE))
                .build();
    }

    /** A digging tool of a tier: drops nothing from the tier's "incorrect" tag, mines its own tag fast. */
    private static Item.Properties tool(int durability, String kind, String tier, float speed, double damage, double attackSpeed) {
        Tool tool = new Tool(List.of(Tool.Rule.deniesDrops(blockTag("incorrect_for_" + tier + "_tool")),
                Tool.Rule.minesAndDrops(blockTag("mineable/" + kind), speed)), 1.0F, 1);
        int enchantability = switch (tier) { case "wooden", "netherite" -> 15; case "stone" -> 5; case "iron" -> 14; default -> 10; };
        return new Item.Properties().durability(durability).enchantable(enchantability).component(DataComponents.TOOL, tool)
                .component(DataComponents.ATTRIBUTE_MODIFIERS, attack(damage, attackSpeed));
    }

    private static Item.Properties weapon(int durability, double damage, double attackSpeed) {
        // Every weapon gets enchantability 10 here and no TOOL component. In vanilla, an iron
        // sword takes the iron material's value of 14, and swords also carry a tool component that
        // governs how they break blocks such as cobwebs. Code that reads these values from
        // IRON_SWORD or DIAMOND_SWORD sees the stub's figures, not the game's.
        return new Item.Properties().durability(durability).enchantable(10).component(DataComponents.ATTRIBUTE_MODIFIERS, attack(damage, attackSpeed));
    }

    private static Item.Properties armor(int durability, double armor) {
        return new Item.Properties().durability(durability).enchantable(9).component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id("armor"), armor, AttributeModifier.Operation.ADD_VALUE)).build());
    }
}
