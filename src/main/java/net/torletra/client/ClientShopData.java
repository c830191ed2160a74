package net.torletra.client;

import java.util.List;

import net.torletra.network.payload.ShopCatalogPayload;

/** Client-side copy of the shop prices, sell marks and price history pushed by the server. */
public final class ClientShopData {

    private ClientShopData() {
    }

    public record Price(long buy, long sell, int market) {
    }

    /**
     * Prices for entries with no variant, keyed by item.
     */
    private static final java.util.Map<net.minecraft.world.item.Item, Price> PRICES = new java.util.HashMap<>();
    /** Junk-marked items. */
    private static final java.util.Set<net.minecraft.world.item.Item> JUNK = new java.util.HashSet<>();
    /** Locked items. */
    private static final java.util.Set<net.minecraft.world.item.Item> LOCKED = new java.util.HashSet<>();
    /** Variant listings, keyed by item id + "@variant" or by the bare variant key. */
    private static final java.util.Map<String, Price> LISTINGS = new java.util.HashMap<>();

    static void prices(List<ShopCatalogPayload.Entry> entries) {
        PRICES.clear();
        LISTINGS.clear();
        for (ShopCatalogPayload.Entry e : entries) {
            Price p = new Price(e.buy(), e.sell(), e.market());
            String v = e.variant() == null ? "" : e.variant();
            if (v.isEmpty()) PRICES.put(e.item(), p);
            else if (v.startsWith("@")) {
                LISTINGS.put(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(e.item()) + v, p);
            } else {
                LISTINGS.put(v, p);
            }
        }
    }

