/*
 * Carries one reward offer as a custom payload whose bytes are written and read by hand rather
 * than built from field codecs. write and read must visit the fields in the same order with the
 * same encodings, because nothing on the wire marks where one field ends. A new field has to go
 * into both methods at the same position. The odds array always takes five values on the wire,
 * whatever its length in the record.
 */
package net.torletra.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record RewardOfferPayload(long id, Component title, int level, int sub, long cashMin, long cashMax, int kindsMin, int kindsMax, int[] odds, int waiting, boolean force, String theme, int streak, boolean chooseTheme, int pityMask) implements CustomPacketPayload {

    public static final Type<RewardOfferPayload> TYPE = new Type<>(TorleTra.id("reward_offer"));
    /**
     * ofMember joins the instance writer and the static reader into one codec, so the record
     * itself owns its byte layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RewardOfferPayload> STREAM_CODEC = StreamCodec.ofMember(RewardOfferPayload::write, RewardOfferPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeLong(id);
        // The title goes through the registry-aware component codec, which is why the buffer type
        // is RegistryFriendlyByteBuf.
        ComponentSerialization.STREAM_CODEC.encode(buf, title);
        buf.writeVarInt(level);
        buf.writeVarInt(sub);
        buf.writeVarLong(cashMin);
        buf.writeVarLong(cashMax);
        buf.writeVarInt(kindsMin);
        buf.writeVarInt(kindsMax);
        // Always five odds on the wire; missing ones are sent as zero
        for (int i = 0; i < 5; i++) {
            buf.writeVarInt(i < odds.length ? odds[i] : 0);
        }
        buf.writeVarInt(waiting);
        buf.writeBoolean(force);
        // A theme longer than 32 characters makes the write fail, and the reader enforces the same
        // limit.
        buf.writeUtf(theme, 32);
        buf.writeVarInt(streak);
        buf.writeBoolean(chooseTheme);
        buf.writeVarInt(pityMask);
    }

    private static RewardOfferPayload read(RegistryFriendlyByteBuf buf) {
        long id = buf.readLong();
        Component title = ComponentSerialization.STREAM_CODEC.decode(buf);
        int level = buf.readVarInt();
        int sub = buf.readVarInt();
        long cashMin = buf.readVarLong();
        long cashMax = buf.readVarLong();
        int kindsMin = buf.readVarInt();
        int kindsMax = buf.readVarInt();
        // Exactly five values are read whatever array the sender held, so odds of {10, 20} arrive
        // as {10, 20, 0, 0, 0}, and a sixth entry is never sent.
        int[] odds = {buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()};
        int wait = buf.readVarInt();
        boolean force = buf.readBoolean();
        String theme = buf.readUtf(32);
        int streak = buf.readVarInt();
        boolean choose = buf.readBoolean();
        int mask = buf.readVarInt();
        return new RewardOfferPayload(id, title, level, sub, cashMin, cashMax, kindsMin, kindsMax, odds, wait, force, theme, streak, choose, mask);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
