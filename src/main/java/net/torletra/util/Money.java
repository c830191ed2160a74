package net.torletra.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Money is internally a {@code long} count of cents. This class converts
 * to and from the decimal dollars shown to players.
 */
public final class Money {

    private Money() {}

    /** Hard ceiling on any single price: $1,000,000.00. */
    public static final long MAX_PRICE_CENTS = 100_000_000L;
    /** Anything at or above this many dollars converts to {@code Long.MAX_VALUE} cents. */
    private static final double MAX_DOLLARS = 9.223372036854776E16;

    /** Format cents as dollars for display: {@code -350} → {@code "-$3.50"}. */
    public static String format(long cents) {
        String sign = cents < 0 ? "-" : "";
        // Math.abs(Long.MIN_VALUE) stays negative, so MAX_VALUE is used instead. MIN_VALUE
        // therefore shows as -$92,233,720,368,547,758.07, one cent short.
        long abs = cents == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(cents);
        return String.format(Locale.ROOT, "%s$%,d.%02d", sign, abs / 100, abs % 100);
    }

    /** Convert a dollar amount to cents, half-up rounded to a whole cent. Returns {@code 0} for NaN/non-positive and saturates at {@code Long.MAX_VALUE} for huge input. */
    public static long toCents(double dollars) {
        if (Double.isNaN(dollars) || dollars <= 0) return 0;
        // This check runs before BigDecimal so huge doubles never reach the exact conversion; the
        // catch below covers anything that still overflows.
        if (dollars >= MAX_DOLLARS) return Long.MAX_VALUE;
        try {
            // BigDecimal.valueOf goes through the double's shortest decimal string. So 1.005
            // rounds to 1.01 and gives 101, not the 100 its binary value would give.
            return BigDecimal.valueOf(dollars).setScale(2, RoundingMode.HALF_UP)
                    .movePointRight(2).longValueExact();
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /** Like {@link #toCents} but rounds UP to the next whole cent (ceiling). */
    public static long toCentsCeil(double dollars) {
        if (Double.isNaN(dollars) || dollars <= 0) return 0;
        if (dollars >= MAX_DOLLARS) return Long.MAX_VALUE;
        try {
            // Any fraction of a cent rounds up: 0.001 gives 1 cent and 2.341 gives 235.
            return BigDecimal.valueOf(dollars).setScale(2, RoundingMode.CEILING)
                    .movePointRight(2).longValueExact();
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Parse a player-typed price into cents, or {@code -1} when it is not a
     * valid decimal (at most 15 integer digits, at most 2 decimal places).
     * Dollar signs and commas are ignored.
     */
    public static long parse(String text) {
        if (text == null) return -1;
        // "$1,234.5" parses as 123450 cents.
        String s = text.trim().replace("$", "").replace(",", "");
        // The pattern rejects signs, exponents and a third decimal, so a negative price never
        // parses. Fifteen integer digits times 100 still fits in a long. A trailing point is
        // accepted, so "12." gives 1200.
        if (s.isEmpty() || !s.matches("\\d{1,15}(\\.\\d{0,2})?")) return -1;
        try {
            return new BigDecimal(s).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Render cents as a plain fixed-point dollar string suitable for an editable
     * text field: {@code 1900} -> {@code "19.00"}, {@code 5} -> {@code "0.05"},
     * {@code 0} -> {@code "0.00"}. No currency symbol, no thousands separators,
     * always two decimal places; negative amounts render as {@code "0.00"}.
     */
    public static String plain(long cents) {
        long c = Math.max(0, cents);
        return (c / 100) + "." + String.format(Locale.ROOT, "%02d", c % 100);
    }

    /**
     * A short dollar figure for a chart: $19.50 -> {@code "19.50"},
     * $340 -> {@code "340"}, $4,218 -> {@code "4.2k"}, $18,400 -> {@code "18k"}.
     */
    public static String compact(long cents) {
        double d = cents / 100.0;
        // Negative amounts also take this branch.
        if (d < 100) return String.format(Locale.ROOT, "%.2f", d);     // 0.50 .. 99.99
        if (d < 1000) return trim(String.format(Locale.ROOT, "%.1f", d));   // 100 .. 999.9
        if (d < 10_000) return trim(String.format(Locale.ROOT, "%.1f", d / 1000.0)) + "k"; // 4.2k
        // Thousands are truncated here, not rounded, so $18,999 shows as "18k".
        if (d < 1_000_000) return (long) (d / 1000.0) + "k";           // 18k .. 999k
        return trim(String.format(Locale.ROOT, "%.1f", d / 1_000_000.0)) + "M";
    }

    private static String trim(String s) {
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * {@code cents * qty} without ever wrapping silently. Returns the product on
     * success, or {@code Long.MAX_VALUE} on overflow.
     */
    public static long times(long cents, long qty) {
        try {
            // Overflow of either sign gives Long.MAX_VALUE.
            return Math.multiplyExact(cents, qty);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }
}
