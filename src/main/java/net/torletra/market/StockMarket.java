/*
 * Runs a simulated market of sector stocks and per-player trading accounts, and keeps it as
 * overworld saved data. tick checks the config and the time since the last step. It then runs step
 * once per elapsed interval, charges margin interest, force-sells over-leveraged accounts, and
 * finally tells online players about price moves and events. Each step builds a stock's log return
 * from a shared Gaussian market draw weighted by sector beta, a Student-t own shock, a per-stock
 * variance multiplier, reversion toward a drifting fair value, and random jumps. Players trade
 * through buy and sell at the ask and bid, and margin debt in cents covers any shortfall. Debt
 * that liquidation cannot cover becomes a bank loan, and every mutation calls setDirty so that
 * save writes it out.
 */
package net.torletra.market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.PlayerEconomy;

/**
 * Simulated stock market: log-price GBM with Student-t shocks, clustered
 * volatility, jump crashes/rallies, system-wide crashes, sector betas, an
 * optional shop-price link, bid/ask spread, margin (margin call once debt
 * exceeds 75% of holdings), loans for failed margins, and hour-long
 * delisting that wipes shares.
 */
public class StockMarket extends SavedData {

    /**
     * Key under which the overworld data storage keeps this instance; get and load both rely on
     * it, so a different key would start a fresh market instead of reading the saved one.
     */
    private static final String NAME = "torletra_stocks";
    /**
     * Maximum price points kept per stock. step drops the oldest entries past this, so a chart
     * spans at most 96 steps.
     */
    public static final int HISTORY = 96;
    /**
     * An account is margin-called once its debt exceeds (1 - 0.25) = 75% of its holdings' bid
     * value.
     */
    private static final double MAINTENANCE = 0.25;
    /**
     * Liquidation sells until debt is at most half of the remaining holdings value. buyingPower
     * uses the same 0.5 to let margin lend up to the account's equity.
     */
    private static final double INITIAL_MARGIN = 0.5;
    /** Sensitivity of each sector to the common market shock. */
    private static final Map<String, Double> BETA = Map.ofEntries(Map.entry("emerald", 1.0),
            Map.entry("redstone", 1.25), Map.entry("diamond", 1.1), Map.entry("gold", -0.15), Map.entry("silver", 0.2),
            Map.entry("iron", 1.2), Map.entry("copper", 0.9), Map.entry("coal", 0.5), Map.entry("blaze", 0.3),
            Map.entry("wheat", 0.15), Map.entry("lumber", 0.5), Map.entry("lapis", 0.7), Map.entry("quartz", 0.9),
            Map.entry("prismarine", 1.1), Map.entry("ender", 1.3), Map.entry("netherite", 0.6));

    /**
     * Mutable per-sector state, all prices in dollars. fair is the drifting fair value before the
     * shop pull is applied. start is the listing price and sets the bankruptcy line at 1%. open is
     * the price at the day's first tick, and prev is the price before the latest step.
     */
    public static final class Stock {
        public final String key;
        public double price;
        public double fair;
        public double start;
        public double open;
        public double prev;
        double vol2 = 1.0;                 // GARCH variance multiplier
        public final List<Float> history = new ArrayList<>();
        public long bankruptUntil;         // epoch ms; 0 = trading
        /**
         * Only bankrupt sets it here, and save does not write it, so it is empty after a reload.
         */
        public String lastEvent = "";      // last shock
        Stock(String key) { this.key = key; }
        /**
         * True only while bankruptUntil is exactly 0; list resets it to 0 when the stock is
         * relisted.
         */
        public boolean trading() { return bankruptUntil == 0L; }
    }

    /**
     * shares may grow through repeated buys. sell cuts cost in proportion to the shares sold, so
     * the average cost per share stays unchanged.
     */
    public static final class Holding {
        public long shares;
        public double cost;                // dollars paid for the held shares
        Holding(long shares, double cost) { this.shares = shares; this.cost = cost; }
    }

    /** Update-notification mode, per player. */
    public enum Notify { OWNED, ALL, OFF }

    /**
     * Created lazily by account(). debt can go negative when a liquidation surplus could not be
     * deposited, and login later pays that out.
     */
    public static final class Account {
        public final Map<String, Holding> holdings = new LinkedHashMap<>();
        public long debt;                  // margin debt, cents
        public boolean margin;
        public Notify notify = Notify.OWNED;
        public String name = "";           // last known, for naming a forced loan
    }

    /**
     * Insertion order is profile order for fresh listings or saved order after load, and tell and
     * send display stocks in this order.
     */
    private final Map<String, Stock> stocks = new LinkedHashMap<>();
    private final Map<UUID, Account> accounts = new HashMap<>();
    /**
     * Wall-clock ms of the last step; 0 means never stepped, which tick treats as a fresh world.
     */
    private long lastStepMs;
    /**
     * The PlayerEconomy day on which open prices were last reset; tick compares it with today.
     */
    private long day = PlayerEconomy.today();
    /**
     * Unseeded, so runs are not reproducible.
     */
    private final Random rng = new Random();

