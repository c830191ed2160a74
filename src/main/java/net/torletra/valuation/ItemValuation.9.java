package net.torletra.valuation;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredItem;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.item.LootBagItem;
import net.torletra.registry.ModItems;
import net.torletra.registry.ModTags;

public final class ItemValuation {

    public enum Confidence {LOW, MEDIUM, HIGH}
    
    public enum Source {FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE}

    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap<>();
    private static final Map<Item, Source> SOURCE = new HashMap<>();

    private static final Set<Item> ESTIMATED = new HashSet<>();

    private static final Set<Item> EXCLUDED = new HashSet<>();

    private static Item[] lootItems = new Item[0];
    static double[] lootValues = new double[0];
    private static String[] lootNamespaces = new String[0];

    private static Map<String, Double> books;

    private static final Map<Item, SellTier> TIERS;

    private static final Map<Item, Confidence> CONFIDENCE;

    private static final Set<Item> SPECIAL;

    private static final String[] CATALYST_WORDS;

    private static final Map<ResourceLocation, List<RecipeIntrospector.FluidUse>> FLUIDS;

    private static final Map<ResourceLocation, double[]> MACHINE_FACTS;

    private static final List<Object[]> GROUPS;

    private static final Map<RecipeShape, Object[]> WEIGHTED;

    static LootBags.Book[] lootBook;

    static boolean[][] lootThemes;

    static int[] lootRarity;

    static LootBags.Kind[] lootKind;

    private static final Map<Item, Integer> LOOT_INDEX;

    enum Kind {CRAFTING, COOKING, CAMPFIRE, CUTTING, SMITHING, CONVERSION, TRADE, MACHINE;

        /**
         * Any recipe type not listed here counts as MACHINE. CONVERSION and TRADE are never
         * returned from here.
         */
        static Kind of(RecipeType<?> type) {
            if (type == RecipeType.CRAFTING) return CRAFTING;
            if (type == RecipeType.SMELTING || type == RecipeType.BLASTING || type == RecipeType.SMOKING)
                return COOKING;
            if (type == RecipeType.CAMPFIRE_COOKING) return CAMPFIRE;
            if (type == RecipeType.STONECUTTING) return CUTTING;
            if (type == RecipeType.SMITHING) return SMITHING;
            return MACHINE;
        }
    }

    static record SizedSlot(Ingredient ingredient, int count) {}

    /**
     * Names containing "pressure" or "presser" never count as catalysts, even if they also contain
     * a catalyst word. The check runs on the item's registry path only, not its namespace.
     */
    private static boolean catalyst(Item item) {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();

        if (path.contains("pressure") || path.contains("presser")) {
            return false;
        }

        for (String w : CATALYST_WORDS) {
            if (path.contains(w)) return true;
        }
        return false;
    }

