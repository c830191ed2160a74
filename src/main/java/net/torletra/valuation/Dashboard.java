/*
 * Builds an HTML snapshot of the server economy in one StringBuilder and writes it to disk in a
 * single call at the end. It reads totals from EconomyStats, hourly earnings from EarningWatch,
 * the last price update from PriceReport and market news from PriceDynamics, and walks the item
 * registry for ItemValuation prices. The page is a fixed sequence: a head with inline light and
 * dark CSS, a header line, a grid of stat cards, then panels for players, earnings, prices and the
 * market. Text that comes from players, items or config passes through esc before it is inserted.
 */
package net.torletra.valuation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;
import net.torletra.wallet.EconomyStats;

/** Writes a self-contained HTML dashboard to the world folder — open it in any browser. The page reloads itself every minute when DASHBOARD_MINUTES is above zero. */
public final class Dashboard {
    private Dashboard() {}

    /**
     * Builds the whole page in memory, then overwrites torletra/dashboard.html under the world
     * folder and returns its path. The directory is created first so the write cannot fail for a
     * missing folder.
     */
    public static Path write(MinecraftServer server) throws Exception {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("torletra");
        Files.createDirectories(dir);
        Path file = dir.resolve("dashboard.html");
        EconomyStats stats = EconomyStats.get(server);
        StringBuilder h = new StringBuilder();
        // The config value only switches the refresh on. The reload interval is fixed at 60
        // seconds whatever the value is.
        h.append("<!doctype html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>")
         .append("<title>Quest Bridge dashboard</title>")
         .append(TorleTraConfig.DASHBOARD_MINUTES.get() > 0 ? "<meta http-equiv=refresh content=60>" : "")
         .append("<style>")
         .append(":root{--bg:#f7f7f5;--fg:#1d1d1b;--mut:#6b6b66;--card:#fff;--line:#e3e3de;--acc:#2f6fdb;--up:#1f8a4c;--down:#c0392b}")
         .append("@media(prefers-color-scheme:dark){:root{--bg:#18181a;--fg:#ececea;--mut:#9a9a95;--card:#232326;--line:#38383c;--acc:#6ea0ff;--up:#4cc27f;--down:#ff7a6b}}")
         .append("body{margin:0;background:var(--bg);color:var(--fg);font:15px/1.45 system-ui,sans-serif}main{max-width:980px;margin:auto;padding:16px}")
         .append("h1{font-size:22px;margin:8px 0 2px}h2{font-size:16px;margin:0 0 10px}.mut{color:var(--mut)}")
         .append(".grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(280px,1fr));gap:12px;margin-top:12px}")
         .append(".card{background:var(--card);border:1px solid var(--line);border-radius:10px;padding:14px;overflow:hidden}")
         .append(".big{font-size:26px;font-weight:600}table{width:100%;border-collapse:collapse}td{padding:3px 0;border-bottom:1px solid var(--line)}")
         .append("td.r{text-align:right;font-variant-numeric:tabular-nums}.up{color:var(--up)}.down{color:var(--down)}svg{width:100%;height:auto}")
         .append("</style></head><body><main>");
        // The nanoseconds are dropped and 'T' is replaced, so the server's local time reads as the
        // date and the time separated by a space.
        h.append("<h1>Quest Bridge dashboard</h1><div class=mut>")
         .append(esc(java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')))
         .append(" · version ").append("17.6.0")
         .append(net.torletra.valuation.PriceDynamics.frozen() ? " · <b>prices frozen</b>" : "")
         .append("</div>");

        // The labels below show that index 0 is money earned selling to the shop and index 1 is
        // money earned other ways.
        long[] sold = stats.earnings();
        h.append("<div class=grid>");
        stat(h, "Money in circulation", Money.format(stats.circulation(server)));
        stat(h, "Net money made, last 7 days", Money.format(stats.netLastWeek()));
        stat(h, "Earned selling to the shop, 30 days", Money.format(sold[0]));
        stat(h, "Earned other ways, 30 days", Money.format(sold[1]));
        stat(h, "Player-hours, 30 days", String.format(java.util.Locale.ROOT, "%.1f", stats.playerHours()));
        // This walks the whole item registry, separately from the walk done for the price panels.
        stat(h, "Items priced", String.valueOf(countPriced()));
        h.append("</div><div class=grid>");

        // richest players
        h.append("<div class=card><h2>Richest players</h2><table>");
        java.util.List<java.util.Map.Entry<String, Long>> rich = stats.richest(server);
        // At most 10 rows are shown, taken from the start of the list, so the ordering comes from
        // richest().
        for (int i = 0; i < Math.min(10, rich.size()); i++)
            h.append("<tr><td>").append(esc(rich.get(i).getKey())).append("</td><td class=r>").append(Money.format(rich.get(i).getValue())).append("</td></tr>");
        if (rich.isEmpty()) h.append("<tr><td class=mut>No players yet</td></tr>");
        h.append("</table></div>");

        // earning velocity panel
        long usual = net.torletra.wallet.EarningWatch.usualHourly(server);
        h.append("<div class=card><h2>Earned in the last hour</h2>")
         .append("<div class=mut>Usual per player: ").append(usual > 0 ? Money.format(usual) + "/hour" : "not known yet").append("</div><table>");
        java.util.List<java.util.Map.Entry<String, Long>> hour = net.torletra.wallet.EarningWatch.topLastHour(10);
        for (var en : hour) {
            // A row is flagged when it exceeds the usual hourly figure times EARNING_ALERT. For
            // example, usual 1000 and alert 3 flag anything above 3000. No row is flagged while
            // usual is 0.
            boolean odd = usual > 0 && en.getValue() > usual * TorleTraConfig.EARNING_ALERT.get();
            h.append("<tr><td>").append(esc(en.getKey())).append("</td><td class='r").append(odd ? " down" : "").append("'>")
             .append(Money.format(en.getValue())).append(odd ? " ⚠" : "").append("</td></tr>");
        }
        if (hour.isEmpty()) h.append("<tr><td class=mut>Nobody yet</td></tr>");
        h.append("</table></div>");

        // price by mod
        java.util.Map<String, java.util.List<Long>> byMod = new java.util.TreeMap<>();
        java.util.List<Long> all = new java.util.ArrayList<>();
        // Only items with a positive buy price are counted. They are grouped by the namespace of
        // their registry id.
        for (var item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            long v = ItemValuation.buyPrice(item);
            if (v <= 0) continue;
            all.add(v);
            byMod.computeIfAbsent(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getNamespace(), k -> new java.util.ArrayList<>()).add(v);
        }
        java.util.List<java.util.Map.Entry<String, java.util.List<Long>>> mods = new java.util.ArrayList<>(byMod.entrySet());
        // The TreeMap yields namespaces in alphabetical order. This stable sort puts the largest
        // groups first, and groups of equal size stay alphabetical.
        mods.sort((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()));
        h.append("<div class=card><h2>Middle shop price by mod</h2><table>");
        for (int i = 0; i < Math.min(15, mods.size()); i++) {
            var list = mods.get(i).getValue();
            // Each list is sorted in place and the element at size/2 is shown. For an even count
            // this is the upper of the two middle values, for example index 2 of 4.
            java.util.Collections.sort(list);
            h.append("<tr><td>").append(esc(mods.get(i).getKey())).append(" <span class=mut>(").append(list.size()).append(")</span></td>")
             .append("<td class=r>").append(Money.format(list.get(list.size() / 2))).append("</td></tr>");
        }
        h.append("</table></div>");

        // price spread histogram (log buckets)
        String[] labels = {"<$1", "$1–10", "$10–100", "$100–1k", "$1k–10k", "$10k–100k", "$100k+"};
        int[] buckets = new int[labels.length];
        for (long v : all) {
            // Each price is divided by 100 to match the dollar labels, then placed by its power of
            // ten. For example, 25000 gives 250.0, log10 gives about 2.4 and floor gives 2, so it
            // lands in bucket 3, "$100–1k". Anything below 1 goes to bucket 0, and huge values are
            // capped at the last bucket.
            double d = v / 100.0;
            int b = d < 1 ? 0 : Math.min(labels.length - 1, 1 + (int) Math.floor(Math.log10(d)));
            buckets[b]++;
        }
        // Starting at 1 keeps the width division below from dividing by zero when no item is
        // priced.
        int max = 1;
        for (int b : buckets) max = Math.max(max, b);
        h.append("<div class=card><h2>How prices spread out</h2><svg viewBox='0 0 320 ").append(labels.length * 26).append("' role=img aria-label='price spread'>");
        for (int i = 0; i < labels.length; i++) {
            // The longest bar is 180 units wide. Math.max(1, w) leaves a 1-unit sliver for empty
            // buckets, and the count label sits 6 units past the computed width.
            int w = (int) Math.round(180.0 * buckets[i] / max);
            int y = i * 26;
            h.append("<text x=0 y=").append(y + 16).append(" font-size=12 fill='currentColor'>").append(esc(labels[i])).append("</text>")
             .append("<rect x=80 y=").append(y + 4).append(" width=").append(Math.max(1, w)).append(" height=16 rx=3 fill='var(--acc)'/>")
             .append("<text x=").append(86 + w).append(" y=").append(y + 16).append(" font-size=12 fill='currentColor'>").append(buckets[i]).append("</text>");
        }
        h.append("</svg></div>");

        // biggest price movements
        int[] ud = PriceReport.updateUpDown();
        // ud[0] and ud[1] are the counts shown as moved up and moved down.
        h.append("<div class=card><h2>Last price update").append(PriceReport.updateWhen().isEmpty() ? "" : " (" + esc(PriceReport.updateWhen()) + ")").append("</h2>")
         .append("<div class=mut>").append(ud[0]).append(" up, ").append(ud[1]).append(" down (5% or more)</div><table>");
        for (var mv : PriceReport.biggestMovers(12)) {
            // The value is a price ratio, so anything above 1 is drawn as a rise and 1 or below as
            // a fall.
            boolean up = mv.getValue() > 1;
            h.append("<tr><td>").append(esc(new ItemStack(mv.getKey()).getHoverName().getString())).append("</td>")
             .append("<td class='r ").append(up ? "up" : "down").append("'>").append(up ? "▲ " : "▼ ").append(String.format(java.util.Locale.ROOT, "x%.2f", mv.getValue())).append("</td></tr>");
        }
        h.append("</table></div>");

        // market news
        h.append("<div class=card><h2>Market right now</h2><table>");
        // Any failure while reading market news is swallowed, so the page is still written. The
        // price scale row after this block appears either way.
        try {
            for (net.torletra.valuation.PriceDynamics.News n : net.torletra.valuation.PriceDynamics.get(server).activeNews())
                h.append("<tr><td>").append(esc(net.torletra.valuation.PriceDynamics.describe(n).getString())).append("</td></tr>");
        } catch (Throwable ignored) {}
        h.append("<tr><td class=mut>Price scale ").append(String.format(java.util.Locale.ROOT, "%.3f", stats.priceScale())).append("</td></tr></table></div>");

        h.append("</div></main></body></html>");
        // writeString replaces any earlier dashboard at this path.
        Files.writeString(file, h.toString(), StandardCharsets.UTF_8);
        return file;
    }

    private static int countPriced() {
        int n = 0;
        for (var item : net.minecraft.core.registries.BuiltInRegistries.ITEM)
            if (ItemValuation.buyPrice(item) > 0 || ItemValuation.sellPrice(item) > 0) n++;
        return n;
    }

    private static void stat(StringBuilder h, String label, String value) {
        // The label and the value are both escaped, even though most labels are fixed text.
        h.append("<div class=card><div class=mut>").append(esc(label)).append("</div><div class=big>").append(esc(value)).append("</div></div>");
    }

    private static String esc(String s) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time. Single quotes are encoded because this page quotes its attribute
        // values with them.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
