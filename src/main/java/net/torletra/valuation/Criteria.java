/*
 * Scores one item by running an ordered list of small rules, each a lambda that reads a Ctx
 * snapshot of the item and either returns null or a Hit carrying a label, a level text and signed
 * points. The rules are registered by the static blocks in source order, and evaluate runs them in
 * that same order. Each hit is tagged with the concept its criterion id maps to in CONCEPT. Inside
 * each concept only the hit with the largest absolute points stays uncovered. The levels helper
 * turns a measured number into the highest threshold it reaches, and hardness reads a block's
 * destroy speed without a real world.
 */
package net.torletra.valuation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;

/**
 * The valuation rule collection: each criterion is a small rule that looks at one fact about
 * an item and says which way it pushes the value and by how much.
 *
 * <p>The set covers what an item IS (class + behavior), HOW it is obtained, what crafting it
 * requires, how rare and powerful it is, what it is used for, and where progression puts it.
 * Criteria are pure functions of the {@link Ctx}; new ones are appended in the static block below.
 */
final class Criteria {
    private Criteria() {}

    /** Everything a criterion may look at about one item (resolved once, shared by all rules). */
    record Ctx(
            net.minecraft.world.item.Item item, net.minecraft.world.item.ItemStack stack,
            net.minecraft.core.Holder<net.minecraft.world.item.Item> holder, String path,
            String ns, ItemClass cls, ItemClass.Stats s,
            net.minecraft.world.level.block.Block block, net.minecraft.world.level.block.state.BlockState state,
            java.util.List<Acquisition.Route> routes, boolean found, boolean crafted,
            int depth, int distinct, double outputCount, ItemValuation.Source source,
            boolean boss, int uses, int usesInValued,
            java.util.Set<String> tags, java.util.Set<String> dims,
            float hardness, java.util.Map<String, Double> facts, java.util.Set<String> needs) {

        /**
         * A key missing from the facts map reads as 0, so every fact-based rule below treats
         * "absent" the same as "zero" and skips itself.
         */
        double fact(String k) { Double v = facts.get(k); return v == null ? 0 : v; }
        boolean tag(String t) { return tags.contains(t); }
        /**
         * Linear scan over all tags; a prefix such as "c:ingots" matches every tag that starts
         * with it, for example "c:ingots/iron".
         */
        boolean tagPrefix(String p) { for (String t : tags) if (t.startsWith(p)) return true; return false; }

        boolean onlyFrom(Acquisition.Kind... kinds) {
            // Being found or crafted counts as another way to get the item, so either flag, or
            // having no routes at all, makes "only from" false.
            if (routes.isEmpty() || found || crafted) return false;
            for (Acquisition.Route r : routes) {
                boolean ok = false;
                // OR over the allowed kinds: the route passes if its kind equals any of them.
                for (Acquisition.Kind k : kinds) ok |= r.kind() == k;
                // One route of a kind outside the list is enough to fail; for example routes MOB
                // and CHEST checked with onlyFrom(MOB) return false at the CHEST route.
                if (!ok) return false;
            }
            return true;
        }
        boolean any(Acquisition.Kind k) {
            // True as soon as one route has the kind; an empty route list gives false.
            for (Acquisition.Route r : routes) if (r.kind() == k) return true;
            return false;
        }
        /** Only non-repeatable routes, and not found, crafted, mined or farmed. */
        boolean oneOffOnly() {
            if (found || crafted || source == ItemValuation.Source.MINED || source == ItemValuation.Source.FARM) return false;
            // With no routes and none of the disqualifying flags, this loop never runs and the
            // method returns true.
            for (Acquisition.Route r : routes) if (r.kind().repeatable()) return false;
            return true;
        }
    }

    /** A fired criterion. {@code concept} groups the criteria that state the same fact;
     *  {@code covered} marks a hit outweighed by a stronger one of its concept. */
    record Hit(String id, String level, double points, String concept, boolean covered) {
        /**
         * Defaults the concept to the id and leaves the hit uncovered; evaluate rebuilds every
         * returned hit with the criterion's own concept, so this default does not reach its
         * output.
         */
        Hit(String id, String level, double points) { this(id, level, points, id, false); }
        @Override public String toString() {
            // Formats with the ROOT locale so the sign and decimal point do not depend on the
            // system locale; an empty level is dropped, giving for example "rarity rare +3.0" or
            // "fire-proof +1.0 (covered)".
            return id + (level.isEmpty() ? "" : " " + level) + String.format(java.util.Locale.ROOT, " %+.1f", points)
                    + (covered ? " (covered)" : "");
        }
    }

    /** Several criteria that describe the same underlying property share one concept. Each family
     *  below states one fact several different ways; only its strongest member stays uncovered,
     *  the rest keep firing but are marked covered. */
    private static final java.util.Map<String, String> CONCEPT = new java.util.HashMap<>();
    static {
        // Family members are criterion ids, the first argument's siblings in add, not the display
        // labels passed to hit; an id missing from these lists forms its own one-member concept.
        concept("boss", "boss_only", "boss_drop", "bosses_tag", "boss_input");
        // An item gets at most one of the Nether, End and modded-dimension hits uncovered,
        // whichever has the largest points.
        concept("dimension", "nether", "end", "modded_dimension");
        // Several of these rules also call oneOffOnly, so they tend to fire together; only the
        // strongest, for example one_off_only at 2.0 over archaeology at 1.0, stays uncovered.
        concept("one-off finds", "one_off_only", "archaeology", "fishing_treasure", "structure_rarity", "unobtainable");
        concept("progression", "quest_level", "advancement", "tier_word", "key_ingredient");
        // Mixes negative rules in one family; with renewable at -1.5 and staple at -0.3 both
        // firing, renewable stays uncovered because its absolute value is larger.
        concept("renewable", "renewable", "natural_common", "staple", "mass_made", "many_ways", "trade_level");
        // The flower tag rule scores -4.0, so when it fires it outweighs plant, growable, seed and
        // crop here.
        concept("plant", "plant", "growable", "flower", "seed", "crop");
        concept("block shape", "full_block", "decoration", "slab_stair");
        concept("material", "gem", "ingot", "nugget", "dust", "raw_material", "storage_block");
        concept("machine", "machine", "block_entity", "crafting_station", "multiblock", "machine_made");
        concept("storage", "storage", "item_container");
        concept("light", "light", "light_item");
        concept("flight", "glider", "wearable", "special_function");
        concept("collectible", "music", "banner_pattern", "sherd", "head", "trophy");
        concept("energy", "energy", "fluid", "recipe_energy");
        concept("lore", "lore_words", "colored_name");
        concept("damage", "attack_damage", "dps");
        // These rules read the needs set; at most one of them stays uncovered, so an item needing
        // both silk touch and a special kill keeps only the 2.0 hit.
        concept("obtaining", "needs_silk", "needs_shears", "player_kill", "special_kill", "weather");
        concept("uniqueness", "one_of_a_kind", "unstackable");
    }

