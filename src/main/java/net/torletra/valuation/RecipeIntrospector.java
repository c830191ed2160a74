package net.torletra.valuation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.torletra.TorleTra;

/**
 * Pulls input and output data out of a recipe without needing to know its Java class.
 *
 * <p>Recipe classes have no common item-ingredient type across mods, but the
 * ingredients sit in fields. So we walk the recipe's fields, looking through
 * wrappers and simple collections, and collect anything that holds item
 * ingredients. Field lists are cached per class.
 */
final class RecipeIntrospector {

    /**
     * How many wrapper levels scan and firstStack follow below the recipe. collectFluids and
     * outputs use their own limit of 3.
     */
    private static final int MAX_DEPTH = 2;
    /**
     * Backs fields(), which keeps only non-static, non-primitive fields. allFields keeps
     * primitives in a cache of its own.
     */
    private static final Map<Class<?>, List<Field>> FIELD_CACHE = new ConcurrentHashMap<>();

    private RecipeIntrospector() {}

    /**
     * Collect every item slot of the recipe into {@code out}, flattening
     * wrappers and nesting to (ingredient, count) pairs. Returns whether the
     * recipe has an input that is not an item at all (fluid, chemical, gas).
     */
    static boolean findIngredients(Object recipe, List<ItemValuation.SizedSlot> out) {
        // A failure mid-scan is logged at debug level and swallowed. Slots added before it stay in
        // out, so out can hold a partial list.
        try {
            // The identity map marks objects already scanned, so a wrapper reached twice or a
            // reference cycle is walked only once.
            scan(recipe, out, 0, new java.util.IdentityHashMap<>());
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Could not inspect recipe {}: {}", recipe.getClass().getName(), t.toString());
        }
        // Checked even when the scan failed, since it reads only field types, not values.
        return hasNonItemInputs(recipe);
    }

    /** A fluid a recipe uses, expressed as its bucket item and an amount in buckets. */
    record FluidUse(net.minecraft.world.item.Item bucket, double buckets) {}

