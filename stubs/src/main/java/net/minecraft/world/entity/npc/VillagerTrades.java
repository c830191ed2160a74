// Stand-in for Minecraft: net.minecraft.world.entity.npc.VillagerTrades.
package net.minecraft.world.entity.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

/** A small set of trades in the game's shapes: items for emeralds and emeralds for items. */
public final class VillagerTrades {
    public interface ItemListing {
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }

    /** Listings per profession and level (1-5). */
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> TRADES = new LinkedHashMap<>();
    /** The wandering trader's listings: 1 = common, 2 = rare. */
    public static final Int2ObjectMap<ItemListing[]> WANDERING_TRADER_TRADES = new Int2ObjectOpenHashMap<>();

    static {
        // Only levels 1 and 2 are filled, and level 1 alone for fishermen, where the game lists
        // five levels for each working profession and has more professions.
        TRADES.put(VillagerProfession.FARMER, levels(
                new ItemListing[] {new EmeraldForItems(Items.WHEAT, 20, 16, 2), new ItemsForEmeralds(Items.BREAD, 1, 6, 16, 1)},
                new ItemListing[] {new EmeraldForItems(Items.PUMPKIN, 6, 12, 10)}));
        TRADES.put(VillagerProfession.LIBRARIAN, levels(
                new ItemListing[] {new EmeraldForItems(Items.PAPER, 24, 16, 2)},
                new ItemListing[] {new ItemsForEmeralds(Items.GLASS, 1, 4, 12, 10)}));
        TRADES.put(VillagerProfession.TOOLSMITH, levels(
                new ItemListing[] {new EmeraldForItems(Items.COAL, 15, 16, 2)},
                new ItemListing[] {new EmeraldForItems(Items.IRON_INGOT, 4, 12, 10)}));
        TRADES.put(VillagerProfession.FISHERMAN, levels(
                new ItemListing[] {new EmeraldForItems(Items.STRING, 20, 16, 2)}));
        // One listing per tier, where the game's wandering trader draws from many.
        WANDERING_TRADER_TRADES.put(1, new ItemListing[] {new ItemsForEmeralds(Items.PUMPKIN, 1, 1, 12, 1)});
        WANDERING_TRADER_TRADES.put(2, new ItemListing[] {new ItemsForEmeralds(Items.GLASS, 1, 8, 6, 1)});
    }

    private static Int2ObjectMap<ItemListing[]> levels(ItemListing[]... byLevel) {
        Int2ObjectMap<ItemListing[]> map = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < byLevel.length; i++) map.put(i + 1, byLevel[i]);
        return map;
    }

    /** Gives one emerald for a number of an item. */
    record EmeraldForItems(Item item, int cost, int maxUses, int xp) implements ItemListing {
        @Override public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemStack(item, cost), new ItemStack(Items.EMERALD), maxUses, xp, 0.05f);
        }
    }

    /** Sells a number of an item for emeralds. */
    record ItemsForEmeralds(Item item, int emeralds, int count, int maxUses, int xp) implements ItemListing {
        @Override public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemStack(Items.EMERALD, emeralds), new ItemStack(item, count), maxUses, xp, 0.05f);
        }
    }

    private VillagerTrades() {}
}