    /**
     * Uses put, so if an id were listed under two concepts the later call would decide its
     * concept.
     */
    private static void concept(String name, String... ids) { for (String id : ids) CONCEPT.put(id, name); }

    /**
     * Falls back to the id itself, which keeps unlisted criteria from ever covering each other.
     */
    private static String conceptOf(String id) { return CONCEPT.getOrDefault(id, id); }

    /**
     * The id is the key used for concept lookup; the group string is stored beside it.
     */
    private record Criterion(String id, String group, Eval eval) {}
    /**
     * Returning null means the criterion did not fire for this item.
     */
    @FunctionalInterface private interface Eval { Hit eval(Ctx c); }
    /**
     * Registration order is evaluation order and also the order of the returned hits.
     */
    private static final List<Criterion> LIST = new ArrayList<>();

    /**
     * Must only be called after LIST is initialised; the criteria static block sits below LIST's
     * declaration so that add never sees a null list.
     */
    private static void add(String group, String id, Eval e) { LIST.add(new Criterion(id, group, e)); }
    private static Hit hit(String id, String level, double points) { return new Hit(id, level, points); }

    /** Threshold sugar: highest satisfied level wins (thresholds ascending). */
    private static Hit levels(String id, double value, double[] thresholds, double[] points, String[] names) {
        // -1 means no threshold reached, which makes levels return null rather than a zero-point
        // hit.
        int lvl = -1;
        // Keeps overwriting with later indices, so with ascending thresholds the highest satisfied
        // one wins; value 7 against {4, 6, 9} ends with index 1.
        for (int i = 0; i < thresholds.length; i++) if (value >= thresholds[i]) lvl = i;
        // The names and points arrays are indexed with the same position as thresholds, so all
        // three must have equal length.
        return lvl < 0 ? null : hit(id, names[lvl], points[lvl]);
    }

    /**
     * Number of registered criteria once the static blocks have run.
     */
    public static int count() { return LIST.size(); }

    /** Run every criterion against the context and mark hits covered by a stronger one of the same concept. */
    static List<Hit> evaluate(Ctx c) {
        // Collects hits in registration order; this order decides ties in the covering step below.
        List<Hit> out = new ArrayList<>();
        for (Criterion cr : LIST) {
            // Each rule runs in its own try, so a rule that throws, including an array mismatch
            // inside levels, only loses its own hit.
            try {
                Hit h = cr.eval.eval(c);
                // The concept comes from the criterion id, not from the hit's label, which is why
                // display labels such as "mob drop" may differ from the ids listed in CONCEPT.
                if (h != null) out.add(new Hit(h.id(), h.level(), h.points(), conceptOf(cr.id), false));
            } catch (Throwable ignored) {
                // a criterion must never take valuation down
            }
        }
        // Within each concept only the strongest hit (by absolute points) stays uncovered;
        // the others are kept but marked covered.
        java.util.Map<String, Integer> strongest = new java.util.HashMap<>();
        // First pass records, for each concept, the index of the hit with the largest absolute
        // points.
        for (int i = 0; i < out.size(); i++) {
            Hit h = out.get(i);
            Integer j = strongest.get(h.concept());
            // Strict comparison keeps the earliest registered hit on a tie; for example two 1.0
            // hits in one concept leave the first one uncovered.
            if (j == null || Math.abs(h.points()) > Math.abs(out.get(j).points())) strongest.put(h.concept(), i);
        }
        // Second pass rebuilds every hit that is not its concept's recorded index with covered set
        // to true; points are kept unchanged.
        for (int i = 0; i < out.size(); i++) {
            Hit h = out.get(i);
            // The stored Integer is unboxed for the comparison with i; every concept was put in
            // the first pass, so the lookup here is never null.
            if (strongest.get(h.concept()) != i) out.set(i, new Hit(h.id(), h.level(), h.points(), h.concept(), true));
        }
        // Covered hits stay in the list, so callers must check covered themselves if they want
        // only one hit per concept.
        return out;
    }

    /**
     * Asks for the destroy speed against an empty block getter at the origin, so blocks whose
     * hardness depends on their surroundings are read as if alone.
     */
    static float hardness(net.minecraft.world.level.block.state.BlockState s) {
        // Any throwable returns 0, which the hardness rule treats as below its lowest threshold
        // and skips.
        try { return s.getDestroySpeed(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, net.minecraft.core.BlockPos.ZERO); }
        catch (Throwable t) { return 0; }
    }

