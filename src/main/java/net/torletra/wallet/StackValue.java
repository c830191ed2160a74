package net.torletra.wallet;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.torletra.config.TorleTraConfig;
import net.torletra.valuation.EnchantedBooks;
import net.torletra.valuation.ItemValuation;

/**
 * Values what a stack carries beyond its own item price: held items, fluid,
 * stored energy, an armor trim and enchantments. Also reads and rewrites the
 * editable contents of container items.
 */
public final class StackValue {

    /** Deepest container level that is still valued. */
    private static final int MAX_DEPTH = 3;

    private StackValue() {}

    /**
     * Item id fragments of data holders that only display items (filters,
     * patterns, templates and the like) rather than hold them.
     */
    private static final Pattern GHOST_HOLDERS = Pattern.compile(
            "filter|pattern|card|blueprint|schedule|ghost|recipe|template|upgrade|memory|preview|whitelist|blacklist|config|tag_|_tag|stencil|ticket|copy");

    /** A display-only holder, judged by its item id. */
    public static boolean showsOnly(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return GHOST_HOLDERS.matcher(path).find();
    }

    /**
     * Everything a stack holds, one level deep. Empty for display-only holders.
     * Covers the vanilla containers, item lists and stack-shaped compounds in
     * block-entity and custom data, and item stacks inside non-vanilla components.
     */
    public static List<ItemStack> contents(ItemStack stack, HolderLookup.Provider registries) {
        List<ItemStack> out = new ArrayList<>();
        // The pattern matches anywhere in the id path, so any item whose id contains one of the
        // fragments reports no contents.
        if (showsOnly(stack)) return out;
        try {
            ItemContainerContents container = stack.get(DataComponents.CONTAINER);
            if (container != null) container.nonEmptyItems().forEach(s -> out.add(s.copy()));

            BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
            if (bundle != null) bundle.items().forEach(s -> out.add(s.copy()));

            ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
            if (charged != null) charged.getItems().forEach(s -> out.add(s.copy()));

            readTag(stack.get(DataComponents.BLOCK_ENTITY_DATA), registries, out);
            readTag(stack.get(DataComponents.CUSTOM_DATA), registries, out);

            // Components outside the minecraft and torletra namespaces are
            // searched for item stacks held in their values.
            for (TypedDataComponent<?> c : stack.getComponents()) {
                Object v = c.value();
                if (v instanceof ItemContainerContents || v instanceof BundleContents
                        || v instanceof ChargedProjectiles || v instanceof CustomData
                        || v instanceof ItemEnchantments) continue;
                ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(c.type());
                if (key == null || key.getNamespace().equals("minecraft")
                        || key.getNamespace().equals("torletra")) continue;
                // Each component gets a fresh identity set. Identity rather than equals means
                // distinct but equal values are each walked, while cycles still stop.
                collect(v, out, 0, new IdentityHashMap<>());
            }
        } catch (Throwable ignored) {}   // an exotic component must never break a sale
        out.removeIf(ItemStack::isEmpty);
        return out;
    }

    private static void readTag(CustomData data, HolderLookup.Provider registries, List<ItemStack> out) {
        if (data == null || registries == null) return;
        CompoundTag tag = data.copyTag();

        // Named top-level inventory lists
        for (String key : new String[] {"Items", "items", "Inventory", "inventory", "contents", "Contents"}) {
            if (!tag.contains(key, Tag.TAG_LIST)) continue;
            ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                ItemStack.parse(registries, e).ifPresent(out::add);
            }
        }