    /**
     * Called on every tick, so a profile added to StockProfiles gets listed in an existing world;
     * ensureListed marks the data dirty only when it adds one.
     */
    public static StockMarket get(MinecraftServer server) {
        StockMarket m = server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(StockMarket::new, StockMarket::load, null), NAME);
        m.ensureListed();
        return m;
    }

    /**
     * A new list, but the Stock objects inside are the live mutable ones.
     */
    public List<Stock> stocks() { return new ArrayList<>(stocks.values()); }
    public Stock stock(String key) { return stocks.get(key); }
    /**
     * Creates and stores an empty account on first use without marking dirty; peek returns null
     * instead of creating one.
     */
    public Account account(UUID id) { return accounts.computeIfAbsent(id, k -> new Account()); }
    public Account peek(UUID id) { return accounts.get(id); }

    /**
     * Lists only profiles that have no stock yet, so existing prices and history survive a server
     * restart.
     */
    private void ensureListed() {
        for (StockProfiles.Profile p : StockProfiles.ALL) {
            if (stocks.containsKey(p.key())) continue;
            Stock s = new Stock(p.key());
            list(s, p);
            stocks.put(p.key(), s);
            setDirty();
        }
    }

    /**
     * Start price is the average item value times the profile's startValue, clamped to [2, 800],
     * or 20 when no item has a value, then rounded to cents. Example: average 5.0 and startValue 3
     * give 15.00, while 0.5 and 2 give 1.0, clamped up to 2.00. Relisting after bankruptcy goes
     * through here too, so it resets every price field, the variance and the history.
     */
    private void list(Stock s, StockProfiles.Profile p) {
        double v = itemsValue(p);
        double start = Math.max(2.0, Math.min(800.0,
                v > 0 ? v * p.startValue() : 20.0));
        start = Math.round(start * 100.0) / 100.0;
        s.prev = s.open = s.price = s.fair = s.start = start;
        s.vol2 = 1.0;
        s.history.clear();
        s.history.add((float) start);
        s.bankruptUntil = 0;
    }

    /** Average base value of the tracked items, dollars (0 = no valued items). */
    private static double itemsValue(StockProfiles.Profile p) {
        // Items valued at zero or below are skipped, so they do not drag the average down.
        double sum = 0;
        int n = 0;
        for (Item i : items(p)) {
            double v = ItemValuation.value(i);
            if (v > 0) { sum += v; n++; }
        }
        return n == 0 ? 0 : sum / n;
    }

    /**
     * Static cache keyed by profile key with no clearing, so each profile's items are resolved
     * once per JVM.
     */
    private static final Map<String, List<Item>> ITEMS = new HashMap<>();

    /**
     * Entries starting with "#" are item tags and the rest are item ids. Duplicates are dropped,
     * and ids missing from the registry are ignored.
     */
    static List<Item> items(StockProfiles.Profile p) {
        return ITEMS.computeIfAbsent(p.key(), k -> {
            List<Item> out = new ArrayList<>();
            for (String id : p.items()) {
                try {
                    if (id.startsWith("#")) {
                        net.minecraft.tags.TagKey<Item> tag = net.minecraft.tags.TagKey.create(
                                net.minecraft.core.registries.Registries.ITEM,
                                net.minecraft.resources.ResourceLocation.parse(id.substring(1)));
                        // Tag members are added only while the list holds fewer than 24 items in
                        // total; plain ids are not held to that limit.
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagOrEmpty(tag)
                                .forEach(h -> { if (out.size() < 24 && !out.contains(h.value())) out.add(h.value()); });
                    } else {
                        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.parse(id);
                        if (net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl)
                                && !out.contains(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl)))
                            out.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl));
                    }
                } catch (Exception ignored) { }
            }
            return out;
        });
    }

    /**
     * Geometric-mean PriceDynamics factor of the sector's shop items, clamped
     * to [0.5, 2] and raised to the configured shop-link weight; fair value
     * is multiplied by it.
     */
    private static double shopPull(StockProfiles.Profile p) {
        // Each factor is floored at 0.2 before the log. Example: factors 4 and 1 have a geometric
        // mean of 2, which stays at the 2.0 clamp, and a link weight of 0.5 turns that into about
        // 1.414. Factors 2 and 0.5 average to 1, which is neutral for any weight.
        double logSum = 0;
        int n = 0;
        for (Item i : items(p)) {
            logSum += Math.log(Math.max(0.2, net.torletra.valuation.PriceDynamics.factor(i)));
            n++;
        }
        // A sector with no resolvable items gets a neutral factor.
        if (n == 0) return 1.0;
        double f = Math.exp(logSum / n);
        f = Math.max(0.5, Math.min(2.0, f));
        return Math.pow(f, TorleTraConfig.STOCK_SHOP_LINK.get());
    }

    // ---- the simulation ----------------------------------------------------

    private List<Event> step(net.minecraft.server.MinecraftServer server, double dt) {
        // Advances every listed stock by one step of dt years and returns the events it produced;
        // tick may call it many times in a row when catching up.
        List<Event> events = new ArrayList<>();
        long now = System.currentTimeMillis();
        // One draw shared by every stock this step; it is what correlates sectors through beta.
        double market = rng.nextGaussian();

        // System-wide crash: ~15%/yr, drops everything 12-35% scaled by beta.
        double systemic = 0;
        // The chance is 0.15·dt per step. The crash_all event carries a null stock, which tell
        // handles by not naming one.
        if (rng.nextDouble() < 0.15 * dt) {
            systemic = -(0.12 + rng.nextDouble() * 0.23);
            events.add(new Event(null, systemic, "crash_all"));
        }

        for (StockProfiles.Profile p : StockProfiles.ALL) {
            Stock s = stocks.get(p.key());
            if (s == null) continue;

            // A delisted stock does not move. Once its delisting time has passed it is relisted at
            // a fresh price and skips movement until the next step.
            if (!s.trading()) {
                if (now >= s.bankruptUntil) {       // delisting lifts; relist
                    list(s, p);
                    events.add(new Event(s, 0, "relisted"));
                }
                continue;
            }
            // Recorded before the move so send can report the change over the latest step.
            s.prev = s.price;

            // Sectors missing from BETA get 0.5.
            double beta = BETA.getOrDefault(p.key(), 0.5);
            // A Student-t draw has variance nu/(nu-2), so dividing rescales it to unit variance;
            // this assumes the profile's nu is above 2.
            double t = studentT(p.nu()) / Math.sqrt(p.nu() / (p.nu() - 2));
            // Own weight keeps z near unit variance. For beta 1 the market weight is 0.6 and own
            // is sqrt(0.65) ≈ 0.806, so 0.36 + 0.65 ≈ 1.01. A negative beta such as gold's -0.15
            // makes the sector move slightly against the market.
            double own = Math.sqrt(Math.max(0.05, 1 - Math.min(0.8, beta * beta * 0.35)));
            double z = Math.min(0.9, Math.abs(beta)) * 0.6 * Math.signum(beta) * market + own * t;

            // Clustered volatility: variance follows a squared-return EWMA.
            double vol = Math.sqrt(s.vol2);
            double[] cal = calibration(p);
            // Discretised log return: drift·dt plus diffusion σ times the vol multiplier times
            // sqrt(dt) times the shock.
            double r = cal[1] * dt + cal[0] * vol * Math.sqrt(dt) * z;
            // Squared-shock EWMA with 0.9 persistence. Since z² averages about 1, the multiplier
            // settles near 1 and is kept within [0.35, 6].
            s.vol2 = Math.max(0.35, Math.min(6.0, 0.9 * s.vol2 + 0.1 * z * z));

            // Fair value drifts with mu; the price reverts toward it.
            s.fair *= Math.exp(p.mu() * dt);
            // The shop pull is applied to a local copy, so it scales the reversion target without
            // compounding into s.fair.
            double fair = s.fair * shopPull(p);
            // Adds k·dt·ln(fair/price). Example: a price at half of fair with k 2 and dt 0.01 adds
            // 2·0.01·0.693 ≈ 0.0139 to the log return. A profile without positive reversion still
            // reverts weakly at 0.05.
            if (p.reversion() > 0) {
                r += p.reversion() * dt * Math.log(fair / s.price);
            } else {
                r += 0.05 * dt * Math.log(fair / s.price);
            }

            // Beta is floored at -0.3 so the factor stays positive. Example: systemic -0.2 with
            // beta 1.25 adds log(0.75) ≈ -0.288, while gold at -0.15 gains log(1.03).
            if (systemic != 0) r += Math.log(1 + systemic * Math.max(-0.3, beta));

            // A crash and a rally never happen in the same step, because a rally is tried only
            // when no crash occurred; both raise the variance multiplier, capped at 6.
            if (rng.nextDouble() < p.crashes() * dt) {
                double drop = p.crashMin() + rng.nextDouble() * (p.crashMax() - p.crashMin());
                r += Math.log(1 - drop);
                s.vol2 = Math.min(6.0, s.vol2 * 2.5);
                events.add(new Event(s, -drop, "crash"));
            } else if (rng.nextDouble() < p.rallies() * dt) {
                double up = p.rallyMin() + rng.nextDouble() * (p.rallyMax() - p.rallyMin());
                r += Math.log(1 + up);
                s.vol2 = Math.min(6.0, s.vol2 * 1.6);
                events.add(new Event(s, up, "rally"));
            }

            // Floored at one cent so the next step's log(fair/price) stays finite.
            s.price = Math.max(0.01, s.price * Math.exp(r));
            s.history.add((float) s.price);
            while (s.history.size() > HISTORY) s.history.remove(0);

            // Start is at least 2.00, so the 1% line is at least 0.02 and the 0.01 floor can cross
            // it.
            if (s.price < s.start * 0.01) {         // -99%: bankruptcy
                bankrupt(server, s);
                events.add(new Event(s, -1.0, "bankrupt"));
            }
        }
        // tick overwrites this with its own timestamp after the loop; stepForTest relies on this
        // one.
        lastStepMs = now;
        setDirty();
        return events;
    }

    /**
     * Cached per profile: {diffusion σ, annual log-drift}. The jump
     * distributions are integrated numerically and their variance and mean
     * are subtracted from the profile's targets.
     */
    private static final Map<String, double[]> CAL = new HashMap<>();

    /**
     * Midpoint rule over 50 evenly spaced jump sizes, treating each jump size as uniform over its
     * range; this gives the mean and second moment of the log jump. Diffusion variance is 0.85σ²
     * minus jump variance, floored at 0.25σ². Example: σ 0.4 and jump variance 0.02 give
     * sqrt(0.136 - 0.02) ≈ 0.341. Log drift subtracts σ²/2 and the mean log jump from mu, and the
     * result is computed once per key and reused.
     */
    static double[] calibration(StockProfiles.Profile p) {
        return CAL.computeIfAbsent(p.key(), k -> {
            double crashLog = 0, crashLog2 = 0, rallyLog = 0, rallyLog2 = 0;
            int n = 50;
            for (int i = 0; i < n; i++) {
                double d = p.crashMin() + (p.crashMax() - p.crashMin()) * (i + 0.5) / n;
                double u = p.rallyMin() + (p.rallyMax() - p.rallyMin()) * (i + 0.5) / n;
                crashLog += Math.log(1 - d) / n;
                crashLog2 += Math.pow(Math.log(1 - d), 2) / n;
                rallyLog += Math.log(1 + u) / n;
                rallyLog2 += Math.pow(Math.log(1 + u), 2) / n;
            }
            double jumpVar = p.crashes() * crashLog2 + p.rallies() * rallyLog2;
            double jumpMean = p.crashes() * crashLog + p.rallies() * rallyLog;
            double diffusion = Math.sqrt(Math.max(0.25 * p.sigma() * p.sigma(),
                    p.sigma() * p.sigma() * 0.85 - jumpVar));
            double logDrift = p.mu() - 0.5 * p.sigma() * p.sigma() - jumpMean;
            return new double[]{diffusion, logDrift};
        });
    }

    /** Student-t draw: normal / sqrt(chi-square(nu)/nu). */
    private double studentT(double nu) {
        // nu is rounded to an integer count k of squared normals for the chi-square, so k must be
        // at least 1.
        double z = rng.nextGaussian();
        double chi = 0;
        int k = (int) Math.round(nu);
        for (int i = 0; i < k; i++) {
            double g = rng.nextGaussian();
            chi += g * g;
        }
        return z / Math.sqrt(chi / k);
    }

    private void bankrupt(net.minecraft.server.MinecraftServer server, Stock s) {
        // Delisting runs one wall-clock hour. Holdings of this stock are removed from every
        // account with no payout, and margin debt is left as it was.
        s.bankruptUntil = System.currentTimeMillis() + 3_600_000L;  // 1h delisting
        s.lastEvent = "bankrupt";
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            Holding h = e.getValue().holdings.remove(s.key);
            if (h == null || h.shares <= 0) continue;
            // Only online holders get the wiped message.
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null) p.sendSystemMessage(Component.translatable(
                    "torletra.stock.wiped", h.shares, name(s.key)).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * move is the fractional price change (negative for crashes), -1 for bankruptcy and 0 for a
     * relisting; stock is null for crash_all.
     */
    record Event(Stock stock, double move, String kind) { }

    // ---- ticking ------------------------------------------------------------

    public static void tick(net.minecraft.server.MinecraftServer server) {
        // When stocks are disabled nothing runs, including margin interest.
        if (!TorleTraConfig.STOCKS_ENABLED.get()) return;
        StockMarket m = get(server);
        long every = TorleTraConfig.STOCK_STEP_MINUTES.get() * 60_000L;
        long now = System.currentTimeMillis();
        // The first tick after creation only stamps the time, so a new market starts from its
        // listing prices.
        if (m.lastStepMs == 0) {
            m.lastStepMs = now;
            m.setDirty();
            return;                         // fresh world: list, don't drift
        }
        if (now - m.lastStepMs < every) return;
        // Example: 5-minute steps after 3 hours offline give 36 steps. Beyond 288, the extra time
        // is dropped because lastStepMs jumps to now.
        int steps = (int) Math.min(288, (now - m.lastStepMs) / every);   // cap catch-up

        // Step length in simulated years. Example: 5-minute steps and a 24-hour year give
        // (5/60)/24 ≈ 0.00347.
        double dt = (TorleTraConfig.STOCK_STEP_MINUTES.get() / 60.0) / TorleTraConfig.STOCK_YEAR_HOURS.get();
        long today = PlayerEconomy.today();
        // Open prices reset before stepping, so the day's change is measured from the price at the
        // first tick of the new day.
        if (today != m.day) {
            m.day = today;
            for (Stock s : m.stocks.values()) s.open = s.price;
        }

        List<Event> events = new ArrayList<>();
        // Snapshot taken before all catch-up steps, so tell reports the net move across them.
        Map<String, Double> before = new HashMap<>();
        for (Stock s : m.stocks.values()) before.put(s.key, s.price);
        for (int i = 0; i < steps; i++) events.addAll(m.step(server, dt));
        m.lastStepMs = now;

        // Interest accrues over the total simulated time of every step taken this tick.
        m.interestAndMargin(server, dt * steps);
        m.tell(server, before, events, steps > 1);
    }

    /**
     * Sends each online player a compact move line plus one line per event. Players without an
     * account default to OWNED, so they see events only.
     */
    private void tell(net.minecraft.server.MinecraftServer server, Map<String, Double> before,
                      List<Event> events, boolean caughtUp) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Account a = accounts.get(p.getUUID());
            Notify mode = a == null ? Notify.OWNED : a.notify;
            if (mode == Notify.OFF) continue;

            MutableComponent line = Component.empty();
            int parts = 0;
            for (Stock s : stocks.values()) {
                Double b = before.get(s.key);
                // Stocks that are delisted, or that have no usable price from before the tick, are
                // left out of the move line.
                if (b == null || b <= 0 || !s.trading()) continue;
                double ch = s.price / b - 1;
                boolean owned = a != null && a.holdings.containsKey(s.key);
                // Example: an owned stock up 1.5% is shown; an unowned one moving 2% shows only in
                // ALL mode, which needs at least 3%.
                boolean show = owned ? Math.abs(ch) >= 0.01
                        : (mode == Notify.ALL && Math.abs(ch) >= 0.03);
                if (!show) continue;
                // A separator goes before every part except the first.
                if (parts++ > 0) line.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
                line.append(name(s.key).copy().withStyle(owned ? ChatFormatting.WHITE : ChatFormatting.GRAY))
                        .append(Component.literal(String.format(Locale.ROOT, " %s%.1f%%",
                                ch >= 0 ? "▲+" : "▼", ch * 100)).withStyle(
                                ch >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            if (parts > 0) {
                // The gold header runs /stocks when clicked.
                MutableComponent msg = Component.translatable("torletra.stock.update")
                        .withStyle(st -> st.withColor(ChatFormatting.GOLD)
                                .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/stocks")))
                        .append(" ").append(line);
                p.sendSystemMessage(msg);
            }
            // Every event goes to every player not in OFF mode, whether or not they hold the
            // stock.
            for (Event e : events) {
                Component c = switch (e.kind()) {
                    case "crash_all" -> Component.translatable("torletra.stock.crash_all",
                            pct(e.move())).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
                    case "crash" -> Component.translatable("torletra.stock.crash",
                            name(e.stock().key), pct(e.move())).withStyle(ChatFormatting.RED);
                    case "rally" -> Component.translatable("torletra.stock.rally",
                            name(e.stock().key), pct(e.move())).withStyle(ChatFormatting.GREEN);
                    case "bankrupt" -> Component.translatable("torletra.stock.bankrupt",
                            name(e.stock().key)).withStyle(ChatFormatting.DARK_RED);
                    case "relisted" -> Component.translatable("torletra.stock.relisted",
                            name(e.stock().key), Money.format(cents(e.stock().price))).withStyle(ChatFormatting.AQUA);
                    // Unknown kinds give null and are not sent.
                    default -> null;
                };
                if (c != null) p.sendSystemMessage(Component.literal("⚠ ").withStyle(ChatFormatting.GOLD).append(c));
            }
        }
    }

    /**
     * Whole-percent magnitude, e.g. -0.234 becomes "23%"; the message key carries the direction.
     */
    private static String pct(double move) {
        return String.format(Locale.ROOT, "%.0f%%", Math.abs(move) * 100);
    }

    public static Component name(String key) {
        return Component.translatable("torletra.stock." + key);
    }

    // ---- margin interest, maintenance, seizure ------------------------------

    private void interestAndMargin(net.minecraft.server.MinecraftServer server, double years) {
        // Only accounts with positive debt are processed.
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            Account a = e.getValue();
            if (a.debt <= 0) continue;
            // Rounded up to a whole cent. Example: a debt of 10000 at rate 0.1 over 0.00347 years
            // is 3.47, which becomes 4 cents.
            long interest = (long) Math.ceil(a.debt * TorleTraConfig.STOCK_MARGIN_INTEREST.get() * years);
            a.debt += interest;

            // Collateral in cents at the bid; delisted holdings count as zero.
            double value = holdingsValue(a) * 100;
            // Example: holdings worth 200.00 give a limit of 15000 cents, so a debt of 15001
            // triggers a margin call.
            if (a.debt <= value * (1 - MAINTENANCE)) continue;
            // Margin call: sell at the bid until debt <= 50% of collateral.
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            long raised = 0;
            List<String> sold = new ArrayList<>();
            // Sells whole positions in holding order, iterating over a copy so removal is allowed,
            // and rechecks the 50% target before each sale. Delisted positions are skipped and
            // kept. Example: two positions worth 10000 cents each and debt 16000. The first sale
            // leaves debt 6000 against a target of 5000, so the second sells too and leaves debt
            // at -4000.
            for (Map.Entry<String, Holding> h : new ArrayList<>(a.holdings.entrySet())) {
                if (a.debt <= holdingsValue(a) * 100 * INITIAL_MARGIN) break;
                Stock s = stocks.get(h.getKey());
                if (s == null || !s.trading()) continue;
                long pay = (long) Math.floor(h.getValue().shares * bid(s) * 100);
                a.holdings.remove(h.getKey());
                a.debt -= pay;
                raised += pay;
                sold.add(h.getValue().shares + " " + name(h.getKey()).getString());
            }
            // Sent even when nothing could be sold, in which case the list is empty.
            if (p != null) p.sendSystemMessage(Component.translatable(
                    "torletra.stock.margin_call", String.join(", ", sold),
                    Money.format(raised)).withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            if (a.debt < 0) {             // liquidation overshot: cash back out
                long rest = -a.debt;
                a.debt = 0;
                // if the deposit fails, the surplus stays as negative debt
                if (p != null && net.torletra.wallet.WalletManager.deposit(p, rest))
                    net.torletra.wallet.WalletManager.sync(p);
                else
                    a.debt = -rest;
            }
            // If delisted holdings remain, the debt stays on the account and keeps accruing
            // interest on later ticks.
            if (a.debt > 0 && a.holdings.isEmpty()) {           // emptied yet short: loan
                long d = a.debt;
                a.debt = 0;
                forceLoan(server, e.getKey(), a.name, d);
                if (p != null) p.sendSystemMessage(Component.translatable(
                        "torletra.stock.debt_loan", Money.format(d)).withStyle(ChatFormatting.DARK_RED));
            }
            // Marked dirty for every account that had debt, since interest alone changes it.
            setDirty();
        }
    }

    /** The bank covers the shortfall: add to (or open) the player's loan. */
    static void forceLoan(net.minecraft.server.MinecraftServer server, UUID owner, String name, long cents) {
        // An existing loan takes the amount as extra principal and a lower balance. A new loan is
        // named after the player, or "Player" when no name is known, and falls due LOAN_DAYS from
        // today. The credit penalty of 30 applies on every call.
        var data = net.torletra.wallet.AccountData.get(server);
        var loan = data.loanOf(owner);
        if (loan == null) {
            loan = data.createLoan((name.isEmpty() ? "Player" : name) + "'s Loan", owner, name);
            loan.principal = cents;
            loan.dueDay = PlayerEconomy.today() + TorleTraConfig.LOAN_DAYS.get();
            net.torletra.wallet.WalletManager.setAccount(server, loan, -cents); // −indebted
        } else {
            loan.principal += cents;
            net.torletra.wallet.WalletManager.setAccount(server, loan, loan.balance - cents);
        }
        data.changed();
        net.torletra.wallet.Credit.get(server).change(server, owner, -30,
                "the bank covered stock losses");
    }

    // ---- prices -------------------------------------------------------------

    public static double spread() { return TorleTraConfig.STOCK_SPREAD.get(); }
    /**
     * Example: price 10.00 and spread 0.02 give an ask of 10.20 and a bid of 9.80, so a round trip
     * costs 4% of the price.
     */
    public static double ask(Stock s) { return s.price * (1 + spread()); }
    public static double bid(Stock s) { return s.price * (1 - spread()); }
    /**
     * Math.round rounds halves up.
     */
    static long cents(double dollars) { return Math.round(dollars * 100); }

    /**
     * Dollars at the bid; stocks that are unknown or delisted add nothing.
     */
    public double holdingsValue(Account a) {
        double v = 0;
        for (Map.Entry<String, Holding> h : a.holdings.entrySet()) {
            Stock s = stocks.get(h.getKey());
            if (s != null && s.trading()) v += h.getValue().shares * bid(s);
        }
        return v;
    }

    /** Spending power, cents: wallet + max debt the margin rules allow. */
    public long buyingPower(ServerPlayer p) {
        // Creates the account if it is missing, and a negative wallet counts as zero.
        Account a = account(p.getUUID());
        long wallet = Math.max(0, net.torletra.wallet.WalletManager.getBalance(p));
        if (!a.margin) return wallet;
        double v = holdingsValue(a) * 100;
        // Works out to v + wallet - 2·debt. Example: wallet 1000 cents, holdings 3000 and debt
        // 1000 give (0.5·4000 - 1000)/0.5 = 2000, so buying power is 3000.
        double b = (INITIAL_MARGIN * (v + wallet) - Math.max(0, a.debt)) / INITIAL_MARGIN;
        return wallet + Math.max(0, (long) b);
    }

    // ---- trading -----------------------------------------------------------

    public boolean buy(ServerPlayer p, String key, long shares) {
        Stock s = stocks.get(key);
        if (s == null || shares <= 0) return fail(p, Component.translatable("torletra.stock.bad"));
        if (!s.trading()) return fail(p, Component.translatable("torletra.stock.halted", name(key)));
        // Cost is rounded up to the cent at the ask. Without margin, buying power equals the
        // wallet, so this check keeps any borrowed amount at zero.
        long cost = (long) Math.ceil(shares * ask(s) * 100);
        if (cost > buyingPower(p)) return fail(p, Component.translatable("torletra.stock.cant_afford",
                shares, name(key), Money.format(cost), Money.format(buyingPower(p))));

        Account a = account(p.getUUID());
        a.name = p.getGameProfile().getName();
        long wallet = Math.max(0, net.torletra.wallet.WalletManager.getBalance(p));
        // The wallet pays first and only the remainder is borrowed.
        long fromWallet = Math.min(wallet, cost);
        long borrowed = cost - fromWallet;
        net.torletra.wallet.WalletManager.reason("stocks: " + name(key).getString());
        // If the spend fails nothing has changed yet; debt and holdings are updated only after it
        // succeeds.
        if (fromWallet > 0 && !net.torletra.wallet.WalletManager.trySpend(p, fromWallet))
            return fail(p, Component.translatable("torletra.stock.bad"));

        a.debt += borrowed;
        Holding h = a.holdings.computeIfAbsent(key, k -> new Holding(0, 0));
        h.shares += shares;
        h.cost += cost / 100.0;
        // Only the wallet part is recorded as money leaving; the borrowed part is not.
        EconomyStats.get(p.server).destroyed("stock market", fromWallet);
        setDirty();
        p.sendSystemMessage(Component.translatable(
                borrowed > 0 ? "torletra.stock.bought_margin" : "torletra.stock.bought",
                shares, name(key), Money.format(cost), Money.format(borrowed)).withStyle(ChatFormatting.GREEN));
        net.torletra.fx.CoinFx.chime(p);
        return true;
    }

    public boolean sell(ServerPlayer p, String key, long shares) {
        Stock s = stocks.get(key);
        Account a = account(p.getUUID());
        Holding h = a.holdings.get(key);
        if (s == null || h == null || h.shares <= 0) return fail(p, Component.translatable("torletra.stock.none", name(key)));
        if (!s.trading()) return fail(p, Component.translatable("torletra.stock.halted", name(key)));
        // Zero or a negative count means sell the whole position, and any larger request is capped
        // at the shares held.
        if (shares <= 0) shares = h.shares;
        shares = Math.min(shares, h.shares);

        // Proceeds are floored to the cent at the bid.
        long pay = (long) Math.floor(shares * bid(s) * 100);
        long toDebt = Math.min(Math.max(0, a.debt), pay);     // sale auto-repays debt first
        long toWallet = pay - toDebt;
        // Refuses before any state changes if the wallet cannot take the cash part.
        if (toWallet > net.torletra.wallet.WalletManager.roomLeft(p))
            return fail(p, Component.translatable("torletra.msg.wallet_full"));

        // Proportional cost basis. Example: cost 150.00 over 10 shares, selling 4, removes 60.00.
        double costPart = h.cost * shares / h.shares;
        h.shares -= shares;
        h.cost -= costPart;
        if (h.shares <= 0) a.holdings.remove(key);
        a.debt -= toDebt;
        net.torletra.wallet.WalletManager.reason("stocks: " + name(key).getString());
        if (toWallet > 0) net.torletra.wallet.WalletManager.deposit(p, toWallet);
        // Only the cash part paid to the wallet is recorded as created; the part that repaid debt
        // is not.
        EconomyStats.get(p.server).created("stock market", toWallet);
        setDirty();

        // Gain is measured against the proportional cost removed above.
        double gain = pay / 100.0 - costPart;
        p.sendSystemMessage(Component.translatable("torletra.stock.sold", shares, name(key),
                Money.format(pay), (gain >= 0 ? "+" : "−") + Money.format(cents(Math.abs(gain)))
        ).withStyle(gain >= 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        if (toDebt > 0) p.sendSystemMessage(Component.translatable("torletra.stock.repaid",
                Money.format(toDebt), Money.format(Math.max(0, a.debt))).withStyle(ChatFormatting.GRAY));
        net.torletra.fx.CoinFx.chime(p);
        return true;
    }

    public boolean repay(ServerPlayer p, long cents) {
        Account a = account(p.getUUID());
        if (a.debt <= 0) return fail(p, Component.translatable("torletra.stock.no_debt"));
        // Zero or a negative amount means repay everything, and the payment is capped by both the
        // debt and the wallet. Example: debt 5000, balance 3000 and request 0 pay 3000.
        long pay = Math.min(cents <= 0 ? a.debt : cents, Math.min(a.debt, net.torletra.wallet.WalletManager.getBalance(p)));
        if (pay <= 0 || !net.torletra.wallet.WalletManager.trySpend(p, pay))
            return fail(p, Component.translatable("torletra.stock.no_money"));
        a.debt -= pay;
        setDirty();
        p.sendSystemMessage(Component.translatable("torletra.stock.repaid",
                Money.format(pay), Money.format(a.debt)).withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Turning margin off leaves existing debt in place; buyingPower just drops back to the wallet.
     */
    public void setMargin(ServerPlayer p, boolean on) {
        account(p.getUUID()).margin = on;
        setDirty();
        p.sendSystemMessage(Component.translatable(on ? "torletra.stock.margin_on"
                : "torletra.stock.margin_off").withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
    }

    public void setNotify(ServerPlayer p, Notify n) {
        account(p.getUUID()).notify = n;
        setDirty();
    }

    /** Login hook: pay out a negative debt (liquidation surplus left undeposited). */
    public static void login(ServerPlayer p) {
        // Only existing accounts are touched. If the deposit fails, the negative debt stays for a
        // later login.
        StockMarket m = get(p.server);
        Account a = m.peek(p.getUUID());
        if (a == null) return;
        a.name = p.getGameProfile().getName();
        if (a.debt < 0 && net.torletra.wallet.WalletManager.deposit(p, -a.debt)) {
            p.sendSystemMessage(Component.translatable("torletra.stock.credit",
                    Money.format(-a.debt)).withStyle(ChatFormatting.GREEN));
            a.debt = 0;
            m.setDirty();
        }
    }

    // ---- sync & maintenance --------------------------------------------------

    public static void send(ServerPlayer p, boolean open) {
        if (!TorleTraConfig.STOCKS_ENABLED.get()) {
            fail(p, Component.translatable("torletra.stock.disabled"));
            return;
        }
        StockMarket m = get(p.server);
        List<net.torletra.network.payload.StocksPayload.Line> lines = new ArrayList<>();
        for (Stock s : m.stocks.values())
            lines.add(new net.torletra.network.payload.StocksPayload.Line(s.key,
                    cents(s.price), cents(s.open), cents(s.prev), List.copyOf(s.history), s.trading() ? 0 : 1));
        Account a = m.account(p.getUUID());
        List<net.torletra.network.payload.StocksPayload.Owned> owned = new ArrayList<>();
        a.holdings.forEach((k, h) -> owned.add(
                new net.torletra.network.payload.StocksPayload.Owned(k, h.shares, cents(h.cost))));
        long every = TorleTraConfig.STOCK_STEP_MINUTES.get() * 60_000L;
        // Milliseconds until the next step is due, or 0 if it is overdue.
        long next = Math.max(0, m.lastStepMs + every - System.currentTimeMillis());
        // Bit 0 is margin, bits 1-2 hold the notify ordinal (OWNED 0, ALL 1, OFF 2), and bit 3 is
        // open. Example: margin on, ALL and open give 1|2|8 = 11.
        int flags = (a.margin ? 1 : 0) | (a.notify.ordinal() << 1) | (open ? 8 : 0);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new net.torletra.network.payload.StocksPayload(lines, owned, a.debt, m.buyingPower(p), flags, next));
    }

    private static boolean fail(ServerPlayer p, Component c) {
        // Shown in chat rather than the action bar; the method always returns false so callers can
        // return its result.
        p.displayClientMessage(c.copy().withStyle(ChatFormatting.RED), false);
        return false;
    }

    // ---- testing & persistence -----------------------------------------------

    public static StockMarket fresh() {
        // Not attached to world data storage, so nothing is ever saved for it.
        StockMarket m = new StockMarket();
        m.ensureListed();
        return m;
    }

    /**
     * Runs n steps and one interest and margin pass, with no notifications and no open-price
     * reset.
     */
    public void stepForTest(net.minecraft.server.MinecraftServer server, int n, double dt) {
        for (int i = 0; i < n; i++) step(server, dt);
        interestAndMargin(server, dt * n);
    }

    public void setPriceForTest(String key, double price) {
        Stock s = stocks.get(key);
        // Also clears any delisting so the stock can trade at once.
        if (s != null) { s.price = price; s.bankruptUntil = 0; }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Every persistent field of each stock and account is written; lastEvent is not.
        ListTag list = new ListTag();
        for (Stock s : stocks.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("key", s.key);
            c.putDouble("price", s.price);
            c.putDouble("fair", s.fair);
            c.putDouble("start", s.start);
            c.putDouble("open", s.open);
            c.putDouble("prev", s.prev);
            c.putDouble("vol2", s.vol2);
            c.putLong("bankrupt", s.bankruptUntil);
            float[] hist = new float[s.history.size()];
            for (int i = 0; i < hist.length; i++) hist[i] = s.history.get(i);
            ListTag h = new ListTag();
            for (float f : hist) h.add(net.minecraft.nbt.FloatTag.valueOf(f));
            c.put("history", h);
            list.add(c);
        }
        tag.put("stocks", list);
        ListTag acc = new ListTag();
        accounts.forEach((id, a) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", id);
            c.putString("name", a.name);
            c.putLong("debt", a.debt);
            c.putBoolean("margin", a.margin);
            c.putString("notify", a.notify.name());
            ListTag hs = new ListTag();
            a.holdings.forEach((k, h) -> {
                CompoundTag x = new CompoundTag();
                x.putString("key", k);
                x.putLong("shares", h.shares);
                x.putDouble("cost", h.cost);
                hs.add(x);
            });
            c.put("holdings", hs);
            acc.add(c);
        });
        tag.put("accounts", acc);
        tag.putLong("last", lastStepMs);
        tag.putLong("day", day);
        return tag;
    }

    public static StockMarket load(CompoundTag tag, HolderLookup.Provider registries) {
        StockMarket m = new StockMarket();
        ListTag list = tag.getList("stocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            Stock s = new Stock(c.getString("key"));
            s.price = c.getDouble("price");
            s.fair = c.getDouble("fair");
            s.start = c.getDouble("start");
            s.open = c.getDouble("open");
            s.prev = c.getDouble("prev");
            // Older saves without vol2 start at the neutral multiplier.
            s.vol2 = c.contains("vol2") ? c.getDouble("vol2") : 1.0;
            s.bankruptUntil = c.getLong("bankrupt");
            ListTag h = c.getList("history", Tag.TAG_FLOAT);
            for (int j = 0; j < h.size(); j++) s.history.add(h.getFloat(j));
            // Drop sectors that no longer have a profile
            if (StockProfiles.get(s.key) != null) m.stocks.put(s.key, s);
        }
        ListTag acc = tag.getList("accounts", Tag.TAG_COMPOUND);
        for (int i = 0; i < acc.size(); i++) {
            CompoundTag c = acc.getCompound(i);
            Account a = new Account();
            a.name = c.getString("name");
            a.debt = c.getLong("debt");
            a.margin = c.getBoolean("margin");
            // A missing or unknown mode name falls back to OWNED.
            try { a.notify = Notify.valueOf(c.getString("notify")); } catch (Exception e) { a.notify = Notify.OWNED; }
            ListTag hs = c.getList("holdings", Tag.TAG_COMPOUND);
            for (int j = 0; j < hs.size(); j++) {
                CompoundTag x = hs.getCompound(j);
                // Holdings are loaded even for keys with no stock; holdingsValue counts them as
                // zero and sell refuses them.
                a.holdings.put(x.getString("key"), new Holding(x.getLong("shares"), x.getDouble("cost")));
            }
            m.accounts.put(c.getUUID("id"), a);
        }
        m.lastStepMs = tag.getLong("last");
        // Without a saved day, today is assumed, so open prices are not reset until the next day
        // change.
        m.day = tag.contains("day") ? tag.getLong("day") : PlayerEconomy.today();
        return m;
    }
}
