package net.torletra.valuation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.registry.ModTags;
import net.torletra.reward.QuestLevel;
import net.torletra.reward.RewardMath;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation.Kind;
import net.torletra.valuation.ItemValuation.RecipeShape;
import net.torletra.valuation.ItemValuation.SellTier;
import net.torletra.valuation.ItemValuation.Source;
import net.torletra.wallet.BulkDiscount;
import net.torletra.wallet.EconomyStats;

/**
 * The balance steps of a pricing run, after every price has been worked out: recipe loops, the
 * overall price level, anchors, food worth, mod parity, the income target, player feedback, sell
 * tiers, the exploit hunt, new mods and quest pay. Each step moves prices only through
 * ItemValuation's own hooks, and writes what it did to balance.txt ({@link #lines()}) and to
 * the counts selftest reads ({@link #counts()}).
 */
final class Balance {

    private static final List<String> LINES = new ArrayList<>();
    private static final Map<String, Integer> COUNTS = new LinkedHashMap<>();

    /** A loop must make at least 0.1% more than it takes, so rounding never counts as one. */
    private static final double LOOP_EPS = Math.log(1.001);
    /** The level set by the references moves at most this far either way. */
    private static final double MAX_LEVEL = 4.0;
    /** The first level-1 quest pay the references are written for, in dollars. */
    private static final double REFERENCE_QUEST_PAY = 22.50;
    /** Income target: prices move at most 5% per restart, and 4x in all. */
    private static final double INCOME_STEP = 1.05;
    /** The world's data the income nudge and the feedback step were last taken for: once a start, as both hold per world. */
    private static EconomyStats nudgedFor;
    private static PlayerFeedback steppedFor;
    /** The corrections that step worked out; later pricing runs of the same start apply them again. */
    private static Map<Item, Double> stepped = Map.of();
    /** A mod needs this many items with a consensus before its prices are compared. */
    private static final int PARITY_MIN_ITEMS = 5;
    /** A mob drop with a lower yield than this is a rare drop (a wither skull is 0.025). */
    private static final double RARE_DROP = 0.05;

    private static final TagKey<Block> PICKAXE = TagKey.create(Registries.BLOCK,
            ResourceLocation.withDefaultNamespace("mineable/pickaxe"));
    private static final TagKey<Block> SHOVEL = TagKey.create(Registries.BLOCK,
            ResourceLocation.withDefaultNamespace("mineable/shovel"));

    private Balance() {
    }

    // ---------- the report ----------

    /** Forgets the last run's report; every pricing run starts with this. */
    static void reset() {
        LINES.clear();
        COUNTS.clear();
    }

    /** What each step changed, e.g. "recipe loops found" = 2. A copy, in the order the steps ran. */
    static Map<String, Integer> counts() {
        return new LinkedHashMap<>(COUNTS);
    }

    /** The lines of balance.txt. */
    static List<String> lines() {
        return List.copyOf(LINES);
    }

    /** Puts back the report saved with the price cache, replacing whatever is there. */
    static void restore(List<String> lines, Map<String, Integer> counts) {
        reset();
        LINES.addAll(lines);
        COUNTS.putAll(counts);
    }

    private static void line(String format, Object... args) {
        LINES.add(String.format(Locale.ROOT, format, args));
    }

    private static void count(String what, int n) {
        COUNTS.merge(what, n, Integer::sum);
    }

    // ---------- recipe loops ----------

    /** One way a recipe turns one input item into its output. */
    private record Step(int from, int to, double gain, RecipeShape recipe) {
    }

    /**
     * Recipes that make more than they take around a loop (block to 10 ingots, 9 ingots to a
     * block), judged at the given prices. The caller leaves them out of prices; each loop is
     * counted as "recipe loops found" because it still works in the game.
     */
    static Set<RecipeShape> findLoops(Map<Item, Double> prices) {
        Map<Item, Integer> ids = new HashMap<>();
        List<Item> nodes = new ArrayList<>();
        List<Step> steps = new ArrayList<>();
        for (List<RecipeShape> list : ItemValuation.allRecipes().values()) {
            for (RecipeShape r : list) {
                if (r.partial() || r.count() <= 0 || r.slots().length == 0) continue;
                // How many slots each item can fill. Nine nugget slots give the nugget 9.
                Map<Item, Integer> uses = new LinkedHashMap<>();
                for (Item[] slot : r.slots()) {
                    for (Item o : new LinkedHashSet<>(Arrays.asList(slot))) uses.merge(o, 1, Integer::sum);
                }
                for (Map.Entry<Item, Integer> u : uses.entrySet()) {
                    double side = sideCost(r, u.getKey(), prices);
                    if (side < 0) continue;
                    double in = prices.getOrDefault(u.getKey(), -1.0);
                    // Input items one craft takes, the other slots counted as that many more of
                    // the input. Without other slots a price is not needed at all: 1 block to 10
                    // ingots gains 10 whatever either costs.
                    double per;
                    if (side > 0) {
                        if (in <= 0) continue;
                        per = u.getValue() + side / in;
                    } else {
                        per = u.getValue();
                    }
                    steps.add(new Step(node(u.getKey(), ids, nodes), node(r.output(), ids, nodes),
                            Math.log(r.count() / per), r));
                }
            }
        }
        ItemValuation.keepAlive();

        int n = nodes.size();
        List<List<Step>> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new ArrayList<>());
        for (Step s : steps) out.get(s.from()).add(s);
        int[] comp = components(n, out);

