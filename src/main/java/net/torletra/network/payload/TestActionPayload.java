/*
 * Sends a test action with a quest id, level, sub and count. The action is written as its ordinal
 * through an id mapper.
 */
package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record TestActionPayload(Action action, String quest, int level, int sub, int count) implements CustomPacketPayload {

    public enum Action {
        OPEN, COMPLETE, RESET_PITY, RESET_STREAK;
        /**
         * floorMod keeps any received id in range. With four actions, 4 maps to OPEN and -2 to
         * RESET_PITY.
         */
        public static final StreamCodec<ByteBuf, Action> STREAM_CODEC = ByteBufCodecs.idMapper(i -> values()[Math.floorMod(i, values().length)], Enum::ordinal);
    }

    public static final Type<TestActionPayload> TYPE = new Type<>(TorleTra.id("test_action"));
    public static final StreamCodec<ByteBuf, TestActionPayload> STREAM_CODEC = StreamCodec.composite(
            Action.STREAM_CODEC, TestActionPayload::action,
            ByteBufCodecs.stringUtf8(256), TestActionPayload::quest,
            ByteBufCodecs.VAR_INT, TestActionPayload::level,
            ByteBufCodecs.VAR_INT, TestActionPayload::sub,
            ByteBufCodecs.VAR_INT, TestActionPayload::count,
            TestActionPayload::new);

    /**
     * Builds an action with no quest target: an empty quest string and zero for level, sub and
     * count.
     */
    public static TestActionPayload of(Action a) { return new TestActionPayload(a, "", 0, 0, 0); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