    // ===================== The criteria ===========================================
    // Each block appends criteria for one system. Keep bodies tiny and pure.
    static {
        // ---------- Acquisition routes ----------
        add("acquisition", "renewable", c -> c.any(Acquisition.Kind.FARM) && !c.crafted ? hit("renewable", "farmed", -1.5) : null);
        // Scores 0.0, so it only records that every route is a mob drop from a non-boss mob.
        add("acquisition", "mob_farmable", c -> c.onlyFrom(Acquisition.Kind.MOB) && !c.boss ? hit("mob drop", "", 0.0) : null);
        // With the boss flag set, this and boss_drop split on onlyFrom(MOB), so exactly one of the
        // two fires.
        add("acquisition", "boss_only", c -> c.boss && c.onlyFrom(Acquisition.Kind.MOB) ? hit("boss drop only", "", 4.0) : null);
        // Fires for a boss item that also has some non-mob route, or is found or crafted, since
        // any of those makes onlyFrom(MOB) false.
        add("acquisition", "boss_drop", c -> c.boss && !c.onlyFrom(Acquisition.Kind.MOB) ? hit("boss drop", "", 2.0) : null);
        // Requires every route to be one of these four kinds and the item to be neither found nor
        // crafted.
        add("acquisition", "one_off_only", c -> c.onlyFrom(Acquisition.Kind.CHEST, Acquisition.Kind.ARCHAEOLOGY,
                Acquisition.Kind.STRUCTURE, Acquisition.Kind.OTHER) ? hit("only found in structures", "", 2.0) : null);
        // Needs at least one archaeology route plus oneOffOnly, so a single repeatable route
        // elsewhere blocks it.
        add("acquisition", "archaeology", c -> c.any(Acquisition.Kind.ARCHAEOLOGY) && c.oneOffOnly() ? hit("archaeology", "", 1.0) : null);
        // Matches a fishing route whose source text contains "treasure"; crafted items and items
        // with source MINED or RECIPE are excluded.
        add("acquisition", "fishing_treasure", c -> c.routes.stream().anyMatch(r -> r.kind() == Acquisition.Kind.FISHING
                && r.source().contains("treasure")) && !c.crafted && c.source != ItemValuation.Source.MINED
                && c.source != ItemValuation.Source.RECIPE ? hit("fishing treasure", "", 1.0) : null);
        // Only for LOOT-sourced items that are neither crafted nor found but have a barter route.
        add("acquisition", "bartered", c -> c.any(Acquisition.Kind.BARTER) && !c.crafted && !c.found
                && c.source == ItemValuation.Source.LOOT ? hit("bartered", "", 0.5) : null);
        // An item whose dimension set also holds the overworld gets no Nether hit.
        add("acquisition", "nether", c -> c.dims.contains("minecraft:the_nether") && !c.dims.contains("minecraft:overworld")
                ? hit("from the Nether", "", 1.0) : null);
        add("acquisition", "end", c -> c.dims.contains("minecraft:the_end") && !c.dims.contains("minecraft:overworld")
                ? hit("from the End", "", 2.0) : null);
        // The anyMatch is needed because allMatch on an empty dimension set is true; together they
        // mean at least one dimension and none in the minecraft namespace.
        add("acquisition", "modded_dimension", c -> c.dims.stream().anyMatch(d -> !d.startsWith("minecraft:"))
                && c.dims.stream().allMatch(d -> !d.startsWith("minecraft:")) ? hit("from a modded dimension", "", 2.0) : null);
        add("acquisition", "rare_drop", c -> {
            // Starts at 0 so items without mob or chest routes fall into the best <= 0 exit below.
            double best = 0;
            for (Acquisition.Route r : c.routes) {
                if (r.kind() != Acquisition.Kind.MOB && r.kind() != Acquisition.Kind.CHEST) continue;
                // Takes the most generous mob or chest route, so one common source hides a rare
                // one.
                best = Math.max(best, r.yield());
            }
            // A yield of 1 or more gives odds of 0 or below and no level, so only yields below 1
            // can score.
            if (c.crafted || c.found || best <= 0) return null;
            double odds = -Math.log10(best); // 10% -> 1, 1% -> 2, 0.1% -> 3
            // Worked case: best yield 0.005 gives odds 2.30, which reaches threshold 2 but not 3,
            // so the hit is "<1%" for 1.5 points.
            return levels("drop chance", odds, new double[]{1, 2, 3}, new double[]{0.5, 1.5, 3.0},
                    new String[]{"<10%", "<1%", "<0.1%"});
        });
        add("acquisition", "pickaxe_tier", c -> {
            Block b = c.block;
            if (b == null) return null;
            int tier = Acquisition.toolTier(b);
            // Tiers 0 and 1 are below the first threshold and score nothing; tier 4 gives
            // "netherite" for 2.0.
            return levels("needs a pickaxe", tier, new double[]{2, 3, 4, 5},
                    new double[]{0.5, 1.0, 2.0, 3.0}, new String[]{"iron", "diamond", "netherite", "beyond netherite"});
        });
        // Shares the renewable concept, so a farmed building block keeps the -1.5 farming hit and
        // this -0.5 is covered.
        add("acquisition", "natural_common", c -> c.found && c.block != null
                && !Worldgen.isOre(c.block) && c.cls == ItemClass.BUILDING_BLOCK ? hit("common natural block", "", -0.5) : null);
        add("acquisition", "ore", c -> c.block != null && Worldgen.isOre(c.block) ? hit("ore", "", 0.5) : null);
        // No routes, not found and not crafted; oneOffOnly would also be true for such an item.
        add("acquisition", "unobtainable", c -> c.routes.isEmpty() && !c.found && !c.crafted
                ? hit("no known way to get it", "", 1.0) : null);

        // ---------- Crafting complexity ----------
        add("crafting", "depth", c -> c.depth < 2 ? null
                : levels("crafting steps", c.depth, new double[]{2, 4, 6, 9},
                new double[]{0.5, 1.0, 1.5, 2.5}, new String[]{"2+", "4+", "6+", "9+"}));
        // Example: 7 distinct ingredients reach 6 but not 9, giving "6+" for 0.6.
        add("crafting", "ingredients", c -> c.distinct < 4 ? null
                : levels("different ingredients", c.distinct, new double[]{4, 6, 9},
                new double[]{0.3, 0.6, 1.0}, new String[]{"4+", "6+", "9+"}));
        // The level text truncates the batch size, so 4.0 prints as "4 at a time".
        add("crafting", "mass_made", c -> c.crafted && c.outputCount >= 4
                ? hit("made in batches", (int) c.outputCount + " at a time", -0.3) : null);
        // Reads only the path prefix and the RECIPE source, so any recipe item whose path starts
        // with "netherite_" counts.
        add("crafting", "smithing", c -> c.source == ItemValuation.Source.RECIPE
                && c.path.startsWith("netherite_") ? hit("smithing upgrade", "", 0.5) : null);
        // Needs at least one crafting step and the exact tag "c:netherite", not a prefix match.
        add("crafting", "uses_template", c -> c.crafted && c.depth >= 1 && c.tag("c:netherite")
                ? hit("netherite", "", 0.5) : null);

        // ---------- Rarity / intrinsics ----------
        add("rarity", "rarity", c -> switch (c.stack.getRarity()) {
            // Common rarity gives no hit rather than a zero-point one.
            case COMMON -> null;
            case UNCOMMON -> hit("rarity", "uncommon", 1.5);
            case RARE -> hit("rarity", "rare", 3.0);
            // The default arm covers EPIC and any other rarity value.
            default -> hit("rarity", "epic", 6.0);
        });
        add("rarity", "glint", c -> c.stack.hasFoil() ? hit("enchantment glint", "", 1.5) : null);
        add("rarity", "fire_resistant", c -> c.stack.has(net.minecraft.core.component.DataComponents.FIRE_RESISTANT)
                ? hit("fire-proof", "", 1.0) : null);
        // Gear classes are excluded, so a one-item stack only counts for other items such as
        // collectibles.
        add("rarity", "unstackable", c -> c.stack.getMaxStackSize() == 1 && c.cls != ItemClass.TOOL
                && c.cls != ItemClass.WEAPON && c.cls != ItemClass.ARMOR && c.cls != ItemClass.RANGED_WEAPON
                ? hit("doesn't stack", "", 1.0) : null);
        // Covers max stack sizes 2 through 16; size 1 is left to the unstackable rule.
        add("rarity", "small_stacks", c -> c.stack.getMaxStackSize() > 1 && c.stack.getMaxStackSize() <= 16
                ? hit("stacks to " + c.stack.getMaxStackSize(), "", 0.5) : null);
        // With no routes the noneMatch is true, so an unobtainable single-stack item also fires
        // this.
        add("rarity", "one_of_a_kind", c -> !c.crafted && !c.found && c.stack.getMaxStackSize() == 1
                && c.routes.stream().noneMatch(r -> r.kind().repeatable()) ? hit("one of a kind", "", 1.0) : null);

        // ---------- Combat ----------
        add("combat", "attack_damage", c -> {
            // A zero or negative attack damage value means no melee rule in this group fires
            // except those that test it differently.
            if (c.s.attackDamage() <= 0) return null;
            // Adds 1 before comparing, so a value of 5 is tested as 6 and gives "6+ (iron)" for
            // 0.5.
            return levels("attack damage", 1 + c.s.attackDamage(), new double[]{4, 6, 7, 8, 9, 11, 14},
                    new double[]{0.0, 0.5, 1.0, 1.5, 2.5, 3.5, 5.0},
                    new String[]{"4+", "6+ (iron)", "7+ (diamond)", "8+ (netherite)", "9+", "11+", "14+"});
        });
        // Adds 4 to the attack speed value; -2.4 gives 1.6, which just reaches the fast-swing
        // cut-off.
        add("combat", "attack_speed", c -> c.s.attackDamage() > 0 && 4 + c.s.attackSpeed() >= 1.6
                ? hit("fast swing", "", 0.3) : null);
        // Unlike the attack damage rule this compares the raw value with 8, without adding 1.
        add("combat", "heavy_hitter", c -> c.s.attackDamage() >= 8 && 4 + c.s.attackSpeed() <= 1.0
                ? hit("heavy hitter", "", 0.5) : null);
        add("combat", "armor", c -> {
            if (c.s.armor() <= 0) return null;
            // Example: armor 7 reaches 6 but not 8, giving "6+" for 1.5.
            return levels("armor", c.s.armor(), new double[]{1, 3, 5, 6, 8, 10},
                    new double[]{0.0, 0.5, 1.0, 1.5, 2.0, 3.0}, new String[]{"1+", "3+", "5+", "6+", "8+", "10+"});
        });
        // The 0.1 threshold catches any positive toughness below 2 as "some".
        add("combat", "toughness", c -> c.s.toughness() <= 0 ? null
                : levels("armor toughness", c.s.toughness(), new double[]{0.1, 2, 3, 4},
                new double[]{0.5, 1.0, 2.0, 3.0}, new String[]{"some", "2+ (diamond)", "3+ (netherite)", "4+"}));
        // Any positive knockback resistance scores the same 1.5, whatever its size.
        add("combat", "knockback_resistance", c -> c.s.knockbackResistance() > 0
                ? hit("knockback resistance", "", 1.5) : null);
        // One point per extra modifier, capped at 5, so 7 modifiers score 5.0 with level "7".
        add("combat", "extra_effects", c -> c.s.otherModifiers() <= 0 ? null
                : hit("extra effects when worn/held", "" + c.s.otherModifiers(), Math.min(5, c.s.otherModifiers() * 1.0)));
        add("combat", "ranged", c -> c.cls == ItemClass.RANGED_WEAPON ? hit("ranged weapon", "", 0.5) : null);
        add("combat", "shield", c -> c.cls == ItemClass.SHIELD ? hit("blocks attacks", "", 0.5) : null);
        add("combat", "ammo", c -> c.cls == ItemClass.AMMO ? hit("ammunition", "", -0.5) : null);
        add("combat", "durability", c -> {
            if (c.s.durability() <= 0) return null;
            // Example: 1561 reaches 1500 but not 2000, giving "1500+ (diamond)" for 1.0; anything
            // from 1 to 249 is "fragile" at -0.5.
            return levels("durability", c.s.durability(), new double[]{1, 250, 500, 1500, 2000, 3000, 6000},
                    new double[]{-0.5, 0.0, 0.5, 1.0, 1.5, 2.5, 4.0},
                    new String[]{"fragile", "250+", "500+", "1500+ (diamond)", "2000+ (netherite)", "3000+", "6000+"});
        });
        add("combat", "enchantable", c -> {
            // Asks the item with its stack, so stack-dependent enchantability is respected.
            int e = c.item.getEnchantmentValue(c.stack);
            if (e <= 0) return null;
            // Example: 15 reaches the third threshold, giving "15+" for 0.6.
            return levels("enchantability", e, new double[]{1, 10, 15, 22},
                    new double[]{0.0, 0.3, 0.6, 1.0}, new String[]{"low", "10+", "15+", "22+ (gold-like)"});
        });

        // ---------- Tools ----------
        add("tools", "mining_tier", c -> {
            int t = c.s.miningTier();
            if (t <= 0) return null;
            // Example: mining tier 3 gives "diamond ores" for 1.5.
            return levels("mines", t, new double[]{1, 2, 3, 4},
                    new double[]{0.0, 0.5, 1.5, 2.5}, new String[]{"stone", "iron ores", "diamond ores", "obsidian"});
        });
        // Speeds at or below 1 are skipped; 8 reaches the third threshold for 0.6.
        add("tools", "mining_speed", c -> c.s.miningSpeed() <= 1f ? null
                : levels("mining speed", c.s.miningSpeed(), new double[]{2, 6, 8, 9, 12, 16},
                new double[]{0.0, 0.3, 0.6, 1.0, 1.5, 2.5}, new String[]{"2+", "6+ (iron)", "8+ (diamond)", "9+ (netherite)", "12+", "16+"}));
        add("tools", "multi_tool", c -> {
            var tool = c.stack.get(net.minecraft.core.component.DataComponents.TOOL);
            // Three or more rules in the TOOL component count as several tools in one.
            return tool != null && tool.rules().size() >= 3 ? hit("several tools in one", "", 1.5) : null;
        });
        // A TOOL-class item with no mining tier and no speed above 1.
        add("tools", "utility_tool", c -> c.cls == ItemClass.TOOL && c.s.miningTier() == 0 && c.s.miningSpeed() <= 1f
                ? hit("utility tool", "", 0.3) : null);

        // ---------- Blocks ----------
        add("blocks", "hardness", c -> {
            // A negative hardness, as unbreakable blocks report, skips this rule.
            if (c.block == null || c.hardness < 0) return null;
            // Example: hardness 50 gives "50+ (obsidian)" for 2.0; a value from 0 to under 3 gives
            // nothing.
            return levels("hardness", c.hardness, new double[]{3, 5, 25, 50},
                    new double[]{0.2, 0.4, 1.0, 2.0}, new String[]{"3+", "5+", "25+", "50+ (obsidian)"});
        });
        // Reads the block's explosion resistance directly, not the state's.
        add("blocks", "blast_resistant", c -> c.block != null && c.block.getExplosionResistance() >= 1200
                ? hit("blast-proof", "", 1.5) : null);
        add("blocks", "light", c -> {
            if (c.state == null) return null;
            int l = c.state.getLightEmission();
            // Example: emission 12 reaches 10 but not 15, giving "10+" for 0.5.
            return l <= 0 ? null : levels("gives light", l, new double[]{1, 10, 15},
                    new double[]{0.2, 0.5, 0.8}, new String[]{"dim", "10+", "15"});
        });
        // Any block implementing EntityBlock counts, including chests and machines, and it shares
        // the machine concept.
        add("blocks", "block_entity", c -> c.block instanceof net.minecraft.world.level.block.EntityBlock
                ? hit("has a block entity", "", 0.5) : null);
        // Largest fixed bonus in the machine concept at 2.5, so it covers block_entity and
        // machine_made when both fire.
        add("blocks", "machine", c -> c.cls == ItemClass.MACHINE ? hit("machine", "", 2.5) : null);
        add("blocks", "storage", c -> {
            if (c.cls != ItemClass.STORAGE) return null;
            int slots = 0;
            // Builds a throwaway block entity at the origin only to read its slot count; any
            // failure leaves slots at 0.
            try {
                if (c.block instanceof net.minecraft.world.level.block.EntityBlock eb) {
                    var be = eb.newBlockEntity(net.minecraft.core.BlockPos.ZERO, c.state);
                    if (be instanceof net.minecraft.world.Container ct) slots = ct.getContainerSize();
                }
            } catch (Throwable ignored) {}
            // Max with 1 keeps the rule firing at "some" for 0.5 even when no slot count could be
            // read; a 27-slot container gives 1.0.
            return levels("storage", Math.max(1, slots), new double[]{1, 27, 54, 100},
                    new double[]{0.5, 1.0, 2.0, 3.0}, new String[]{"some", "27+ slots", "54+ slots", "100+ slots"});
        });
        add("blocks", "redstone", c -> c.cls == ItemClass.REDSTONE ? hit("redstone component", "", 0.5) : null);
        // Null state means the item has no block, so the check is skipped.
        add("blocks", "signal_source", c -> c.state != null && c.state.isSignalSource()
                ? hit("makes a signal", "", 0.3) : null);
        // Fires for every BUILDING_BLOCK item and shares the block shape concept with decoration
        // and slab_stair.
        add("blocks", "full_block", c -> c.cls == ItemClass.BUILDING_BLOCK ? hit("building block", "", -0.3) : null);
        add("blocks", "decoration", c -> c.cls == ItemClass.DECORATION ? hit("decoration", "", -0.3) : null);
        // Exact tag match, not a prefix match.
        add("blocks", "beacon_base", c -> c.tag("minecraft:beacon_base_blocks") ? hit("powers a beacon", "", 1.0) : null);
        add("blocks", "gravity", c -> c.block instanceof net.minecraft.world.level.block.FallingBlock
                ? hit("falls", "", -0.2) : null);
        // BushBlock, BonemealableBlock and the plant tags can fire together; only the strongest in
        // the plant concept stays uncovered.
        add("blocks", "plant", c -> c.block instanceof net.minecraft.world.level.block.BushBlock
                ? hit("plant", "", -0.3) : null);
        add("blocks", "growable", c -> c.block instanceof net.minecraft.world.level.block.BonemealableBlock
                ? hit("grows", "", -0.3) : null);
        // Zero points; it only records that the block can hold water.
        add("blocks", "liquid_holder", c -> c.block instanceof net.minecraft.world.level.block.SimpleWaterloggedBlock
                ? hit("waterloggable", "", 0.0) : null);
        // Limited to building blocks whose state does not occlude.
        add("blocks", "transparent", c -> c.state != null && !c.state.canOcclude()
                && c.cls == ItemClass.BUILDING_BLOCK ? hit("see-through", "", 0.1) : null);
        add("blocks", "slab_stair", c -> c.block instanceof net.minecraft.world.level.block.SlabBlock
                || c.block instanceof net.minecraft.world.level.block.StairBlock ? hit("shaped block", "", -0.2) : null);
        // Any of doors, trapdoors or fence gates.
        add("blocks", "door_gate", c -> c.block instanceof net.minecraft.world.level.block.DoorBlock
                || c.block instanceof net.minecraft.world.level.block.TrapDoorBlock
                || c.block instanceof net.minecraft.world.level.block.FenceGateBlock ? hit("opens", "", 0.2) : null);
        add("blocks", "bed", c -> c.block instanceof net.minecraft.world.level.block.BedBlock
                ? hit("sets spawn", "", 0.5) : null);
        // A CraftingTableBlock, or a MACHINE-class item whose path contains "table".
        add("blocks", "crafting_station", c -> c.block instanceof net.minecraft.world.level.block.CraftingTableBlock
                || (c.path.contains("table") && c.cls == ItemClass.MACHINE) ? hit("workstation", "", 0.5) : null);
        // Pure path check, so any item path containing "portal" scores 2.0.
        add("blocks", "portal", c -> c.path.contains("portal") ? hit("portal", "", 2.0) : null);
        // One of the highest fixed bonuses, equal to epic rarity.
        add("blocks", "spawner", c -> c.block instanceof net.minecraft.world.level.block.SpawnerBlock
                ? hit("spawns mobs", "", 6.0) : null);

        // ---------- Food & consumables ----------
        add("food", "nutrition", c -> {
            // Each food rule reads the FOOD component afresh; items without it skip all of them.
            var f = c.stack.get(net.minecraft.core.component.DataComponents.FOOD);
            if (f == null) return null;
            // Example: nutrition 8 gives "8+ (steak)" for 0.6; nutrition 0 gives nothing.
            return levels("nutrition", f.nutrition(), new double[]{1, 4, 6, 8, 10},
                    new double[]{0.0, 0.2, 0.4, 0.6, 1.0}, new String[]{"snack", "4+", "6+", "8+ (steak)", "10+"});
        });
        add("food", "saturation", c -> {
            var f = c.stack.get(net.minecraft.core.component.DataComponents.FOOD);
            if (f == null) return null;
            // Example: saturation 12.8 reaches 10 but not 14, giving "10+" for 0.5.
            return levels("saturation", f.saturation(), new double[]{6, 10, 14},
                    new double[]{0.2, 0.5, 1.0}, new String[]{"6+", "10+", "14+"});
        });
        add("food", "food_effects", c -> {
            var f = c.stack.get(net.minecraft.core.component.DataComponents.FOOD);
            // Food with an empty effect list gives no hit rather than a zero-point one.
            if (f == null || f.effects().isEmpty()) return null;
            int good = 0, bad = 0;
            for (var pe : f.effects()) {
                // Effects count as good only if their effect type reports beneficial; all others
                // count as bad.
                if (pe.effect().getEffect().value().isBeneficial()) { good++; }
                else { bad++; }
            }
            // Good effects give 1.5 each up to 6, each bad one takes 0.5; one good and two bad
            // give 1.5 - 1.0 = 0.5.
            return hit("effects when eaten", good + " good, " + bad + " bad", Math.min(6, good * 1.5) - bad * 0.5);
        });
        add("food", "always_edible", c -> {
            var f = c.stack.get(net.minecraft.core.component.DataComponents.FOOD);
            return f != null && f.canAlwaysEat() ? hit("edible when full", "", 1.0) : null;
        });
        add("food", "fast_food", c -> {
            var f = c.stack.get(net.minecraft.core.component.DataComponents.FOOD);
            // Eating time below 1.2 seconds counts as fast.
            return f != null && f.eatSeconds() < 1.2f ? hit("eaten fast", "", 0.3) : null;
        });
        // Uses the CONSUMABLE class only; potion effects are scored separately below.
        add("food", "drink", c -> c.cls == ItemClass.CONSUMABLE ? hit("drink/potion", "", 0.5) : null);
        add("food", "potion_effects", c -> {
            var p = c.stack.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
            if (p == null) return null;
            int n = 0;
            // Counts entries by iterating because only an iterable is used here.
            for (var e : p.getAllEffects()) n++;
            // One point per effect, capped at 4.
            return n <= 0 ? null : hit("potion effects", "" + n, Math.min(4, n * 1.0));
        });

        // ---------- Utility & function ----------
        add("function", "energy", c -> {
            try {
                // Capability lookup is wrapped so a failing provider gives no hit instead of
                // reaching evaluate's catch.
                return c.stack.getCapability(net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.ITEM) != null
                        ? hit("stores energy", "", 2.0) : null;
            } catch (Throwable t) { return null; }
        });
        add("function", "fluid", c -> {
            try {
                // Bucket items are excluded even when they expose a fluid handler.
                return c.stack.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.ITEM) != null
                        && !(c.item instanceof net.minecraft.world.item.BucketItem) ? hit("holds fluid", "", 1.5) : null;
            } catch (Throwable t) { return null; }
        });
        // Any of the CONTAINER component, a bundle, or "backpack" in the path.
        add("function", "item_container", c -> c.stack.get(net.minecraft.core.component.DataComponents.CONTAINER) != null
                || c.item instanceof net.minecraft.world.item.BundleItem
                || c.path.contains("backpack") ? hit("carries items", "", 1.5) : null);
        add("function", "accessory", c -> c.cls == ItemClass.ACCESSORY ? hit("accessory slot item", "", 2.0) : null);
        add("function", "vehicle", c -> c.cls == ItemClass.VEHICLE ? hit("vehicle", "", 0.5) : null);
        add("function", "music", c -> c.stack.get(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE) != null
                ? hit("music disc", "", 3.0) : null);
        add("function", "banner_pattern", c -> c.item instanceof net.minecraft.world.item.BannerPatternItem
                ? hit("banner pattern", "", 2.0) : null);
        add("function", "sherd", c -> c.path.contains("pottery_sherd") ? hit("pottery sherd", "", 1.5) : null);
        add("function", "template", c -> c.item instanceof net.minecraft.world.item.SmithingTemplateItem
                ? hit("smithing template", "", 4.0) : null);
        // The underscores keep words like "monkey" or "keystone" out: "dungeon_key" and "key_ring"
        // fire, "keystone" does not.
        add("function", "key", c -> c.path.endsWith("_key") || c.path.startsWith("key_") || c.path.contains("_key_") ? hit("key", "", 2.0) : null);
        // Path suffix only, so any "_head" or "_skull" item counts.
        add("function", "head", c -> c.path.endsWith("_head") || c.path.endsWith("_skull")
                ? hit("mob head", "", 2.0) : null);
        add("function", "trophy", c -> c.path.contains("trophy") || c.path.contains("relic")
                || c.path.contains("artifact") ? hit("trophy", "", 3.0) : null);
        add("function", "totem", c -> c.path.contains("totem") ? hit("life-saver", "", 4.0) : null);
        // Equipable items with no armor value, elytra excluded because the glider rule scores
        // them.
        add("function", "wearable", c -> c.item instanceof net.minecraft.world.item.Equipable
                && c.s.armor() <= 0 && !(c.item instanceof net.minecraft.world.item.ElytraItem)
                ? hit("wearable", "", 1.0) : null);
        // Highest fixed bonus in the flight concept, so it covers wearable and special_function.
        add("function", "glider", c -> c.item instanceof net.minecraft.world.item.ElytraItem
                ? hit("lets you fly", "", 6.0) : null);
        add("function", "spawn_egg", c -> c.item instanceof net.minecraft.world.item.SpawnEggItem
                ? hit("spawns a mob", "", 3.0) : null);
        add("function", "throwable", c -> c.item instanceof net.minecraft.world.item.ProjectileItem
                ? hit("throwable", "", 0.2) : null);
        add("function", "placeable_entity", c -> c.item instanceof net.minecraft.world.item.HangingEntityItem
                || c.item instanceof net.minecraft.world.item.ArmorStandItem ? hit("places an entity", "", 0.2) : null);
        add("function", "fuel", c -> {
            // Passes null for the recipe type.
            int burn = c.stack.getBurnTime(null);
            // Example: burn time 1600 reaches the second threshold, giving "8+ items (coal)" for
            // 0.2; 300 gives "burns" for 0.0.
            return burn <= 0 ? null : levels("fuel", burn, new double[]{1, 1600, 16000},
                    new double[]{0.0, 0.2, 0.5}, new String[]{"burns", "8+ items (coal)", "100+ items"});
        });
        // Identity check against the one vanilla enchanted book item.
        add("function", "enchanted_book", c -> c.item == net.minecraft.world.item.Items.ENCHANTED_BOOK
                ? hit("enchanting", "", 1.0) : null);
        add("function", "map", c -> c.item instanceof net.minecraft.world.item.MapItem
                || c.item instanceof net.minecraft.world.item.EmptyMapItem ? hit("map", "", 0.3) : null);
        add("function", "compass", c -> c.item instanceof net.minecraft.world.item.CompassItem
                ? hit("navigation", "", 0.5) : null);
        add("function", "dye", c -> c.cls == ItemClass.DYE ? hit("dye", "", -0.3) : null);
        add("function", "light_item", c -> c.cls == ItemClass.LIGHT ? hit("light source", "", 0.2) : null);

