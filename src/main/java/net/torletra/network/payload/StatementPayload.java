/*
 * Sends statement lines as a capped list, each line holding a time, a change, a running balance
 * and a short text. Only plain buffer codecs are used, so no registry access is needed.
 */
package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record StatementPayload(List<Line> lines) implements CustomPacketPayload {

    /**
     * A statement with more than 1000 lines fails to encode or decode.
     */
    public static final int MAX = 1000;

    public record Line(long time, long change, long balance, String what) {
        public static final StreamCodec<ByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Line::time,
                ByteBufCodecs.VAR_LONG, Line::change,
                ByteBufCodecs.VAR_LONG, Line::balance,
                ByteBufCodecs.stringUtf8(64), Line::what,
                Line::new);
    }

    public static final Type<StatementPayload> TYPE = new Type<>(TorleTra.id("statement"));
    public static final StreamCodec<ByteBuf, StatementPayload> STREAM_CODEC = StreamCodec.composite(
            Line.STREAM_CODEC.apply(ByteBufCodecs.list(MAX)), StatementPayload::lines,
            StatementPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
