/*
 * Turns a quest category string or an enum name into a loot theme, and decides whether a given
 * item belongs to a theme using item classes, vanilla item tags and c-namespace tags. fromCategory
 * and byName return null when nothing fits, which the loot-bag code treats as an unthemed draw
 * from the whole rarity tier. matches is independent per theme, so one item can satisfy several
 * themes at once.
 */
package net.torletra.valuation;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A theme loot-bag rolls can lean toward, derived from a quest
 *  {@code category} or a theme name. */
public enum LootTheme {
    /**
     * LootBags.pick reads ItemValuation.lootThemes[theme.ordinal()], so reordering these constants
     * changes which per-item flag array each theme reads.
     */
    COMBAT, FARMING, GATHERING, BUILDING, CRAFTING, EXPLORATION;

    // Item tags (mostly in the c namespace) used to sort items into themes.
    private static final TagKey<Item> SEEDS = c("seeds"), CROPS = c("crops"), FOODS = c("foods");
    private static final TagKey<Item> ORES = c("ores"), RAW = c("raw_materials");
    private static final TagKey<Item> INGOTS = c("ingots"), GEMS = c("gems"), DUSTS = c("dusts");
    private static final TagKey<Item> NUGGETS = c("nuggets"), PLATES = c("plates");
    private static final TagKey<Item> GEARS = c("gears"), RODS = c("rods"), WIRES = c("wires");
    private static final TagKey<Item> ENDER_PEARLS = c("ender_pearls");
    private static final TagKey<Item> ARROWS = ItemTags.ARROWS;
    private static final TagKey<Item> MELEE = c("tools/melee_weapon"), RANGED = c("tools/ranged_weapon");
    private static final TagKey<Item> ARMORS = c("armors"), SHIELDS = c("tools/shield");
    private static final TagKey<Item> MINING = c("tools/mining_tool"), STORAGE = c("storage_blocks");

    /**
     * Every tag built here uses the c namespace and the given path; ARROWS is the only key above
     * that comes from vanilla ItemTags instead.
     */
    private static TagKey<Item> c(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", path));
    }

    /** Map a quest {@code category} string to a theme, or null (unthemed). */
    @Nullable
    public static LootTheme fromCategory(@Nullable String category) {
        if (category == null) return null;
        String c = category.toLowerCase(java.util.Locale.ROOT);
        // Checks run top to bottom on substrings, and the first hit wins, so "boss farm" gives
        // COMBAT and "aircraft" contains "craft" and gives CRAFTING.
        if (c.contains("combat") || c.contains("challenge") || c.contains("fight") || c.contains("boss") || c.contains("hunt")) return COMBAT;
        if (c.contains("farm") || c.contains("food") || c.contains("cook") || c.contains("animal")) return FARMING;
        if (c.contains("gather") || c.contains("mining") || c.contains("survival") || c.contains("resource")) return GATHERING;
        if (c.contains("build") || c.contains("decor")) return BUILDING;
        if (c.contains("craft") || c.contains("tech") || c.contains("machine") || c.contains("industr")) return CRAFTING;
        if (c.contains("explor") || c.contains("travel") || c.contains("advent")) return EXPLORATION;
        return null;
    }

    /** Theme by its enum name; null for a blank or unknown name. */
    public static LootTheme byName(String name) {
        if (name == null || name.isEmpty()) return null;
        // valueOf is case-sensitive, so "COMBAT" resolves but "combat" or any unknown name returns
        // null instead of throwing.
        try { return LootTheme.valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }

    /** True if a priced loot item belongs to this theme. */
    public boolean matches(Item item, Holder<Item> h) {
        // Any exception from a tag lookup or stack creation makes the item count as outside the
        // theme rather than failing the caller.
        try {
            return switch (this) {
                case COMBAT -> item instanceof net.minecraft.world.item.SwordItem
                        || item instanceof net.minecraft.world.item.BowItem
                        || item instanceof net.minecraft.world.item.CrossbowItem
                        || item instanceof net.minecraft.world.item.TridentItem
                        || item instanceof net.minecraft.world.item.ShieldItem
                        || item instanceof net.minecraft.world.item.ArmorItem
                        || h.is(ARROWS) || h.is(ItemTags.SWORDS) || h.is(ItemTags.AXES) || h.is(MELEE) || h.is(RANGED)
                        || h.is(ARMORS) || h.is(SHIELDS)
                        || h.is(ItemTags.HEAD_ARMOR) || h.is(ItemTags.CHEST_ARMOR)
                        || h.is(ItemTags.LEG_ARMOR) || h.is(ItemTags.FOOT_ARMOR);
                // A throwaway single stack is built only to check for the food component, so any
                // edible item counts as farming whatever its tags.
                case FARMING -> new ItemStack(item).has(DataComponents.FOOD)
                        || h.is(SEEDS) || h.is(CROPS) || h.is(FOODS) || h.is(ItemTags.SAPLINGS)
                        || h.is(ItemTags.FLOWERS) || h.is(ItemTags.HOES);
                // Ingots and gems also satisfy CRAFTING or other themes, so a themed bag can share
                // items with bags of a different theme.
                case GATHERING -> h.is(ORES) || h.is(RAW) || h.is(INGOTS) || h.is(GEMS) || h.is(DUSTS)
                        || h.is(ItemTags.LOGS) || item instanceof net.minecraft.world.item.DiggerItem
                        || h.is(MINING) || h.is(ItemTags.PICKAXES) || h.is(ItemTags.SHOVELS) || h.is(STORAGE);
                // BUILDING and CRAFTING split block items on the block-entity test, so each
                // BlockItem that doesn't throw matches exactly one of the two.
                case BUILDING -> item instanceof net.minecraft.world.item.BlockItem bi && !hasBlockEntity(bi);
                case CRAFTING -> h.is(INGOTS) || h.is(NUGGETS) || h.is(PLATES) || h.is(GEARS)
                        || h.is(RODS) || h.is(WIRES)
                        || (item instanceof net.minecraft.world.item.BlockItem bi && hasBlockEntity(bi));
                // Besides the listed classes and tags, five specific vanilla items are matched by
                // identity, so modded lookalikes only count if they extend those classes or carry
                // the boat or ender pearl tags.
                case EXPLORATION -> item instanceof net.minecraft.world.item.CompassItem
                        || item instanceof net.minecraft.world.item.EmptyMapItem
                        || item instanceof net.minecraft.world.item.BoatItem
                        || h.is(ENDER_PEARLS) || h.is(ItemTags.BOATS)
                        || item == net.minecraft.world.item.Items.SADDLE
                        || item == net.minecraft.world.item.Items.SPYGLASS
                        || item == net.minecraft.world.item.Items.NAME_TAG
                        || item == net.minecraft.world.item.Items.FIREWORK_ROCKET
                        || item == net.minecraft.world.item.Items.LEAD;
            };
        } catch (Exception e) { return false; }
    }

    /**
     * A block counts as having a block entity when it implements EntityBlock, judged on the block
     * class alone and not on any placed instance.
     */
    private static boolean hasBlockEntity(net.minecraft.world.item.BlockItem bi) {
        return bi.getBlock() instanceof net.minecraft.world.level.block.EntityBlock;
    }
}
