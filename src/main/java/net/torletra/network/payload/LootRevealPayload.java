/*
 * Carries the items revealed from one loot bag, with the bag tier, a rarity per item and their
 * total value. The composite codec writes the four fields in declaration order and rebuilds the
 * record through its constructor. Both lists are limited to 32 entries each, and the optional
 * stack codec lets empty stacks pass through.
 */
package net.torletra.network.payload;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;

/** The items revealed from a loot bag, with their rarities and total value. */
public record LootRevealPayload(int tier, List<ItemStack> items, List<Integer> rarities,
                                long totalValue) implements CustomPacketPayload {

    public static final Type<LootRevealPayload> TYPE = new Type<>(TorleTra.id("loot_reveal"));

    /**
     * ByteBufCodecs.list(32) makes the codec fail on a list of more than 32 entries. items and
     * rarities are coded as two separate lists, so the codec itself does not require them to match
     * in length.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LootRevealPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, LootRevealPayload::tier,
                    ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(32)),
                    LootRevealPayload::items,
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(32)),
                    LootRevealPayload::rarities,
                    ByteBufCodecs.VAR_LONG, LootRevealPayload::totalValue,
                    LootRevealPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
