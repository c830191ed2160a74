/*
 * Sends a shop catalog in chunks. Each payload holds at most CHUNK_SIZE entries, and the first and
 * last flags mark where the sequence of chunks starts and ends. The open flag and the bulk string
 * follow the entries. Each Entry has a hand-written codec whose writer and reader must stay in
 * step field by field.
 */
package net.torletra.network.payload;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;

public record ShopCatalogPayload(List<Entry> entries, boolean first, boolean last, boolean open, String bulk) implements CustomPacketPayload {

    /**
     * A chunk with more than 1024 entries fails to encode or decode, so a larger catalog has to be
     * split across several payloads.
     */
    public static final int CHUNK_SIZE = 1024;

    /**
     * Defaults open to true and bulk to an empty string.
     */
    public ShopCatalogPayload(List<Entry> entries, boolean first, boolean last) { this(entries, first, last, true, ""); }

    /**
     * The reader builds the record straight from the buffer reads. Java evaluates constructor
     * arguments left to right, which is what lines those reads up with the writer's order.
     */
    public record Entry(Item item, long buy, long sell, boolean deal, String variant, int market, int category, long parts, int changed, ItemStack stack, int sellNote) {
        // Prices and parts are shifted by one so that -1 fits the unsigned var-long encoding
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.of(
                (buf, e) -> {
                    ByteBufCodecs.registry(Registries.ITEM).encode(buf, e.item);
                    // For example, a buy price of -1 goes out as 0 and a price of 250 as 251. The
                    // reader subtracts one from buy, sell and parts to undo the shift.
                    buf.writeVarLong(e.buy + 1);
                    buf.writeVarLong(e.sell + 1);
                    buf.writeBoolean(e.deal);
                    buf.writeUtf(e.variant);
                    buf.writeVarInt(e.market);
                    buf.writeVarInt(e.category);
                    buf.writeVarLong(e.parts + 1);
                    buf.writeVarInt(e.changed);
                    // A null stack is written as the empty stack, so the receiver gets
                    // ItemStack.EMPTY in that field, never null.
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, e.stack == null ? ItemStack.EMPTY : e.stack);
                    buf.writeVarInt(e.sellNote);
                },
                buf -> new Entry(
                        ByteBufCodecs.registry(Registries.ITEM).decode(buf),
                        buf.readVarLong() - 1,
                        buf.readVarLong() - 1,
                        buf.readBoolean(),
                        buf.readUtf(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarLong() - 1,
                        buf.readVarInt(),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                        buf.readVarInt()));
    }

    public static final Type<ShopCatalogPayload> TYPE = new Type<>(TorleTra.id("shop_catalog"));
    /**
     * The entry list comes first, then first, last, open and bulk in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopCatalogPayload> STREAM_CODEC = StreamCodec.composite(
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(CHUNK_SIZE)), ShopCatalogPayload::entries,
            ByteBufCodecs.BOOL, ShopCatalogPayload::first,
            ByteBufCodecs.BOOL, ShopCatalogPayload::last,
            ByteBufCodecs.BOOL, ShopCatalogPayload::open,
            ByteBufCodecs.STRING_UTF8, ShopCatalogPayload::bulk,
            ShopCatalogPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
