package net.torletra.valuation;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.torletra.TorleTra;

/**
 * The "kind" engine. Some items come in several kinds that are told apart by a little bit
 * of data on the stack: which potion, which instrument, which id in their custom data.
 * Each kind gets its own price.
 *
 * <p>Kinds are priced from the ways they can be made (recipes, brewing, tipped arrows),
 * pass after pass until the numbers settle. A kind with no priced way to make it falls back
 * to the value of its base item, if that has one.</p>
 */
public final class Variants {

    private Variants() {
    }

    /* ------------------------------------------------------------------ identity */

    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * What tells two stacks of the same {@code Item} apart: the potion, the instrument, and
     * custom-data string entries that look like ids. Empty when the stack has none of this.
     */
    public static String keyOf(ItemStack stack) {
        // A stack with no changed components is a plain item and has no key.
        if (stack == null || stack.isEmpty() || stack.getComponentsPatch().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        try {
            var pc = stack.get(DataComponents.POTION_CONTENTS);
            if (pc != null) pc.potion().flatMap(Holder::unwrapKey).ifPresent(k -> parts.add("potion=" + k.location()));

            var instrument = stack.get(DataComponents.INSTRUMENT);
            if (instrument != null) instrument.unwrapKey().ifPresent(k -> parts.add("instrument=" + k.location()));

            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            if (custom != null && !custom.isEmpty()) {
                var tag = custom.copyTag();
                // Keys are sorted so the same data always gives the same key string, whatever
                // order the tag holds them in.
                for (String k : new TreeSet<>(tag.getAllKeys())) {
                    var t = tag.get(k);
                    // Only string entries shaped like "namespace:path" count, so an entry "type"
                    // holding "minecraft:stone" adds "type=minecraft:stone".
                    if (t instanceof net.minecraft.nbt.StringTag st && ID.matcher(st.getAsString()).matches()) {
                        parts.add(k + "=" + st.getAsString());
                    }
                }
            }
        } catch (Throwable t) {
            // Whatever was read before the failure still makes up the key.
        }
        // Potion first, then instrument, then custom-data entries in key order.
        return String.join(",", parts);
    }

    public static String fullId(Item item, String key) {
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        // The key follows "@", for example "minecraft:potion@potion=minecraft:water". An empty or
        // null key gives the bare item id.
        return (key == null || key.isEmpty()) ? id : id + "@" + key;
    }

    /**
     * One kind: the item, its key, and a single-count stack of it.
     */
    public record Variant(Item item, String key, ItemStack template) {
    }

    /**
     * How one kind can be made: N of it need these slots. A slot key means exactly this kind only.
     * A negative extra marks a brew.
     */
    record Way(ResourceLocation id, double count, List<Slot> slots, String label, double extra) {
    }

    record Slot(Item[] items, String key) {
    }

    private static final Map<String, Variant> VARIANTS = new TreeMap<>();
    private static final Map<String, List<Way>> WAYS = new HashMap<>();
    private static final Map<String, Double> VALUE = new HashMap<>();
    private static final Map<String, String> HOW = new HashMap<>();
    private static final Map<String, Integer> MAKES = new HashMap<>();
    private static final Map<String, Way> USED = new HashMap<>();
    private static final Set<Item> VARIANT_ITEMS = new HashSet<>();
    /** Every key seen for a given Item. */
    private static final Map<Item, Set<String>> SEEN = new HashMap<>();

    static void clear() {
        VARIANTS.clear();
        WAYS.clear();
        VALUE.clear();
        HOW.clear();
        MAKES.clear();
        USED.clear();
        VARIANT_ITEMS.clear();
        SEEN.clear();
    }

    /** Records a recipe whose result is a kind; results without a key are ignored. */
    static void recipe(ResourceLocation id, ItemStack result, double count, List<Slot> slots, String label) {
        String key = keyOf(result);
        if (key.isEmpty()) return;
        add(result, key);
        WAYS.computeIfAbsent(fullId(result.getItem(), key), k -> new ArrayList<>())
                .add(new Way(id, count, slots, label, 0));
    }

    private static void add(ItemStack stack, String key) {
        Item item = stack.getItem();
        String full = fullId(item, key);
        // The first stack seen for a full id stays its template. Later stacks only add their key
        // to SEEN.
        if (!VARIANTS.containsKey(full)) {
            VARIANTS.put(full, new Variant(item, key, stack.copyWithCount(1)));
        }
        SEEN.computeIfAbsent(item, i -> new TreeSet<>()).add(key);
    }

    /* ------------------------------------------------------------------ discovery */

    /** Called once recipes have been read. Learns which items really come in kinds. */
    static void finishDiscovery(MinecraftServer server) {
        // A failure while reading brewing is logged and discovery goes on without it.
        try {
            // A brewing failure leaves whatever was added before it.
            brewing(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Quest Bridge: could not read brewing: {}", t.toString());
        }
        // Every goat horn instrument is a kind of its own.
        try {
            server.registryAccess().registryOrThrow(Registries.INSTRUMENT).holders()
                    .forEach(h -> {
                        ItemStack horn = InstrumentItem.create(Items.GOAT_HORN, h);
                        add(horn, keyOf(horn));
                    });
        } catch (Throwable ignored) {
        }
        // More than one key means the item comes in kinds.
        SEEN.forEach((item, keys) -> { if (keys.size() >= 2) VARIANT_ITEMS.add(item); });
        VARIANTS.values().removeIf(v -> !VARIANT_ITEMS.contains(v.item()));
        WAYS.keySet().retainAll(VARIANTS.keySet());

        if (!VARIANT_ITEMS.isEmpty()) {
            Map<String, Integer> byMod = new TreeMap<>();
            VARIANTS.values().forEach(v -> byMod.merge(
                    BuiltInRegistries.ITEM.getKey(v.item()).getNamespace(), 1, Integer::sum));
            TorleTra.LOGGER.info("Quest Bridge: {} kinds of {} items that come in kinds (guns, ammo, potions...): {}",
                    VARIANTS.size(), VARIANT_ITEMS.size(), byMod);
        }
    }

    public static boolean isVariantItem(Item item) {
        return VARIANT_ITEMS.contains(item);
    }

    /** The items that can fill a slot. */
    private static Item[] items(Ingredient ing) {
        return Arrays.stream(ing.getItems()).map(ItemStack::getItem).distinct().toArray(Item[]::new);
    }

    /**
     * Reads the brewing mixes by reflection from the non-static list fields of
     * {@link PotionBrewing}. The first entry of a list tells whether it holds potion mixes
     * or container mixes.
     */
    private static void brewing(MinecraftServer server) throws Exception {
        PotionBrewing pb = server.potionBrewing();
        List<Object> potionMixes = new ArrayList<>();
        List<Object> containerMixes = new ArrayList<>();
        for (java.lang.reflect.Field f : PotionBrewing.class.getDeclaredFields()) {
            // Fields are chosen by type, not by name: non-static lists whose first entry is a mix.
            // Empty lists are skipped.
            if (!List.class.isAssignableFrom(f.getType())) continue;
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(pb);
            if (!(v instanceof List<?> l) || l.isEmpty()) continue;
            Object first = l.get(0);
            if (!(first instanceof PotionBrewing.Mix<?> m)) continue;
            if (m.from().value() instanceof Potion) potionMixes.addAll(l);
            else if (m.from().value() instanceof Item) containerMixes.addAll(l);
        }

        Item[] containers = {Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION};
        double fuel = 0.05; // share of one blaze powder per brew

        // Water in every container, and a plain water bottle filled from a glass bottle.
        for (Item c : containers) {
            ItemStack water = PotionContents.createItemStack(c, Potions.WATER);
            add(water, keyOf(water));
        }
        ItemStack plainWater = PotionContents.createItemStack(Items.POTION, Potions.WATER);
        // Only the plain bottle is filled from a glass bottle at no extra cost. Splash and
        // lingering water come from container mixes.
        WAYS.computeIfAbsent(fullId(Items.POTION, keyOf(plainWater)), k -> new ArrayList<>())
                .add(new Way(TorleTra.id("brewing/water_bottle"), 1, List.of(
                        new Slot(new Item[]{Items.GLASS_BOTTLE}, null)), "filled from water", 0));

        // Potion mixes, in every container.
        for (Object o : potionMixes) {
            @SuppressWarnings("unchecked")
            PotionBrewing.Mix<Potion> m = (PotionBrewing.Mix<Potion>) o;
            for (Item c : containers) {
                ItemStack from = PotionContents.createItemStack(c, m.from());
                ItemStack to = PotionContents.createItemStack(c, m.to());
                add(from, keyOf(from));
                add(to, keyOf(to));
                List<Slot> slots = List.of(new Slot(new Item[]{c}, keyOf(from)));
                WAYS.computeIfAbsent(fullId(c, keyOf(to)), k -> new ArrayList<>())
                        .add(new Way(TorleTra.id("brewing/" + c.toString().replace(':', '_')), 1, slots, "brewed", -1));
                // Keyed as "<result full id>|<source key>". The lookup during pricing rebuilds
                // exactly this string from the way's first slot, so both sides must stay in step.
                // A later mix with the same result and source adds its ingredient to the options.
                BREW_INGREDIENT.merge(fullId(c, keyOf(to)) + "|" + keyOf(from), items(m.ingredient()),
                        (a, b) -> java.util.stream.Stream.concat(Arrays.stream(a), Arrays.stream(b))
                                .distinct().toArray(Item[]::new));
            }
        }

        // Container changes: gunpowder turns a potion into a splash potion.
        for (Object o : containerMixes) {
            @SuppressWarnings("unchecked")
            PotionBrewing.Mix<Item> m = (PotionBrewing.Mix<Item>) o;
            Item fromC = m.from().value();
            Item toC = m.to().value();
            for (Holder.Reference<Potion> ph : server.registryAccess().registryOrThrow(Registries.POTION).holders().toList()) {
                ItemStack from = PotionContents.createItemStack(fromC, ph);
                ItemStack to = PotionContents.createItemStack(toC, ph);
                // Only potions already seen in the source container are converted. Potion mixes
                // run first and SEEN already holds recipe results, so those potions are covered
                // here.
                if (!SEEN.getOrDefault(fromC, Set.of()).contains(keyOf(from))) continue;
                add(to, keyOf(to));
                WAYS.computeIfAbsent(fullId(toC, keyOf(to)), k -> new ArrayList<>())
                        .add(new Way(TorleTra.id("brewing/" + toC.toString().replace(':', '_')), 1,
                                List.of(new Slot(new Item[]{fromC}, keyOf(from))), "brewed", -1));
                BREW_INGREDIENT.put(fullId(toC, keyOf(to)) + "|" + keyOf(from), items(m.ingredient()));
            }
        }

        // Eight arrows and a lingering potion make eight tipped arrows.
        for (Holder.Reference<Potion> ph : server.registryAccess().registryOrThrow(Registries.POTION).holders().toList()) {
            ItemStack lingering = PotionContents.createItemStack(Items.LINGERING_POTION, ph);
            // Tipped arrows exist only for potions whose lingering kind has been seen.
            if (!SEEN.getOrDefault(Items.LINGERING_POTION, Set.of()).contains(keyOf(lingering))) continue;
            ItemStack arrow = PotionContents.createItemStack(Items.TIPPED_ARROW, ph);
            add(arrow, keyOf(arrow));
            List<Slot> slots = new ArrayList<>();
            // Eight plain arrow slots plus one slot for the exact lingering kind, over a count of
            // 8. Arrows at 1 and a potion at 16 give (8 + 16) / 8 = 3 per arrow.
            for (int i = 0; i < 8; i++) slots.add(new Slot(new Item[]{Items.ARROW}, null));
            slots.add(new Slot(new Item[]{Items.LINGERING_POTION}, keyOf(lingering)));
            WAYS.computeIfAbsent(fullId(Items.TIPPED_ARROW, keyOf(arrow)), k -> new ArrayList<>())
                    .add(new Way(TorleTra.id("crafting/tipped_arrow"), 8, slots, "crafted", 0));
        }
        BREW_FUEL = fuel;
    }

    private static final Map<String, Item[]> BREW_INGREDIENT = new HashMap<>();
    private static double BREW_FUEL = 0.05;

    private static double cheapest(Item[] options) {
        double best = -1;
        for (Item o : options) {
            // Options priced at zero or below are ignored. If none are left the result is -1.
            double v = ItemValuation.effectiveCost(o);
            if (v > 0 && (best < 0 || v < best)) best = v;
        }
        return best;
    }

    /* ------------------------------------------------------------------ pricing */

    static void price() {
        VALUE.clear();
        HOW.clear();
        MAKES.clear();
        USED.clear();
        if (VARIANTS.isEmpty()) return;
        // Unpriced blaze powder counts as 0, so the fuel share never blocks a brew.
        double blaze = Math.max(0, ItemValuation.value(Items.BLAZE_POWDER));

        // Kinds can be made from other kinds, so passes repeat until nothing changes,
        // at most 24 of them.
        for (int round = 0; round < 24; round++) {
            boolean changed = false;
            for (String full : VARIANTS.keySet()) {
                double best = -1;
                String how = "";
                int makes = 1;
                Way used = null;
                for (Way w : WAYS.getOrDefault(full, List.of())) {
                    double cost = 0;
                    boolean ok = true;
                    for (Slot s : w.slots()) {
                        double c;
                        // A keyed slot takes only the price of that exact kind. It has a single
                        // item, and while that kind is unpriced the whole way is skipped for this
                        // pass.
                        if (s.key() != null && !s.key().isEmpty()) {
                            Double v = VALUE.get(fullId(s.items()[0], s.key()));
                            c = v == null ? -1 : v;
                        } else {
                            c = cheapest(s.items());
                        }
                        // A slot with no positive price makes the whole way unusable.
                        if (c <= 0) { ok = false; break; }
                        cost += c;
                    }
                    if (!ok) continue;
                    if (w.extra() < 0) {
                        // A brew: ingredient and fuel are split over the three bottles of one brew.
                        String from = w.slots().get(0).key();
                        Item[] ing = BREW_INGREDIENT.get(full + "|" + from);
                        double i = ing == null ? -1 : cheapest(ing);
                        if (i <= 0) continue;
                        // A brew adds the ingredient plus a 0.05 share of blaze powder, split over
                        // the three bottles one brew fills. For example, a source bottle at 4, an
                        // ingredient at 6 and blaze powder at 20 give 4 + (6 + 1) / 3 ≈ 6.33.
                        cost += (i + blaze * BREW_FUEL) / 3.0;
                    } else {
                        cost += w.extra();
                    }
                    // The floor keeps a zero count from dividing by zero.
                    cost /= Math.max(0.0001, w.count());
                    if (best < 0 || cost < best) {
                        best = cost;
                        how = w.label() + " (" + w.id() + ")";
                        // Rounded, and never below 1.
                        makes = (int) Math.max(1, Math.round(w.count()));
                        used = w;
                    }
                }
                // With no usable way the kind keeps whatever value an earlier pass gave it.
                if (best <= 0) continue;
                Double now = VALUE.get(full);
                // A relative tolerance of 1e-6 stops tiny floating changes from counting, so the
                // passes can settle. A price may go up as well as down.
                if (now == null || Math.abs(now - best) > now * 1e-6) {
                    VALUE.put(full, best);
                    HOW.put(full, how);
                    MAKES.put(full, makes);
                    USED.put(full, used);
                    changed = true;
                }
            }
            if (!changed) break;
        }

        // A kind left unpriced falls back to the value of its base item, marked as
        // having no recipe of its own.
        for (Variant v : VARIANTS.values()) {
            String full = fullId(v.item(), v.key());
            // Only a positive base value is copied. Otherwise the kind stays unpriced and value()
            // returns -1 for it.
            if (!VALUE.containsKey(full) && ItemValuation.value(v.item()) > 0) {
                VALUE.put(full, ItemValuation.value(v.item()));
                HOW.put(full, "like other " + BuiltInRegistries.ITEM.getKey(v.item()) + " (no recipe for this kind)");
            }
        }

        TorleTra.LOGGER.info("Quest Bridge: priced {} of {} kinds of items", VALUE.size(), VARIANTS.size());
    }

    /* ------------------------------------------------------------------ facts */

    public static double value(Item item, String key) {
        if (key == null || key.isEmpty()) return -1;
        Double v = VALUE.get(fullId(item, key));
        return v == null ? -1 : v;
    }

    public static double value(ItemStack stack) {
        // A key on an item that does not come in kinds gives no price here.
        if (!isVariantItem(stack.getItem())) return -1;
        return value(stack.getItem(), keyOf(stack));
    }

    public static String how(Item item, String key) {
        return HOW.getOrDefault(fullId(item, key), "");
    }

    public static List<Variant> all() {
        return List.copyOf(VARIANTS.values());
    }

    public static ItemStack template(Item item, String key) {
        Variant v = VARIANTS.get(fullId(item, key));
        // A copy, so callers cannot change the stored template.
        return v == null ? ItemStack.EMPTY : v.template().copy();
    }

    /**
     * What this is made of, so you can see where a price comes from. Only refers to the way
     * this kind was actually priced by, with the cheapest item picked for each open slot.
     */
    public static Map<Item, Integer> parts(Item item, String key) {
        String full = fullId(item, key);
        String how = HOW.getOrDefault(full, "");
        Map<Item, Integer> out = new LinkedHashMap<>();
        Way used = USED.get(full);
        for (Way w : WAYS.getOrDefault(full, List.of())) {
            // The way recorded during pricing is used when known. Otherwise ways are matched by the
            // id at the end of the how text, and the first matching way in the list is used. A
            // fallback price ends with no id and yields an empty map.
            if (used != null ? !w.equals(used) : !how.endsWith("(" + w.id() + ")")) continue;
            for (Slot s : w.slots()) {
                Item pick = s.items()[0];
                double best = -1;
                // A keyed slot keeps its own item. An open slot picks its cheapest priced item,
                // and on a tie the earlier one wins.
                if (s.key() == null) {
                    for (Item o : s.items()) {
                        double c = ItemValuation.effectiveCost(o);
                        if (c > 0 && (best < 0 || c < best)) { best = c; pick = o; }
                    }
                }
                // Counts per item, so a tipped arrow gives 8 arrows and 1 lingering potion.
                out.merge(pick, 1, Integer::sum);
            }
            break;
        }
        return out;
    }

    public static int makes(Item item, String key) {
        return MAKES.getOrDefault(fullId(item, key), 1);
    }

    /* ------------------------------------------------------------------ persistence */

    static CompoundTag save(net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Variant v : VARIANTS.values()) {
            String full = fullId(v.item(), v.key());
            CompoundTag c = new CompoundTag();
            c.put("stack", v.template().save(registries));
            // Left out when unpriced, so loading leaves the kind unpriced too.
            if (VALUE.containsKey(full)) c.putDouble("v", VALUE.get(full));
            c.putString("how", HOW.getOrDefault(full, ""));
            c.putInt("makes", MAKES.getOrDefault(full, 1));
            list.add(c);
        }
        root.put("kinds", list);
        return root;
    }

    static void load(CompoundTag root, net.minecraft.core.HolderLookup.Provider registries) {
        clear();
        ListTag list = root.getList("kinds", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            ItemStack s = ItemStack.parse(registries, c.getCompound("stack")).orElse(ItemStack.EMPTY);
            if (s.isEmpty()) continue;
            // The key is worked out again from the stack, so the full id follows the current
            // keyOf.
            String key = keyOf(s);
            add(s, key);
            String full = fullId(s.getItem(), key);
            if (c.contains("v")) VALUE.put(full, c.getDouble("v"));
            HOW.put(full, c.getString("how"));
            MAKES.put(full, Math.max(1, c.getInt("makes")));
        }
        // Ways are not stored, so after a load only the saved prices remain. Calling price() then
        // clears them and finds no ways until discovery runs again.
        SEEN.forEach((item, keys) -> { if (keys.size() >= 2) VARIANT_ITEMS.add(item); });
    }

    static Comparator<Variant> byName() {
        return Comparator.comparing(v -> fullId(v.item(), v.key()));
    }
}
