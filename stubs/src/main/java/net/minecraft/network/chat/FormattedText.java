// Stand-in for Minecraft: net.minecraft.network.chat.FormattedText.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

/** Text made of styled pieces; visit feeds each piece with its effective style. */
@FunctionalInterface
public interface FormattedText {
    FormattedText EMPTY = (out, style) -> { };

    /**
     * Returns nothing, so a consumer cannot stop the walk early; in Minecraft visit returns an
     * Optional, and a present result ends it.
     */
    void visit(BiConsumer<Style, String> out, Style base);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((s, t) -> sb.append(t), Style.EMPTY);
        return sb.toString();
    }

    static FormattedText of(String text) {
        return (out, base) -> out.accept(base, text);
    }

    static FormattedText of(String text, Style style) {
        return (out, base) -> out.accept(style.applyTo(base), text);
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return (out, base) -> { for (FormattedText p : parts) p.visit(out, base); };
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }
}
