// Stand-in for Minecraft: net.minecraft.util.FormattedCharSink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Receives one code point; returning false stops the walk. */
    boolean accept(int position, Style style, int codePoint);
}