    /**
     * The buckets a recipe consumes, or {@code null} if it involves any modded
     * chemical (chemical/gas/slurry/infusion) or a fluid that has no bucket.
     */
    static List<FluidUse> fluidInputs(Object recipe) {
        try {
            // Any chemical-like field type rejects the whole recipe before any value is read, even
            // if that field is empty or an output. The generic names catch collections of such
            // stacks.
            for (Field f : fields(recipe.getClass())) {
                String tn = f.getType().getName().toLowerCase();
                String gn = f.getGenericType().getTypeName().toLowerCase();
                if (tn.contains("chemical") || tn.contains("gas") || tn.contains("slurry")
                        || tn.contains("infus") || gn.contains("chemical") || gn.contains("gas")
                        || gn.contains("slurry")) return null;
            }
            List<FluidUse> out = new ArrayList<>();
            // fields() leaves out primitive fields, which cannot hold a fluid.
            for (Field f : fields(recipe.getClass())) {
                // Fluid OUTPUTS are yields, not costs: skip output-named fields.
                String n = f.getName().toLowerCase();
                if (n.contains("output") || n.contains("result") || n.contains("product")) continue;
                Object v;
                try { v = f.get(recipe); } catch (Throwable t) { continue; }
                // One fluid without a bucket makes the whole cost unknown, so the result is null
                // rather than a partial list.
                if (!collectFluids(v, out, 0)) return null;
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Fluids found in output-named fields; fields whose fluids can't all be
     * mapped to a bucket are left out. */
    static List<FluidUse> fluidOutputs(Object recipe) {
        List<FluidUse> out = new ArrayList<>();
        try {
            for (Field f : allFields(recipe.getClass())) {
                String n = f.getName().toLowerCase();
                // The primitive check is needed here because allFields, unlike fields(), keeps
                // primitive fields.
                if (!(n.contains("output") || n.contains("result") || n.contains("product")) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    // Each field is collected into its own list, so a field with one unmappable
                    // fluid adds nothing while other fields still count.
                    List<FluidUse> found = new ArrayList<>();
                    if (collectFluids(f.get(recipe), found, 0)) out.addAll(found);
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /** The first non-empty item stack inside an output field, read straight
     * from the fields, or an empty stack if there is none. */
    static net.minecraft.world.item.ItemStack itemOutput(Object recipe) {
        try {
            for (Field f : allFields(recipe.getClass())) {
                // Fields are tried in allFields order, the recipe class before its superclasses,
                // and the first non-empty stack wins.
                if (!outputName(f.getName()) || f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                net.minecraft.world.item.ItemStack s = firstStack(f.get(recipe), 0);
                if (s != null && !s.isEmpty()) return s;
            }
        } catch (Throwable ignored) { }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Whether the recipe declares any output-named field at all. */
    static boolean hasOutputField(Object recipe) {
        try {
            for (Field f : allFields(recipe.getClass()))
                if (outputName(f.getName())) return true;
        } catch (Throwable ignored) { }
        return false;
    }

    private static boolean outputName(String name) {
        String n = name.toLowerCase();
        return n.contains("output") || n.contains("result") || n.contains("product");
    }

    /**
     * Returns null when nothing is found. A bare ItemStack is returned even when empty, so callers
     * check isEmpty.
     */
    private static net.minecraft.world.item.ItemStack firstStack(Object v, int depth) {
        if (v == null || depth > MAX_DEPTH) return null;
        if (v instanceof net.minecraft.world.item.ItemStack s) return s;
        // An Optional unwraps at the same depth. Collections and plain objects each cost one
        // level.
        if (v instanceof java.util.Optional<?> o)
            return o.map(x -> firstStack(x, depth)).orElse(null);
        if (v instanceof Object[] arr) v = java.util.Arrays.asList(arr);
        if (v instanceof java.util.Collection<?> col) {
            for (Object o : col) {
                net.minecraft.world.item.ItemStack s = firstStack(o, depth + 1);
                if (s != null && !s.isEmpty()) return s;
            }
            return null;
        }
        // JDK types, numbers and strings hold no stack, so the walk stops there instead of
        // reflecting into them.
        if (v.getClass().getName().startsWith("java.") || v instanceof Number
                || v instanceof CharSequence) return null;
        for (Field f : allFields(v.getClass())) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
            try {
                f.setAccessible(true);
                net.minecraft.world.item.ItemStack s = firstStack(f.get(v), depth + 1);
                if (s != null && !s.isEmpty()) return s;
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /** @return false as soon as a fluid without a bucket item is seen. */
    private static boolean collectFluids(Object v, List<FluidUse> out, int depth) {
        // A missing value, or one past depth 3, counts as holding no fluid rather than as a
        // failure.
        if (v == null || depth > 3) return true;
        if (v instanceof net.neoforged.neoforge.fluids.FluidStack fs) {
            return fs.isEmpty() || add(fs.getFluid(), fs.getAmount(), out);
        }
        if (v instanceof net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient sfi) {
            net.neoforged.neoforge.fluids.FluidStack[] stacks = sfi.getFluids();
            // Only the first matching fluid is priced, at the ingredient's own amount.
            return stacks.length == 0 || add(stacks[0].getFluid(), sfi.amount(), out);
        }
        if (v instanceof net.neoforged.neoforge.fluids.crafting.FluidIngredient fi) {
            net.neoforged.neoforge.fluids.FluidStack[] stacks = fi.getStacks();
            // A plain FluidIngredient carries no amount here, so one bucket (1000 mb) is assumed.
            return stacks.length == 0 || add(stacks[0].getFluid(), 1000, out);
        }
        if (v instanceof java.util.Optional<?> opt) return opt.map(o -> collectFluids(o, out, depth)).orElse(true);
        if (v instanceof java.util.Collection<?> col) {
            for (Object o : col) if (!collectFluids(o, out, depth + 1)) return false;
            return true;
        }
        String cn = v.getClass().getSimpleName().toLowerCase();
        // Only objects whose simple class name mentions fluid are walked into. Anything else is
        // treated as holding no fluid.
        if (!cn.contains("fluid") || v.getClass().getName().startsWith("java.")) return true;
        for (Field f : fields(v.getClass())) {
            try {
                if (!collectFluids(f.get(v), out, depth + 1)) return false;
            } catch (Throwable ignored) { }
        }
        return true;
    }

    private static boolean add(net.minecraft.world.level.material.Fluid fluid, int mb,
                               List<FluidUse> out) {
        net.minecraft.world.item.Item bucket = fluid.getBucket();
        // A bucket of AIR means the fluid has no bucket item, the same as null.
        if (bucket == null || bucket == net.minecraft.world.item.Items.AIR) return false;
        // Millibuckets become buckets, with a minimum of 1 mb. For example, 250 mb gives 0.25 and
        // 0 mb gives 0.001.
        out.add(new FluidUse(bucket, Math.max(1, mb) / 1000.0));
        return true;
    }

    /** Words in numeric field names that mark a resource with no item price (flux, mana, ...). */
    private static final String[] UNPRICED_WORDS = {
            "flux", "mana", "essence", "aura", "soul", "starlight", "blood", "magic"};

    /**
     * Cached per class because only field names and types are read, never values. A numeric field,
     * primitive or boxed, whose name contains an UNPRICED_WORDS entry marks the recipe even when
     * its value is 0.
     */
    static boolean needsUnpricedResource(Object recipe) {
        return UNPRICED_CACHE.computeIfAbsent(recipe.getClass(), c -> {
            for (Field f : allFields(c)) {
                Class<?> t = f.getType();
                if (t != int.class && t != long.class && t != float.class
                        && t != double.class && !Number.class.isAssignableFrom(t)) continue;
                String n = f.getName().toLowerCase();
                for (String w : UNPRICED_WORDS)
                    if (n.contains(w)) return true;
            }
            return false;
        });
    }

    private static boolean looksLikeNonItemInput(Class<?> c) {
        String n = c.getSimpleName().toLowerCase();
        // Both a non-item word and an ingredient-like word are required, so a simple name
        // containing only "fluid" does not match.
        return (n.contains("fluid") || n.contains("chemical") || n.contains("gas") || n.contains("slurry"))
                && (n.contains("ingredient") || n.contains("stack") || n.contains("input"));
    }

    /** True if any field across the type hierarchy holds a fluid, chemical or gas input. */
    static boolean hasNonItemInputs(Object recipe) {
        // Cached per class and judged by declared types, so an empty fluid slot still marks the
        // recipe.
        return NON_ITEM_CACHE.computeIfAbsent(recipe.getClass(), c -> {
            for (Field f : fields(c)) {
                if (looksLikeNonItemInput(f.getType())) return true;
                // Collections of fluid/chemical stacks, invisible to the type-name check above.
                if (java.util.Collection.class.isAssignableFrom(f.getType())) {
                    String generic = f.getGenericType().getTypeName().toLowerCase();
                    if (generic.contains("fluid") || generic.contains("chemical") || generic.contains("gas"))
                        return true;
                }
            }
            return false;
        });
    }

    /** Expected count of {@code output} per craft from chance-weighted outputs, or -1 if none are found. */
    static double expectedOutput(Object recipe, Item output) {
        try {
            double[] sum = {0}; boolean[] found = {false};
            outputs(recipe, output, sum, found, 0, new java.util.IdentityHashMap<>());
            // found turns true for any chance-weighted stack, even one of another item. A zero sum
            // still gives -1.
            return found[0] && sum[0] > 0 ? sum[0] : -1;
        } catch (Throwable t) { return -1; }
    }

    /** Walk the recipe's output fields: each (stack at depth>0 + sibling chance float)
     *  adds count * chance; a stack at depth 0 is not counted. */
    private static void outputs(Object obj, Item output, double[] sum, boolean[] found,
                                int depth, Map<Object, Boolean> seen) {
        // The identity-based seen set stops cycles and keeps a shared object from being counted
        // twice.
        if (obj == null || depth > 3 || seen.put(obj, Boolean.TRUE) != null) return;
        // Collections and arrays pass through at the same depth as their owner.
        if (obj instanceof java.util.Collection<?> col) {
            for (Object o : col) outputs(o, output, sum, found, depth, seen);
            return;
        }
        if (obj instanceof Object[] arr) {
            for (Object o : arr) outputs(o, output, sum, found, depth, seen);
            return;
        }
        // Ingredients are inputs and JDK types hold no outputs, so neither is walked.
        if (obj.getClass().getName().startsWith("java.") || obj instanceof Ingredient) return;
        net.minecraft.world.item.ItemStack stack = null;
        Double chance = null;
        List<Object> nested = new ArrayList<>();
        // If an object has several ItemStack or chance fields, the last one read wins.
        for (Field f : allFields(obj.getClass())) {
            Object v;
            try { v = f.get(obj); } catch (Throwable t) { continue; }
            String name = f.getName().toLowerCase();
            if (v instanceof net.minecraft.world.item.ItemStack st) stack = st;
            else if ((v instanceof Float || v instanceof Double) && (name.contains("chance") || name.contains("probab")))
                chance = ((Number) v).doubleValue();
            else if (v instanceof java.util.Collection || v instanceof Object[]) {
                if (name.contains("result") || name.contains("output") || name.contains("product"))
                    nested.add(v); // only result-named lists hold outputs
            } else if (v != null && depth > 0 && !v.getClass().getName().startsWith("java.")
                    && (v.getClass().getSimpleName().toLowerCase().contains("output")
                        || v.getClass().getSimpleName().toLowerCase().contains("result")))
                nested.add(v); // an output/result object below the top level
        }
        // Only a stack with a sibling chance below the top level counts, so the recipe's own
        // top-level result is left out. The chance is clamped to [0, 1]: count 2 at chance 0.5
        // adds 1.0, and at chance 1.5 adds 2.
        if (depth > 0 && stack != null && chance != null) {
            found[0] = true;
            if (stack.getItem() == output)
                sum[0] += stack.getCount() * Math.max(0, Math.min(1, chance));
            // A counted output is a leaf, and its nested objects are not walked.
            return;
        }
        // Each step down raises depth, so output objects are followed at most three levels below
        // the recipe.
        for (Object n : nested) outputs(n, output, sum, found, depth + 1, seen);
    }

    /**
     * Per-recipe energy and time, read from positive numeric fields named like
     * energy (energy/power/fe/rf, or cost with fe) or time
     * (time/duration/tick/processing); the largest value of each is kept.
     *
     * @return {energy, time}, zero where not declared.
     */
    static double[] energyAndTime(Object recipe) {
        double energy = 0, time = 0;
        try {
            for (Field f : allFields(recipe.getClass())) {
                String n = f.getName().toLowerCase();
                Object v;
                try { v = f.get(recipe); } catch (Throwable t) { continue; }
                if (!(v instanceof Number num)) continue;
                double d = num.doubleValue();
                // Zero and negative values are treated as not declared.
                if (d <= 0) continue;
                // An energy name takes priority, so "energyPerTick" counts as energy, never as
                // time. "fe" and "rf" must be the whole field name.
                boolean isEnergy = n.contains("energy") || n.contains("power") || n.equals("fe") || n.equals("rf")
                        || (n.contains("cost") && n.contains("fe"));
                boolean isTime = n.contains("time") || n.contains("duration") || n.contains("tick") || n.contains("processing");
                if (isEnergy) energy = Math.max(energy, d);
                else if (isTime) time = Math.max(time, d);
            }
        } catch (Throwable ignored) { }
        return new double[]{energy, time};
    }

    private static final Map<Class<?>, Boolean> NON_ITEM_CACHE = new ConcurrentHashMap<>();

    private static final Map<Class<?>, Boolean> UNPRICED_CACHE = new ConcurrentHashMap<>();

    private static void scan(Object obj, List<ItemValuation.SizedSlot> out, int depth, Map<Object, Boolean> seen) {
        // Depth grows only through wrapper ingredients, going from accept into scan, and never
        // through collections or Optionals.
        if (obj == null || depth > MAX_DEPTH || seen.put(obj, Boolean.TRUE) != null) return;
        for (Field f : fields(obj.getClass())) {
            Object value;
            try {
                value = f.get(obj);
            } catch (Throwable t) {
                continue;
            }
            accept(value, out, depth, seen);
        }
    }

    private static void accept(Object value, List<ItemValuation.SizedSlot> out, int depth, Map<Object, Boolean> seen) {
        if (value == null) return;
        if (value instanceof Ingredient ing) {
            out.add(new ItemValuation.SizedSlot(ing, 1));
        } else if (value instanceof net.neoforged.neoforge.common.crafting.SizedIngredient sized) {
            out.add(new ItemValuation.SizedSlot(sized.ingredient(), sized.count()));
        } else if (value instanceof java.util.Optional<?> opt) {
            opt.ifPresent(v -> accept(v, out, depth, seen));
        } else if (value instanceof java.util.Collection<?> col) {
            for (Object o : col) accept(o, out, depth, seen);
        } else if (value instanceof Object[] arr) {
            for (Object o : arr) accept(o, out, depth, seen);
        } else if (looksLikeItemIngredient(value.getClass())) {
            // Wrapper objects: flatten to the underlying slots, then apply how
            // many items the wrapper consumes to slots that don't carry a count.
            List<ItemValuation.SizedSlot> inner = new ArrayList<>();
            // The wrapper is scanned one level deeper and shares the seen map, so a wrapper
            // reached again is skipped.
            scan(value, inner, depth + 1, seen);
            int n = wrapperCount(value);
            for (ItemValuation.SizedSlot sl : inner)
                out.add(n > 1 && sl.count() <= 1 ? new ItemValuation.SizedSlot(sl.ingredient(), n) : sl);
        }
    }

    /** A positive count/amount/size field on a wrapper ingredient, read up
     * its hierarchy and capped at 64; 1 if there is none. */
    private static int wrapperCount(Object wrapper) {
        // Subclass first, and the first positive matching field wins, capped at 64, so a count of
        // 128 gives 64. Non-numeric and non-positive values are passed over.
        for (Class<?> c = wrapper.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                String n = f.getName().toLowerCase();
                if (!(n.equals("count") || n.equals("amount") || n.equals("size")
                        || n.equals("stacksize"))) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(wrapper);
                    if (v instanceof Number num && num.intValue() > 0)
                        return Math.min(64, num.intValue());
                } catch (Throwable ignored) { }
            }
        }
        return 1;
    }

    /**
     * Is this ingredient an ITEM (scan and flatten) rather than a fluid,
     * chemical, gas or energy ingredient? Judged by the class's simple name.
     */
    private static boolean looksLikeItemIngredient(Class<?> c) {
        String n = c.getSimpleName().toLowerCase();
        // A class whose simple name lacks "ingredient" is never flattened, even if it holds items.
        return n.contains("ingredient") && !n.contains("fluid") && !n.contains("chemical")
                && !n.contains("gas") && !n.contains("energy");
    }

    /** The recipe's weight (never negative), or -1 if it declares none. */
    static int weight(Object recipe) {
        try {
            // WeightedEntry takes precedence. If reading it throws, the field named weight is
            // tried instead.
            if (recipe instanceof WeightedEntry we) return Math.max(0, we.getWeight().asInt());
        } catch (Throwable ignored) { }
        for (Field f : allFields(recipe.getClass())) {
            // The name is matched case-insensitively, and negative weights become 0.
            if (!f.getName().equalsIgnoreCase("weight")) continue;
            try {
                Object v = f.get(recipe);
                if (v instanceof Number n) return Math.max(0, n.intValue());
            } catch (Throwable ignored) { }
        }
        return -1;
    }

    /** Cached: a field set per recipe type, scanned thousands of times. */
    private static final Map<Class<?>, List<Field>> ALL_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Unlike fields(), this keeps primitive fields, which the numeric energy, time, weight and
     * chance reads need. Both stop at Object or any java.* superclass and drop fields that refuse
     * setAccessible.
     */
    private static java.util.List<Field> allFields(Class<?> type) {
        return ALL_FIELD_CACHE.computeIfAbsent(type, t -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = t; c != null && c != Object.class && !c.getName().startsWith("java."); c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                        try { f.setAccessible(true); list.add(f); } catch (Throwable ignored) { }
            return list;
        });
    }

    private static List<Field> fields(Class<?> type) {
        return FIELD_CACHE.computeIfAbsent(type, t -> {
            List<Field> found = new ArrayList<>();
            for (Class<?> c = t; c != null && c != Object.class && !c.getName().startsWith("java."); c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    try {
                        f.setAccessible(true);
                        found.add(f);
                    } catch (Throwable ignored) {
                        // Module boundaries can block reflection, skip that field.
                    }
                }
            }
            return found;
        });
    }
}