    // A recipe whose only output is a fluid, turned into one that fills buckets with it.
    private static RecipeShape fluidRecipe(RecipeHolder<?> holder, Recipe<?> recipe) {
        // Returns null for anything it cannot model, including any thrown error, so the caller
        // falls through to other handling.
        try {
            List<RecipeIntrospector.FluidUse> made = RecipeIntrospector.fluidOutputs(recipe);
            if (made.size() != 1) return null;
            RecipeIntrospector.FluidUse f = made.get(0);
            // Only a single fluid output with a positive amount and its own filled bucket item
            // qualifies.
            if (f.buckets() <= 0 || f.bucket() == Items.BUCKET) return null;
            List<RecipeIntrospector.FluidUse> in = RecipeIntrospector.fluidInputs(recipe);
            // Any fluid input, or an unreadable input list, rules the recipe out.
            if (in == null || !in.isEmpty()) return null;
            List<SizedSlot> found = new ArrayList<>();
            List<Ingredient> standard = recipe.getIngredients();
            if (standard == null || standard.isEmpty()) {
                // A true result means some inputs could not be read, so the recipe is dropped
                // rather than priced low.
                if (RecipeIntrospector.findIngredients(recipe, found)) return null;
            } else {
                if (RecipeIntrospector.hasNonItemInputs(recipe)) return null;
                for (Ingredient ing : standard) found.add(new SizedSlot(ing, 1));
            }
            List<Item[]> one = new ArrayList<>();
            for (SizedSlot slot : found) {
                if (slot.ingredient().isEmpty()) continue;
                ItemStack[] options = slot.ingredient().getItems();
                if (options.length == 0) return null;
                Item[] items = Arrays.stream(options).map(ItemStack::getItem).distinct().toArray(Item[]::new);
                for (int i = 0; i < Math.max(1, slot.count()); i++) one.add(items);
            }
            // A recipe with no item inputs at all cannot price a bucket.
            if (one.isEmpty()) return null;

            // Repeat the recipe until it makes about one bucket, then add the empty buckets it fills.
            int times = (int) Math.max(1, Math.round(1.0 / f.buckets()));
            // Caps the expanded recipe at 256 input slots.
            if (times * one.size() > 256) return null;
            List<Item[]> slots = new ArrayList<>();
            for (int t = 0; t < times; t++) slots.addAll(one);
            double buckets = times * f.buckets();
            // The 1e-9 stops rounding noise from adding an extra bucket when the total is a whole
            // number. At least one bucket is always added.
            for (int b = 0; b < Math.max(1, (int) Math.ceil(buckets - 1e-9)); b++) slots.add(new Item[]{Items.BUCKET});
            return new RecipeShape(holder.id().withSuffix("/as_bucket"), f.bucket(), buckets, slots.toArray(Item[][]::new), Kind.MACHINE, false, 0.0, "", null);
        } catch (Throwable t) {
            return null;
        }
    }

    // Recipes without an output field (group workbenches): their ingredient groups are kept for groupShapes.
    private static List<RecipeShape> groupRecipes(RecipeHolder<?> holder, Recipe<?> recipe) {
        try {
            List<Ingredient> groups = recipe.getIngredients();
            if (groups == null || groups.isEmpty()) {
                List<SizedSlot> slots = new ArrayList<>();
                RecipeIntrospector.findIngredients(recipe, slots);
                groups = new ArrayList<>();
                for (SizedSlot sl : slots) groups.add(sl.ingredient());
            }
            if (groups.isEmpty()) return List.of();

            List<Item[]> found = new ArrayList<>();
            for (Ingredient ing : groups) {
                Item[] members = Arrays.stream(ing.getItems()).map(ItemStack::getItem).filter(i -> i != Items.AIR).distinct().toArray(Item[]::new);
                if (members.length == 0) continue;
                // A one-item group is not an interchangeable group, so the whole recipe is
                // dropped, including groups already found.
                if (members.length < 2) return List.of();

                // Groups over 400 members are left out, while the recipe's other groups are still
                // kept.
                if (members.length <= 400) found.add(members);
            }
            for (Item[] g : found) GROUPS.add(new Object[]{holder.id(), g});
        } catch (Throwable ignored) {
        }

        return List.of();
    }

    /**
     * Must run after every other recipe source, because a member only counts as a real source if
     * it is made, mined, routed or placed another way. GROUPS is emptied afterwards.
     */
    private static List<RecipeShape> groupShapes(List<RecipeShape> others) {
        List<RecipeShape> out = new ArrayList<>();
        Set<Item> made = new HashSet<>();
        for (RecipeShape r : others) made.add(r.output);
        for (Object[] g : GROUPS) {
            ResourceLocation id = (ResourceLocation) g[0];
            Item[] members = (Item[]) g[1];

            // Only these members can be inputs. Every other member gets a one-to-one CUTTING
            // recipe from any of them.
            Item[] real = Arrays.stream(members).filter(m -> made.contains(m) || !routesOf(m).isEmpty() || worldBlock(m)).toArray(Item[]::new);
            if (real.length == 0) continue;
            for (Item m : members) {
                if (made.contains(m) || Arrays.asList(real).contains(m)) continue;
                out.add(new RecipeShape(id.withSuffix("/" + BuiltInRegistries.ITEM.getKey(m).getPath()), m, 1, new Item[][]{real}, Kind.CUTTING, false, 0.0, "", null));
            }
        }
        GROUPS.clear();
        if (!out.isEmpty())
            TorleTra.LOGGER.info("Quest Bridge: {} items made at a group workbench (Chipped...) from a block made another way", out.size());
        return out;
    }

