/*
 * Describes one stall as a player sees it: position, owner name, whether the viewer is the owner,
 * earnings and balance, and slot entries that each pair a slot index with a stack and a price. One
 * composite codec encodes all the fields in record order.
 */
package net.torletra.network.payload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;

public record StallViewPayload(BlockPos pos, String ownerName, boolean owner, long earnings, long balance, List<Entry> entries) implements CustomPacketPayload {

    public record Entry(int slot, ItemStack stack, long price) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::slot,
                ItemStack.OPTIONAL_STREAM_CODEC, Entry::stack,
                ByteBufCodecs.VAR_LONG, Entry::price,
                Entry::new);
    }

    public static final Type<StallViewPayload> TYPE = new Type<>(TorleTra.id("stall_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StallViewPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StallViewPayload::pos,
            ByteBufCodecs.stringUtf8(64), StallViewPayload::ownerName,
            ByteBufCodecs.BOOL, StallViewPayload::owner,
            ByteBufCodecs.VAR_LONG, StallViewPayload::earnings,
            ByteBufCodecs.VAR_LONG, StallViewPayload::balance,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(27)), StallViewPayload::entries,
            StallViewPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