        // ---------- Material / item form (from tags) ----------
        add("tags", "gem", c -> c.tagPrefix("c:gems") ? hit("gem", "", 1.0) : null);
        // Prefix match, so any "c:ingots/..." tag fires it.
        add("tags", "ingot", c -> c.tagPrefix("c:ingots") ? hit("ingot", "", 0.3) : null);
        add("tags", "nugget", c -> c.tagPrefix("c:nuggets") ? hit("nugget", "", -0.5) : null);
        add("tags", "dust", c -> c.tagPrefix("c:dusts") ? hit("dust", "", -0.3) : null);
        // Zero points; it only marks raw ore items.
        add("tags", "raw_material", c -> c.tagPrefix("c:raw_materials") ? hit("raw ore", "", 0.0) : null);
        add("tags", "storage_block", c -> c.tagPrefix("c:storage_blocks") ? hit("storage block", "", 0.2) : null);
        add("tags", "seed", c -> c.tagPrefix("c:seeds") ? hit("seed", "", -1.0) : null);
        add("tags", "crop", c -> c.tagPrefix("c:crops") ? hit("crop", "", -0.5) : null);
        // The -4.0 is the largest absolute value in the plant concept, so it covers every other
        // plant hit.
        add("tags", "flower", c -> c.tag("minecraft:flowers") ? hit("flower", "abundant, mostly decoration", -4.0) : null);
        // Not in any concept family, so it always stays uncovered.
        add("tags", "log", c -> c.tag("minecraft:logs") ? hit("log", "wood for nearly everything", 3.0) : null);
        add("tags", "plank", c -> c.tag("minecraft:planks") ? hit("planks", "", -0.3) : null);
        add("tags", "wool", c -> c.tag("minecraft:wool") ? hit("wool", "", -0.2) : null);
        add("tags", "stone", c -> c.tagPrefix("c:stones") || c.tag("minecraft:stone_crafting_materials")
                ? hit("stone", "", -0.3) : null);
        // The prefix also matches longer tags beginning with "c:glass", such as glass block or
        // pane tags.
        add("tags", "glass", c -> c.tagPrefix("c:glass") ? hit("glass", "", -0.1) : null);
        add("tags", "beacon_payment", c -> c.tag("minecraft:beacon_payment_items")
                ? hit("beacon payment", "", 1.0) : null);
        add("tags", "trim_material", c -> c.tag("minecraft:trim_materials")
                ? hit("armor trim material", "", 0.5) : null);
        add("tags", "piglin_loved", c -> c.tag("minecraft:piglin_loved")
                ? hit("piglins love it", "", 0.3) : null);
        // Prefix match, so "c:bosses" tags also fire; it shares the boss concept with the drop
        // rules.
        add("tags", "bosses_tag", c -> c.tagPrefix("c:boss") ? hit("boss item", "", 2.0) : null);
        add("tags", "enchantable_tag", c -> c.tagPrefix("minecraft:enchantable/")
                ? hit("can be enchanted", "", 0.3) : null);
        // Marks items carrying the hidden-from-recipe-viewer tag family.
        add("tags", "creative_tag", c -> c.tagPrefix("c:hidden_from_recipe_viewers")
                ? hit("hidden item", "", 1.0) : null);
        // Zero points for both tool and armor tags; the class and stat rules do the scoring.
        add("tags", "tool_tags", c -> c.tagPrefix("c:tools") ? hit("tool", "", 0.0) : null);
        add("tags", "armor_tags", c -> c.tagPrefix("c:armors") ? hit("armor", "", 0.0) : null);

