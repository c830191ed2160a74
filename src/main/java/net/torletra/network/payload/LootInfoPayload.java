/*
 * Carries the loot rarity reference and the player's bag history as one payload. write and read go
 * through the same fields in one fixed order: the reference entries first, then a 5 by 5 odds
 * table with per-row kind bounds, three settings, the bag history, five counts, the opened total
 * and the best item with its rarity. Entries and history are length-prefixed, while odds,
 * kindsMin, kindsMax and counts are always exactly five rows. Each reference entry sends its book,
 * name and namespace only when its book stack is non-empty, behind a boolean flag.
 */
package net.torletra.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;

/** The loot rarity reference, odds and the player's reward bag history. */
public record LootInfoPayload(List<Entry> entries, int[][] odds, int[] kindsMin, int[] kindsMax,
                              boolean guarantee, boolean modFirst, int themePercent,
                              List<Bag> history, long[] counts, long opened,
                              ItemStack best, int bestRarity)
        implements CustomPacketPayload {

    public static final Type<LootInfoPayload> TYPE = new Type<>(TorleTra.id("loot_info"));

    /**
     * Shared registry codec that sends an Item as its registry id; both entry writing and entry
     * reading use it.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Item> ITEM =
            ByteBufCodecs.registry(Registries.ITEM);

    public static final StreamCodec<RegistryFriendlyByteBuf, LootInfoPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> p.write(buf),
                    buf -> read(buf));

    /**
     * Callers must pass odds with at least 5 rows of 5, and kindsMin, kindsMax and counts with at
     * least 5 values each, since the loops below index them without checking length.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entries.size());
        for (Entry e : entries) {
            ITEM.encode(buf, e.item());
            // The flag tells the reader whether the book, name and namespace follow. An empty book
            // sends only the item, rarity and themes.
            boolean book = !e.book().isEmpty();
            buf.writeBoolean(book);
            if (book) {
                // The non-optional stack codec is reached only when the book is non-empty.
                ItemStack.STREAM_CODEC.encode(buf, e.book());
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, e.name());
                // writeUtf with a limit of 64 throws if the namespace is longer than 64
                // characters. The reader uses the same limit.
                buf.writeUtf(e.ns(), 64);
            }
            // writeByte keeps only the low 8 bits and readByte returns a signed byte, so rarity
            // and themes round-trip only within -128 to 127.
            buf.writeByte(e.rarity());
            buf.writeByte(e.themes());
        }
        // Each of the five rows is written as its five odds, then its kind minimum and maximum, so
        // every row takes seven VarInts in a row.
        for (int l = 0; l < 5; l++) {
            for (int r = 0; r < 5; r++) buf.writeVarInt(odds[l][r]);
            buf.writeVarInt(kindsMin[l]);
            buf.writeVarInt(kindsMax[l]);
        }
        buf.writeBoolean(guarantee);
        buf.writeBoolean(modFirst);
        buf.writeVarInt(themePercent);
        buf.writeVarInt(history.size());
        for (Bag b : history) {
            // The time is written as a fixed eight-byte long rather than a VarLong.
            buf.writeLong(b.time());
            buf.writeVarInt(b.level());
            buf.writeUtf(b.theme(), 32);
            buf.writeVarInt(b.items().size());
            // items and rarities are walked in step, so each bag needs at least as many rarities
            // as items; each item is followed by its rarity byte.
            for (int i = 0; i < b.items().size(); i++) {
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, b.items().get(i));
                buf.writeByte(b.rarities().get(i));
            }
        }
        for (int i = 0; i < 5; i++) buf.writeVarLong(counts[i]);
        buf.writeVarLong(opened);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, best);
        buf.writeVarInt(bestRarity + 1); // shifted by one so -1 is sent as 0
    }

    private static LootInfoPayload read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The cap applies only to the list's starting capacity; the loop still reads all n
        // entries.
        List<Entry> entries = new ArrayList<>(Math.min(n, 100000));
        for (int i = 0; i < n; i++) {
            Item item = ITEM.decode(buf);
            // These defaults stand in for entries written without a book, matching the flag
            // written by write.
            ItemStack book = ItemStack.EMPTY;
            Component name = Component.empty();
            String ns = "";
            if (buf.readBoolean()) {
                book = ItemStack.STREAM_CODEC.decode(buf);
                name = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                ns = buf.readUtf(64);
            }
            // The two byte reads run left to right as arguments, so rarity is read before themes,
            // as they were written.
            entries.add(new Entry(item, book, name, ns, buf.readByte(), buf.readByte()));
        }
        // Arrays are always allocated at exactly five rows, whatever size the sender's arrays had.
        int[][] odds = new int[5][5];
        int[] kMin = new int[5], kMax = new int[5];
        for (int l = 0; l < 5; l++) {
            for (int r = 0; r < 5; r++) odds[l][r] = buf.readVarInt();
            kMin[l] = buf.readVarInt();
            kMax[l] = buf.readVarInt();
        }
        boolean guarantee = buf.readBoolean();
        boolean modFirst = buf.readBoolean();
        int themePercent = buf.readVarInt();
        int h = buf.readVarInt();
        List<Bag> history = new ArrayList<>();
        for (int i = 0; i < h; i++) {
            long t = buf.readLong();
            int level = buf.readVarInt();
            String theme = buf.readUtf(32);
            int k = buf.readVarInt();
            List<ItemStack> items = new ArrayList<>();
            List<Integer> rar = new ArrayList<>();
            for (int j = 0; j < k; j++) {
                items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                // readByte is signed and is widened to int here, so a rarity written as 200 comes
                // back as -56.
                rar.add((int) buf.readByte());
            }
            history.add(new Bag(t, level, theme, items, rar));
        }
        long[] counts = new long[5];
        for (int i = 0; i < 5; i++) counts[i] = buf.readVarLong();
        long opened = buf.readVarLong();
        ItemStack best = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        // A sent 0 reads back as -1.
        int bestRarity = buf.readVarInt() - 1;
        return new LootInfoPayload(entries, odds, kMin, kMax, guarantee, modFirst, themePercent,
                history, counts, opened, best, bestRarity);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** One reference entry: an item (or a book with its name and namespace), its rarity and themes. */
    public record Entry(Item item, ItemStack book, Component name, String ns, int rarity, int themes) {
    }

    /** One reward bag from the player's history. */
    public record Bag(long time, int level, String theme, List<ItemStack> items, List<Integer> rarities) {
    }
}
