/*
 * Sends one action on the stall at a block position, with a slot and an amount whose meaning
 * depends on the action. The action travels as its enum ordinal.
 */
package net.torletra.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record StallActionPayload(BlockPos pos, Action action, int slot, long amount) implements CustomPacketPayload {

    public enum Action { BUY, SET_PRICE, COLLECT, OPEN_STOCK }

    public static final Type<StallActionPayload> TYPE = new Type<>(TorleTra.id("stall_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StallActionPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StallActionPayload::pos,
            ByteBufCodecs.VAR_INT.map(i -> Action.values()[Math.floorMod(i, Action.values().length)], Enum::ordinal), StallActionPayload::action,
            ByteBufCodecs.VAR_INT, StallActionPayload::slot,
            ByteBufCodecs.VAR_LONG, StallActionPayload::amount,
            StallActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
