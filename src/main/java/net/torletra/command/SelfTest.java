/*
 * Builds the admin health report as a list of chat lines. `run` puts a header first, then calls
 * one check per area (prices, config, accounts, land, market, mail) in that fixed order, and ends
 * with a summary. Every check writes into one shared `Report`, which keeps the styled lines in the
 * order they were added and counts how many are ok, warnings or errors. `step` turns any throwable
 * from a check into an error line, so the checks that follow still run. The summary's colour comes
 * from those counts.
 */
package net.torletra.command;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.ClaimLedger;
import net.torletra.land.ClaimProvider;
import net.torletra.land.LandService;
import net.torletra.mail.MailData;
import net.torletra.market.MarketData;
import net.torletra.util.Money;
import net.torletra.valuation.EnchantedBooks;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.PriceReport;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.BankService;

/**
 * A health report for admins: checks prices, config, accounts, land, market and mail, and
 * lists what is fine, what deserves a look and what is broken.
 */
public final class SelfTest {
    private SelfTest() {}

    /**
     * Collects lines across all checks; each helper adds exactly one line and bumps exactly one
     * counter, so the counts match the number of lines of each kind, leaving out the header and
     * the summary.
     */
    private static final class Report {
        final java.util.List<Component> lines = new java.util.ArrayList<>();
        int ok, warn, bad;

        void ok(String text) {
            ok++;
            lines.add(Component.literal(" ✔ " + text).withStyle(ChatFormatting.GREEN));
        }

        void warn(String text) {
            warn++;
            lines.add(Component.literal(" ⚠ " + text).withStyle(ChatFormatting.YELLOW));
        }

