/*
 * Sends quest entries for a test menu through a hand-written codec. It writes a count, then each
 * quest's id, title, level, sub and theme, so the writer and reader must keep the same field order
 * and length limits.
 */
package net.torletra.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record TestMenuPayload(List<Quest> quests) implements CustomPacketPayload {

    public record Quest(String id, String title, int level, int sub, String theme) {}

    /**
     * FriendlyByteBuf is enough because every field is a string or an int.
     */
    public static final Type<TestMenuPayload> TYPE = new Type<>(TorleTra.id("test_menu"));
    public static final StreamCodec<FriendlyByteBuf, TestMenuPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.quests().size());
                for (Quest q : payload.quests()) {
                    buf.writeUtf(q.id(), 256);
                    buf.writeUtf(q.title(), 256);
                    buf.writeVarInt(q.level());
                    buf.writeVarInt(q.sub());
                    buf.writeUtf(q.theme(), 32);
                }
            },
            buf -> {
                int n = buf.readVarInt();
                // Only the preallocated capacity is capped, so a very large count does not reserve
                // a large array up front. The loop still reads n quests and fails once the buffer
                // runs out of data.
                List<Quest> list = new ArrayList<>(Math.min(n, 50_000));
                for (int i = 0; i < n; i++) {
                    // Arguments evaluate left to right, matching the write order of id, title,
                    // level, sub and theme.
                    list.add(new Quest(buf.readUtf(256), buf.readUtf(256), buf.readVarInt(), buf.readVarInt(), buf.readUtf(32)));
                }
                return new TestMenuPayload(list);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
