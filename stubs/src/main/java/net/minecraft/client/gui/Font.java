// Stand-in for Minecraft: net.minecraft.client.gui.Font, measures and wraps text (fixed advance table).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /** Horizontal advance of one character in GUI pixels: most glyphs are 5 wide plus 1 spacing. */
    public int charWidth(int c) {
        return switch (c) {
            case 'i', '!', '.', ',', ':', ';', '\'', '|' -> 2;
            case 'l', '`' -> 3;
            case ' ', 'I', 't', '[', ']', '(', ')', '"', '*', '<', '>', '{', '}' -> 4;
            case 'f', 'k' -> 5;
            case '@', '~' -> 7;
            default -> c < 32 ? 0 : c > 0x2000 ? 9 : 6;
        };
    }

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += charWidth(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(plain(text)); }

    /** The longest start of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += charWidth(cp);
            if (w > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    /** The longest start of text that fits in maxWidth, styles kept. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        int n = plainSubstrByWidth(text.getString(), maxWidth).length();
        return FormattedText.composite(slice(runs(text), 0, n));
    }

    /** Wraps text at spaces (or inside words too long for a line) to lines no wider than maxWidth, styles kept. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Run> runs = runs(text);
        List<FormattedCharSequence> out = new ArrayList<>();
        int pos = 0;
        String all = text.getString();
        for (String line : wrap(all, maxWidth)) {
            int at = all.indexOf(line, pos);
            if (at < 0) at = pos;
            List<FormattedCharSequence> parts = new ArrayList<>();
            for (FormattedText piece : slice(runs, at, at + line.length())) {
                piece.visit((style, str) -> parts.add(FormattedCharSequence.forward(str, style)), Style.EMPTY);
            }
            out.add(FormattedCharSequence.composite(parts));
            pos = at + line.length();
        }
        return out;
    }

    private record Run(Style style, String text) {}

    private static List<Run> runs(FormattedText text) {
        List<Run> runs = new ArrayList<>();
        text.visit((style, str) -> runs.add(new Run(style, str)), Style.EMPTY);
        return runs;
    }

    /** The styled pieces covering characters [from, to) of the runs' joined text. */
    private static List<FormattedText> slice(List<Run> runs, int from, int to) {
        List<FormattedText> out = new ArrayList<>();
        int at = 0;
        for (Run r : runs) {
            int a = Math.max(from, at), b = Math.min(to, at + r.text().length());
            if (a < b) out.add(FormattedText.of(r.text().substring(a - at, b - at), r.style()));
            at += r.text().length();
        }
        return out;
    }

    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (width(rest) > maxWidth && maxWidth > 0) {
                String fit = plainSubstrByWidth(rest, maxWidth);
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fit.length());
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }

    /** The plain text of a visual-order sequence. */
    public static String plain(FormattedCharSequence text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        text.accept((pos, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
