/*
 * Sends two long amounts, left then cap, as variable-length longs, and the composite codec reads
 * them back in the same order into the constructor. A plain ByteBuf is enough because no registry
 * data is involved.
 */
package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record SellLimitPayload(long left, long cap) implements CustomPacketPayload {

    public static final Type<SellLimitPayload> TYPE = new Type<>(TorleTra.id("sell_limit"));
    public static final StreamCodec<ByteBuf, SellLimitPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, SellLimitPayload::left,
            ByteBufCodecs.VAR_LONG, SellLimitPayload::cap,
            SellLimitPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
