/*
 * Carries a request to buy some quantity of an item, with an optional variant string that is empty
 * for a generic purchase. The composite codec sends the item by registry id, the quantity as a
 * VarInt and the variant as UTF-8 text, and rebuilds the record in that same order.
 */
package net.torletra.network.payload;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.torletra.TorleTra;

/**
 * Request to buy {@code quantity} of {@code item}; {@code variant} is blank
 * for a generic purchase.
 */
public record PurchasePayload(Item item, int quantity, String variant) implements CustomPacketPayload {

    /** Convenience for a generic (blank variant) purchase. */
    public PurchasePayload(Item item, int quantity) {
        // An empty variant is the generic case; it is still sent as a zero-length string.
        this(item, quantity, "");
    }

    public static final Type<PurchasePayload> TYPE = new Type<>(TorleTra.id("purchase"));

    /**
     * STRING_UTF8 uses the default maximum string length of 32767 characters, so the variant must
     * stay within that.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchasePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.registry(Registries.ITEM), PurchasePayload::item,
                    ByteBufCodecs.VAR_INT, PurchasePayload::quantity,
                    ByteBufCodecs.STRING_UTF8, PurchasePayload::variant,
                    PurchasePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
