package net.torletra.reward;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** 퀘스트의 등급(대분류+서브). */
public record QuestGrade(QuestLevel level, int sub) {

    public QuestGrade {
        // The compact constructor clamps sub, so every instance holds a clamped sublevel.
        sub = QuestLevel.clampSub(sub);
    }

    /** Level*100+sub 로 묶은 정수. */
    public int pack() {
        // Example: level 4, sub 2 gives 402. unpack relies on sub staying below 100.
        return level.level() * 100 + sub;
    }

    public static QuestGrade unpack(int packed) {
        QuestLevel l = QuestLevel.byLevel(packed / 100);
        // An unknown level falls back to COMMON. sub is clamped again by the constructor.
        return new QuestGrade(l == null ? QuestLevel.COMMON : l, packed % 100);
    }

    /** 색 코드가 붙은 한 줄 등급 라벨, 예: [Lv4·1]. */
    public String label() {
        // § starts a Minecraft formatting code, and §r resets it after the bracket.
        return "§" + level.color.getChar() + "[Lv" + level.level() + "·" + sub + "]§r ";
    }

    /** {@code {"level": "LEGENDARY", "sublevel": 2}} 형식에서 읽는다 — 없거나 잘못되면 null. */
    public static QuestGrade fromJson(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        if (!o.has("level")) return null;
        QuestLevel level = QuestLevel.parse(o.get("level").getAsString());
        if (level == null) return null;
        // sublevel defaults to 1. Out-of-range values are clamped, not rejected.
        int sub = o.has("sublevel") ? o.get("sublevel").getAsInt() : 1;
        return new QuestGrade(level, sub);
    }
}
