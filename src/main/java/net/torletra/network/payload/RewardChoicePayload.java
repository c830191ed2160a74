/*
 * Carries a player's reward choice, either a loot bag or coins, for the reward with the given id,
 * along with a theme string. The composite codec sends the id as a VarLong, the choice as its
 * ordinal and the theme as text of at most 32 characters.
 */
package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

/** The player's reward choice: a loot bag or coins. */
public record RewardChoicePayload(long id, Choice choice, String theme) implements CustomPacketPayload {

    public enum Choice {
        LOOT_BAG, COINS;

        /**
         * floorMod wraps any id onto the two constants, so 2 reads as LOOT_BAG and 3 as COINS, and
         * decoding never fails on an out-of-range choice.
         */
        public static final StreamCodec<ByteBuf, Choice> STREAM_CODEC =
                ByteBufCodecs.idMapper(i -> values()[Math.floorMod(i, values().length)], Enum::ordinal);
    }

    public static final Type<RewardChoicePayload> TYPE = new Type<>(TorleTra.id("reward_choice"));

    /**
     * stringUtf8(32) makes encoding fail for a theme longer than 32 characters and applies the
     * same limit on decoding.
     */
    public static final StreamCodec<ByteBuf, RewardChoicePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, RewardChoicePayload::id,
            Choice.STREAM_CODEC, RewardChoicePayload::choice,
            ByteBufCodecs.stringUtf8(32), RewardChoicePayload::theme,
            RewardChoicePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