    private static boolean worldBlock(Item item) {
        try {
            return item instanceof BlockItem bi && Worldgen.blockPrice(bi.getBlock()) > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    // Blocks that expose a no-argument method returning their "vanilla" block are priced as made from it.
    private static List<RecipeShape> counterpartRecipes() {
        List<RecipeShape> out = new ArrayList<>();
        Map<Class<?>, Method> methods = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem bi)) continue;
            Block b = bi.getBlock();
            // The lookup is keyed by block class. A class without a matching method stores no
            // entry, so it is searched again for each of its blocks.
            Method m = methods.computeIfAbsent(b.getClass(), c -> {
                for (Method x : c.getMethods()) {
                    String n = x.getName().toLowerCase(Locale.ROOT);
                    if (x.getParameterCount() == 0 && Block.class.isAssignableFrom(x.getReturnType()) && n.contains("vanilla"))
                        return x;
                }
                return null;
            });
            if (m == null) continue;
            try {
                Object o = m.invoke(b);
                // A block that names itself as its counterpart, or whose counterpart has no item,
                // would make a loop or an empty input, so it is skipped.
                if (!(o instanceof Block base) || base == b) continue;
                Item from = base.asItem();
                if (from == Items.AIR || from == item) continue;
                out.add(new RecipeShape(TorleTra.id("counterpart/" + BuiltInRegistries.ITEM.getKey(item).toString().replace(':', '/')), item, 1, new Item[][]{{from}}, Kind.CONVERSION, false, 0.0, "", "made from " + BuiltInRegistries.ITEM.getKey(from) + " in the world"));
            } catch (Throwable ignored) {
            }
        }
        if (!out.isEmpty())
            TorleTra.LOGGER.info("Quest Bridge: {} blocks made in the world from another block (reinforced blocks...)", out.size());
        return out;
    }

    private static List<RecipeShape> collectRecipes(MinecraftServer server) {
        // These collections live across reloads, so they are cleared before recipes are collected
        // again.
        GROUPS.clear();
        MACHINE_FACTS.clear();
        FLUIDS.clear();
        List<RecipeShape> out = new ArrayList<>();

        Set<String> unsureTypes = new HashSet<>();
        for (String t : TorleTraConfig.UNSURE_RECIPE_TYPES.get()) {
            int c = t.indexOf(':');
            // Entries without a namespace before ':' are ignored. An entry only applies when its
            // namespace's mod is loaded.
            if (c > 0 && ModList.get().isLoaded(t.substring(0, c))) unsureTypes.add(t);
        }
        if (!unsureTypes.isEmpty())
            TorleTra.LOGGER.info("Quest Bridge: recipe types with hidden costs (their mods are installed): {}", unsureTypes);

        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            try {
                Recipe<?> recipe = holder.value();
                if (recipe instanceof CustomRecipe) continue;


                ItemStack result = recipe.getResultItem(server.registryAccess());
                if (result == null || result.isEmpty()) result = RecipeIntrospector.itemOutput(recipe);
                // With no item output, the recipe is tried as a fluid-to-bucket recipe first. It
                // goes to the group-workbench path only if it has no output field at all.
                if (result == null || result.isEmpty()) {

                    RecipeShape fluid = fluidRecipe(holder, recipe);
                    if (fluid != null) {
                        out.add(fluid);
                        continue;
                    }
                    if (!RecipeIntrospector.hasOutputField(recipe)) out.addAll(groupRecipes(holder, recipe));
                    continue;
                }

                Kind kind = Kind.of(recipe.getType());
                boolean partial;
                List<SizedSlot> found = new ArrayList<>();
                List<Ingredient> standard = recipe.getIngredients();
                if (standard != null && !standard.isEmpty()) {
                    for (Ingredient ing : standard) found.add(new SizedSlot(ing, 1));
                    // With standard ingredients, only machine recipes with non-item inputs are
                    // partial. Otherwise partial is whatever findIngredients reports.
                    partial = kind == Kind.MACHINE && RecipeIntrospector.hasNonItemInputs(recipe);
                } else {
                    partial = RecipeIntrospector.findIngredients(recipe, found);
                }
                List<Item[]> slots = new ArrayList<>();

                List<Variants.Slot> vslots = new ArrayList<>();
                boolean valid = true;
                for (SizedSlot slot : found) {
                    if (slot.ingredient().isEmpty()) continue;
                    ItemStack[] options = slot.ingredient().getItems();
                    if (options.length == 0) {
                        // An ingredient that matches nothing makes the whole recipe unusable.
                        valid = false;
                        break;
                    }
                    // Every option carries components: the slot may ask for one variant of a single item.
                    String vkey = null;
                    if (Arrays.stream(options).noneMatch(st -> st.getComponentsPatch().isEmpty())) {
                        String k0 = Variants.keyOf(options[0]);
                        Item i0 = options[0].getItem();
                        boolean same = true;
                        for (ItemStack st : options) same &= st.getItem() == i0 && k0.equals(Variants.keyOf(st));
                        // The variant key is kept only when every option is the same item with the
                        // same non-empty key.
                        if (!k0.isEmpty() && same) vkey = k0;
                    }
                    ItemStack[] plain = Arrays.stream(options).filter(st -> st.getComponentsPatch().isEmpty()).toArray(ItemStack[]::new);
                    // Plain (component-free) options are preferred. If there are none, the recipe
                    // is marked partial, since the component variants may cost more than their
                    // base item.
                    if (plain.length == 0) partial = true;
                    else options = plain;
                    Item[] items = Arrays.stream(options).map(ItemStack::getItem).distinct().toArray(Item[]::new);
                    // Machine slots made only of catalysts are not consumed, so they add no cost.
                    if (kind == Kind.MACHINE && Arrays.stream(items).allMatch(ItemValuation::catalyst)) continue;
                    // For example, a slot count of 1 with a stack of 4 gives 4 copies. The count
                    // is at least 1, and copies are capped at 64.
                    int count = Math.max(slot.count(), Math.max(1, options[0].getCount()));
                    for (int i = 0; i < Math.min(count, 64); i++) {
                        slots.add(items);
                        vslots.add(new Variants.Slot(vkey != null ? new Item[]{options[0].getItem()} : items, vkey));
                    }
                }
                if (!valid || slots.isEmpty()) continue;
                Item output = result.getItem();
                // Hidden-cost recipes are kept as partial and skip fluid, energy, variant and
                // weight handling.
                if (kind == Kind.MACHINE && (RecipeIntrospector.needsUnpricedResource(recipe) || unsureTypes.contains(String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()))))) {
                    out.add(new RecipeShape(holder.id(), result.getItem(), result.getCount(), slots.toArray(Item[][]::new), kind, true));
                    continue;
                }
                if (partial && kind == Kind.MACHINE) {
                    List<RecipeIntrospector.FluidUse> fluids = RecipeIntrospector.fluidInputs(recipe);
                    if (fluids != null && !fluids.isEmpty()) {
                        FLUIDS.put(holder.id(), fluids);

                        // Once its fluid inputs are recorded, the recipe can be priced fully.
                        partial = false;
                    }
                }
                boolean selfLoop = slots.stream().anyMatch(opts -> opts.length == 1 && opts[0] == output);

                // Recipes that give back no more of the output than they consume of it are
                // skipped. For example, 1 in and 1 out is skipped, while 1 in and 2 out is kept.
                if (selfLoop && result.getCount() <= slots.stream().filter(opts -> opts.length == 1 && opts[0] == output).count()) continue;
                double made = result.getCount();
                if (kind == Kind.MACHINE) {
                    // A positive expected output, such as one averaged over chance outputs,
                    // replaces the plain stack count.
                    double expected = RecipeIntrospector.expectedOutput(recipe, output);
                    if (expected > 0) made = expected;

                    double[] et = RecipeIntrospector.energyAndTime(recipe);
                    if (et[0] > 0 || et[1] > 0) MACHINE_FACTS.put(holder.id(), et);
                }
                int weight = RecipeIntrospector.weight(recipe);
                // Partial recipes still reach Variants when some slot asks for a specific variant.
                if (!partial || vslots.stream().anyMatch(v -> v.key() != null))
                    Variants.recipe(holder.id(), result, made, vslots, "recipe");

                RecipeShape shape = new RecipeShape(holder.id(), output, made, slots.toArray(Item[][]::new), kind, partial);
                // A negative weight means the recipe is not weighted.
                if (weight >= 0) WEIGHTED.put(shape, new Object[]{recipe.getType(), weight});
                out.add(shape);
            } catch (Exception e) {
                TorleTra.LOGGER.debug("Skipped recipe {}: {}", holder.id(), e.toString());
            }
        }

        if (!WEIGHTED.isEmpty()) {

            // Weighted recipes sharing type and inputs split the output by their share of the total weight.
            Map<String, Integer> totals = new HashMap<>();
            // Compared by identity, so that each shape found in the output list keeps its own key.
            Map<RecipeShape, String> groups = new IdentityHashMap<>();
            WEIGHTED.forEach((r, tw) -> {
                StringBuilder key = new StringBuilder(String.valueOf(tw[0]));
                for (Item[] opts : r.slots) {
                    key.append('|');
                    Arrays.stream(opts).map(i -> BuiltInRegistries.ITEM.getKey(i).toString()).sorted().forEach(key::append);
                }
                groups.put(r, key.toString());
                totals.merge(key.toString(), (Integer) tw[1], Integer::sum);
            });
            for (int i = 0; i < out.size(); i++) {
                RecipeShape r = out.get(i);
                Object[] tw = WEIGHTED.get(r);
                if (tw == null) continue;
                int total = totals.getOrDefault(groups.get(r), 0);
                int w = (Integer) tw[1];
                // A recipe alone in its group (w equal to total) keeps its full count.
                if (total <= 0 || w <= 0 || w >= total) continue;
                double share = (double) w / total;
                out.set(i, new RecipeShape(r.id, r.output, r.count * share, r.slots, r.kind, r.partial, r.extra, r.extraWhat, r.label));
            }
            WEIGHTED.clear();
        }
        // Counterparts are added before groupShapes, so their outputs count as made when choosing
        // group sources.
        out.addAll(counterpartRecipes());

        out.addAll(groupShapes(out));
        return out;
    }

    private static void priceLootBags(MinecraftServer server) {
        long t0 = System.nanoTime();
        try {
            for (DeferredItem<LootBagItem> b : ModItems.LOOT_BAGS) {
                LootBagItem bag = b.get();
                double max = LootBags.sampledMax(server, bag.level().ordinal(), 400);
                if (max <= 0) continue;

                // For example, a sampled maximum of 40 and a markup of 1.5 give 40 * 2.25 / 1.5 =
                // 60.
                double used = (max * 2.25) / TorleTraConfig.SHOP_MARKUP.get();
                VALUES.put(bag, used);
                SOURCE.put(bag, Source.FIXED);
                // Fixed bag prices replace any tier or estimate recorded earlier.
                TIERS.remove(bag);
                ESTIMATED.remove(bag);
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not price loot bags: {}", t.toString());
        }
        TorleTra.LOGGER.info("Quest Bridge: loot bags priced in {} ms", (System.nanoTime() - t0) / 1_000_000);
    }

    private static void buildLootPool(MinecraftServer server) {
        double minValue = TorleTraConfig.LOOT_MIN_VALUE.get();
        List<Item> pool = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || item == Items.ENCHANTED_BOOK || EXCLUDED.contains(item) || SPECIAL.contains(item)) continue;
            if (BuiltInRegistries.ITEM.wrapAsHolder(item).is(ModTags.NOT_IN_LOOT)) continue;
            // The confidence filter applies only once confidences have been computed.
            if (!CONFIDENCE.isEmpty() && confidenceOf(item).ordinal() < TorleTraConfig.LOOT_MIN_CONFIDENCE.get().ordinal()) continue;

            // Value times markup is in the same units as MAX_ITEM_PRICE, and times 100 turns it
            // into cents.
            if (value(item) * TorleTraConfig.SHOP_MARKUP.get() * 100 > TorleTraConfig.cents(TorleTraConfig.MAX_ITEM_PRICE)) continue;

            if ((tier(item) == SellTier.ENDLESS || tier(item) == SellTier.FARMABLE) && value(item) > 200) continue;
            // Written as a negation so that NaN values are rejected as well. The 0.0001 floor
            // keeps zero-valued items out even when the configured minimum is 0.
            if (!(value(item) >= Math.max(0.0001, minValue))) continue;
            pool.add(item);
        }

        // Item entries are sorted by value, and books are appended after them unsorted.
        pool.sort(Comparator.comparingDouble(ItemValuation::value));
        List<LootBags.Book> books = TorleTraConfig.LOOT_ENCHANTED_BOOKS.get() ? LootBags.books(server) : List.of();

        int n = pool.size() + books.size();
        lootItems = new Item[n];
        lootValues = new double[n];
        lootNamespaces = new String[n];
        lootThemes = new boolean[LootTheme.values().length][n];
        lootRarity = new int[n];

        lootKind = new LootBags.Kind[n];
        lootBook = new LootBags.Book[n];
        LOOT_INDEX.clear();
        for (int i = 0; i < pool.size(); i++) {
            Item item = pool.get(i);
            Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
            lootItems[i] = item;
            lootValues[i] = value(item);
            lootNamespaces[i] = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            for (LootTheme t : LootTheme.values()) lootThemes[t.ordinal()][i] = t.matches(item, h);
            lootRarity[i] = LootBags.rarityOf(item, lootValues[i], difficulty(item));
            lootKind[i] = LootBags.kindOf(item, h);
            LOOT_INDEX.put(item, i);
        }

        for (int j = 0; j < books.size(); j++) {
            int i = pool.size() + j;
            LootBags.Book b = books.get(j);
            lootItems[i] = Items.ENCHANTED_BOOK;
            lootValues[i] = b.value();
            lootNamespaces[i] = b.enchantment().unwrapKey().map(k -> k.location().getNamespace()).orElse("minecraft");
            // A book matches at most one theme.
            if (b.theme() != null) lootThemes[b.theme().ordinal()][i] = true;
            lootRarity[i] = b.rarity();
            lootKind[i] = LootBags.Kind.GEAR;
            lootBook[i] = b;
        }
        int[] perRarity = new int[5];
        // Rarities must lie in 0..4. Any other value throws here.
        for (int r : lootRarity) perRarity[r]++;
        TorleTra.LOGGER.info("Quest Bridge loot pool: {} items and {} enchanted books; by rarity (Common..Legendary): {}", pool.size(), books.size(), Arrays.toString(perRarity));
    }

    public record LootEntry(Item item, LootBags.Book book, String namespace, int rarity, int themes) {
    }
}
