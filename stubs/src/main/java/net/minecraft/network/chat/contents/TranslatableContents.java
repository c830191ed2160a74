// Stand-in for Minecraft: net.minecraft.network.chat.contents.TranslatableContents.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.Style;

/** A language key with arguments; %s and %n$s take the arguments in, %% is a percent sign. */
public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override
    public void visit(BiConsumer<Style, String> out, Style style) {
        Language lang = Language.getInstance();
        String fmt = fallback != null ? lang.getOrDefault(key, fallback) : lang.has(key) ? lang.getOrDefault(key) : null;
        // Minecraft instead uses the key itself as the format string, so no bracketed argument
        // list is added after it.
        if (fmt == null) {
            // No text for the key: the key itself, then the arguments.
            out.accept(style, key);
            if (args.length > 0) {
                out.accept(style, "(");
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) out.accept(style, ", ");
                    arg(out, style, args[i]);
                }
                out.accept(style, ")");
            }
            return;
        }
        Matcher m = FORMAT.matcher(fmt);
        int pos = 0, next = 0;
        while (m.find()) {
            if (m.start() > pos) out.accept(style, fmt.substring(pos, m.start()));
            pos = m.end();
            String conv = m.group(2);
            if (conv.equals("%")) { out.accept(style, "%"); continue; }
            int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index outside the arguments is skipped silently here; Minecraft treats it as a
            // format error and shows the raw format string.
            if (idx >= 0 && idx < args.length) arg(out, style, args[idx]);
        }
        if (pos < fmt.length()) out.accept(style, fmt.substring(pos));
    }

    private static void arg(BiConsumer<Style, String> out, Style style, Object a) {
        if (a instanceof Component c) c.visit(out, style);
        else out.accept(style, String.valueOf(a));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