        void bad(String text) {
            bad++;
            lines.add(Component.literal(" ✖ " + text).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * The header is added before any check and the summary after all of them, so it sees the final
     * counts. Its colour picks the worst outcome: red if any error, else yellow if any warning,
     * else green. For example, 12 ok, 2 warnings and 0 errors gives a yellow summary.
     */
    public static java.util.List<Component> run(MinecraftServer server) {
        Report r = new Report();
        r.lines.add(Component.translatable("torletra.selftest.header")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        step(r, "prices", () -> prices(r));
        step(r, "config", () -> config(r));
        step(r, "accounts", () -> accounts(server, r));
        step(r, "land", () -> land(server, r));
        step(r, "market", () -> market(server, r));
        step(r, "mail", () -> mail(server, r));
        r.lines.add(Component.translatable("torletra.selftest.summary", r.ok, r.warn, r.bad)
                .withStyle(r.bad > 0 ? ChatFormatting.RED
                        : r.warn > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        return r.lines;
    }

    /** Run one check; a crash in one area must not hide the rest of the report. */
    private static void step(Report r, String what, Runnable test) {
        try {
            test.run();
        } catch (Throwable t) {
            r.bad(what + " check crashed: " + t);
        }
    }

    /**
     * Makes several passes over the price catalog, the recipes and the item registry, adding ok,
     * warning or error lines as it goes. It takes no server argument and fetches the running
     * server from the lifecycle hooks wherever it needs registries or recipes.
     */
    private static void prices(Report r) {
        java.util.List<net.torletra.valuation.ItemValuation.CatalogEntry> catalog =
                ItemValuation.catalog();
        // Counts every registered item, priced or not; it is used only for the "of N items in the
        // game" figure.
        long items = BuiltInRegistries.ITEM.size();
        if (catalog.isEmpty()) {
            r.bad("The shop is empty: no item has a price. Run /torletra revalue and check "
                    + "the log for pricing errors.");
            // With an empty catalog none of the later price checks run, so this area reports a
            // single error.
            return;
        }
        int buyable = 0, sellable = 0, arbitrage = 0, tooHigh = 0;
        // Keeps only the first arbitrage item found; the isEmpty test below stops later items from
        // overwriting it.
        String example = "";
        // In the test below && binds before ||,
        // so the loot-bag exemption covers only the buy price; a sell price over the limit always
        // counts as too high.
        for (net.torletra.valuation.ItemValuation.CatalogEntry e : catalog) {
            if (e.buy() > 0) buyable++;
            if (e.sell() > 0) sellable++;
            // Loot bags may cost more than the $1M item limit, so their buy price isn't
            // reported as too high.
            if (e.buy() > Money.MAX_PRICE_CENTS && !(e.item() instanceof net.torletra.item.LootBagItem) || e.sell() > Money.MAX_PRICE_CENTS) {
                tooHigh++;
            }
            // An item counts only if the shop sells it (buy above 0) and buys it back for at least
            // as much. Buy 500 and sell 500 counts; buy 0 with any sell price does not.
            if (e.buy() > 0 && e.sell() >= e.buy()) {
                arbitrage++;
                if (example.isEmpty()) example = BuiltInRegistries.ITEM.getKey(e.item()).toString();
            }
        }
        // Every item with a sell price must really sell back, and for the listed price: a
        // mismatch means the pricing table and the selling code disagree.
        r.ok("Shop: " + buyable + " items for sale, " + sellable + " the shop buys back (of "
                + items + " items in the game).");
        int refused = 0, wrongPrice = 0;
        java.util.Map<String, Integer> why = new java.util.TreeMap<>();
        String exRefused = "", exPrice = "";
        for (net.torletra.valuation.ItemValuation.CatalogEntry e : catalog) {
            if (e.sell() <= 0) continue;
            // Rebuilds the exact stack the catalog entry stands for. An empty variant gives the
            // plain item; a variant starting with "@" passes the rest of the text to
            // `Variants.template`; any other variant is read as an enchanted-book description
            // against the server's registries.
            ItemStack st = e.variant().isEmpty() ? new ItemStack(e.item())
                    : e.variant().startsWith("@")
                    ? net.torletra.valuation.Variants.template(e.item(), e.variant().substring(1))
                    : EnchantedBooks.stack(
                            net.neoforged.neoforge.server.ServerLifecycleHooks
                                    .getCurrentServer().registryAccess(), e.variant());
            // Entries whose stack can't be built are skipped and count as neither refused nor
            // wrongly priced.
            if (st.isEmpty()) continue;
            // Asks the real selling code what one of this stack pays. Anything at or below 0
            // counts as a refusal, and its reason is tallied in a sorted map, so the message reads
            // like {reasonA=3, reasonB=1}.
            long got = BankService.sellValueOfOne(st);
            if (got <= 0) {
                refused++;
                why.merge(BankService.whyNotSold(st), 1, Integer::sum);
                if (exRefused.isEmpty()) {
                    // The item id and the variant text are joined with no separator.
                    exRefused = BuiltInRegistries.ITEM.getKey(e.item()) + e.variant();
                }
                continue;
            }
            // The comparison is exact, so a listed price that differs from the paid price by one
            // cent is still counted.
            if (got != e.sell()) {
                wrongPrice++;
                if (exPrice.isEmpty()) {
                    exPrice = BuiltInRegistries.ITEM.getKey(e.item()) + e.variant()
                            + " lists " + net.torletra.util.Money.format(e.sell())
                            + ", pays " + net.torletra.util.Money.format(got);
                }
            }
        }
        if (refused > 0) {
            r.bad(refused + " items the shop lists a sell price for can't be sold (e.g. "
                    + exRefused + "): " + why);
        } else {
            r.ok("Every item with a sell price really sells.");
        }
        // A matching price adds no ok line; only mismatches are reported.
        if (wrongPrice > 0) {
            r.bad(wrongPrice + " items sell for something other than their listed price (e.g. "
                    + exPrice + ").");
        }
        // The same rule for what players craft: every recipe output with a sell price (or a
        // priced variant) must sell.
        int made = 0, madeRefused = 0;
        java.util.Map<String, Integer> madeWhy = new java.util.TreeMap<>();
        java.util.Map<String, String> madeEx = new java.util.TreeMap<>();
        net.minecraft.server.MinecraftServer srv =
                net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        for (RecipeHolder<?> holder : srv.getRecipeManager().getRecipes()) {
            ItemStack out;
            // Some recipe types may throw when asked for a result; those recipes are skipped one
            // by one, so a single bad recipe doesn't crash the whole prices step and lose the
            // checks after it.
            try {
                out = holder.value().getResultItem(srv.registryAccess());
            } catch (Throwable t) {
                continue;
            }
            if (out == null || out.isEmpty()) continue;
            // Outputs that are variant items are checked even when their base item has no sell
            // price of its own.
            if (ItemValuation.sellPrice(out.getItem()) <= 0
                    && !net.torletra.valuation.Variants.isVariantItem(out.getItem())) {
                continue;
            }
            made++;
            if (BankService.sellValueOfOne(out) <= 0) {
                madeRefused++;
                String w = BankService.whyNotSold(out);
                madeWhy.merge(w, 1, Integer::sum);
                // Keeps the first example per refusal reason, keyed like `madeWhy`; the component
                // patch shows which variant of the item failed.
                madeEx.putIfAbsent(w, BuiltInRegistries.ITEM.getKey(out.getItem())
                        + " " + out.getComponentsPatch());
            }
        }
        if (madeRefused > 0) {
            r.bad(madeRefused + " of " + made + " crafted items can't be sold: "
                    + madeWhy + " e.g. " + madeEx);
        } else {
            r.ok("All " + made + " crafted items with a sell price sell.");
        }
        if (arbitrage > 0) {
            r.bad(arbitrage + " items sell for as much as they cost (e.g. " + example
                    + ") — players can print money. Lower shop.selling.sellRatio below 1.");
        } else {
            r.ok("No item sells back for its buy price or more.");
        }
        if (tooHigh > 0) {
            r.bad(tooHigh + " prices are above $1,000,000.");
        } else {
            r.ok("Every price is at or under $1,000,000.");
        }
        // Mods where more than a quarter of the items (and at least 10) are priced by a rough
        // guess still lack recipes, loot or world generation the pricing could use.
        java.util.Map<String, Integer> guessed = new java.util.TreeMap<>();
        java.util.Map<String, Integer> perMod = new java.util.TreeMap<>();
        // Counts every item per namespace (mod id), and separately the ones priced by estimate
        // that aren't excluded.
        for (net.minecraft.world.item.Item it : BuiltInRegistries.ITEM) {
            String ns = BuiltInRegistries.ITEM.getKey(it).getNamespace();
            perMod.merge(ns, 1, Integer::sum);
            if (ItemValuation.describe(it).source() == ItemValuation.Source.ESTIMATE
                    && !ItemValuation.isExcluded(it)) {
                guessed.merge(ns, 1, Integer::sum);
            }
        }
        r.ok("Priced items from " + perMod.size() + " mods.");
        // A mod is flagged when guesses × 4 exceed its item count and there are at least 10
        // guesses. With 60 items, 16 guesses gives 64 > 60 and is flagged; 15 gives 60, which is
        // not above 60. Flagged mods are sorted by guess count, highest first, and at most five
        // are shown.
        guessed.entrySet().stream()
                .filter(e -> e.getValue() * 4 > perMod.getOrDefault(e.getKey(), 1)
                        && e.getValue() >= 10)
                .sorted((x, y) -> y.getValue() - x.getValue()).limit(5)
                .forEach(e -> r.warn(e.getKey() + ": " + e.getValue() + " of "
                        + perMod.get(e.getKey()) + " items priced by a rough guess (no recipe, "
                        + "loot or world generation found). Check prices.csv."));
        // What the exploit guard lowered (so it is never silent), how sure the pricing is
        // overall, what the checks adjusted and what they flagged for review.
        int guardedCount = ItemValuation.guarded().size();
        if (guardedCount > 0) {
            // The example is the first key in the guarded map's iteration order; `guardedCount >
            // 0` means there is always one to take.
            String ex = BuiltInRegistries.ITEM.getKey(ItemValuation.guarded().keySet()
                    .iterator().next()).toString();
            r.ok("Exploit guard lowered " + guardedCount + " prices so no recipe turns "
                    + "shop-bought ingredients into profit (e.g. " + ex + " — /torletra "
                    + "explain " + ex + ").");
        } else {
            r.ok("No recipe turns shop-bought ingredients into more sell money than they cost.");
        }
        // Confidence levels other than LOW and HIGH fall into neither count.
        int low = 0, high = 0;
        for (net.minecraft.world.item.Item it : BuiltInRegistries.ITEM) {
            net.torletra.valuation.ItemValuation.Confidence c = ItemValuation.confidenceOf(it);
            if (c == net.torletra.valuation.ItemValuation.Confidence.LOW) low++;
            else if (c == net.torletra.valuation.ItemValuation.Confidence.HIGH) high++;
        }
        r.ok("Price confidence: " + high + " high, " + low + " low (low ones stay out of "
                + "loot bags; /torletra review lists them).");
        if (!ItemValuation.rechecked().isEmpty()) {
            r.ok(ItemValuation.rechecked().size() + " prices were adjusted by the checks and "
                    + "balance steps (another path, tier order, recipes, anchors, mod parity, "
                    + "player feedback, exploit hunt).");
        }
        if (!ItemValuation.flags().isEmpty()) {
            r.warn(ItemValuation.flags().size() + " prices still look off (disagree with "
                    + "similar items, outside a known range, or part of a recipe loop) — "
                    + "/torletra review.");
        }
        r.ok("Accuracy test: " + net.torletra.valuation.Accuracy.summary()
                + " (torletra/accuracy.txt).");
        // What the steps cost; the slowest one is where speed would come from.
        long took = ItemValuation.stepTimes().values().stream()
                .mapToLong(Long::longValue).sum();
        java.util.Optional<Map.Entry<String, Long>> slowest =
                ItemValuation.stepTimes().entrySet().stream()
                        .max(Map.Entry.comparingByValue());
        // With no recorded step times there is no slowest step, and the timing line is left out.
        if (slowest.isPresent()) {
            // Locale.ROOT keeps the decimal point as "." whatever the server's locale.
            String line = String.format(java.util.Locale.ROOT,
                    "Pricing took %.1f s (slowest: %s, %.1f s).",
                    took / 1000.0, slowest.get().getKey(),
                    slowest.get().getValue() / 1000.0);
            if (took > 120_000) {
                r.warn(line + " That's long: turn off accuracyTest or lower checkRounds"
                        + " to start faster.");
            } else {
                r.ok(line);
            }
        }
        // Do the balance corrections still leave recipe loops that make money?
        java.util.Map<String, Integer> bal = ItemValuation.balanceCounts();
        if (!bal.isEmpty()) {
            r.ok("Balance: " + bal + " (torletra/balance.txt).");
        }
        // getOrDefault yields 0 when the key is absent, so the check never unboxes a null.
        if (bal.getOrDefault("recipe loops found", 0) > 0) {
            r.warn(bal.get("recipe loops found") + " recipe loops make more than they take"
                    + " — see torletra/balance.txt.");
        }
        if (PriceReport.lastChangeCount() > 0) {
            r.warn(PriceReport.lastChangeCount() + " prices moved more than 2x since the last"
                    + " report (torletra/price_changes.txt).");
        }
        r.ok("Every item scored against " + ItemValuation.criteriaCount()
                + " criteria (/torletra explain <item> lists the ones it met).");
        // Items from different mods sharing one material tag share one price.
        if (!ItemValuation.matched().isEmpty()) {
            r.ok(ItemValuation.matched().size() + " items matched to the same material from "
                    + "another mod (one price per c:ingots/..., c:gems/... tag).");
        }
        // The live price factor of diamonds shows how far the market has moved prices.
        double dyn = net.torletra.valuation.PriceDynamics.factor(Items.DIAMOND);
        net.torletra.valuation.Realism realism =
                net.torletra.valuation.Realism.current();
        r.ok("Economy realism " + realism.name() + " (diamond price factor "
                + String.format(java.util.Locale.ROOT, "%.2f", dyn) + ", prices stay within x"
                + realism.floor + "..x" + realism.ceiling + ").");
    }

    /**
     * Adds a warning or error only for settings that look risky, then always ends this area with
     * one ok line showing the wallet limit.
     */
    private static void config(Report r) {
        if (TorleTraConfig.SELL_RATIO.get() >= 1.0) {
            r.bad("shop.selling.sellRatio is " + TorleTraConfig.SELL_RATIO.get()
                    + " — selling pays at least the buy price.");
        }
        if (TorleTraConfig.SHOP_MARKUP.get() < 1.0) {
            r.warn("shop.markup is below 1: the shop sells under fair value.");
        }
        // The configured maximum is converted to cents before comparing it with the fixed
        // $1,000,000 cap.
        if (TorleTraConfig.cents(TorleTraConfig.MAX_ITEM_PRICE) > Money.MAX_PRICE_CENTS) {
            r.warn("maxItemPrice is above $1,000,000; prices are still capped at $1,000,000.");
        }
        if (TorleTraConfig.COLLECTOR_PURSE_SHARE.get() > 1.0) {
            r.warn("land.debtCollector.purseShare is "
                    + TorleTraConfig.COLLECTOR_PURSE_SHARE.get()
                    + ": killing a Debt Collector pays more than the debt — players may go into "
                    + "debt on purpose.");
        }
        if (TorleTraConfig.OPS_CLAIM_FREE.get()) {
            r.warn("land.claims.operatorsClaimFree is on: operators claim for $0.");
        }
        if (TorleTraConfig.cents(TorleTraConfig.MAX_LOAN) > TorleTraConfig
                .maxBalanceCents()) {
            r.warn("loans.maxLoan is bigger than the wallet limit; loans that don't fit a wallet"
                    + " will be refused.");
        }
        if (TorleTraConfig.SELL_DAILY_CAP.get() == 0) {
            r.warn("shop.selling.dailyLimit is 0 (no limit on selling to the shop).");
        }
        // Malformed entries are skipped, so a typo silently does nothing; name them so the
        // admin finds the line.
        for (String e : TorleTraConfig.ANCHORS.get()) {
            // Each entry is split at the first "=", then its value at the first "..".
            // "item=50..200" passes. "item=200..50" fails because high must be at least low.
            // "item=0..5" fails because low must be above 0. "item=50" gives no range and fails.
            // The && short-circuits, so range[0] and range[1] are read only when both exist. The
            // item part isn't checked here.
            String[] kv = e.split("=", 2);
            String[] range = kv.length == 2 ? kv[1].split("\\.\\.", 2) : new String[0];
            boolean ok = range.length == 2;
            try {
                ok = ok && Double.parseDouble(range[0].trim()) > 0
                        && Double.parseDouble(range[1].trim()) >= Double.parseDouble(range[0].trim());
            } catch (NumberFormatException ex) {
                ok = false;
            }
            if (!ok) r.warn("itemPrices.balance.anchors entry '" + e
                    + "' isn't item=low..high; it's skipped.");
        }
        // The value after "=" must parse as a number above 0: "item=0" and "item=abc" both warn,
        // the second through the caught NumberFormatException.
        for (String e : TorleTraConfig.MILESTONE_HOURS.get()) {
            String[] kv = e.split("=", 2);
            boolean ok = kv.length == 2;
            try {
                ok = ok && Double.parseDouble(kv[1].trim()) > 0;
            } catch (NumberFormatException ex) {
                ok = false;
            }
            if (!ok) r.warn("itemPrices.balance.milestoneHours entry '" + e
                    + "' isn't item=hours; it's skipped.");
        }
        // With a loosened realism floor and loopHunt off, buy-make-sell profits go unchecked.
        if (!TorleTraConfig.LOOP_HUNT.get()
                && net.torletra.valuation.Realism.current().floor < 0.8) {
            r.warn("loopHunt is off with economy realism " +
                    net.torletra.valuation.Realism.current() + ": multi-step buy-make-sell"
                    + " profits aren't checked; turn loopHunt back on.");
        }
        r.ok("Config read (wallet limit " + Money.format(TorleTraConfig.maxBalanceCents())
                + ").");
    }

    /**
     * Each account lands in exactly one kind, tested in the order loan, real land, shared. Only
     * shared accounts are checked for a negative balance, while the owner-not-a-member check
     * applies to all kinds.
     */
    private static void accounts(MinecraftServer server, Report r) {
        AccountData data = AccountData.get(server);
        int shared = 0, land = 0, loans = 0, negative = 0, orphan = 0;
        for (AccountData.Account a : data.all()) {
            if (a.isLoan()) loans++;
            else if (a.isRealLand()) land++;
            else {
                shared++;
                if (a.balance < 0) negative++;
            }
            if (!a.isMember(a.owner)) orphan++;
        }
        r.ok("Accounts: " + shared + " shared, " + land + " land, " + loans + " loans.");
        if (negative > 0) {
            r.bad(negative + " shared accounts have a negative balance.");
        }
        if (orphan > 0) {
            r.warn(orphan + " accounts' owner is not listed as a member.");
        }
    }

    private static void land(MinecraftServer server, Report r) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // With no providers registered, the line reads "Claim systems: ."
        for (ClaimProvider p : LandService.providers()) {
            names.add(p.displayName());
        }
        r.ok("Claim systems: " + String.join(", ", names) + ".");
        ClaimLedger ledger = ClaimLedger.get(server);
        // The set removes duplicate land keys, so a land account named by many ledger entries
        // counts once as missing.
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (ClaimProvider p : LandService.providers()) {
            for (ClaimLedger.Entry e : ledger.byProvider(p.id())) {
                keys.add(e.landKey());
            }
        }
        int missing = 0;
        for (String k : keys) {
            // A null lookup is what counts an area as missing.
            if (LandService.landByKey(server, k) == null) {
                missing++;
            }
        }
        if (missing > 0) {
            r.warn(missing + " claimed areas pay rent to a land account that no longer exists"
                    + " (rent for them is skipped).");
        }
        // Only accounts in the debt list are tested for being overdue.
        long overdue = AccountData.get(server).debtAccounts().stream()
                .filter(LandService::isOverdue).count();
        r.ok("Land and loans overdue right now: " + overdue
                + (TorleTraConfig.COLLECTOR_ENABLED.get() ? " (Debt Collector on)."
                : " (Debt Collector off: overdue land is foreclosed)."));
    }

    /**
     * Sums the money held by buy orders and the current auction bids, and flags orders that can't
     * pay for what they still want.
     */
    private static void market(MinecraftServer server, Report r) {
        MarketData m = MarketData.get(server);
        long escrow = 0, bids = 0;
        int badOrders = 0;
        for (MarketData.Order o : m.orders()) {
            escrow += o.escrow;
            // The amount still needed is price each × items left. For example, 250 cents each with
            // 4 left needs 1,000, so an order holding 800 is flagged.
            if (o.escrow < Money.times(o.each, o.left())) {
                badOrders++;   // an order that can no longer buy what it asked for
            }
        }
        for (MarketData.Auction a : m.auctions()) {
            bids += a.bid;
        }
        r.ok("Market: " + m.orders().size() + " buy orders (" + Money.format(escrow)
                + " held), " + m.auctions().size() + " auctions (" + Money.format(bids)
                + " in bids), " + m.landListings().size() + " land listings.");
        if (badOrders > 0) {
            r.warn(badOrders + " buy orders hold less money than they still need;"
                    + " they close early when it runs out.");
        }
    }

    private static void mail(MinecraftServer server, Report r) {
        // `totals` returns two numbers: index 0 is the count of waiting mail, and index 1 is a
        // money amount, formatted with `Money.format`.
        long[] t = MailData.get(server).totals();
        r.ok("Mailboxes: " + t[0] + " pieces of mail waiting (" + Money.format(t[1]) + ").");
    }
}
