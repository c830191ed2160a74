/*
 * Sends one market action from a client request as an action constant, a target id and two numeric
 * arguments, all as variable-length numbers. The action travels as its ordinal and is mapped back
 * to a constant on reading.
 */
package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

/** One market action with a target {@code id} and two numeric arguments. */
public record MarketActionPayload(Action action, long id, long a, long b)
        implements CustomPacketPayload {

    /**
     * Wire ids are the ordinals, so adding or reordering constants changes which action an id
     * means, and both sides must share this order.
     */
    public enum Action {
        OPEN, COLLECT_MAIL, ORDER_PLACE, ORDER_FILL, ORDER_CANCEL,
        AUCTION_START, AUCTION_BID, AUCTION_CANCEL,
        LAND_LIST, LAND_UNLIST, LAND_BUY, LOAN_TAKE, LOAN_REPAY;

        /**
         * floorMod wraps any incoming id into range, so a decoded action is always one of the 13
         * constants: id 13 reads as OPEN and -1 as LOAN_REPAY.
         */
        public static final StreamCodec<ByteBuf, Action> STREAM_CODEC =
                ByteBufCodecs.idMapper(i -> values()[Math.floorMod(i, values().length)], Enum::ordinal);
    }

    public static final Type<MarketActionPayload> TYPE =
            new Type<>(TorleTra.id("market_action"));

    /**
     * Needs only a plain ByteBuf, since no field uses registry data.
     */
    public static final StreamCodec<ByteBuf, MarketActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    Action.STREAM_CODEC, MarketActionPayload::action,
                    ByteBufCodecs.VAR_LONG, MarketActionPayload::id,
                    ByteBufCodecs.VAR_LONG, MarketActionPayload::a,
                    ByteBufCodecs.VAR_LONG, MarketActionPayload::b,
                    MarketActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
