// Stand-in for Minecraft: net.minecraft.nbt.NbtOps, codecs' view of tags (maps are compounds, lists are list tags).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }

    /** Lists of one number type become array tags where the format has them, as the game saves them. */
    @Override public Tag createList(Stream<Tag> values) {
        List<Tag> list = values.toList();
        // Only int and long lists become arrays here, while the game also turns an all-byte list
        // into a byte array tag.
        if (!list.isEmpty() && list.stream().allMatch(t -> t instanceof IntTag))
            return new IntArrayTag(list.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
        if (!list.isEmpty() && list.stream().allMatch(t -> t instanceof LongTag))
            return new LongArrayTag(list.stream().mapToLong(t -> ((LongTag) t).getAsLong()).toArray());
        ListTag out = new ListTag();
        for (Tag t : list) {
            // Mixed element types are wrapped in compounds under "" so the list stays of one type.
            if (!out.isEmpty() && out.getElementType() != t.getId()) {
                ListTag wrapped = new ListTag();
                for (Tag e : list) wrapped.add(wrap(e));
                return wrapped;
            }
            out.add(t);
        }
        return out;
    }

    private static CompoundTag wrap(Tag t) {
        // Returns any compound as is, so a compound holding only the key "" comes back unwrapped
        // from getStream, while the game wraps such a compound again.
        if (t instanceof CompoundTag c) return c;
        CompoundTag c = new CompoundTag();
        c.put("", t);
        return c;
    }

    @Override public Tag createMap(Map<String, Tag> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach((k, v) -> { if (v != EndTag.INSTANCE) c.put(k, v); });
        return c;
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            return DataResult.success(l.stream().map(t -> t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t));
        }
        if (input instanceof IntArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(java.util.stream.IntStream.range(0, b.length).mapToObj(i -> ByteTag.valueOf(b[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> m = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) m.put(k, c.get(k));
        return DataResult.success(m);
    }

    @Override public String toString() { return "NBT"; }
}
