// Stand-in for Minecraft: net.minecraft.nbt.TagParser, reads the text (SNBT) form that tags print as.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors here are unchecked IllegalArgumentExceptions, while the game's parseTag throws the
 * checked CommandSyntaxException.
 */
public final class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) {
        this.s = s;
    }

    /** Parses a compound such as {a:1,b:"x",c:[1L,2L]}. */
    public static CompoundTag parseTag(String text) {
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.skip();
        if (p.i != p.s.length()) throw p.error("Trailing data");
        if (!(t instanceof CompoundTag c)) throw p.error("Expected a compound");
        return c;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at position " + i + ": " + s);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char peek() {
        skip();
        if (i >= s.length()) throw error("Unexpected end");
        return s.charAt(i);
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        i++;
    }

    private Tag value() {
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return scalar(word());
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') { i++; return tag; }
        while (true) {
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : word();
            if (key.isEmpty()) throw error("Expected a key");
            expect(':');
            tag.put(key, value());
            if (peek() == ',') { i++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag list() {
        expect('[');
        skip();
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            char kind = s.charAt(i);
            i += 2;
            List<Long> values = new ArrayList<>();
            if (peek() != ']') {
                while (true) {
                    // Takes any number type and narrows it, while the game rejects elements of
                    // another type, such as 2L in [I;...].
                    values.add(((NumericTag) scalar(word())).getAsLong());
                    if (peek() == ',') { i++; continue; }
                    break;
                }
            }
            expect(']');
            if (kind == 'L') return new LongArrayTag(values);
            if (kind == 'I') return new IntArrayTag(values.stream().map(Long::intValue).toList());
            byte[] b = new byte[values.size()];
            for (int k = 0; k < b.length; k++) b[k] = values.get(k).byteValue();
            return new ByteArrayTag(b);
        }
        ListTag list = new ListTag();
        if (peek() == ']') { i++; return list; }
        while (true) {
            list.add(value());
            if (peek() == ',') { i++; continue; }
            expect(']');
            return list;
        }
    }

    private String quoted() {
        char q = s.charAt(i++);
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            // Keeps any escaped character, while the game allows escaping only a backslash or the
            // closing quote.
            if (c == '\\' && i < s.length()) b.append(s.charAt(i++));
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw error("Unclosed string");
    }

    private String word() {
        skip();
        int start = i;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Also takes non-ASCII letters and digits, while the game allows only ASCII ones plus
            // _-.+ in unquoted text.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') i++;
            else break;
        }
        return s.substring(start, i);
    }

    private static Tag scalar(String w) {
        if (w.isEmpty()) throw new IllegalArgumentException("Expected a value");
        if (w.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (w.equalsIgnoreCase("false")) return ByteTag.ZERO;
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
            }
            if (w.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(w));
            // Reads 1e5 as a double, while the game needs a dot here and keeps 1e5 as text.
            if (w.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(w));
        } catch (NumberFormatException ignored) {
            // not a number: kept as text
        }
        return StringTag.valueOf(w);
    }
}
