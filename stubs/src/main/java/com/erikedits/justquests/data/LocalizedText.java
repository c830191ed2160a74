// Stand-in for JustQuests: com.erikedits.justquests.data.LocalizedText.
package com.erikedits.justquests.data;

import java.util.Map;

import com.erikedits.justquests.progress.QuestProgressService;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A quest text in several languages, falling back to en_us and then to any. get calls {@link #injector} at RETURN
 * with the text itself as the first argument, so mixins aimed at it take effect.
 */
public record LocalizedText(Map<String, String> byLanguage) {
    public static final String GET = "get(Ljava/lang/String;)Ljava/lang/String;";
    public static volatile QuestProgressService.Injector injector;

    public static LocalizedText of(String text) {
        return new LocalizedText(Map.of("en_us", text));
    }

    public String get(String lang) {
        String s = byLanguage.get(lang);
        if (s == null) s = byLanguage.get("en_us");
        if (s == null) s = byLanguage.values().stream().findFirst().orElse("");
        CallbackInfoReturnable<String> cir = new CallbackInfoReturnable<>("get", true, s);
        QuestProgressService.Injector i = injector;
        if (i != null) i.inject(GET, "RETURN", cir, this, lang);
        return cir.getReturnValue();
    }

    @Override
    public String toString() {
        return get("en_us");
    }
}
