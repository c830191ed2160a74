// Stand-in for Minecraft: net.minecraft.network.chat.contents.PlainTextContents.
package net.minecraft.network.chat.contents;

import java.util.function.BiConsumer;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.Style;

public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    public static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new PlainTextContents(text);
    }

    @Override
    public void visit(BiConsumer<Style, String> out, Style style) {
        if (!text.isEmpty()) out.accept(style, text);
    }
}
