package net.torletra.valuation;

import com.google.common.collect.BiMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MilkBucketItem;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

/**
 * The ways to obtain an item that the recipe book doesn't list.
 *
 * <p>Axes strip wood, shovels flatten grass, copper oxidises, crops grow,
 * buckets fill and brewing stands brew. Most of these rules are read from the
 * game's own classes by reflection, so rules a mod adds the same way are seen
 * too.</p>
 */
final class Conversions {

    private Conversions() {}

    /**
     * Shared across steps and reset on every collect; variants reads MADE, so the dyed-variants
     * step must run after every step that adds shapes.
     */
    private static final List<ItemValuation.RecipeShape> OUT = new ArrayList<>();
    private static final Set<Item> MADE = new HashSet<>();
    private static int next;

    /**
     * Collects every conversion as a recipe shape: in-world block changes,
     * bucket fills, brews, special recipes and dyed variants.
     */
    static List<ItemValuation.RecipeShape> collect(MinecraftServer server) {
        // Clearing first keeps shapes and ids from an earlier collect out of this one.
        OUT.clear();
        MADE.clear();
        next = 0;

        step("in-world changes", Conversions::inWorld);
        step("buckets", Conversions::buckets);
        step("potions", () -> potions(server));
        step("special recipes", Conversions::specials);
        step("dyed variants", () -> variants(server));

        TorleTra.LOGGER.info(
                "Quest Bridge: {} in-world conversions, bucket fills, brews and special recipes",
                OUT.size());
        // A copy, so the next collect clearing OUT leaves a list already handed out unchanged.
        return new ArrayList<>(OUT);
    }

    /** One failing source must not take the rest with it. */
    private static void step(String what, Runnable r) {
        // Throwable, not Exception, so a linkage or reflection error in one source is also logged
        // and skipped.
        try {
            r.run();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read {}: {}", what, t.toString());
        }
    }

    private static void add(Item out, int count, String label, double extra, String extraWhat,
                            Item[]... slots) {
        if (out == null || out == Items.AIR) return;
        // A slot with no alternatives can never be filled, such as an absent or empty tag, so the
        // whole shape is dropped.
        for (Item[] s : slots) if (s.length == 0) return;
        // Ids run conversion/0, conversion/1, ... and restart at 0 on each collect.
        OUT.add(new ItemValuation.RecipeShape(TorleTra.id("conversion/" + next++),
                out, count, slots, ItemValuation.Kind.CONVERSION,
                false, extra, extraWhat, label));
        MADE.add(out);
    }

    private static Item[] one(Item i) {
        return new Item[] { i };
    }

