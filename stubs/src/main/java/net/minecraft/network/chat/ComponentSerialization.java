// Stand-in for Minecraft: net.minecraft.network.chat.ComponentSerialization.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** Components as JSON: {"text"} or {"translate","with"}, style keys, "extra" for siblings. */
public class ComponentSerialization {
    /**
     * Reads and writes only text and translate contents, and any other contents go out as plain
     * "text"; Minecraft's codec also round-trips score, selector, keybind and nbt contents.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, toJson(input)));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(fromJson(ops.convertTo(JsonOps.INSTANCE, input)));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Bad component: " + e.getMessage());
            }
        }
    };

    /**
     * Sends the component as JSON text capped at 262144 characters, whereas Minecraft's stream
     * codec encodes it through the codec as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> buf.writeUtf(toJson(c).toString(), 262144),
            buf -> fromJson(JsonParser.parseString(buf.readUtf(262144))));

    /**
     * Here this is the very same codec, length cap included, while Minecraft's trusted variant
     * lifts the size accounting.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    public static JsonElement toJson(Component c) {
        ComponentContents contents = c.getContents();
        Style st = c.getStyle();
        if (contents instanceof PlainTextContents p && st.isEmpty() && c.getSiblings().isEmpty()) {
            return new JsonPrimitive(p.text());
        }
        JsonObject o = new JsonObject();
        if (contents instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) with.add(toJson(ac));
                    else if (a instanceof Number n) with.add(n);
                    else if (a instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(a));
                }
                o.add("with", with);
            }
        } else {
            o.addProperty("text", contents instanceof PlainTextContents p ? p.text() : c.plainCopy().getString());
        }
        if (st.getColor() != null) o.addProperty("color", st.getColor().serialize());
        if (st.boldRaw() != null) o.addProperty("bold", st.boldRaw());
        if (st.italicRaw() != null) o.addProperty("italic", st.italicRaw());
        if (st.underlinedRaw() != null) o.addProperty("underlined", st.underlinedRaw());
        if (st.strikethroughRaw() != null) o.addProperty("strikethrough", st.strikethroughRaw());
        if (st.obfuscatedRaw() != null) o.addProperty("obfuscated", st.obfuscatedRaw());
        if (st.getInsertion() != null) o.addProperty("insertion", st.getInsertion());
        if (st.getFont() != null) o.addProperty("font", st.getFont().toString());
        if (st.getClickEvent() != null) {
            JsonObject e = new JsonObject();
            e.addProperty("action", st.getClickEvent().getAction().getName());
            e.addProperty("value", st.getClickEvent().getValue());
            o.add("clickEvent", e);
        }
        // Only show_text hover events are written or read back in this stub; Minecraft also
        // carries item and entity hover events.
        if (st.getHoverEvent() != null) {
            Component text = st.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            if (text != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", HoverEvent.Action.SHOW_TEXT.getName());
                e.add("contents", toJson(text));
                o.add("hoverEvent", e);
            }
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component s : c.getSiblings()) extra.add(toJson(s));
            o.add("extra", extra);
        }
        return o;
    }

    public static MutableComponent fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        // An array becomes an empty parent holding every element as a sibling, and an empty array
        // is accepted; Minecraft makes the first element the parent, appends the rest to it, and
        // rejects an empty array.
        if (json.isJsonArray()) {
            MutableComponent out = Component.empty();
            for (JsonElement e : json.getAsJsonArray()) out.append(fromJson(e));
            return out;
        }
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (o.has("with")) {
                for (JsonElement a : o.getAsJsonArray("with")) {
                    if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) args.add(a.getAsNumber());
                    else if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean()) args.add(a.getAsBoolean());
                    else if (a.isJsonPrimitive()) args.add(a.getAsString());
                    else args.add(fromJson(a));
                }
            }
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args.toArray()));
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style st = Style.EMPTY;
        if (o.has("color")) st = st.withColor(TextColor.parseColor(o.get("color").getAsString()));
        if (o.has("bold")) st = st.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) st = st.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) st = st.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) st = st.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) st = st.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("insertion")) st = st.withInsertion(o.get("insertion").getAsString());
        if (o.has("font")) st = st.withFont(ResourceLocation.parse(o.get("font").getAsString()));
        if (o.has("clickEvent")) {
            JsonObject e = o.getAsJsonObject("clickEvent");
            ClickEvent.Action a = ClickEvent.Action.byName(e.get("action").getAsString());
            if (a != null) st = st.withClickEvent(new ClickEvent(a, e.get("value").getAsString()));
        }
        if (o.has("hoverEvent")) {
            JsonObject e = o.getAsJsonObject("hoverEvent");
            if (HoverEvent.Action.SHOW_TEXT.getName().equals(e.get("action").getAsString()) && e.has("contents")) {
                st = st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJson(e.get("contents"))));
            }
        }
        c.setStyle(st);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(fromJson(e));
        return c;
    }
}