        // Loops never leave a strongly connected group of items, so each group is searched alone.
        Map<Integer, List<Step>> byComp = new TreeMap<>();
        for (Step s : steps) {
            if (comp[s.from()] == comp[s.to()]) byComp.computeIfAbsent(comp[s.from()], c -> new ArrayList<>()).add(s);
        }
        Set<RecipeShape> loops = new LinkedHashSet<>();
        int found = 0;
        for (List<Step> inner : byComp.values()) {
            // At most 100 loops per group, so a tangle of odd recipes cannot stall the start.
            for (int k = 0; k < 100; k++) {
                inner.removeIf(s -> loops.contains(s.recipe()));
                List<Step> cycle = positiveCycle(inner);
                if (cycle == null) break;
                Step drop = cycle.get(0);
                for (Step s : cycle) {
                    // The step whose output is worth most over what it takes goes: with ingots at
                    // 1 and blocks at 9, "8 ingots to a block" (x1.125) rather than "a block to 9
                    // ingots" (x1). On a tie, the one making the less-used item, so the fewest
                    // prices depend on the recipe left out.
                    double a = worthGain(s, nodes, prices);
                    double b = worthGain(drop, nodes, prices);
                    if (a > b + 1e-9 || Math.abs(a - b) <= 1e-9
                            && ItemValuation.usesOf(nodes.get(s.to())) < ItemValuation.usesOf(nodes.get(drop.to()))) {
                        drop = s;
                    }
                }
                loops.add(drop.recipe());
                found++;
                StringBuilder path = new StringBuilder(id(nodes.get(cycle.get(0).from())));
                double gain = 0;
                for (Step s : cycle) {
                    path.append(" \u2192 ").append(id(nodes.get(s.to())));
                    gain += s.gain();
                }
                line("recipe loop: %s makes x%.3f of what it takes; left out of prices: %s",
                        path, Math.exp(gain), recipeName(drop.recipe()));
            }
            ItemValuation.keepAlive();
        }
        count("recipe loops found", found);
        return loops;
    }

    /**
     * A step's gain in worth rather than in count, where both items are priced. Around a loop
     * these add up to the same total as the counts do.
     */
    private static double worthGain(Step s, List<Item> nodes, Map<Item, Double> prices) {
        double in = prices.getOrDefault(nodes.get(s.from()), -1.0);
        double out = prices.getOrDefault(nodes.get(s.to()), -1.0);
        return in > 0 && out > 0 ? s.gain() + Math.log(out / in) : s.gain();
    }

    private static int node(Item item, Map<Item, Integer> ids, List<Item> nodes) {
        Integer i = ids.get(item);
        if (i != null) return i;
        ids.put(item, nodes.size());
        nodes.add(item);
        return nodes.size() - 1;
    }

    /** What the slots that {@code in} cannot fill cost, plus the recipe's extra cost; -1 when one can't be priced. */
    private static double sideCost(RecipeShape r, Item in, Map<Item, Double> prices) {
        double total = Math.max(0.0, r.extra());
        for (Item[] slot : r.slots()) {
            if (Arrays.asList(slot).contains(in)) continue;
            double best = -1;
            for (Item o : slot) {
                Double p = prices.get(o);
                if (p == null || p <= 0) continue;
                double e = ItemValuation.effectiveWith(o, p, prices);
                if (best < 0 || e < best) best = e;
            }
            if (best < 0) return -1;
            total += best;
        }
        return total;
    }

    /** Strongly connected groups (Tarjan, without recursion): the group number of every node. */
    private static int[] components(int n, List<List<Step>> out) {
        int[] index = new int[n];
        int[] low = new int[n];
        int[] comp = new int[n];
        int[] next = new int[n];
        boolean[] onStack = new boolean[n];
        Arrays.fill(index, -1);
        Deque<Integer> stack = new ArrayDeque<>();
        Deque<Integer> call = new ArrayDeque<>();
        int counter = 0;
        int groups = 0;
        for (int root = 0; root < n; root++) {
            if (index[root] >= 0) continue;
            call.push(root);
            while (!call.isEmpty()) {
                int v = call.peek();
                if (index[v] < 0) {
                    index[v] = low[v] = counter++;
                    stack.push(v);
                    onStack[v] = true;
                }
                List<Step> edges = out.get(v);
                if (next[v] < edges.size()) {
                    int w = edges.get(next[v]++).to();
                    if (index[w] < 0) {
                        call.push(w);
                    } else if (onStack[w]) {
                        low[v] = Math.min(low[v], index[w]);
                    }
                    continue;
                }
                call.pop();
                if (!call.isEmpty()) low[call.peek()] = Math.min(low[call.peek()], low[v]);
                if (low[v] == index[v]) {
                    int w;
                    do {
                        w = stack.pop();
                        onStack[w] = false;
                        comp[w] = groups;
                    } while (w != v);
                    groups++;
                }
            }
        }
        return comp;
    }

    /**
     * A loop whose gains add up to more than {@link #LOOP_EPS}, or null. Longest paths by
     * Bellman-Ford, looking for a loop among the predecessors after every round, which finds one
     * long before the last round.
     */
    private static List<Step> positiveCycle(List<Step> inner) {
        if (inner.isEmpty()) return null;
        Map<Integer, Double> dist = new HashMap<>();
        Map<Integer, Step> pred = new HashMap<>();
        for (Step s : inner) {
            dist.put(s.from(), 0.0);
            dist.put(s.to(), 0.0);
        }
        int rounds = dist.size();
        for (int round = 0; round < rounds; round++) {
            boolean any = false;
            for (Step s : inner) {
                double via = dist.get(s.from()) + s.gain();
                if (via > dist.get(s.to()) + 1e-9) {
                    dist.put(s.to(), via);
                    pred.put(s.to(), s);
                    any = true;
                }
            }
            if (!any) return null;
            List<Step> c = predecessorCycle(pred);
            if (c != null) return c;
        }
        return null;
    }

    private static List<Step> predecessorCycle(Map<Integer, Step> pred) {
        Map<Integer, Integer> seenFrom = new HashMap<>();
        for (Integer start : pred.keySet()) {
            if (seenFrom.containsKey(start)) continue;
            Integer v = start;
            while (v != null && !seenFrom.containsKey(v)) {
                seenFrom.put(v, start);
                Step p = pred.get(v);
                v = p == null ? null : p.from();
            }
            // Walking back from start met its own walk again: the loop is the part from v round
            // to v.
            if (v != null && seenFrom.get(v).equals(start)) {
                List<Step> cycle = new ArrayList<>();
                int u = v;
                do {
                    Step p = pred.get(u);
                    cycle.add(0, p);
                    u = p.from();
                } while (u != v);
                double sum = cycle.stream().mapToDouble(Step::gain).sum();
                if (sum > LOOP_EPS) return cycle;
            }
        }
        return null;
    }

    // ---------- the price level ----------

    /**
     * Scales every price (except ones set by hand) so the reference items cost about their
     * reference price. QUESTS: the middle of all the references sets the level, and the
     * references follow the middle of level-1 quest pay ($22.50 as written). FIRST_REFERENCE: the
     * first reference alone sets it. The level moves at most 4x.
     */
    static void reference() {
        List<? extends String> refs = TorleTraConfig.REFERENCE_PRICES.get();
        if (refs.isEmpty()) {
            line("price level: left as worked out (no reference prices)");
            return;
        }
        boolean quests = TorleTraConfig.LEVEL_FROM.get() == TorleTraConfig.LevelFrom.QUESTS;
        // Doubling both level-1 coin lists doubles this, and so every price.
        double questScale = quests ? (TorleTraConfig.levelCashMinCents(0) + TorleTraConfig.levelCashMaxCents(0))
                / 2.0 / 100.0 / REFERENCE_QUEST_PAY : 1.0;
        List<Double> ratios = new ArrayList<>();
        List<String> used = new ArrayList<>();
        for (String e : refs) {
            String[] kv = e.split("=", 2);
            if (kv.length != 2) continue;
            Item item = installed(kv[0]);
            double target = number(kv[1]);
            double now = item == null ? -1 : ItemValuation.value(item);
            if (target <= 0 || now <= 0) continue;
            ratios.add(target * questScale / now);
            used.add(kv[0].trim());
            if (!quests) break;
        }
        if (ratios.isEmpty()) {
            line("price level: left as worked out (no reference item is installed and priced)");
            return;
        }
        double f = Math.max(1.0 / MAX_LEVEL, Math.min(MAX_LEVEL, middle(ratios)));
        if (Math.abs(f - 1.0) > 1e-4) {
            ItemValuation.scaleAll(f, String.format(Locale.ROOT, " \u2192 price level x%.3f", f));
        }
        count("reference prices used", ratios.size());
        line("price level: x%.3f from %s%s", f, String.join(", ", used),
                quests ? String.format(Locale.ROOT, " (quest pay x%.2f of $%.2f)", questScale, REFERENCE_QUEST_PAY) : "");
    }

    // ---------- anchors ----------

    static void anchors() {
        anchors(false);
    }

    /**
     * Holds each anchor (config "item=low..high", in iron ingots) inside its range: one outside is
     * moved to the nearest end and listed by /torletra review, and what is made from it follows.
     * {@code again} is the second call, after the checks, which may have moved an anchor again.
     */
    static void anchors(boolean again) {
        String step = again ? "anchors again" : "anchors";
        double iron = ItemValuation.value(Items.IRON_INGOT);
        if (iron <= 0) {
            line("%s: skipped, iron ingot has no price", step);
            return;
        }
        Map<Item, Double> targets = new LinkedHashMap<>();
        for (String e : TorleTraConfig.ANCHORS.get()) {
            String[] kv = e.split("=", 2);
            String[] range = kv.length == 2 ? kv[1].split("\\.\\.", 2) : new String[0];
            if (range.length != 2) continue;
            // Items of mods that aren't installed are skipped.
            Item item = installed(kv[0]);
            double lo = number(range[0]);
            double hi = number(range[1]);
            if (item == null || lo <= 0 || hi < lo || ItemValuation.offLimits(item)) continue;
            double v = ItemValuation.value(item);
            if (v <= 0) continue;
            ItemValuation.anchored(item);
            if (v >= lo * iron && v <= hi * iron) continue;
            double to = v < lo * iron ? lo * iron : hi * iron;
            targets.put(item, to);
            ItemValuation.flag(item, String.format(Locale.ROOT,
                    "outside its anchor range (%s to %s iron ingots): moved from %s to %s",
                    range[0].trim(), range[1].trim(), money(v), money(to)));
        }
        if (targets.isEmpty()) {
            count(again ? "anchors moved again" : "anchors moved", 0);
            return;
        }

        // What is priced from a recipe using a moved anchor (directly or further down) follows
        // it: its price moves by as much as its recipe's cost did.
        Map<Item, List<Item>> usedIn = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            RecipeShape r = ItemValuation.recipeOf(item);
            if (r == null) continue;
            for (Item in : ItemValuation.inputsOf(r)) {
                if (in != item) usedIn.computeIfAbsent(in, k -> new ArrayList<>()).add(item);
            }
        }
        Set<Item> follow = new LinkedHashSet<>();
        Deque<Item> todo = new ArrayDeque<>(targets.keySet());
        while (!todo.isEmpty()) {
            for (Item user : usedIn.getOrDefault(todo.pop(), List.of())) {
                if (!ItemValuation.offLimits(user) && !ItemValuation.isAnchoredItem(user) && follow.add(user)) {
                    todo.push(user);
                }
            }
        }
        Map<Item, double[]> before = new HashMap<>(); // {price, recipe cost} before the move
        for (Item item : follow) {
            double c = ItemValuation.recipeOf(item).cost();
            double v = ItemValuation.value(item);
            if (c > 0 && v > 0) before.put(item, new double[]{v, c});
        }

        targets.forEach((item, to) -> move(item, to, String.format(Locale.ROOT, "anchored (%s)", money(to))));
        List<Item> order = new ArrayList<>(before.keySet());
        order.sort(Comparator.comparing(Balance::id));
        Set<Item> followed = new HashSet<>();
        // Up to 8 passes, so a change carries on to what is made from what was made from it.
        for (int pass = 0; pass < 8; pass++) {
            boolean any = false;
            for (Item item : order) {
                double[] b = before.get(item);
                double c = ItemValuation.recipeOf(item).cost();
                if (c <= 0) continue;
                // The price it had times how far its recipe moved. For example, a 10.00 item whose
                // recipe went from 4 to 6 becomes 15.00.
                double to = b[0] * c / b[1];
                double now = ItemValuation.value(item);
                if (Math.abs(to - now) <= now * 0.001) continue;
                move(item, to, "follows an anchor");
                followed.add(item);
                any = true;
            }
            ItemValuation.keepAlive();
            if (!any) break;
        }
        count(again ? "anchors moved again" : "anchors moved", targets.size());
        count("prices following anchors", followed.size());
        line("%s: %d moved into their range (%s), %d prices made from them followed", step, targets.size(),
                String.join(", ", targets.keySet().stream().map(Balance::id).toList()), followed.size());
    }

    // ---------- food ----------

    /**
     * Food is worth at least (hunger + saturation it gives) x foodPointValue; half that for food
     * with a bad effect. Bread (5 + 6) is $1.32 at 0.12.
     */
    static void foodWorth() {
        double per = TorleTraConfig.FOOD_POINT_VALUE.get();
        if (per <= 0) return;
        int raised = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || ItemValuation.offLimits(item)) continue;
            double v = ItemValuation.value(item);
            if (v <= 0) continue;
            try {
                FoodProperties food = new ItemStack(item).get(DataComponents.FOOD);
                if (food == null) continue;
                boolean bad = false;
                for (var pe : food.effects()) {
                    if (!pe.effect().getEffect().value().isBeneficial()) bad = true;
                }
                double floor = (food.nutrition() + food.saturation()) * per * (bad ? 0.5 : 1.0);
                if (v < floor && move(item, floor, String.format(Locale.ROOT,
                        "food worth (%d hunger + %.1f saturation)", food.nutrition(), food.saturation()))) {
                    raised++;
                }
            } catch (Throwable t) {
                // an item whose stack can't be read is left as it is
            }
        }
        count("food raised to its worth", raised);
        if (raised > 0) line("food worth: %d foods raised to (hunger + saturation) x %s", raised, money(per));
    }

    // ---------- mod parity ----------

    /**
     * Compares each mod's prices with what similar items say across the pack (the consensus of
     * the other ways to price an item). A mod whose prices run more than modParityLimit times high
     * or low is brought halfway back; its prices found a solid way are only reported.
     */
    static void modParity() {
        if (!TorleTraConfig.MOD_PARITY.get()) return;
        double limit = TorleTraConfig.MOD_PARITY_LIMIT.get();
        Map<String, List<Item>> byMod = new TreeMap<>();
        Map<String, List<Double>> ratios = new HashMap<>();
        int seen = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            // Vanilla is the scale the others are measured on.
            if (item == Items.AIR || ns.equals("minecraft") || ItemValuation.offLimits(item)
                    || ItemValuation.isAnchoredItem(item)) continue;
            double v = ItemValuation.value(item);
            if (v <= 0) continue;
            byMod.computeIfAbsent(ns, k -> new ArrayList<>()).add(item);
            double c = ItemValuation.paths(item).consensus();
            if (c > 0) ratios.computeIfAbsent(ns, k -> new ArrayList<>()).add(v / c);
            if ((++seen & 0xFF) == 0) ItemValuation.keepAlive();
        }
        int mods = 0;
        int moved = 0;
        for (Map.Entry<String, List<Item>> e : byMod.entrySet()) {
            List<Double> r = ratios.getOrDefault(e.getKey(), List.of());
            if (r.size() < PARITY_MIN_ITEMS) continue;
            double m = middle(r);
            if (m <= limit && m >= 1.0 / limit) continue;
            // Halfway back in proportion: x9 becomes x3, x0.25 becomes x0.5.
            double back = 1.0 / Math.sqrt(m);
            int here = 0;
            int solid = 0;
            for (Item item : e.getValue()) {
                if (ItemValuation.isSolid(item)) {
                    ItemValuation.flag(item, String.format(Locale.ROOT,
                            "%s prices run x%.2f against similar items (mod parity); found a solid way, so left as it is",
                            e.getKey(), m));
                    solid++;
                } else if (move(item, ItemValuation.value(item) * back,
                        String.format(Locale.ROOT, "mod parity x%.2f", back))) {
                    here++;
                }
            }
            mods++;
            moved += here;
            line("mod parity: %s prices run x%.2f against similar items (%d compared): %d brought halfway back, %d solid ones only listed",
                    e.getKey(), m, r.size(), here, solid);
        }
        count("mods brought back", mods);
        count("prices moved by mod parity", moved);
    }

    // ---------- income target ----------

    /**
     * Keeps prices where the milestones (config "item=hours") take about that many hours of play
     * to afford at what players earn. The scale reached so far applies to every pricing; once
     * there are minPlayerHours of play it is nudged a little at each restart. Selling income grows
     * with prices and is counted that way.
     */
    static void incomeTarget(MinecraftServer server) {
        if (!TorleTraConfig.INCOME_TARGET.get()) return;
        EconomyStats stats = EconomyStats.get(server);
        double scale = stats.priceScale();
        if (Math.abs(scale - 1.0) > 1e-6) {
            ItemValuation.scaleAll(scale, String.format(Locale.ROOT, " \u2192 income target x%.3f", scale));
        }
        if (nudgedFor == stats) {
            line("income target: prices x%.3f, nudged once at this start", scale);
            return;
        }
        nudgedFor = stats;
        double hours = stats.playerHours();
        if (hours < TorleTraConfig.MIN_PLAYER_HOURS.get()) {
            line("income target: %.1f of %.0f player-hours played; prices x%.3f, not nudged yet",
                    hours, TorleTraConfig.MIN_PLAYER_HOURS.get(), scale);
            return;
        }
        long[] earned = stats.earnings();
        // Dollars per player-hour: from selling to the shop, and from everything else.
        double selling = earned[0] / 100.0 / hours;
        double other = earned[1] / 100.0 / hours;
        if (selling + other <= 0) {
            line("income target: nothing earned in %.1f player-hours; prices x%.3f", hours, scale);
            return;
        }
        List<Double> wants = new ArrayList<>();
        for (String e : TorleTraConfig.MILESTONE_HOURS.get()) {
            String[] kv = e.split("=", 2);
            if (kv.length != 2) continue;
            Item item = installed(kv[0]);
            double h = number(kv[1]);
            double price = item == null ? -1 : ItemValuation.value(item) * TorleTraConfig.SHOP_MARKUP.get();
            if (h <= 0 || price <= 0) continue;
            // Prices times s take price*s / (selling*s + other) hours to afford; that equals h
            // when s = h*other / (price - h*selling). If selling alone affords it sooner, no
            // scale gets there, so prices can only rise.
            double denom = price - h * selling;
            wants.add(denom <= 0 ? INCOME_STEP : h * other / denom);
        }
        if (wants.isEmpty()) {
            line("income target: no milestone is installed and priced; prices x%.3f", scale);
            return;
        }
        double want = middle(wants);
        double nudge = Math.max(1.0 / INCOME_STEP, Math.min(INCOME_STEP, want));
        double next = Math.max(1.0 / MAX_LEVEL, Math.min(MAX_LEVEL, scale * nudge));
        nudge = next / scale;
        if (Math.abs(nudge - 1.0) > 1e-6) {
            ItemValuation.scaleAll(nudge, String.format(Locale.ROOT, " \u2192 income target nudge x%.3f", nudge));
        }
        stats.setPriceScale(next);
        line("income target: players earn %s an hour (%s of it selling) over %.1f player-hours; milestones want x%.3f, prices nudged x%.3f (now x%.3f)",
                money(selling + other), money(selling), hours, want, nudge, next);
    }

    // ---------- player feedback ----------

    /**
     * Steps the players' own trading signal (PlayerFeedback) once a start and applies it. A correction
     * only moves a price toward what the other checks say about it.
     */
    static void playerFeedback(MinecraftServer server) {
        if (!TorleTraConfig.PLAYER_FEEDBACK.get()) return;
        PlayerFeedback feedback = PlayerFeedback.get(server);
        if (steppedFor != feedback) {
            steppedFor = feedback;
            feedback.decay();
            stepped = feedback.step(item -> {
                if (ItemValuation.offLimits(item) || ItemValuation.isAnchoredItem(item)) return new double[]{1.0, 1.0};
                double v = ItemValuation.value(item);
                double c = v > 0 ? ItemValuation.paths(item).consensus() : -1;
                if (c <= 0) return new double[]{1.0, 1.0};
                // Checks that say cheaper allow only going down as far as them, and dearer only up.
                return new double[]{Math.min(1.0, c / v), Math.max(1.0, c / v)};
            });
        }
        Map<Item, Double> corrections = stepped;
        int moved = 0;
        List<Item> order = new ArrayList<>(corrections.keySet());
        order.sort(Comparator.comparing(Balance::id));
        for (Item item : order) {
            if (ItemValuation.offLimits(item) || ItemValuation.isAnchoredItem(item)) continue;
            double f = corrections.get(item);
            if (move(item, ItemValuation.value(item) * f, String.format(Locale.ROOT, "player feedback x%.2f", f))) {
                moved++;
            }
        }
        count("prices moved by player feedback", moved);
        line("player feedback: %d items traded, %d prices corrected", feedback.tracked(), moved);
    }

    // ---------- sell tiers ----------

    /**
     * Sorts every priced item into a sell tier: extremely farmable (common blocks dug with a
     * pickaxe or shovel), farmable (crops, trees, common mob drops, fishing, bartering), rare
     * (only from rare mobs, bosses or rare drops), very rare (only found) or normal; what is made
     * only from farmable things is farmable too. The most farmable way to get an item decides.
     */
    static void farmProof() {
        Map<Item, SellTier> memo = new HashMap<>();
        Map<Item, SellTier> tiers = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || ItemValuation.value(item) <= 0) continue;
            SellTier t = tierOf(item, memo, new HashSet<>());
            if (t != SellTier.NORMAL) tiers.put(item, t);
        }
        ItemValuation.setTiers(tiers);
        Map<SellTier, Integer> n = new LinkedHashMap<>();
        for (SellTier t : SellTier.values()) n.put(t, 0);
        tiers.values().forEach(t -> n.merge(t, 1, Integer::sum));
        count("farm-proof items", n.get(SellTier.FARMABLE) + n.get(SellTier.ENDLESS));
        line("sell tiers: %d very rare, %d rare, %d farmable, %d extremely farmable (the rest normal)",
                n.get(SellTier.VERY_RARE), n.get(SellTier.RARE), n.get(SellTier.FARMABLE), n.get(SellTier.ENDLESS));
    }

    private static SellTier tierOf(Item item, Map<Item, SellTier> memo, Set<Item> visiting) {
        SellTier known = memo.get(item);
        if (known != null) return known;
        // An item met again while working out its own inputs is in a recipe loop: normal there.
        if (!visiting.add(item)) return SellTier.NORMAL;
        SellTier best = null;
        // Gear dropped by mobs comes worn, so mobs never make gear farmable.
        boolean gear = ItemValuation.statsOf(item).durability() > 0;
        for (Acquisition.Route r : ItemValuation.routesFor(item)) {
            best = farther(best, routeTier(r, gear));
        }
        RecipeShape r = ItemValuation.recipeOf(item);
        if (r != null) {
            List<Item> inputs = ItemValuation.inputsOf(r);
            SellTier made = inputs.isEmpty() ? SellTier.NORMAL : SellTier.ENDLESS;
            for (Item in : inputs) {
                if (in == item) continue;
                SellTier t = tierOf(in, memo, visiting);
                if (t.ordinal() < made.ordinal()) made = t;
            }
            // Whatever can be made can be made again, so a made thing is never rare.
            best = farther(best, farther(made, SellTier.NORMAL));
        }
        SellTier t = best == null ? SellTier.NORMAL : best;
        visiting.remove(item);
        memo.put(item, t);
        return t;
    }

    /** The more farmable of two tiers (later in SellTier); null counts as not known. */
    private static SellTier farther(SellTier a, SellTier b) {
        if (a == null) return b;
        return b.ordinal() > a.ordinal() ? b : a;
    }

    private static SellTier routeTier(Acquisition.Route r, boolean gear) {
        return switch (r.kind()) {
            case MINED -> {
                ResourceLocation id = ResourceLocation.tryParse(r.source());
                Block b = id != null && BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
                if (b == null || !Worldgen.abundant(b) || Worldgen.isOre(b)) yield SellTier.NORMAL;
                // Common blocks dug with a pickaxe or shovel (stone, dirt, sand, netherrack) are
                // endless; other common ones (logs, flowers) grow back.
                yield b.builtInRegistryHolder().is(PICKAXE) || b.builtInRegistryHolder().is(SHOVEL)
                        ? SellTier.ENDLESS : SellTier.FARMABLE;
            }
            case FARM, FISHING, BARTER -> SellTier.FARMABLE;
            case MOB -> Acquisition.isBossId(r.source()) || r.yieldValue() < RARE_DROP || neverSpawns(r.source())
                    ? SellTier.RARE
                    : gear ? SellTier.NORMAL : SellTier.FARMABLE;
            // chests, archaeology, structures: only found
            default -> SellTier.VERY_RARE;
        };
    }

    /** A mob that never spawns on its own (raid mobs, golems, mobs a mod summons). */
    private static boolean neverSpawns(String mobId) {
        ResourceLocation id = ResourceLocation.tryParse(mobId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        return Worldgen.mobSpawnRarity(type) <= 0 && !Worldgen.spawnsInStructures(type);
    }

    // ---------- the exploit hunt ----------

    /**
     * Searches the whole recipe network (machines, trades, multi-step chains) for ways to buy
     * things in the shop at the cheapest they can ever be (the biggest discount at the realism
     * floor), make something and sell it back for at least exploitMargin times what was spent.
     * Each machine step costs machineOverhead extra. Such an item then sells for less than 1/8 of
     * its price, and for less than it costs to make.
     */
    static void loopHunt() {
        if (!TorleTraConfig.LOOP_HUNT.get()) return;
        double markup = TorleTraConfig.SHOP_MARKUP.get();
        double margin = TorleTraConfig.EXPLOIT_MARGIN.get();
        double overhead = TorleTraConfig.MACHINE_OVERHEAD.get();
        double minimum = Math.max(0.01, TorleTraConfig.MIN_SHOP_PRICE.get());
        // Bulk tiers are in tenths of a percent; the better of bulk and the daily deal counts.
        double off = Math.max(TorleTraConfig.DEALS_DISCOUNT.get(),
                BulkDiscount.tiers().stream().mapToDouble(t -> t[1] / 1000.0).max().orElse(0.0));
        double floor = Realism.current().floor;

        Map<Item, Double> cost = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || ItemValuation.listedPrice(item) <= 0) continue;
            cost.put(item, Math.max(minimum, ItemValuation.value(item) * markup * floor * (1.0 - off)));
        }
        List<RecipeShape> recipes = new ArrayList<>();
        for (List<RecipeShape> list : ItemValuation.allRecipes().values()) {
            for (RecipeShape r : list) {
                // A fluid the recipe uses isn't in its slots, so a recipe an item is priced
                // through a fluid by can't be costed from them.
                if (r.partial() || r.count() <= 0 || ItemValuation.pricedThroughFluid(r.output())
                        && r == ItemValuation.recipeOf(r.output())) continue;
                recipes.add(r);
            }
        }
        Map<Item, RecipeShape> via = new HashMap<>();
        // Cheapest way to have each item: buy it, or make it from the cheapest way to have its
        // inputs. Repeated so chains of several steps are found.
        for (int pass = 0; pass < 12; pass++) {
            boolean changed = false;
            for (RecipeShape r : recipes) {
                double c = Math.max(0.0, r.extra());
                for (Item[] slot : r.slots()) {
                    double best = -1;
                    for (Item o : slot) {
                        Double p = cost.get(o);
                        if (p == null) continue;
                        double e = ItemValuation.effectiveWith(o, p, cost);
                        if (best < 0 || e < best) best = e;
                    }
                    if (best < 0) { c = -1; break; }
                    c += best;
                }
                if (c <= 0) continue;
                if (r.kind() == Kind.MACHINE) c *= 1.0 + overhead;
                double each = c / r.count();
                Double now = cost.get(r.output());
                if (now == null || each < now * 0.9999) {
                    cost.put(r.output(), each);
                    via.put(r.output(), r);
                    changed = true;
                }
            }
            ItemValuation.keepAlive();
            if (!changed) break;
        }

        int closed = 0;
        List<Item> made = new ArrayList<>(via.keySet());
        made.sort(Comparator.comparing(Balance::id));
        for (Item item : made) {
            double c = cost.get(item);
            // What the shop buys back at all; sellPrice here would pick today's wanted list from unfinished prices.
            if (c <= 0 || ItemValuation.listedPrice(item) <= 0 || BuiltInRegistries.ITEM.wrapAsHolder(item).is(ModTags.CANNOT_SELL)) continue;
            double share = Math.min(SellTier.VERY_RARE.ratio(),
                    ItemValuation.sellRatio(item) * ItemValuation.sellFactor(item));
            double back = Math.max(minimum, ItemValuation.value(item) * markup) * share;
            if (share <= 0 || back < margin * c) continue;
            // Below 1/8 of its price, and below what making it costs.
            double f = Math.min(1.0, Math.min(0.125 / share, 0.95 * c / back));
            String why = String.format(Locale.ROOT, "made from shop-bought things for %s and sold back for %s (%s)",
                    money(c), money(back), recipeName(via.get(item)));
            ItemValuation.capSell(item, f, why);
            closed++;
            line("exploit closed: %s %s", id(item), why);
        }
        count("exploits closed", closed);
        line("exploit hunt: %d ways to buy, make and sell back for x%.2f or more closed", closed, margin);
    }

    // ---------- new mods ----------

    /**
     * Lists the mods that are new to this world: none of their items has a price in the price
     * history, while other mods' items do. Their prices worked out only by a guess are flagged for
     * /torletra review.
     */
    static void newMods(MinecraftServer server) {
        PriceHistory history = PriceHistory.get(server);
        Map<String, List<Item>> byMod = new TreeMap<>();
        Set<String> known = new HashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || ItemValuation.value(item) <= 0) continue;
            String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            byMod.computeIfAbsent(ns, k -> new ArrayList<>()).add(item);
            if (!known.contains(ns) && Arrays.stream(history.series(item)).anyMatch(p -> p > 0)) known.add(ns);
        }
        // A world with no history yet has nothing to compare against.
        if (known.isEmpty()) return;
        int mods = 0;
        for (Map.Entry<String, List<Item>> e : byMod.entrySet()) {
            if (known.contains(e.getKey())) continue;
            int guessed = 0;
            for (Item item : e.getValue()) {
                Source s = ItemValuation.sourceOf(item);
                if (s == Source.TAG || s == Source.ESTIMATE) {
                    ItemValuation.flag(item, "new mod " + e.getKey() + ": its price is a guess; check it");
                    guessed++;
                }
            }
            mods++;
            line("new mod: %s, %d items priced, %d of them by a guess (listed by /torletra review)",
                    e.getKey(), e.getValue().size(), guessed);
        }
        count("new mods", mods);
    }

    // ---------- quest pay ----------

    /** What each quest level pays, against the shop prices the run ended with. */
    static void questPay() {
        long iron = ItemValuation.listedPrice(Items.IRON_INGOT);
        long diamond = ItemValuation.listedPrice(Items.DIAMOND);
        for (QuestLevel level : QuestLevel.values()) {
            long[] band = RewardMath.levelRange(level);
            double mid = (band[0] + band[1]) / 2.0;
            line("quest pay: level %d (%s) pays %s to %s; the middle buys %s iron ingots, %s diamonds",
                    level.level(), level.id, Money.format(band[0]), Money.format(band[1]),
                    iron > 0 ? String.format(Locale.ROOT, "%.1f", mid / iron) : "-",
                    diamond > 0 ? String.format(Locale.ROOT, "%.2f", mid / diamond) : "-");
        }
    }

    // ---------- helpers ----------

    /** Moves a price through ItemValuation.adjust; true when it changed. Traced items are logged. */
    private static boolean move(Item item, double to, String note) {
        double before = ItemValuation.value(item);
        ItemValuation.adjust(item, to, note);
        double after = ItemValuation.value(item);
        if (ItemValuation.traced(item)) {
            TorleTra.LOGGER.info("QB-TRACE balance {} {} -> {} ({})", id(item), before, after, note.trim());
        }
        return after != before;
    }

    /** The middle of some ratios, taken in proportion: 1, 2 and 8 give 2; 1 and 4 give 2. */
    private static double middle(List<Double> ratios) {
        double[] logs = ratios.stream().mapToDouble(Math::log).sorted().toArray();
        int n = logs.length;
        return Math.exp(n % 2 == 1 ? logs[n / 2] : (logs[n / 2 - 1] + logs[n / 2]) / 2.0);
    }

    /** The item with this id, or null when it isn't installed. */
    private static Item installed(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id.trim());
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl) ? BuiltInRegistries.ITEM.get(rl) : null;
    }

    /** A config number, or -1 when it isn't one. */
    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    private static String recipeName(RecipeShape r) {
        return r.id() != null ? r.id().toString() : r.label() != null ? r.label() : r.kind().name().toLowerCase(Locale.ROOT);
    }

    private static String money(double dollars) {
        return Money.format(Money.toCentsCeil(dollars));
    }
}