        // ---------- Usage in other recipes ----------
        add("usage", "staple", c -> c.uses >= 20 ? hit("used in many recipes", "" + c.uses, -0.3) : null);
        // Needs at least 3 uses in valued recipes while being used in at most 10 recipes overall.
        add("usage", "key_ingredient", c -> c.usesInValued >= 3 && c.uses <= 10
                ? hit("key ingredient for valuable things", "" + c.usesInValued, 1.0) : null);
        // Requires uses of exactly 0, a non-FOOD class and the class's valued flag.
        add("usage", "unused", c -> c.uses == 0 && c.cls != ItemClass.FOOD && c.cls.valued
                ? hit("end product", "", 0.3) : null);

        // ---------- Progression ----------
        add("progression", "quest_level", c -> {
            // Missing quest facts read as 0 and stay below 1, so the rule is skipped.
            double q = c.fact("quest");
            // Fractional levels round down through the thresholds: 2.5 gives "2" for 0.5.
            return q < 1 ? null : levels("quest level", q, new double[]{1, 2, 3, 4, 5},
                    new double[]{0.0, 0.5, 1.0, 2.0, 3.0}, new String[]{"1", "2", "3", "4", "5"});
        });
        // Advancement depth is one progression signal among several in the "progression" concept.
        add("progression", "advancement", c -> {
            double d = c.fact("advancement");
            // Example: depth 6 reaches 5 but not 7, giving "5 deep" for 0.8.
            return d < 1 ? null : levels("advancement stage", d, new double[]{1, 3, 5, 7, 10},
                    new double[]{0.0, 0.3, 0.8, 1.5, 2.5},
                    new String[]{"first steps", "3 deep", "5 deep", "7 deep", "10 deep"});
        });
        add("progression", "tier_word", c -> {
            // -1 means no tier word found; the final check returns null in that case.
            int tier = -1;
            // Splits on underscores, so only whole words count, never substrings.
            String[] words = c.path.split("_");
            for (int k = 1; k < words.length; k++) {
                // A bare digit counts only right after a tier marker word; "machine_tier_3" gives
                // tier 3 - 1 = 2.
                if (words[k].matches("[1-9]") && words[k - 1].matches("tier|mk|lv|level|t"))
                    tier = Math.max(tier, Math.min(4, Integer.parseInt(words[k]) - 1));
            }
            // A second pass over all words; the highest tier from either pass wins via max.
            for (String w : words) {
                int t = switch (w) {
                    case "basic", "simple", "small", "primitive", "crude", "wooden", "weak" -> 0;
                    case "advanced", "medium", "improved", "refined", "reinforced", "hardened" -> 1;
                    case "superior", "elite", "enhanced", "greater", "large" -> 2;
                    case "master", "supreme", "ultimate", "perfect", "huge" -> 3;
                    case "creative", "infinite", "infinity", "god", "cosmic",
                         "absolute", "omega" -> 4;
                    // Handles a marker joined to a digit, like "mk2" giving 2 - 1 = 1; bare digits
                    // are left to the first loop.
                    default -> w.matches("(tier|t|mk|lv|level)?[1-9]") && !w.matches("[1-9]")
                            ? Math.min(4, Integer.parseInt(w.replaceAll("\\D", "")) - 1) : -1;
                };
                tier = Math.max(tier, t);
            }
            // Tier 0 scores -0.3 as "basic"; tier 2 gives "elite" for 1.2 and 4 gives "beyond" for
            // 3.5.
            return tier < 0 ? null : levels("tier", tier, new double[]{0, 1, 2, 3, 4},
                    new double[]{-0.3, 0.5, 1.2, 2.2, 3.5},
                    new String[]{"basic", "advanced", "elite", "ultimate", "beyond"});
        });

