/*
 * Unit checks of the Money helpers on amounts held as long cents, with no game started.
 */
package net.torletra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Money's rules: cents shown as dollars, typed prices parsed, rounding and overflow. */
class MoneyTest {

    @Test
    void formatShowsDollarsWithSeparatorsAndSign() {
        assertEquals("$0.05", Money.format(5));
        assertEquals("$1,234,567.89", Money.format(123_456_789));
        assertEquals("-$3.50", Money.format(-350));
    }

    @Test
    void parseAcceptsPlayerTypedPrices() {
        // Grouping commas and a dollar sign are accepted, one decimal counts as tens of cents, a
        // trailing point is allowed and outer spaces are trimmed.
        assertEquals(123_450, Money.parse("$1,234.5"));
        assertEquals(1200, Money.parse("12."));
        assertEquals(7, Money.parse(" 0.07 "));
    }

    @Test
    void parseRefusesSignsExtraDecimalsAndJunk() {
        // -1 is the refusal value for every input here.
        assertEquals(-1, Money.parse("-5"));
        assertEquals(-1, Money.parse("1.005"));
        assertEquals(-1, Money.parse("1e3"));
        assertEquals(-1, Money.parse(""));
        assertEquals(-1, Money.parse(null));
        assertEquals(-1, Money.parse("1234567890123456"));
    }

    @Test
    void toCentsRoundsHalfUpAndCeilRoundsUp() {
        // 1.005 dollars rounds up to 101 cents; negatives and NaN give 0, and a huge amount stops
        // at Long.MAX_VALUE.
        assertEquals(101, Money.toCents(1.005));
        assertEquals(0, Money.toCents(-2));
        assertEquals(0, Money.toCents(Double.NaN));
        assertEquals(Long.MAX_VALUE, Money.toCents(1e30));
        assertEquals(235, Money.toCentsCeil(2.341));
        assertEquals(1, Money.toCentsCeil(0.001));
    }

    @Test
    void plainAndCompactForFieldsAndCharts() {
        assertEquals("19.00", Money.plain(1900));
        assertEquals("0.00", Money.plain(-40));
        assertEquals("19.50", Money.compact(1950));
        // 421,800 cents is $4,218, shown as 4.2k; 1,899,900 cents is $18,999, shown as 18k, cut
        // rather than rounded to 19k.
        assertEquals("4.2k", Money.compact(421_800));
        assertEquals("18k", Money.compact(1_899_900));
        assertEquals("1.5M", Money.compact(150_000_000));
    }

    @Test
    void timesSaturatesInsteadOfWrapping() {
        assertEquals(600, Money.times(200, 3));
        // Long.MAX_VALUE / 2 times 3 passes the long range, so the result is held at
        // Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, Money.times(Long.MAX_VALUE / 2, 3));
    }
}
