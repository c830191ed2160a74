/*
 * Carries a client request to the server as an Action, a text argument of up to 256 characters and
 * a long amount; what text and amount mean depends on the action.
 */
package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record BankActionPayload(Action action, String text, long amount) implements CustomPacketPayload {

    /**
     * Constants travel as their ordinals, so adding or reordering them changes which action a
     * given number decodes to.
     */
    public enum Action {
        REFRESH, OPEN_SHOP, WITHDRAW, PAY, SELL_HELD, PROTECT_HELD, RELEASE_HELD,
        CLAIM_CHUNK, UNCLAIM_CHUNK, RECOVER_ITEMS, CYCLE_ACCOUNT, LAND_DEPOSIT, LAND_PAY,
        CYCLE_HUD_ACCOUNTS,
        ACC_CREATE, ACC_DELETE, ACC_ADD_MEMBER, ACC_REMOVE_MEMBER, ACC_LEAVE, ACC_USE,
        ACC_DEPOSIT, ACC_WITHDRAW, ACC_DETAILS, ACC_PERM, ACC_LIMIT,
        ACC_INVITE, ACC_UNINVITE, ACC_ACCEPT, ACC_DECLINE,
        OPEN_STALLS, OPEN_LOOT, MARK_ITEM, SELL_JUNK, UNDO_SALE, BUY_INGREDIENTS,
        STOCKS, STOCK_BUY, STOCK_SELL, STOCK_MARGIN, STOCK_NOTIFY, STOCK_REPAY, SELL_CONTENTS,
        PRICE_HISTORY, EXPLORE, SET_PRICE;

        /**
         * Decoding wraps any id into range: with 45 constants, 45 becomes REFRESH and -1 becomes
         * SET_PRICE.
         */
        public static final StreamCodec<ByteBuf, Action> STREAM_CODEC =
                ByteBufCodecs.idMapper(i -> values()[Math.floorMod(i, values().length)], Action::ordinal);
    }

    public static final Type<BankActionPayload> TYPE =
            new Type<>(TorleTra.id("bank_action"));

    public static final StreamCodec<ByteBuf, BankActionPayload> STREAM_CODEC = StreamCodec.composite(
            Action.STREAM_CODEC, BankActionPayload::action,
            ByteBufCodecs.stringUtf8(256), BankActionPayload::text,
            ByteBufCodecs.VAR_LONG, BankActionPayload::amount,
            BankActionPayload::new);

    /**
     * For actions that need no arguments: empty text and a zero amount.
     */
    public static BankActionPayload of(Action action) {
        return new BankActionPayload(action, "", 0L);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