        // ---------- More acquisition ----------
        add("acquisition", "structure_rarity", c -> {
            double sp = c.fact("spacing");
            // Needs a spacing fact of at least 20 and only one-off routes.
            if (sp < 20 || !c.oneOffOnly()) return null;
            // Example: spacing 40 reaches 32 but not 48, giving "rare" for 1.0.
            return levels("structure rarity", sp, new double[]{20, 32, 48, 80},
                    new double[]{0.5, 1.0, 1.5, 2.5},
                    new String[]{"uncommon", "rare", "very rare", "extremely rare"});
        });
        // The needs set is checked by exact strings: "silk", "shears", "player", "special_kill"
        // and "weather".
        add("acquisition", "needs_silk", c -> c.needs.contains("silk") ? hit("needs silk touch", "", 0.5) : null);
        add("acquisition", "needs_shears", c -> c.needs.contains("shears") ? hit("needs shears", "", 0.3) : null);
        add("acquisition", "player_kill", c -> c.needs.contains("player") ? hit("only from player kills", "", 0.3) : null);
        add("acquisition", "special_kill", c -> c.needs.contains("special_kill")
                ? hit("needs a special kill", "charged creeper...", 2.0) : null);
        add("acquisition", "weather", c -> c.needs.contains("weather") ? hit("needs certain weather", "", 1.0) : null);
        add("acquisition", "trade_level", c -> {
            double lvl = c.fact("trade");
            // No hit unless either a villager trade level or the wandering flag is positive.
            if (lvl <= 0 && c.fact("wandering") <= 0) return null;
            // Wandering-trader-only items score 0.5 unless they can also be found.
            if (lvl <= 0) return c.found ? null : hit("wandering trader", "", 0.5);
            // easier to buy (low levels) = cheaper
            return levels("sold by villagers", lvl, new double[]{1, 3, 5},
                    new double[]{-0.5, 0.0, 0.8}, new String[]{"novice", "journeyman", "master"});
        });
        // Needs a block, a "deepslate_" path prefix and the ore check.
        add("acquisition", "deepslate_only", c -> c.block != null && c.path.startsWith("deepslate_")
                && Worldgen.isOre(c.block) ? hit("deep ore", "", 0.3) : null);

