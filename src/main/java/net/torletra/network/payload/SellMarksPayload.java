/*
 * Carries two item lists, junk then locked, each written as a length-prefixed list of item
 * registry ids.
 */
package net.torletra.network.payload;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.torletra.TorleTra;

public record SellMarksPayload(List<Item> junk, List<Item> locked) implements CustomPacketPayload {

    /**
     * Shared size cap for both lists. A list longer than 4096 fails to encode or decode instead of
     * being cut short.
     */
    public static final int MAX = 4096;
    public static final Type<SellMarksPayload> TYPE = new Type<>(TorleTra.id("sell_marks"));
    /**
     * Items travel as numeric registry ids, so the codec needs the registry access that
     * RegistryFriendlyByteBuf provides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SellMarksPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.registry(Registries.ITEM).apply(ByteBufCodecs.list(MAX)), SellMarksPayload::junk, ByteBufCodecs.registry(Registries.ITEM).apply(ByteBufCodecs.list(MAX)), SellMarksPayload::locked, SellMarksPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
