// Stand-in for Brigadier: com.mojang.brigadier.context.StringRange.
package com.mojang.brigadier.context;

public record StringRange(int getStart, int getEnd) {
    public static StringRange at(int pos) { return new StringRange(pos, pos); }
    public static StringRange between(int start, int end) { return new StringRange(start, end); }
    public boolean isEmpty() { return getStart == getEnd; }
    public int getLength() { return getEnd - getStart; }
    public String get(String s) { return s.substring(getStart, getEnd); }
}