        // ---------- Crafting-derived ----------
        add("crafting", "many_ways", c -> c.fact("ways") >= 3 ? hit("many ways to make it", "" + (int) c.fact("ways"), -0.3) : null);
        // Any positive bossInput fact fires it; the value itself is not scaled.
        add("crafting", "boss_input", c -> c.fact("bossInput") > 0 ? hit("made from a boss item", "", 1.0) : null);
        add("crafting", "machine_made", c -> c.fact("machine") > 0 ? hit("made in a machine", "", 0.5) : null);
        add("crafting", "recipe_energy", c -> {
            // Example: 250,000 reaches 100,000 but not 1,000,000, giving "100k+" for 1.0.
            double e = c.fact("energy");
            return e <= 0 ? null : levels("energy to make", e, new double[]{1, 10_000, 100_000, 1_000_000},
                    new double[]{0.2, 0.5, 1.0, 2.0}, new String[]{"some", "10k+", "100k+", "1M+"});
        });
        add("crafting", "recipe_time", c -> {
            double t = c.fact("time");
            // The labels read the value as ticks at 20 per second, so 1200 is "1 min+" for 0.5.
            return t < 200 ? null : levels("time to make", t, new double[]{200, 1200, 6000},
                    new double[]{0.2, 0.5, 1.0}, new String[]{"10s+", "1 min+", "5 min+"});
        });

