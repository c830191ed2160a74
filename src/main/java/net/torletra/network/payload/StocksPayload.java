/*
 * Sends a market snapshot made of three parts. The first is stock lines with current, opening and
 * previous prices, a price history and a state. The second is per-key holdings with share count
 * and cost. The third is debt, buying power, a flags int and the nextMoveMs value. Everything is
 * encoded in record order with plain buffer codecs.
 */
package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record StocksPayload(List<Line> stocks, List<Owned> owned, long debt, long buyingPower, int flags, long nextMoveMs) implements CustomPacketPayload {

    public record Line(String key, long price, long open, long prev, List<Float> history, int state) {
        public static final StreamCodec<ByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), Line::key,
                ByteBufCodecs.VAR_LONG, Line::price,
                ByteBufCodecs.VAR_LONG, Line::open,
                ByteBufCodecs.VAR_LONG, Line::prev,
                ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list(128)), Line::history,
                ByteBufCodecs.VAR_INT, Line::state,
                Line::new);
    }

    public record Owned(String key, long shares, long cost) {
        public static final StreamCodec<ByteBuf, Owned> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), Owned::key,
                ByteBufCodecs.VAR_LONG, Owned::shares,
                ByteBufCodecs.VAR_LONG, Owned::cost,
                Owned::new);
    }

    public static final Type<StocksPayload> TYPE = new Type<>(TorleTra.id("stocks"));
    public static final StreamCodec<ByteBuf, StocksPayload> STREAM_CODEC = StreamCodec.composite(
            Line.STREAM_CODEC.apply(ByteBufCodecs.list(64)), StocksPayload::stocks,
            Owned.STREAM_CODEC.apply(ByteBufCodecs.list(64)), StocksPayload::owned,
            ByteBufCodecs.VAR_LONG, StocksPayload::debt,
            ByteBufCodecs.VAR_LONG, StocksPayload::buyingPower,
            ByteBufCodecs.VAR_INT, StocksPayload::flags,
            ByteBufCodecs.VAR_LONG, StocksPayload::nextMoveMs,
            StocksPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