        // Other compounds are searched for stack-shaped entries (id + count).
        // The top-level id itself is never read as an item.
        for (String key : tag.getAllKeys()) {
            // The named lists were read above. Skipping them here keeps their items from being
            // counted twice.
            if (List.of("Items", "items", "Inventory", "inventory", "contents", "Contents").contains(key)) continue;
            if (!tag.contains(key, Tag.TAG_COMPOUND)) continue;
            stackLike(tag.getCompound(key), registries, out, 0);
        }
    }

    private static void stackLike(CompoundTag t, HolderLookup.Provider registries, List<ItemStack> out, int depth) {
        // Nested compounds are searched at most three levels below a top-level key (depths 0 to
        // 2).
        if (depth > 2) return;
        if (t.contains("id", Tag.TAG_STRING) && (t.contains("count") || t.contains("Count"))) {
            ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                CompoundTag c = t.copy();
                // A legacy Count is copied to count, and a Count of 0 becomes 1.
                if (!c.contains("count")) c.putInt("count", Math.max(1, c.getInt("Count")));
                ItemStack.parse(registries, c).ifPresent(out::add);
            }
            // A stack-shaped compound is taken as one item, and its own nested compounds are not
            // searched.
            return;
        }
        for (String key : t.getAllKeys())
            if (t.contains(key, Tag.TAG_COMPOUND))
                stackLike(t.getCompound(key), registries, out, depth + 1);
    }

    /**
     * Stored FE above what a fresh stack of the same item holds, so only
     * added charge counts.
     */
    public static long energy(ItemStack stack) {
        try {
            IEnergyStorage e = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            if (e == null) return 0L;
            long have = e.getEnergyStored();
            IEnergyStorage fresh = new ItemStack(stack.getItem()).getCapability(Capabilities.EnergyStorage.ITEM);
            long base = fresh == null ? 0L : fresh.getEnergyStored();
            // Example: an item that comes with 1000 FE and now stores 5000 yields 4000. Below the
            // fresh level it yields 0.
            return Math.max(0L, have - base);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Dollars per FE, anchored on the value of coal. */
    public static double dollarsPerFe() {
        // A negative coal value clamps to 0. Example: coal at $3.20 gives 0.0001 dollars per FE.
        return Math.max(0.0, ItemValuation.value(Items.COAL)) / 32000.0;
    }

    /**
     * Gathers item stacks from a component value, walking collections, arrays
     * and the non-static object fields of non-java classes, up to depth 2.
     */
    private static void collect(Object v, List<ItemStack> out, int depth, Map<Object, Boolean> seen) {
        // seen.put returns non-null for an object already visited, which stops reference cycles.
        // Depth counts collection, array and field hops, at most 2.
        if (v == null || depth > 2 || seen.put(v, Boolean.TRUE) != null) return;
        if (v instanceof ItemStack s) { if (!s.isEmpty()) out.add(s.copy()); return; }
        if (v instanceof Collection<?> col) {
            for (Object o : col) collect(o, out, depth + 1, seen);
            return;
        }
        if (v instanceof Object[] arr) {
            for (Object o : arr) collect(o, out, depth + 1, seen);
            return;
        }
        // java.* and boxed types can never hold an item.
        String n = v.getClass().getName();
        if (n.startsWith("java.") || v instanceof Number || v instanceof CharSequence || v instanceof Enum<?>) return;
        // Walks the superclass chain up to the first java.* class, so inherited fields are
        // searched too.
        for (Class<?> c = v.getClass(); c != null && c != Object.class && !c.getName().startsWith("java."); c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try { f.setAccessible(true); collect(f.get(v), out, depth + 1, seen); }
                catch (Throwable ignored) {}  // inaccessible fields are skipped
            }
    }

    /** The bucket item of the fluid in a stack and the amount in buckets, or null for none. */
    private static Object[] fluid(ItemStack stack) {
        try {
            FluidStack f = FluidUtil.getFluidContained(stack).orElse(null);
            if (f == null || f.isEmpty()) return null;
            Item bucket = f.getFluid().getBucket();
            if (bucket == null || bucket == Items.AIR) return null;
            // A filled bucket's worth is already its own price, so crediting its fluid as well
            // would count it twice.
            if (stack.getItem() == bucket) return null;   // the bucket IS the fluid
            // Amounts are in millibuckets, so 250 mB gives 0.25. Element 0 is the bucket Item and
            // element 1 a Double.
            return new Object[] { bucket, f.getAmount() / 1000.0 };
        } catch (Throwable t) {
            return null;   // an exotic fluid handler must never break a sale
        }
    }

    /**
     * Sell value, in cents, of everything a stack carries beyond its own
     * price. {@code depth} is the container depth already descended; -1 means
     * the depth limit was passed or some content has no sell value.
     */
    public static long extraSellCents(ItemStack stack, HolderLookup.Provider registries, int depth) {
        // Each level of contents is valued at depth + 1. Past MAX_DEPTH the whole chain returns
        // -1.
        if (depth > MAX_DEPTH) return -1;
        long total = 0;
        for (ItemStack s : contents(stack, registries)) {
            long one = BankService.sellValueOfOne(s, registries, depth + 1);
            // One content with no positive sell value fails the whole stack, so a container is
            // never priced by its sellable part alone.
            if (one <= 0) return -1;
            // Throws ArithmeticException on overflow instead of wrapping.
            total += Math.multiplyExact(one, (long) s.getCount());
        }
        Object[] fluid = fluid(stack);
        // No fluid credit when a fresh stack of the item already holds at
        // least as much of the same fluid.
        Object[] plain = fluid == null ? null : fluid(new ItemStack(stack.getItem()));
        // Fluids are compared by their bucket item. A tank that comes pre-filled therefore
        // earns credit only for the fluid above its fresh fill.
        if (plain != null && plain[0] == fluid[0])
            fluid = (double) plain[1] >= (double) fluid[1] ? null
                    : new Object[] { fluid[0], (double) fluid[1] - (double) plain[1] };
        // Fluid is priced as a filled bucket minus an empty one, per bucket held.
        if (fluid != null) {
            // Example: a filled bucket selling for 150 cents and an empty one for 50 gives 100
            // cents per bucket, so half a bucket held adds 50.
            long bucket = ItemValuation.sellPrice((Item) fluid[0])
                    - Math.max(0L, ItemValuation.sellPrice(Items.BUCKET));
            if (bucket > 0) total += (long) Math.floor(bucket * (double) fluid[1]);
        }
        // Stored energy, priced through coal at shop markup and sell ratio.
        long fe = energy(stack);
        // Example: 64000 FE with coal at $0.50 is 64000 × 0.5 / 32000 = $1.00. At markup 1.5 and
        // sell ratio 0.5 that adds 1.00 × 1.5 × 100 × 0.5 = 75 cents.
        if (fe > 0) total += (long) Math.floor(fe * dollarsPerFe()
                * TorleTraConfig.SHOP_MARKUP.get() * 100.0
                * TorleTraConfig.SELL_RATIO.get());
        // A trim adds the sell prices of its template and its material.
        ArmorTrim trim = stack.get(DataComponents.TRIM);
        if (trim != null) {
            try {
                long t = Math.max(0L, ItemValuation.sellPrice(trim.pattern().value().templateItem().value()));
                long m = Math.max(0L, ItemValuation.sellPrice(trim.material().value().ingredient().value()));
                // Both prices are clamped at 0, so a negative price never lowers the total.
                total += t + m;
            } catch (Throwable ignored) {}  // a broken modded material must never sink a sale
        }
        // Enchantments add their enchanted book value above a plain book.
        // Enchanted books themselves get no credit here.
        if (!stack.is(Items.ENCHANTED_BOOK)) {
            ItemEnchantments ench = stack.get(DataComponents.ENCHANTMENTS);
            if (ench != null && !ench.isEmpty()) {
                double book = Math.max(0.0, ItemValuation.value(Items.BOOK));
                double dollars = 0;
                for (Object2IntMap.Entry<Holder<Enchantment>> e : ench.entrySet()) {
                    // Curses credit nothing.
                    if (e.getKey().is(EnchantmentTags.CURSE)) continue;
                    // Each enchantment adds its book value minus a plain book, clamped at 0.
                    // Example: a $5 book over a $1 book adds $4, which markup, × 100 and sell
                    // ratio then turn into cents.
                    dollars += Math.max(0.0, EnchantedBooks.value(e.getKey(), e.getIntValue()) - book);
                }
                total += (long) Math.floor(dollars
                        * TorleTraConfig.SHOP_MARKUP.get() * 100.0
                        * TorleTraConfig.SELL_RATIO.get());
            }
        }
        return total;
    }

    /**
     * The items of a stack that can be edited and written back: a vanilla
     * container, a bundle, or a block-entity Items list. Null otherwise.
     */
    public static List<ItemStack> editableContents(ItemStack stack, HolderLookup.Provider registries) {
        // Null means not editable, while an empty list means an editable container that holds
        // nothing. A container wins over a bundle, and a bundle over block-entity data.
        if (showsOnly(stack)) return null;
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            List<ItemStack> out = new ArrayList<>();
            container.nonEmptyItems().forEach(s -> out.add(s.copy()));
            return out;
        }
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            List<ItemStack> out = new ArrayList<>();
            bundle.items().forEach(s -> out.add(s.copy()));
            return out;
        }
        // Block-entity inventories kept under Items.
        CustomData be = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (be != null && registries != null
                && be.copyTag().contains("Items", Tag.TAG_LIST)) {
            List<ItemStack> out = new ArrayList<>();
            ListTag list = be.copyTag().getList("Items", Tag.TAG_COMPOUND);
            // Slot numbers are not read, so positions collapse into list order.
            for (int i = 0; i < list.size(); i++)
                ItemStack.parse(registries, list.getCompound(i)).ifPresent(out::add);
            return out;
        }
        return null;
    }

    /** A copy of {@code stack} whose container holds {@code keep}. */
    public static ItemStack withContents(ItemStack stack, List<ItemStack> keep, HolderLookup.Provider registries) {
        ItemStack out = stack.copy();
        List<ItemStack> k = keep.stream().filter(x -> !x.isEmpty()).toList();
        // Only the first kind present is rewritten, in the same order editableContents reads them.
        // A stack with none of them comes back as an unchanged copy.
        if (out.has(DataComponents.CONTAINER))
            out.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(k));
        else if (out.has(DataComponents.BUNDLE_CONTENTS))
            out.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(k));
        else if (out.has(DataComponents.BLOCK_ENTITY_DATA)) {   // BE inventory: rebuild its Items list
            CompoundTag tag = out.get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
            ListTag list = new ListTag();
            for (int i = 0; i < k.size(); i++) {
                Tag t = k.get(i).save(registries);
                // Slots are renumbered 0, 1, 2 by position in the filtered list, so gaps in the
                // original inventory close up.
                if (t instanceof CompoundTag c) { c.putByte("Slot", (byte) i); list.add(c); }
            }
            tag.put("Items", list);
            out.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
        return out;
    }

    /** True if any held stack, at any depth, satisfies the predicate. */
    public static boolean anyInside(ItemStack stack, HolderLookup.Provider registries,
                                    Predicate<ItemStack> test) {
        // Descends through every nesting level, with no depth cap of its own.
        for (ItemStack s : contents(stack, registries))
            if (test.test(s) || anyInside(s, registries, test)) return true;
        return false;
    }
}
