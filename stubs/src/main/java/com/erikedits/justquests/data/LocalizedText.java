// Stand-in for JustQuests: com.erikedits.justquests.data.LocalizedText.
package com.erikedits.justquests.data;

import java.util.Map;

/** A quest text in several languages, falling back to en_us and then to any. */
public record LocalizedText(Map<String, String> byLanguage) {
    public static LocalizedText of(String text) {
        return new LocalizedText(Map.of("en_us", text));
    }

    public String get(String lang) {
        String s = byLanguage.get(lang);
        if (s == null) s = byLanguage.get("en_us");
        if (s == null) s = byLanguage.values().stream().findFirst().orElse("");
        return s;
    }

    @Override
    public String toString() {
        return get("en_us");
    }
}
