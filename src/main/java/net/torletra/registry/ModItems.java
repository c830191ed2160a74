/*
 * Registers six coin denominations valued in cents, a bank note, a coin pouch, block items for
 * both blocks, and one loot bag per quest level. Static initialisers fill COINS and LOOT_BAGS
 * while registering, so other code can iterate denominations or bags in declaration order.
 */
package net.torletra.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.torletra.item.BankNoteItem;
import net.torletra.item.CoinItem;
import net.torletra.item.CoinPouchItem;
import net.torletra.item.LootBagItem;
import net.torletra.reward.QuestLevel;

public final class ModItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("torletra");

    /**
     * Filled by coin() in ascending value. Code that takes the last entry as the most valuable
     * coin depends on this order.
     */
    public static final List<DeferredItem<CoinItem>> COINS = new ArrayList<>();

    static {
        // Values are in cents, so 100 is one whole unit and "coin_1000" is 100,000 cents. Each
        // step is tenfold.
        coin("coin_1c",   1,       Rarity.COMMON);
        coin("coin_10c",  10,      Rarity.COMMON);
        coin("coin_1",    100,     Rarity.COMMON);
        coin("coin_10",   1_000,   Rarity.COMMON);
        coin("coin_100",  10_000,  Rarity.UNCOMMON);
        coin("coin_1000", 100_000, Rarity.RARE);
    }

    /**
     * Registers the item and keeps its holder in COINS. The supplier captures cents and rarity and
     * uses them when the registry builds the item.
     */
    private static void coin(String id, long cents, Rarity rarity) {
        COINS.add(ITEMS.register(id, () -> new CoinItem(cents, new Item.Properties().rarity(rarity))));
    }

    public static final DeferredItem<BankNoteItem> BANK_NOTE =
            ITEMS.register("bank_note", () -> new BankNoteItem(new Item.Properties()));

    public static final DeferredItem<CoinPouchItem> COIN_POUCH =
            ITEMS.register("coin_pouch", () -> new CoinPouchItem(new Item.Properties()));

    public static final DeferredItem<BlockItem> SHOP_STALL =
            ITEMS.registerSimpleBlockItem(ModBlocks.SHOP_STALL);

    public static final DeferredItem<BlockItem> SELL_BIN =
            ITEMS.registerSimpleBlockItem(ModBlocks.SELL_BIN);

    public static final List<DeferredItem<LootBagItem>> LOOT_BAGS = new ArrayList<>();

    static {
        // Each id is "loot_bag_" plus the level's id. The level is captured per iteration, so each
        // supplier builds its own bag.
        for (QuestLevel l : QuestLevel.values()) {
            LOOT_BAGS.add(ITEMS.register("loot_bag_" + l.id,
                    () -> new LootBagItem(l, new Item.Properties())));
        }
    }

    private ModItems() {}
}