        // ---------- More combat ----------
        add("combat", "dps", c -> {
            if (c.s.attackDamage() <= 0) return null;
            // Damage is raised by 1 and speed by 4, with speed floored at 0.25; damage 6 and speed
            // -2.4 give 7 × 1.6 = 11.2.
            double dps = (1 + c.s.attackDamage()) * Math.max(0.25, 4 + c.s.attackSpeed());
            // 11.2 reaches 10 but not 13, so "10+" for 0.5.
            return levels("damage per second", dps, new double[]{6, 10, 13, 16, 22},
                    new double[]{0.0, 0.5, 1.0, 1.5, 2.5}, new String[]{"6+", "10+", "13+", "16+", "22+"});
        });
        // Presence of the UNBREAKABLE component alone scores 3.0.
        add("combat", "unbreakable", c -> c.stack.has(net.minecraft.core.component.DataComponents.UNBREAKABLE)
                ? hit("never breaks", "", 3.0) : null);

        // ---------- More blocks ----------
        add("blocks", "comparator", c -> c.state != null && c.state.hasAnalogOutputSignal()
                ? hit("comparator output", "", 0.2) : null);
        // Any of friction above 0.7, speed factor below 1 or jump factor above 1.
        add("blocks", "special_surface", c -> c.block != null && (c.block.getFriction() > 0.7f
                || c.block.getSpeedFactor() < 1f || c.block.getJumpFactor() > 1f)
                ? hit("special surface", "ice/slow/bouncy", 0.2) : null);
        add("blocks", "flammable", c -> c.state != null && c.state.ignitedByLava()
                ? hit("burns", "", -0.1) : null);
        // Path-based, and only for items that have a block.
        add("blocks", "multiblock", c -> c.block != null && (c.path.contains("casing")
                || c.path.endsWith("_frame") || c.path.endsWith("_port") || c.path.contains("controller")
                || c.path.contains("multiblock")) ? hit("multiblock part", "", 0.3) : null);

        // ---------- More function ----------
        add("function", "special_function", c -> c.path.contains("chunk_loader")
                || c.path.contains("chunkloader") || c.path.contains("teleport")
                || (c.path.contains("warp") && !c.path.contains("warped")) || c.path.contains("jetpack")
                || c.path.contains("wings") ? hit("special power", "", 2.0) : null);

        // ---------- Rarity-adjacent ----------
        add("rarity", "lore_words", c -> {
            // Returns on the first matching word, so an item with two lore words gets one hit
            // whose level is the earlier word.
            for (String w : c.path.split("_")) {
                switch (w) {
                    case "legendary", "mythic", "mythical", "ancient", "divine", "celestial",
                         "eternal", "soul", "cursed", "void",
                         "dragon", "abyssal", "astral", "ethereal",
                         "primordial", "chaos", "arcane", "blessed", "infernal", "heavenly" -> {
                        return hit("legendary name", w, 1.0);
                    }
                    default -> { }
                }
            }
            return null;
        });
        add("rarity", "colored_name", c -> {
            // The hover name's style colour is read from the stack's display name.
            var style = c.stack.getHoverName().getStyle();
            // A coloured display name on an otherwise common item.
            return style.getColor() != null && c.stack.getRarity() == net.minecraft.world.item.Rarity.COMMON
                    ? hit("coloured name", "", 0.5) : null;
        });

        // ---------- Classification ----------
        add("class", "class", c -> hit("class", c.cls.id(), switch (c.cls) {
            // Every item gets a class hit, even at 0.0, so each result lists its class id.
            case WEAPON, RANGED_WEAPON, ARMOR, TOOL -> 0.5;
            case ACCESSORY, MACHINE, STORAGE, POWERED_ITEM -> 1.0;
            case KEY_ITEM, SPAWN_EGG, COLLECTIBLE -> 1.5;
            // These classes match the default arm's 0.0; they are listed explicitly.
            case FOOD, AMMO, BUILDING_BLOCK, DECORATION, DYE, MATERIAL -> 0.0;
            default -> 0.0;
        }));
        // Gives a zero-point hit labelled "from " plus the ns value whenever that value is not
        // "minecraft".
        add("class", "mod_item", c -> c.ns.equals("minecraft") ? null : hit("from " + c.ns, "", 0.0));
    }
}
