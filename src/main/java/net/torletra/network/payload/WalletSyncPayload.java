package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

/**
 * Snapshot of the player's wallet, their account list, HUD layout and
 * pending reward count.
 */
public record WalletSyncPayload(long balance, boolean hudVisible, int hudCorner, int pendingRewards, String account,
                                List<Line> lines) implements CustomPacketPayload {
    /** Most account lines one packet may carry. */
    public static final int MAX_LINES = 10;

    /** One wallet: display name, integer cents, type discriminator and whether it is the active one. */
    public record Line(String name, long balance, int kind, boolean active) {
        /**
         * Field order here is the wire order. Names longer than 64 characters are rejected by the
         * string codec rather than cut short.
         */
        public static final StreamCodec<ByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Line::name,
                ByteBufCodecs.VAR_LONG, Line::balance,
                ByteBufCodecs.VAR_INT, Line::kind,
                ByteBufCodecs.BOOL, Line::active, Line::new);
    }

    public static final Type<WalletSyncPayload> TYPE = new Type<>(TorleTra.id("wallet_sync"));
    /**
     * Both sides read fields in this exact order, so reordering breaks the protocol. A lines list
     * longer than MAX_LINES (10) is refused by the list codec, so senders must trim to 10 first.
     * The account string has the same 64-character cap as Line names.
     */
    public static final StreamCodec<ByteBuf, WalletSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, WalletSyncPayload::balance,
            ByteBufCodecs.BOOL, WalletSyncPayload::hudVisible,
            ByteBufCodecs.VAR_INT, WalletSyncPayload::hudCorner,
            ByteBufCodecs.VAR_INT, WalletSyncPayload::pendingRewards,
            ByteBufCodecs.stringUtf8(64), WalletSyncPayload::account,
            Line.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LINES)), WalletSyncPayload::lines,
            WalletSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
