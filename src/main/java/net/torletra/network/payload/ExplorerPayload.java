/*
 * Carries one item's look-up page: its buy and sell prices, text lines, the parts it is made from
 * and how many one craft makes, a kind label, the items it is used in, and an optional display
 * stack. The payload is written and read by STREAM_CODEC, which writes the fields in a fixed order
 * and nests Part.CODEC for each ingredient and use. Each price is shifted up by one on the wire
 * and back down on reading. The three lists are trimmed to 64 entries, and each text line to 1000
 * characters, before they are written.
 */
package net.torletra.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;

/** Look-up page for one item. */
public record ExplorerPayload(Item item, long buy, long sell, List<String> lines,
                              List<Part> parts, int makes, String kind, List<Part> usedIn, ItemStack stack)
        implements CustomPacketPayload {

    /**
     * Channel id that both sides register, so this payload can be sent and routed by type().
     */
    public static final Type<ExplorerPayload> TYPE =
            new Type<>(TorleTra.id("explorer"));

    /** Constructor without a decorated stack. */
    public ExplorerPayload(Item item, long buy, long sell, List<String> lines,
            List<Part> parts, int makes, String kind, List<Part> usedIn) {
        // ItemStack.EMPTY is encoded by the optional stack codec as an absent stack, so a page
        // with no decorated stack still round-trips.
        this(item, buy, sell, lines, parts, makes, kind, usedIn, ItemStack.EMPTY);
    }

    /**
     * One ingredient or use row, with its own prices: the item, a count, and buy and sell values.
     */
    public record Part(Item item, int count, long buy, long sell) {
        static final StreamCodec<RegistryFriendlyByteBuf, Part> CODEC = StreamCodec.of(
                (buf, p) -> {
                    ByteBufCodecs.registry(Registries.ITEM).encode(buf, p.item);
                    buf.writeVarInt(p.count);
                    // Prices go on the wire plus one, so -1 becomes 0 and takes a single VarLong
                    // byte, while a raw negative VarLong would take ten; the reader subtracts one
                    // again, so buy 5 goes out as 6 and comes back as 5.
                    buf.writeVarLong(p.buy + 1);
                    buf.writeVarLong(p.sell + 1);
                },
                buf -> new Part(ByteBufCodecs.registry(Registries.ITEM).decode(buf),
                        buf.readVarInt(), buf.readVarLong() - 1, buf.readVarLong() - 1));
    }

    // Lists are capped at 64 entries on both sides so the reader stays in step.
    public static final StreamCodec<RegistryFriendlyByteBuf, ExplorerPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                ByteBufCodecs.registry(Registries.ITEM).encode(buf, p.item);
                buf.writeVarLong(p.buy + 1);
                buf.writeVarLong(p.sell + 1);
                // subList only views the first 64 lines and leaves p.lines unchanged; with 70
                // lines, entries 64 to 69 are simply not sent.
                List<String> lines = p.lines.subList(0, Math.min(64, p.lines.size()));
                buf.writeVarInt(lines.size());
                // Lines longer than 1000 characters are cut to their first 1000 before writing.
                for (String s : lines) buf.writeUtf(s.length() > 1000 ? s.substring(0, 1000) : s);
                List<Part> parts = p.parts.subList(0, Math.min(64, p.parts.size()));
                buf.writeVarInt(parts.size());
                for (Part x : parts) Part.CODEC.encode(buf, x);
                buf.writeVarInt(p.makes);
                // kind is written without a length limit beyond writeUtf's default.
                buf.writeUtf(p.kind);
                List<Part> usedIn = p.usedIn.subList(0, Math.min(64, p.usedIn.size()));
                buf.writeVarInt(usedIn.size());
                for (Part x : usedIn) Part.CODEC.encode(buf, x);
                // A null stack is sent as ItemStack.EMPTY, so the optional codec always has a
                // value to write, and the reader gets EMPTY back rather than null.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf,
                        p.stack == null ? ItemStack.EMPTY : p.stack);
            }, buf -> {
                Item item = ByteBufCodecs.registry(Registries.ITEM).decode(buf);
                // Reverses the plus-one shift made when writing, so a sent 0 reads back as -1.
                long buy = buf.readVarLong() - 1;
                long sell = buf.readVarLong() - 1;
                // The count read here is capped at 64, and the loop reads only that many lines.
                int n = Math.min(64, buf.readVarInt());
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < n; i++) lines.add(buf.readUtf());
                n = Math.min(64, buf.readVarInt());
                List<Part> parts = new ArrayList<>();
                for (int i = 0; i < n; i++) parts.add(Part.CODEC.decode(buf));
                int makes = buf.readVarInt();
                String kind = buf.readUtf();
                n = Math.min(64, buf.readVarInt());
                List<Part> used = new ArrayList<>();
                for (int i = 0; i < n; i++) used.add(Part.CODEC.decode(buf));
                // The stack is decoded last, as an argument here, matching its place at the end of
                // the writer.
                return new ExplorerPayload(item, buy, sell, lines, parts, makes, kind, used,
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
