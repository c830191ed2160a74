package net.torletra.wallet;

import java.util.ArrayList;
import java.util.List;

import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;

/**
 * Rabaty za zakup hurtowy, liczone z progów w konfiguracji. Rabat progu
 * nie przekracza ogólnego rabatu z {@code DEALS_DISCOUNT}.
 */
public final class BulkDiscount {

    private BulkDiscount() {
    }

    /** Progi rabatu jako pary {@code [ilość, rabat w dziesiątych procenta]}. */
    public static List<int[]> tiers() {
        List<int[]> out = new ArrayList<>();
        // The general discount is converted to percent as a cap, e.g. 0.25 becomes 25.
        double cap = TorleTraConfig.DEALS_DISCOUNT.get() * 100;
        try {
            for (String s : TorleTraConfig.BULK_DISCOUNTS.get()) {
                // Each entry is "quantity=percent". For example, "10=5" becomes [10, 50], in
                // tenths of a percent.
                String[] p = s.split("=");
                if (p.length != 2) continue;
                int q = Integer.parseInt(p[0].trim());
                double pct = Math.min(cap, Double.parseDouble(p[1].trim()));
                // Tiers for a single item or with no discount are ignored.
                if (q > 1 && pct > 0) out.add(new int[]{q, (int) Math.round(pct * 10)});
            }
        } catch (Exception ignored) {
            // Błędny wpis kończy odczyt; wczytane dotąd progi zostają.
        }
        // Ascending order lets fraction() keep the last tier reached, which is the largest.
        out.sort((a, b) -> Integer.compare(a[0], b[0]));
        return out;
    }

    /** Ułamek rabatu dla sztuk — największy próg, do którego sztuki dobijają. */
    public static double fraction(int quantity) {
        double f = 0;
        // Config is re-read on each call. With tiers [10,50] and [50,120], 60 items give 0.12.
        for (int[] t : tiers()) if (quantity >= t[0]) f = t[1] / 1000.0;
        return f;
    }

    /** Progi zakodowane jako {@code ilość=rabat} rozdzielone przecinkami. */
    public static String encode() {
        StringBuilder b = new StringBuilder();
        for (int[] t : tiers()) {
            if (b.length() > 0) b.append(',');
            b.append(t[0]).append('=').append(t[1]);
        }
        return b.toString();
    }

    /** Ułamek rabatu z progów zakodowanych przez {@link #encode()}. */
    public static double fraction(String encoded, int quantity) {
        double f = 0;
        if (encoded == null || encoded.isEmpty()) return f;
        for (String s : encoded.split(",")) {
            String[] p = s.split("=");
            try {
                // Relies on ascending order from encode(). An entry without "=" throws and is
                // skipped by the catch.
                if (quantity >= Integer.parseInt(p[0])) f = Integer.parseInt(p[1]) / 1000.0;
            } catch (Exception ignored) {
                // Błędny wpis jest pomijany.
            }
        }
        return f;
    }

    /** Pełna cena zbiorcza po rabacie, nie mniej niż jeden grosz za sztukę. */
    public static long total(long unit, int quantity, double fraction) {
        long full = Money.times(unit, quantity);
        if (fraction <= 0) return full;
        // The discount is rounded down, so the buyer pays the leftover fraction of a cent. 999 at
        // 0.05 gives off 49 and total 950.
        long off = (long) Math.floor(full * fraction);
        // Never less than one cent per item: 10 items cost at least 10.
        return Math.max(quantity, full - off);
    }
}
