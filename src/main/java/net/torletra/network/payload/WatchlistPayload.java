package net.torletra.network.payload;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.torletra.TorleTra;

/**
 * The player's Watchlist: which items they track, whether alerts are on, and
 * the alert targets.
 *
 * {@code targets} is parallel to {@code items} position by position.
 */
public record WatchlistPayload(List<Item> items, boolean alerts, List<Long> targets) implements CustomPacketPayload {

    /** Max watchlist entries. */
    public static final int MAX = 512;

    public static final Type<WatchlistPayload> TYPE = new Type<>(TorleTra.id("watchlist"));
    /**
     * Items are sent as registry ids, which is why this needs a RegistryFriendlyByteBuf rather
     * than a plain ByteBuf. Each list is capped at MAX on its own. Nothing here checks that
     * targets has the same length as items, so the sender must keep them aligned.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WatchlistPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.registry(Registries.ITEM).apply(ByteBufCodecs.list(MAX)), WatchlistPayload::items,
            ByteBufCodecs.BOOL, WatchlistPayload::alerts,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(MAX)), WatchlistPayload::targets,
            WatchlistPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
