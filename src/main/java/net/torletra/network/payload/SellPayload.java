package net.torletra.network.payload;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.torletra.TorleTra;

/**
 * Asks for a sale of a quantity of one item, optionally narrowed by a variant string and two
 * inclusion flags. All five fields go through one composite codec in declaration order.
 */
public record SellPayload(Item item, int quantity, String variant, boolean includeProtected, boolean includeOwned) implements CustomPacketPayload {

    /**
     * The shorter constructors fill the omitted trailing fields with false for each flag and an
     * empty variant. For example, SellPayload(item, 8) equals SellPayload(item, 8, "", false,
     * false).
     */
    public SellPayload(Item item, int quantity, String variant, boolean includeProtected) { this(item, quantity, variant, includeProtected, false); }
    public SellPayload(Item item, int quantity) { this(item, quantity, "", false, false); }
    public SellPayload(Item item, int quantity, String variant) { this(item, quantity, variant, false, false); }

    public static final Type<SellPayload> TYPE = new Type<>(TorleTra.id("sell"));
    /**
     * The variant uses the default-length string codec, not the shorter explicit limits used
     * elsewhere in these payloads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SellPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.registry(Registries.ITEM), SellPayload::item, ByteBufCodecs.VAR_INT, SellPayload::quantity, ByteBufCodecs.STRING_UTF8, SellPayload::variant, ByteBufCodecs.BOOL, SellPayload::includeProtected, ByteBufCodecs.BOOL, SellPayload::includeOwned, SellPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
