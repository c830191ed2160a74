/*
 * Unit checks of QuestLevel's static rules, run without starting a game: five levels numbered 1 to
 * 5 with lowercase ids, a byLevel lookup that returns null outside that range, a zero-based
 * byIndex lookup that clamps instead, parse accepting either a level number or a name in any case,
 * and clampSub holding sublevels to 1..10.
 */
package net.torletra.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The pure rules of QuestLevel: numbering, lookups, parsing and the sublevel clamp. */
class QuestLevelTest {

    @Test
    void levelsAreOneToFiveInOrder() {
        assertEquals(5, QuestLevel.values().length);
        assertEquals(1, QuestLevel.COMMON.level());
        assertEquals(5, QuestLevel.LEGENDARY.level());
        assertEquals("legendary", QuestLevel.LEGENDARY.id);
        assertEquals("uncommon", QuestLevel.UNCOMMON.id);
    }

    @Test
    void byLevelIsNullOutsideOneToFive() {
        // byLevel counts from one, so 1 is COMMON and 4 is EPIC; anything outside 1..5 gives null
        // rather than throwing.
        assertEquals(QuestLevel.COMMON, QuestLevel.byLevel(1));
        assertEquals(QuestLevel.EPIC, QuestLevel.byLevel(4));
        assertNull(QuestLevel.byLevel(0));
        assertNull(QuestLevel.byLevel(6));
        assertNull(QuestLevel.byLevel(-3));
    }

    @Test
    void byIndexClampsAndNeverGivesNull() {
        // byIndex counts from zero, one below byLevel, so index 2 is RARE; indexes out of range
        // snap to the nearest end instead of giving null.
        assertEquals(QuestLevel.COMMON, QuestLevel.byIndex(0));
        assertEquals(QuestLevel.RARE, QuestLevel.byIndex(2));
        assertEquals(QuestLevel.LEGENDARY, QuestLevel.byIndex(4));
        assertEquals(QuestLevel.COMMON, QuestLevel.byIndex(-1));
        assertEquals(QuestLevel.LEGENDARY, QuestLevel.byIndex(99));
    }

    @Test
    void parseTakesNumbersAndNamesInAnyCase() {
        assertEquals(QuestLevel.COMMON, QuestLevel.parse("1"));
        assertEquals(QuestLevel.LEGENDARY, QuestLevel.parse("5"));
        assertEquals(QuestLevel.EPIC, QuestLevel.parse("EPIC"));
        assertEquals(QuestLevel.RARE, QuestLevel.parse("rare"));
        assertEquals(QuestLevel.UNCOMMON, QuestLevel.parse("UnCommon"));
    }

    @Test
    void parseRefusesEverythingElse() {
        assertNull(QuestLevel.parse(null));
        assertNull(QuestLevel.parse(""));
        assertNull(QuestLevel.parse("0"));
        assertNull(QuestLevel.parse("6"));
        assertNull(QuestLevel.parse("-1"));
        // A number too large for an int must come back as null, not raise a parse exception.
        assertNull(QuestLevel.parse("99999999999"));
        assertNull(QuestLevel.parse("mythic"));
    }

    @Test
    void clampSubKeepsOneToTen() {
        // Zero and negatives rise to 1, and anything above 10 falls to 10.
        assertEquals(1, QuestLevel.clampSub(0));
        assertEquals(1, QuestLevel.clampSub(-5));
        assertEquals(7, QuestLevel.clampSub(7));
        assertEquals(10, QuestLevel.clampSub(10));
        assertEquals(10, QuestLevel.clampSub(11));
    }
}
