/*
 * Lists stalls for a directory. Each stall gives its dimension name, position, owner name and
 * listings of item, price and count. The codecs nest from the inside out, Listing inside Stall
 * inside the payload, and every list is length-prefixed and capped.
 */
package net.torletra.network.payload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.torletra.TorleTra;

public record StallDirectoryPayload(List<Stall> stalls) implements CustomPacketPayload {

    /**
     * More than 300 stalls fails to encode or decode, so the sender must trim the list to this
     * count.
     */
    public static final int MAX_STALLS = 300;

    public record Listing(Item item, long price, int count) {
        /**
         * Items are sent as registry ids, and price and count as variable-length numbers.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Listing> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.registry(Registries.ITEM), Listing::item,
                ByteBufCodecs.VAR_LONG, Listing::price,
                ByteBufCodecs.VAR_INT, Listing::count,
                Listing::new);
    }

    public record Stall(String dim, BlockPos pos, String owner, List<Listing> listings) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Stall> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), Stall::dim,
                BlockPos.STREAM_CODEC, Stall::pos,
                ByteBufCodecs.stringUtf8(64), Stall::owner,
                Listing.STREAM_CODEC.apply(ByteBufCodecs.list(27)), Stall::listings,
                Stall::new);
    }

    public static final Type<StallDirectoryPayload> TYPE = new Type<>(TorleTra.id("stall_directory"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StallDirectoryPayload> STREAM_CODEC = StreamCodec.composite(
            Stall.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_STALLS)), StallDirectoryPayload::stalls,
            StallDirectoryPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