    private static Item[] tag(String id) {
        Optional<HolderSet.Named<Item>> set =
                BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, ResourceLocation.parse(id)));
        // An unknown tag gives an empty array, which add then rejects.
        return set.map(s -> s.stream().map(Holder::value).toArray(Item[]::new)).orElse(new Item[0]);
    }

    private static String id(Item i) {
        return BuiltInRegistries.ITEM.getKey(i).toString();
    }

    // --- block to block ---------------------------------------------------

    private static void block(Block from, Block to, String verb) {
        Item fromItem = from.asItem();
        Item toItem = to.asItem();
        // A pair with no item on either side has no cost to carry, and a same-item pair would be a
        // self-loop.
        if (fromItem == Items.AIR || toItem == Items.AIR || fromItem == toItem) return;
        add(toItem, 1, verb + " from " + id(fromItem), 0, "",
                new Item[][] { one(fromItem) });
    }

    /** A static field that holds a block-to-something map, whatever its name is. */
    private static Map<Block, Object> staticBlockMap(Class<?> owner) {
        // The first matching field wins; getDeclaredFields has no set order, so a class with two
        // such maps may give either.
        for (Field f : owner.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !Map.class.isAssignableFrom(f.getType())) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(null);
                // An empty map is passed over because its key type cannot be checked.
                if (v instanceof Map<?, ?> m && !m.isEmpty()
                        && m.keySet().iterator().next() instanceof Block) {
                    // Values stay Object; each caller tests them for the type it expects.
                    return (Map<Block, Object>) m;
                }
            } catch (Throwable ignored) {}
        }
        return Map.of();
    }

    private static void inWorld() {
        // Axes: log to stripped log, wood to stripped wood.
        for (Map.Entry<Block, Object> e : staticBlockMap(AxeItem.class).entrySet()) {
            if (e.getValue() instanceof Block to) block(e.getKey(), to, "stripped");
        }
        // Shovels: grass to path; this map holds block states.
        for (Map.Entry<Block, Object> e : staticBlockMap(ShovelItem.class).entrySet()) {
            if (e.getValue() instanceof BlockState to) block(e.getKey(), to.getBlock(), "flattened");
        }
        // Oxidation chains: copper to exposed to weathered to oxidised.
        try {
            // The failure of this one chain is swallowed so the per-block rules below still run.
            for (Map.Entry<Block, Block> e : ((BiMap<Block, Block>) WeatheringCopper.NEXT_BY_BLOCK.get()).entrySet()) {
                block(e.getKey(), e.getValue(), "oxidised");
            }
        } catch (Throwable ignored) {}

        for (Block b : BuiltInRegistries.BLOCK) {
            // Concrete powder hardens in water.
            if (b instanceof ConcretePowderBlock) {
                for (Field f : ConcretePowderBlock.class.getDeclaredFields()) {
                    // Every instance field of type Block is taken as a hardened form.
                    if (f.getType() != Block.class || Modifier.isStatic(f.getModifiers())) continue;
                    try {
                        f.setAccessible(true);
                        if (f.get(b) instanceof Block to) block(b, to, "hardened");
                    } catch (Throwable ignored) {}
                }
            }
            // Crops: the seed grows into the crop, charged as a harvest.
            if (b instanceof CropBlock crop) {
                try {
                    // Only a crop whose ripe state is a different block with its own item counts;
                    // a crop that ripens in place is skipped.
                    Block grown = crop.getStateForAge(crop.getMaxAge()).getBlock();
                    Item seed = crop.asItem();
                    if (grown != crop && grown.asItem() != Items.AIR
                            && seed != Items.AIR && seed != grown.asItem()) {
                        add(grown.asItem(), 1, "grown from " + id(seed),
                                TorleTraConfig.FARM_VALUE.get(), "a harvest",
                                new Item[][] { one(seed) });
                    }
                } catch (Throwable ignored) {}
            }
            // Infested blocks come from their host block.
            if (b instanceof InfestedBlock inf) {
                try {
                    Block host = inf.getHostBlock();
                    if (host.asItem() != Items.AIR) {
                        add(b.asItem(), 1, "infested " + id(host.asItem()), 0, "",
                                new Item[][] { one(host.asItem()) });
                    }
                } catch (Throwable ignored) {}
            }
            // Anvils wear away.
            if (b instanceof AnvilBlock) {
                // damage gives null or the same block once the anvil can wear no further.
                BlockState damagedOnce = AnvilBlock.damage(b.defaultBlockState());
                if (damagedOnce != null && damagedOnce.getBlock() != b) {
                    // Two anvils make three chipped ones, so one chipped anvil costs 2/3 of an
                    // anvil.
                    add(damagedOnce.getBlock().asItem(), 3, "damaged " + id(b.asItem()) + " (2/3 of it)",
                            0, "", one(b.asItem()), one(b.asItem()));
                    BlockState damagedTwice = AnvilBlock.damage(damagedOnce);
                    if (damagedTwice != null && damagedTwice.getBlock() != damagedOnce.getBlock()) {
                        // One anvil makes three of the twice-damaged kind, so each costs 1/3 of an
                        // anvil.
                        add(damagedTwice.getBlock().asItem(), 3, "damaged " + id(b.asItem()) + " (1/3 of it)",
                                0, "", one(b.asItem()));
                    }
                }
            }
            // Naming convention: dead_X is what X becomes.
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(b);
            // For example dead_tube_coral comes from tube_coral, in the same namespace; the rule
            // applies only if that block is registered.
            if (key.getPath().startsWith("dead_")) {
                ResourceLocation alive = ResourceLocation.fromNamespaceAndPath(
                        key.getNamespace(), key.getPath().substring("dead_".length()));
                if (BuiltInRegistries.BLOCK.containsKey(alive)) {
                    block(BuiltInRegistries.BLOCK.get(alive), b, "died");
                }
            }
        }

        block(Blocks.PUMPKIN, Blocks.CARVED_PUMPKIN, "carved");
        block(Blocks.DIRT, Blocks.FARMLAND, "tilled");
        // Only the dirt is a slot; the water bottle is named in the label but not charged.
        add(Items.MUD, 1, "dirt + a water bottle", 0, "", new Item[][] { one(Items.DIRT) });
    }

    // --- buckets ----------------------------------------------------------

    /**
     * A bucket's fluid is read from its field by type. We walk up the class
     * hierarchy because not every bucket is a {@link BucketItem} directly.
     */
    private static Fluid fluidOf(BucketItem b) {
        // The most derived class is searched first; the first instance Fluid field that reads
        // wins.
        for (Class<?> c = b.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != Fluid.class || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    return (Fluid) f.get(b);
                } catch (Throwable ignored) {}
            }
        }
        // EMPTY also means no field was found; callers treat it as "no fluid".
        return Fluids.EMPTY;
    }

    private static EntityType<?> mobOf(MobBucketItem b) {
        for (Class<?> c = b.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != EntityType.class || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    return (EntityType<?>) f.get(b);
                } catch (Throwable ignored) {}
            }
        }
        // null when no EntityType field could be read; the caller then charges half a kill.
        return null;
    }

    private static void buckets() {
        for (Item item : BuiltInRegistries.ITEM) {
            try {
                // Milk is charged as a farm harvest.
                if (item instanceof MilkBucketItem) {
                    add(item, 1, "milked into " + id(Items.BUCKET), TorleTraConfig.FARM_VALUE.get(),
                            "milking", new Item[][] { one(Items.BUCKET) });
                    continue;
                }
                // Solid buckets hold a block scooped from the world.
                if (item instanceof SolidBucketItem sb) {
                    // Never less than the configured block value, even when the world price is
                    // lower.
                    double p = Math.max(TorleTraConfig.BLOCK_VALUE.get(),
                            Worldgen.blockPrice(sb.getBlock()));
                    add(item, 1, "filled from the world", p,
                            "one " + BuiltInRegistries.BLOCK.getKey(sb.getBlock()),
                            new Item[][] { one(Items.BUCKET) });
                    continue;
                }
                // A mob in a bucket costs the mob.
                if (item instanceof MobBucketItem mb) {
                    Fluid fluid = fluidOf(mb);
                    // With no readable fluid the mob is taken to live in water.
                    Item filled = fluid == Fluids.EMPTY ? Items.WATER_BUCKET : fluid.getBucket();
                    EntityType<?> mob = mobOf(mb);
                    double catchCost = mob == null
                            ? TorleTraConfig.KILL_VALUE.get() * 0.5
                            : Acquisition.killCost(mob);
                    add(item, 1, "caught in a bucket", catchCost,
                            mob == null ? "catching it" : "catching " + BuiltInRegistries.ENTITY_TYPE.getKey(mob),
                            new Item[][] { one(filled == Items.AIR ? Items.WATER_BUCKET : filled) });
                    continue;
                }
                // Any other bucket carries a fluid, and a fluid is a block.
                if (item instanceof BucketItem b) {
                    Fluid fluid = fluidOf(b);
                    // The empty bucket is an input here, not an output.
                    if (fluid == Fluids.EMPTY) continue;
                    double p = 0;
                    // Water costs nothing beyond the bucket; other fluids must have a positive
                    // world price or are left out.
                    if (!fluid.is(FluidTags.WATER)) {
                        Block source = fluid.defaultFluidState().createLegacyBlock().getBlock();
                        double found = Worldgen.blockPrice(source);
                        if (found <= 0) continue;
                        p = Math.max(TorleTraConfig.BLOCK_VALUE.get(), found);
                    }
                    add(item, 1, "filled from the world", p, "the fluid",
                            new Item[][] { one(Items.BUCKET) });
                }
            } catch (Throwable ignored) {}
        }
    }

    // --- brewing ----------------------------------------------------------

    private static void potions(MinecraftServer server) {
        add(Items.POTION, 1, "a glass bottle filled with water", 0, "",
                new Item[][] { one(Items.GLASS_BOTTLE) });

        Object brewing = server.potionBrewing();
        for (Field f : brewing.getClass().getDeclaredFields()) {
            // Every instance List field is tried; lists that hold no item mixes give no shapes.
            if (!List.class.isAssignableFrom(f.getType()) || Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                for (Object mix : (List<?>) f.get(brewing)) {
                    // A potion mix is a record with two potions and one ingredient.
                    // The fields have no stable names, so read them by type.
                    if (!(mix instanceof Record)) continue;
                    Object from = null, to = null;
                    Ingredient ing = null;
                    for (RecordComponent c : mix.getClass().getRecordComponents()) {
                        c.getAccessor().setAccessible(true);
                        Object v = c.getAccessor().invoke(mix);
                        if (v instanceof Ingredient ingredient) ing = ingredient;
                        else if (v instanceof Holder<?> holder
                                && holder.value() instanceof Item) {
                            // The first Item holder in component order is the input and the second
                            // the output; mixes whose holders are not items leave both null and
                            // are skipped.
                            if (from == null) from = holder.value(); else to = holder.value();
                        }
                    }
                    if (!(from instanceof Item fromItem) || !(to instanceof Item toItem)
                            || ing == null || ing.isEmpty()) continue;
                    // Each item the ingredient accepts is one alternative in a single slot;
                    // duplicates are removed.
                    Item[] adds = Arrays.stream(ing.getItems())
                            .map(ItemStack::getItem).distinct().toArray(Item[]::new);
                    add(toItem, 1, "brewed from " + id(fromItem), 0, "", one(fromItem), adds);
                }
            } catch (Throwable ignored) {}
        }
    }

    // --- special recipes, whose shapes are not data -----------------------

    private static void specials() {
        // Firework: paper and gunpowder.
        add(Items.FIREWORK_ROCKET, 3, "firework recipe", 0, "",
                one(Items.PAPER), one(Items.GUNPOWDER));
        // If the tag is absent, add drops the firework star.
        Item[] dyes = tag("c:dyes");
        add(Items.FIREWORK_STAR, 1, "firework star recipe", 0, "",
                one(Items.GUNPOWDER), dyes);
        // Tipped arrow: eight arrows round one lingering potion.
        Item[][] tipped = new Item[9][];
        for (int i = 0; i < 8; i++) tipped[i] = one(Items.ARROW);
        tipped[8] = one(Items.LINGERING_POTION);
        // Eight arrows and one lingering potion make eight tipped arrows: each is one arrow and
        // 1/8 of a potion.
        add(Items.TIPPED_ARROW, 8, "tipped arrow recipe", 0, "", tipped);
        // Suspicious stew: bowl, both mushrooms and any small flower.
        add(Items.SUSPICIOUS_STEW, 1, "suspicious stew recipe", 0, "",
                one(Items.BOWL), one(Items.BROWN_MUSHROOM), one(Items.RED_MUSHROOM),
                tag("minecraft:small_flowers"));
        // Decorated pot: four bricks.
        add(Items.DECORATED_POT, 1, "decorated pot recipe", 0, "",
                one(Items.BRICK), one(Items.BRICK), one(Items.BRICK), one(Items.BRICK));
        // Filling in a map and signing a book.
        add(Items.FILLED_MAP, 1, "an empty map, filled in", 0, "", new Item[][] { one(Items.MAP) });
        add(Items.WRITTEN_BOOK, 1, "a book and quill, signed", 0, "",
                new Item[][] { one(Items.WRITABLE_BOOK) });

        // Bottled honey is charged as a hive harvest.
        add(Items.HONEY_BOTTLE, 1, "a bottle filled at a hive", TorleTraConfig.FARM_VALUE.get(),
                "a hive harvest", new Item[][] { one(Items.GLASS_BOTTLE) });

        // The Nether Star is a build, a fight and three skulls, and is priced as
        // exactly that.
        try {
            Item[] base = tag("minecraft:wither_summon_base_blocks");
            // Soul sand stands in when the tag is absent or empty, so the Nether Star is not
            // dropped by add.
            if (base.length == 0) base = one(Items.SOUL_SAND);
            // Three skulls plus four base blocks, with the Wither kill cost added on top.
            add(Items.NETHER_STAR, 1, "summon and kill a Wither",
                    Acquisition.killCost(EntityType.WITHER), "the fight",
                    one(Items.WITHER_SKELETON_SKULL), one(Items.WITHER_SKELETON_SKULL),
                    one(Items.WITHER_SKELETON_SKULL), base, base, base, base);
        } catch (Throwable ignored) {}

        // Dragon's breath is charged a fiftieth of a dragon fight.
        try {
            // Example: a dragon kill costing 500 charges each bottle 10.
            add(Items.DRAGON_BREATH, 1, "a bottle filled during a dragon fight",
                    Acquisition.killCost(EntityType.ENDER_DRAGON) / 50.0, "1/50 of a dragon fight",
                    new Item[][] { one(Items.GLASS_BOTTLE) });
        } catch (Throwable ignored) {}
    }

    // --- dyed variants ----------------------------------------------------

    /**
     * A coloured item can be made from its uncoloured base and a dye. We add this
     * only where no recipe in the book already produces the item.
     */
    private static void variants(MinecraftServer server) {
        Set<Item> recipeOutputs = new HashSet<>();
        // A recipe whose result cannot be read is skipped without losing the rest.
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            try {
                ItemStack result = holder.value().getResultItem(server.registryAccess());
                if (result != null && !result.isEmpty()) recipeOutputs.add(result.getItem());
            } catch (Throwable ignored) {}
        }

        // Every item named <colour>_<base> rebuilds from <base> with a <colour>
        // dye, if there is no such recipe in the book. Detected from the item
        // names by convention, for every dye colour.
        for (Item item : BuiltInRegistries.ITEM) {
            // Items already made by a recipe or by an earlier step keep that route and get no dyed
            // one.
            if (recipeOutputs.contains(item) || MADE.contains(item)) continue;
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            for (DyeColor color : DyeColor.values()) {
                String prefix = color.getName() + "_";
                // For example red_bed gives base bed; a name like light_blue_bed does not match
                // the blue_ prefix.
                if (!key.getPath().startsWith(prefix)) continue;
                ResourceLocation base = ResourceLocation.fromNamespaceAndPath(
                        key.getNamespace(), key.getPath().substring(prefix.length()));
                // The base must be a registered item in the same namespace.
                if (!BuiltInRegistries.ITEM.containsKey(base)) continue;
                // The dye is the mod's own for that colour, if it has one;
                // otherwise the vanilla dye stands in for it.
                Item dye = DyeItem.byColor(color);
                // A dye named <colour>_dye in the item's own namespace takes the place of the
                // vanilla one.
                ResourceLocation modDye = ResourceLocation.fromNamespaceAndPath(
                        key.getNamespace(), color.getName() + "_dye");
                if (BuiltInRegistries.ITEM.containsKey(modDye)) {
                    dye = BuiltInRegistries.ITEM.get(modDye);
                }
                add(item, 1, "dyed: " + base + " + " + id(dye), 0, "",
                        new Item[][] { one(BuiltInRegistries.ITEM.get(base)), one(dye) });
                // One shape per item, from the first colour that matches.
                break;
            }
        }
    }
}
