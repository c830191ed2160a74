// Stand-in for Minecraft: net.minecraft.network.chat.ComponentContents.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

/** What a component says by itself (before its siblings). */
public interface ComponentContents {
    void visit(BiConsumer<Style, String> out, Style style);
}
