/*
 * Carries the whole Market screen state in one payload: the tab and board, account details, the
 * held stack, a description of the current spot with its state and id, a suggestion value, the
 * board rows and a footer. write and read go through the fields in the same fixed order, with rows
 * sent as a count followed by each row's seven fields. Both sides cap the rows at MAX_ROWS.
 * Components use the trusted component codec, and stacks use the optional codec, so empty stacks
 * are allowed.
 */
package net.torletra.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;

/** The Market screen's state in one packet; at most {@link #MAX_ROWS} rows are sent. */
public record MarketPayload(int tab, int board, boolean open, int mail, long balance,
                            String account, ItemStack held, Component here, int hereState,
                            long hereId, long suggest,
                            List<Row> rows, Component footer) implements CustomPacketPayload {

    /** tab ids */
    public static final int ORDERS = 0, AUCTIONS = 1, LAND = 2, LOAN = 3,
            LEADERS = 4, CHALLENGES = 5, TABS = 6;
    /** row flags */
    public static final int MINE = 1, ACTION = 2, DONE = 4, CANCEL = 8, LEASE = 16;
    /** hereState values */
    public static final int HERE_NONE = 0, HERE_MINE = 1, HERE_MINE_LISTED = 2, HERE_OTHER = 3;

    /**
     * Shared bound for write and read; if one side changed it alone, the two sides would disagree
     * on how many rows to expect.
     */
    public static final int MAX_ROWS = 200;

    /** One board row. */
    public record Row(long id, ItemStack icon, Component title, Component sub,
                      Component right, int flags, long suggest) {
    }

    public static final Type<MarketPayload> TYPE = new Type<>(TorleTra.id("market"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MarketPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> p.write(buf),
                    buf -> read(buf));

    /**
     * account must be at most 64 characters, since writeUtf with that limit throws on longer text.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(tab);
        buf.writeVarInt(board);
        buf.writeBoolean(open);
        buf.writeVarInt(mail);
        buf.writeVarLong(balance);
        buf.writeUtf(account, 64);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, held);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, here);
        buf.writeVarInt(hereState);
        buf.writeVarLong(hereId);
        buf.writeVarLong(suggest);
        // Rows beyond the first 200 are left out and not sent; with 250 rows, the count written is
        // 200.
        int n = Math.min(rows.size(), MAX_ROWS);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Row r = rows.get(i);
            buf.writeVarLong(r.id());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, r.icon());
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, r.title());
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, r.sub());
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, r.right());
            // Flags are bits from the row flag constants OR-ed together, so a row that is MINE and
            // has CANCEL is sent as 9.
            buf.writeVarInt(r.flags());
            buf.writeVarLong(r.suggest());
        }
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, footer);
    }

    private static MarketPayload read(RegistryFriendlyByteBuf buf) {
        int tab = buf.readVarInt();
        int board = buf.readVarInt();
        boolean open = buf.readBoolean();
        int mail = buf.readVarInt();
        long balance = buf.readVarLong();
        String account = buf.readUtf(64);
        ItemStack held = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        Component here = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
        int hereState = buf.readVarInt();
        long hereId = buf.readVarLong();
        long suggest = buf.readVarLong();
        // The read count is capped at MAX_ROWS, and the list is sized to match it.
        int n = Math.min(buf.readVarInt(), MAX_ROWS);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the id, icon, three components, flags and
            // suggestion are read in the same order write put them.
            rows.add(new Row(buf.readVarLong(),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    buf.readVarInt(), buf.readVarLong()));
        }
        // The footer comes after all rows, so the row count must match what was written or the
        // footer read would start in the wrong place.
        Component footer = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
        return new MarketPayload(tab, board, open, mail, balance, account, held, here,
                hereState, hereId, suggest, rows, footer);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
