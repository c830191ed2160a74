/*
 * Carries one item's price history as its registry id and a list of prices. The composite codec
 * writes the item, then the prices as variable-length longs. The list codec fails on more than 64
 * prices.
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

/** An item's price history, at most 64 entries. */
public record PriceHistoryPayload(Item item, List<Long> prices) implements CustomPacketPayload {

    public static final Type<PriceHistoryPayload> TYPE =
            new Type<>(TorleTra.id("price_history"));

    /**
     * list(64) makes the codec fail on a list of more than 64 prices rather than trimming it, so
     * senders must cut the history first.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PriceHistoryPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.registry(Registries.ITEM), PriceHistoryPayload::item,
                    ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(64)), PriceHistoryPayload::prices,
                    PriceHistoryPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
