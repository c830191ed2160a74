package net.torletra.reward;

import java.util.Locale;
import net.minecraft.ChatFormatting;

/**
 * 퀘스트 대분류 (Lv1 COMMON … Lv5 LEGENDARY).
 *
 * <p>ordinal is the 0-4 index that the config lists and the loot rarities use; {@link #level()}
 * is the 1-5 number players see.
 */
public enum QuestLevel {
    COMMON(ChatFormatting.WHITE),
    UNCOMMON(ChatFormatting.GREEN),
    RARE(ChatFormatting.AQUA),
    EPIC(ChatFormatting.LIGHT_PURPLE),
    LEGENDARY(ChatFormatting.GOLD);

    /** Lower-case name: item ids "loot_bag_" + id, lang keys "torletra.tier." + id. */
    public final String id;
    public final ChatFormatting color;

    QuestLevel(ChatFormatting color) {
        this.id = name().toLowerCase(Locale.ROOT);
        this.color = color;
    }

    /** 1-5. */
    public int level() {
        return ordinal() + 1;
    }

    /** Lv1-5 에 해당하는 등급, 범위 밖이면 null. */
    public static QuestLevel byLevel(int level) {
        QuestLevel[] all = values();
        return level >= 1 && level <= all.length ? all[level - 1] : null;
    }

    /** 0-4 인덱스(희귀도)의 등급. Out-of-range indexes are clamped, so this never returns null. */
    public static QuestLevel byIndex(int index) {
        QuestLevel[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, index))];
    }

    /** "1"-"5" 또는 이름(대소문자 무시)을 읽는다 — 그 밖에는 null. */
    public static QuestLevel parse(String s) {
        if (s == null || s.isEmpty()) return null;
        if (s.chars().allMatch(c -> c >= '0' && c <= '9')) {
            // Long digit runs would overflow parseInt; anything that long is out of range anyway.
            return s.length() > 2 ? null : byLevel(Integer.parseInt(s));
        }
        for (QuestLevel l : values()) {
            if (l.name().equalsIgnoreCase(s)) return l;
        }
        return null;
    }

    /** 서브레벨을 1-10 으로 자른다. */
    public static int clampSub(int sub) {
        return Math.max(1, Math.min(10, sub));
    }
}