    /** The price for a stack: enchanted books sum their per-enchantment listings, then a
     *  variant listing is tried, then the plain item. */
    public static Price priceOf(net.minecraft.world.item.ItemStack stack) {
        // Returns null for a null or empty stack, the same as for an unpriced item.
        if (stack == null || stack.isEmpty()) return null;
        // Enchanted books carry stored enchantments.
        var stored = stack.get(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS);
        if (stack.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)
                && stored != null && !stored.isEmpty()) {
            long buy = 0, sell = 0;
            boolean all = true;
            for (var e : stored.entrySet()) {
                // Curses add nothing and do not make the sum incomplete.
                if (e.getKey().is(net.minecraft.tags.EnchantmentTags.CURSE)) continue;
                Price p = LISTINGS.get(net.torletra.valuation.EnchantedBooks.variant(e.getKey(), e.getIntValue()));
                if (p == null) {
                    all = false;
                    continue; // the listed enchantments still count
                }
                buy += Math.max(0, p.buy());
                sell += Math.max(0, p.sell());
            }
            // If no enchantment had a positive listing, the lookup falls through to the variant
            // and plain prices.
            if (buy > 0 || sell > 0) {
                // Buy is -1 unless every non-curse enchantment is listed. Sell keeps the listed
                // part: with listings selling 300 and 500 and one enchantment unlisted, the result
                // is buy -1, sell 800.
                return new Price(all ? buy : -1, sell > 0 ? sell : -1, 0);
            }
        }
        String k = net.torletra.valuation.Variants.keyOf(stack);
        if (!k.isEmpty()) {
            // Same key form as the "@" variants stored in prices().
            Price p = LISTINGS.get(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()) + "@" + k);
            if (p != null) return p;
        }
        // May be null when the item itself has no price.
        return PRICES.get(stack.getItem());
    }

    // --- contents ------------------------------------------------------------------------

    /** The bulk-sale tiers string from the server; empty when absent. */
    private static String bulk = "";
    /**
     * Null is stored as an empty string.
     */
    static void bulk(String tiers) { bulk = tiers == null ? "" : tiers; }
    /** Raw tiers string. */
    public static String bulkTiers() { return bulk; }

    /** {sell value in cents, priced item count, unpriced item count} of a stack's contents,
     *  nested contents included; {@code null} without a level or when there are no contents. */
    public static long[] contentsValue(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return null;
        java.util.List<net.minecraft.world.item.ItemStack> inside =
                net.torletra.wallet.StackValue.contents(stack, mc.level.registryAccess());
        if (inside.isEmpty()) return null;
        long cents = 0, n = 0, unsellable = 0;
        for (net.minecraft.world.item.ItemStack s : inside) {
            Price p = priceOf(s);
            // Only priced stacks have their own contents valued. An unpriced stack counts as
            // unsellable by its count alone.
            if (p != null && p.sell() > 0) {
                cents += net.torletra.util.Money.times(p.sell(), s.getCount());
                n += s.getCount();
                long[] deeper = contentsValue(s);
                if (deeper != null) {
                    // The nested value is for one item, so it is multiplied by the count.
                    cents += deeper[0] * s.getCount();
                    n += deeper[1] * s.getCount();
                    unsellable += deeper[2] * s.getCount();
                }
            } else {
                unsellable += s.getCount();
            }
        }
        return new long[]{cents, n, unsellable};
    }

    /** Sell value of one item of the stack: scaled by wear, plus its contents and its
     *  enchantments' value over a plain book; -1 when it can't be sold. */
    public static long stackSellValue(net.minecraft.world.item.ItemStack stack, long unitSell) {
        if (unitSell <= 0 || stack.isEmpty()) return -1L;
        long unit = unitSell;
        // Scale by the durability left.
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0) {
            // Wear is measured from the damage a new stack starts with. Example: fresh 0, max 100,
            // damage 25 leaves 0.75, so a unit of 400 becomes 300.
            int fresh = Math.max(0, new net.minecraft.world.item.ItemStack(stack.getItem()).getDamageValue());
            // This guard also prevents a zero divisor.
            if (fresh < stack.getMaxDamage()) {
                double left = 1.0 - Math.max(0, stack.getDamageValue() - fresh)
                        / (double) (stack.getMaxDamage() - fresh);
                unit = (long) Math.floor(unit * Math.max(0.0, left));
            }
        }
        // A fully worn item (value floored to 0) cannot be sold.
        if (unit <= 0) return -1L; // worn out
        long[] c = contentsValue(stack);
        if (c != null) {
            // Any unpriced content makes the whole item unsellable.
            if (c[2] > 0) return -1L; // unpriced contents
            unit += c[0];
        }
        // Each non-curse enchantment adds its book listing's sell price above a plain book.
        if (!stack.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)) {
            var ench = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
            if (ench != null && !ench.isEmpty()) {
                Price plain = PRICES.get(net.minecraft.world.item.Items.BOOK);
                // A missing book price counts as 0. Example: with a book selling for 50, a listing
                // of 300 adds 250.
                long book = plain == null ? 0 : Math.max(0, plain.sell());
                for (var e : ench.entrySet()) {
                    if (e.getKey().is(net.minecraft.tags.EnchantmentTags.CURSE)) continue;
                    Price p = LISTINGS.get(net.torletra.valuation.EnchantedBooks.variant(e.getKey(), e.getIntValue()));
                    if (p != null && p.sell() > book) unit += p.sell() - book;
                }
            }
        }
        return unit;
    }

    // --- account blocks ------------------------------------------------------------------

    /** Sell limit as {remaining, cap}; -1 until set. */
    private static long sellLeft = -1, sellCap = -1;

    /**
     * -1 means not yet received from the server.
     */
    public static void sellLimit(long left, long cap) { sellLeft = left; sellCap = cap; }

    /** {remaining, cap} of the sell limit. */
    public static long[] sellLimit() { return new long[]{sellLeft, sellCap}; }

    public static Price price(net.minecraft.world.item.Item item) {
        return PRICES.get(item);
    }

    // --- price history, fetched on demand ------------------------------------------------

    private static final java.util.Map<net.minecraft.world.item.Item, long[]> HISTORY = new java.util.HashMap<>();
    private static final java.util.Map<net.minecraft.world.item.Item, Long> ASKED = new java.util.HashMap<>();

    static void history(net.torletra.network.payload.PriceHistoryPayload p) {
        long[] a = new long[p.prices().size()];
        for (int i = 0; i < a.length; i++) a[i] = p.prices().get(i);
        HISTORY.put(p.item(), a);
    }

    /** The item's cached price history, asking the server at most once per item every
     *  five minutes. {@code null} until a reply arrives. */
    public static long[] history(net.minecraft.world.item.Item item) {
        long now = net.minecraft.Util.getMillis();
        Long asked = ASKED.get(item);
        // Refetches after 300,000 ms (five minutes). The time is recorded before sending, so a
        // failed send is not retried until that window passes.
        if (asked == null || now - asked > 300_000) {
            ASKED.put(item, now);
            try {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new net.torletra.network.payload.BankActionPayload(
                                net.torletra.network.payload.BankActionPayload.Action.PRICE_HISTORY,
                                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString(), 0));
            } catch (Throwable ignored) {
            }
        }
        // Stale data is still returned while a refresh is pending.
        return HISTORY.get(item);
    }

    private static final char[] BARS = "▁▂▃▄▅▆▇█".toCharArray();

    /** A unicode sparkline over the positive values; {@code null} when there are fewer
     *  than two of them or no movement. */
    public static String sparkline(long[] days) {
        if (days == null) return null;
        // hi starts at 0 because only positive values are counted.
        long lo = Long.MAX_VALUE, hi = 0;
        int known = 0;
        for (long v : days) {
            if (v > 0) {
                known++;
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        // This also avoids dividing by zero when hi equals lo.
        if (known < 2 || hi == lo) return null;
        StringBuilder sb = new StringBuilder();
        for (long v : days) {
            if (v <= 0) continue;
            // Example: lo 100, hi 200, v 150 gives round(50 × 7 / 100) = 4, so BARS[4].
            // Non-positive days are skipped, so the output has one bar per known value.
            int i = (int) Math.round((v - lo) * (BARS.length - 1.0) / (hi - lo));
            sb.append(BARS[i]);
        }
        return sb.toString();
    }

    /** Observed {min, max} over the positive values, or {@code null} if there are none. */
    public static long[] range(long[] days) {
        if (days == null) return null;
        long lo = Long.MAX_VALUE, hi = 0;
        for (long v : days) if (v > 0) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // hi stays 0 only when there are no positive values.
        return hi == 0 ? null : new long[]{lo, hi};
    }

    static void marks(net.torletra.network.payload.SellMarksPayload p) {
        JUNK.clear();
        LOCKED.clear();
        JUNK.addAll(p.junk());
        LOCKED.addAll(p.locked());
    }

    public static boolean junk(net.minecraft.world.item.Item item) { return JUNK.contains(item); }

    public static boolean locked(net.minecraft.world.item.Item item) { return LOCKED.contains(item); }

    public static boolean anyJunk() { return !JUNK.isEmpty(); }

    /** Cycles none → junk → locked, updates locally and tells the server; returns the new state. */
    public static int cycleMark(net.minecraft.world.item.Item item) {
        // 0 is none, 1 is junk, 2 is locked. The change is applied locally at once; the next marks
        // payload from the server overwrites it.
        int next = LOCKED.contains(item) ? 0 : (JUNK.contains(item) ? 2 : 1);
        JUNK.remove(item);
        LOCKED.remove(item);
        if (next == 1) JUNK.add(item);
        if (next == 2) LOCKED.add(item);
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new net.torletra.network.payload.BankActionPayload(
                        net.torletra.network.payload.BankActionPayload.Action.MARK_ITEM,
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString(), next));
        return next;
    }

    // --- the one money formatter every screen should use ---------------------------------

    /** {@link net.torletra.util.Money#compact} when the optional short-numbers toggle
     *  is on; the full exact string otherwise. */
    public static String money(long cents) {
        try {
            // If the config can't be read, the exact format is used. The sign is added here
            // because compact receives the absolute value.
            return ClientConfig.SHORT_NUMBERS.get()
                    ? (cents < 0 ? "-$" : "$") + net.torletra.util.Money.compact(Math.abs(cents))
                    : net.torletra.util.Money.format(cents);
        } catch (Throwable ignored) {
            return net.torletra.util.Money.format(cents);
        }
    }

    // --- one watch-list push, used by the shop AND the price explorer alike --------------

    /** Sends favourites and price targets to the server; empty lists when alerts are off. */
    public static void sendWatchlist() {
        try {
            // Nothing is sent without a server connection.
            if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
            boolean on = ClientConfig.WATCHLIST_ALERTS.get();
            // With alerts off, empty lists are still sent along with the off flag.
            List<net.minecraft.world.item.Item> fav = new java.util.ArrayList<>(
                    on ? ShopPrefs.favorites() : List.of());
            java.util.List<Long> targets = new java.util.ArrayList<>();
            // targets stays index-aligned with fav.
            for (int i = 0; i < fav.size(); i++) targets.add(ShopPrefs.target(fav.get(i)));
            if (on) {
                // Items that have a target but are not favourites are appended, so they are
                // watched too.
                for (var e : ShopPrefs.targets().entrySet()) {
                    if (!fav.contains(e.getKey())) {
                        fav.add(e.getKey());
                        targets.add(e.getValue());
                    }
                }
            }
            // Capped at the payload's limit, with both lists cut together so they stay aligned.
            if (fav.size() > net.torletra.network.payload.WatchlistPayload.MAX) {
                fav = fav.subList(0, net.torletra.network.payload.WatchlistPayload.MAX);
                targets = targets.subList(0, net.torletra.network.payload.WatchlistPayload.MAX);
            }
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new net.torletra.network.payload.WatchlistPayload(fav, on, targets));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clearing ASKED lets price history be requested again immediately.
     */
    static void reset() {
        PRICES.clear();
        LISTINGS.clear();
        HISTORY.clear();
        ASKED.clear();
        JUNK.clear();
        LOCKED.clear();
    }
}
