/*
 * Runs the mod's economy, market, loot, claim and estate behaviour inside a live game-test server
 * and checks the results with the helper's assertions. Every test but one first calls player,
 * which recomputes item prices when diamond has none yet and returns a fake player with an emptied
 * inventory and a personal balance of 1,000,000. Tests then drive the shop, sell paths, stock
 * market, loans, credit, claims and estates through their public calls, compare the results with
 * prices read from ItemValuation, and call succeed at the end. Claims, stocks, credit, sell marks
 * and price history live on the server and are shared between tests. So the claim and estate tests
 * undo their changes in finally blocks, and the sell-mark tests clear their marks before
 * finishing.
 */
package net.torletra.testing;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.torletra.TorleTra;
import net.torletra.claims.ClaimData;
import net.torletra.claims.ClaimService;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.registry.ModItems;
import net.torletra.reward.LootHistory;
import net.torletra.valuation.EnchantedBooks;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.PriceHistory;
import net.torletra.valuation.Variants;
import net.torletra.wallet.BankService;
import net.torletra.wallet.SaleUndo;
import net.torletra.wallet.WalletManager;

/** Exercises the economy and claims inside a real server, with a fake player. */
@GameTestHolder("torletra")
@PrefixGameTestTemplate(false)
public final class TorleTraGameTests {

    /**
     * Name of the structure template every test loads. Because template prefixing is turned off on
     * the class, it is looked up by this name alone.
     */
    private static final String EMPTY = "empty";

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private TorleTraGameTests() {}

    /**
     * Shared setup for nearly every test. The price check and recompute must run before any test
     * reads a price, and the balance is reset so the purchases that follow can be paid for.
     */
    private static ServerPlayer player(GameTestHelper h) {
        // A diamond with no value is taken to mean prices were never computed on this server, so
        // valuation is rebuilt from the server's data before anything else is asked.
        if (ItemValuation.value(Items.DIAMOND) <= 0.0) {
            ItemValuation.recompute(h.getLevel().getServer());
        }
        // A fresh random UUID per call gives each test its own wallet, marks and account rather
        // than one left over from another test.
        ServerPlayer p = FakePlayerFactory.get(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "qb-test"));
        // Counts and "slot is empty" checks later depend on starting from a bare inventory.
        p.getInventory().clearContent();
        // One million is enough for every purchase the tests make, except the legendary bag, whose
        // test raises the balance itself.
        WalletManager.setPersonal(p, 1_000_000L);
        return p;
    }

    /**
     * Sums stack sizes of the given item over the main inventory list only. Armour and offhand
     * slots are not counted, so a test comparing counts must keep its items in the main slots.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (ItemStack s : p.getInventory().items) {
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Every common item has a price. */
    @GameTest(template = EMPTY)
    public static void everyCommonItemHasAPrice(GameTestHelper h) {
        // Called only for its side effect of making sure prices are computed. The returned player
        // is unused.
        player(h);
        // A spread of cheap, mid and expensive staples. Each must have both a value and a shop buy
        // price, or the message names the item's registry key.
        for (Item i : new Item[]{Items.COBBLESTONE, Items.IRON_INGOT, Items.DIAMOND, Items.NETHERITE_INGOT, Items.BREAD, Items.OAK_LOG}) {
            h.assertTrue(ItemValuation.value(i) > 0, BuiltInRegistries.ITEM.getKey(i) + " has no price");
            h.assertTrue(ItemValuation.buyPrice(i) > 0, BuiltInRegistries.ITEM.getKey(i) + " isn't for sale");
        }
        h.succeed();
    }

    /** No item can be bought and immediately sold for a profit. */
    @GameTest(template = EMPTY)
    public static void nothingSellsForMoreThanItCosts(GameTestHelper h) {
        player(h);
        for (ItemValuation.CatalogEntry e : ItemValuation.catalog()) {
            // Catalogue entries that cannot be bought or cannot be sold have no round trip to
            // exploit, so they are skipped.
            if (e.buy() <= 0 || e.sell() <= 0) continue;
            // Sell must be strictly below buy. An equal price would already let a player trade
            // without loss.
            h.assertTrue(e.sell() < e.buy(), BuiltInRegistries.ITEM.getKey(e.item())
                    + " sells for " + e.sell() + " but costs " + e.buy());
        }
        h.succeed();
    }

    /** Buying takes money, selling gives less back, and undo puts both things back. */
    @GameTest(template = EMPTY)
    public static void buyThenSellThenUndo(GameTestHelper h) {
        ServerPlayer p = player(h);
        long start = WalletManager.getBalance(p);
        // Unit price read before buying, so the expected charge can be worked out. At 120 per
        // ingot, four would cost 480.
        long unit = ItemValuation.buyPrice(Items.IRON_INGOT);

        // The starting inventory was cleared, so after this the player should hold exactly the
        // four bought ingots.
        BankService.purchase(p, Items.IRON_INGOT, 4);
        h.assertTrue(count(p, Items.IRON_INGOT) == 4, "bought 4 iron ingots, have " + count(p, Items.IRON_INGOT));
        h.assertTrue(WalletManager.getBalance(p) == start - unit * 4, "paid the wrong amount");

        // Balance after the purchase is kept, because undo should bring the wallet back to this
        // value and not to the starting one.
        long afterBuy = WalletManager.getBalance(p);
        // Sells all four. The return value is the amount paid out, which the next checks compare
        // against the wallet change and the purchase cost.
        long got = BankService.sell(p, Items.IRON_INGOT, 4, -1);
        h.assertTrue(got > 0 && count(p, Items.IRON_INGOT) == 0, "selling 4 iron ingots failed");
        h.assertTrue(WalletManager.getBalance(p) == afterBuy + got, "selling paid the wrong amount");
        // The sale must pay less than the four ingots cost, the same no-profit rule the catalogue
        // test checks, here applied through the real sell path.
        h.assertTrue(got < unit * 4, "sold back for as much as it cost");

        // Undo reverses the last sale: the four ingots come back and the payout is taken from the
        // wallet again.
        SaleUndo.undo(p);
        h.assertTrue(count(p, Items.IRON_INGOT) == 4, "undo didn't give the ingots back");
        h.assertTrue(WalletManager.getBalance(p) == afterBuy, "undo didn't take the payment back");
        h.succeed();
    }

    /** A full container pays for what is inside it, not just for the empty container. */
    @GameTest(template = EMPTY)
    public static void containerContentsCount(GameTestHelper h) {
        ServerPlayer p = player(h);
        // A shulker box is used if an empty one has a sell value; otherwise the test falls back to
        // a chest.
        Item box = BankService.sellValueOfOne(new ItemStack(Items.SHULKER_BOX)) > 0 ? Items.SHULKER_BOX : Items.CHEST;
        ItemStack boxed = new ItemStack(box);
        // The container component holds ten diamonds in one stack.
        boxed.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(new ItemStack(Items.DIAMOND, 10))));
        // A full box should pay for the empty box plus ten diamonds. With an empty box worth 50
        // and a diamond worth 300, that is 50 + 3000 = 3050.
        long expect = BankService.sellValueOfOne(new ItemStack(box))
                + 10 * BankService.sellValueOfOne(new ItemStack(Items.DIAMOND));
        // Valuation alone is checked first, before any inventory is involved.
        h.assertTrue(BankService.sellValueOfOne(boxed) == expect,
                "full box sells for " + BankService.sellValueOfOne(boxed) + ", expected " + expect);

        // The same full box is then sold through the inventory path, which must pay the same total
        // as the valuation.
        p.getInventory().add(boxed);
        // Up to 64 are asked for, but only the one box is present, so the payout must equal the
        // one box's full value.
        h.assertTrue(BankService.sell(p, box, 64, -1, "", false) == expect,
                "selling the full box paid the wrong amount");
        h.succeed();
    }

    /** A container inside a container still counts what is in the inner one. */
    @GameTest(template = EMPTY)
    public static void nestedContentsCount(GameTestHelper h) {
        player(h);
        // Inner shulker box with five diamonds, placed inside a chest to test contents nested two
        // levels deep.
        ItemStack inner = new ItemStack(Items.SHULKER_BOX);
        inner.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(new ItemStack(Items.DIAMOND, 5))));
        ItemStack outer = new ItemStack(Items.CHEST);
        outer.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(inner)));

        // The expected value uses the full inner box's own value, which already includes its
        // diamonds. A match shows contents are counted at every level, not just the top one.
        long expect = BankService.sellValueOfOne(new ItemStack(Items.CHEST))
                + BankService.sellValueOfOne(inner);
        // If an empty shulker box could not be sold, the inner box would add nothing and the
        // nesting would not really be tested.
        h.assertTrue(BankService.sellValueOfOne(new ItemStack(Items.SHULKER_BOX)) > 0,
                "an empty shulker box can't be sold");
        h.assertTrue(BankService.sellValueOfOne(outer) == expect,
                "chest of a box of diamonds sells for " + BankService.sellValueOfOne(outer)
                        + ", expected " + expect);
        h.succeed();
    }

    /** The explorer says where diamonds and gunpowder are found. */
    @GameTest(template = EMPTY)
    public static void explorerSaysWhereFound(GameTestHelper h) {
        player(h);
        // whereFound returns text describing where an item is easiest to get. An empty string
        // means the explorer has nothing to say about it.
        h.assertTrue(!ItemValuation.whereFound(Items.DIAMOND).isEmpty(), "no 'easiest to get' for diamond");
        h.assertTrue(ItemValuation.whereFound(Items.GUNPOWDER).contains("Creeper")
                || !ItemValuation.whereFound(Items.GUNPOWDER).isEmpty(),
                "gunpowder: " + ItemValuation.whereFound(Items.GUNPOWDER));
        h.succeed();
    }

    /** A better enchanted book costs more, and mending more than unbreaking. */
    @GameTest(template = EMPTY)
    public static void booksFollowLevelAndUse(GameTestHelper h) {
        player(h);
        // Enchantments come from the level's registry access, since they are data-driven and have
        // no static instances.
        HolderLookup.RegistryLookup<net.minecraft.world.item.enchantment.Enchantment> reg =
                h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var sharp = reg.getOrThrow(Enchantments.SHARPNESS);

        // Starts at zero so level one only has to be positive. Each later level must cost more
        // than 1.3 times the one below: if level one is 100, level two must exceed 130.
        double prev = 0;
        for (int l = 1; l <= 5; l++) {
            double v = EnchantedBooks.value(sharp, l);
            h.assertTrue(v > prev * 1.3, "sharpness " + l + " costs " + v + ", level " + (l - 1) + " " + prev);
            prev = v;
        }
        // Compares two different enchantments at level one, so the price reflects which
        // enchantment it is and not only its level.
        h.assertTrue(EnchantedBooks.value(reg.getOrThrow(Enchantments.MENDING), 1)
                        > EnchantedBooks.value(reg.getOrThrow(Enchantments.UNBREAKING), 1),
                "mending isn't worth more than unbreaking I");
        h.succeed();
    }

    /** Potions with different effects are priced and bought differently. */
    @GameTest(template = EMPTY)
    public static void potionsArePricedByKind(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Both stacks are plain potions and differ only in their potion contents, so any price gap
        // comes from the kind of potion.
        ItemStack water = PotionContents.createItemStack(Items.POTION, Potions.WATER);
        ItemStack healing = PotionContents.createItemStack(Items.POTION, Potions.HEALING);

        double w = Variants.value(water);
        double hv = Variants.value(healing);
        // Water must have a positive price, and healing must be worth more than water.
        h.assertTrue(w > 0 && hv > w, "water " + w + ", healing " + hv);

        // The variant key names this exact kind of potion. Prefixed with "@", it is passed to
        // purchase to choose which potion is bought.
        String key = Variants.keyOf(healing);
        BankService.purchase(p, Items.POTION, 1, "@" + key);
        // Any potion in the inventory whose variant key matches counts as having received a potion
        // of healing.
        h.assertTrue(p.getInventory().items.stream()
                        .anyMatch(s -> s.is(Items.POTION) && key.equals(Variants.keyOf(s))),
                "didn't get a potion of healing");

        // The sell value of a potion stack must match the per-kind sell price for its key, not one
        // price for all potions.
        long sell = BankService.sellValueOfOne(healing);
        h.assertTrue(sell == ItemValuation.kindSellPrice(Items.POTION, key),
                "healing sells for " + sell);
        h.succeed();
    }

    /** Staples sell for their sell share of the listed price. */
    @GameTest(template = EMPTY)
    public static void sellingPaysAnEighth(GameTestHelper h) {
        player(h);
        int checked = 0;
        for (Item i : new Item[]{Items.IRON_INGOT, Items.COBBLESTONE, Items.BREAD,
                Items.DIAMOND_SWORD, Items.OAK_LOG, Items.WHEAT, Items.DIRT}) {
            // Listed price, actual sell price and sell note are read for each staple. Items with
            // no listing, a note of 1 or marked as wanted are priced by other rules and are
            // skipped.
            long listed = ItemValuation.listedPrice(i);
            long sell = ItemValuation.sellPrice(i);
            int note = ItemValuation.sellNote(i);
            if (listed <= 0 || note == 1 || ItemValuation.isWanted(i)) continue;
            double share = ItemValuation.sellRatio(i);
            // Sell price equals the listed price times the item's sell ratio, rounded, with a
            // floor of 1. A listing of 100 at a ratio of 0.125 gives round(12.5) = 13.
            h.assertTrue(sell == Math.max(1, Math.round(listed * share)),
                    BuiltInRegistries.ITEM.getKey(i) + " lists " + listed + " but sells for " + sell);
            // The single-stack sell path must agree with the catalogue's sell price for a plain,
            // undamaged item.
            h.assertTrue(BankService.sellValueOfOne(new ItemStack(i)) == sell,
                    BuiltInRegistries.ITEM.getKey(i) + " doesn't sell for its sell price");
            checked++;
        }
        // At least four of the seven items must pass the filters, so that skips cannot quietly
        // empty the test.
        h.assertTrue(checked >= 4, "only " + checked + " staples could be checked");
        h.succeed();
    }

    /** Plain stacks are sold before renamed ones, and renamed ones only on a confirmed sale. */
    @GameTest(template = EMPTY)
    public static void valuablesSellWhenAsked(GameTestHelper h) {
        ServerPlayer p = player(h);
        p.getInventory().clearContent();
        // Slot 0 holds two renamed ingots and slot 5 holds three plain ones. The slot numbers
        // matter because the checks read those exact slots.
        ItemStack named = new ItemStack(Items.IRON_INGOT, 2);
        named.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("Keepsake"));
        p.getInventory().setItem(0, named);
        p.getInventory().setItem(5, new ItemStack(Items.IRON_INGOT, 3));

        // Asks for exactly three with confirmation on. Only if plain stacks go first do the three
        // come entirely from slot 5, leaving both renamed ingots in slot 0.
        BankService.sell(p, Items.IRON_INGOT, 3, -1, null, true);
        h.assertTrue(p.getInventory().getItem(0).getCount() == 2 && p.getInventory().getItem(5).isEmpty(),
                "plain ones weren't sold first");

        // Quick sale, confirmation off. Even when asked for 64, it must skip the renamed stack,
        // which is the only iron left.
        BankService.sell(p, Items.IRON_INGOT, 64, -1, null, false);
        h.assertTrue(p.getInventory().getItem(0).getCount() == 2,
                "a quick sell sold a renamed item");

        // With confirmation on, the renamed stack is sold too and slot 0 empties.
        BankService.sell(p, Items.IRON_INGOT, 64, -1, null, true);
        h.assertTrue(p.getInventory().getItem(0).isEmpty(), "a confirmed sale didn't sell the renamed items");
        h.succeed();
    }

    /** Enchanted and worn items pay for what they are worth, and a normal sale doesn't hold them back. */
    @GameTest(template = EMPTY)
    public static void enchantedAndFullItemsSell(GameTestHelper h) {
        ServerPlayer p = player(h);
        p.getInventory().clearContent();
        HolderLookup.RegistryLookup<net.minecraft.world.item.enchantment.Enchantment> reg =
                p.serverLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);

        ItemStack plain = new ItemStack(Items.DIAMOND_SWORD);
        // Each variant is copied from the same plain sword, so each differs from it in only one
        // way: enchanted or half worn.
        ItemStack sharp = plain.copy();
        sharp.enchant(reg.getOrThrow(Enchantments.SHARPNESS), 5);
        ItemStack worn = plain.copy();
        // Damage of half the maximum durability. The worn sword must sell for less than a new one
        // but still for something.
        worn.setDamageValue(worn.getMaxDamage() / 2);

        long base = BankService.sellValueOfOne(plain);
        h.assertTrue(BankService.sellValueOfOne(sharp) > base, "enchantments don't add to the sell price");
        h.assertTrue(BankService.sellValueOfOne(worn) < base && BankService.sellValueOfOne(worn) > 0,
                "wear doesn't take off the sell price");

        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        box.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(new ItemStack(Items.IRON_INGOT, 10))));
        long boxPays = BankService.sellValueOfOne(box);
        // Uses at least, not equals, so the full box may pay more than the empty box plus ten
        // ingots at the catalogue sell price, but never less.
        h.assertTrue(boxPays >= BankService.sellValueOfOne(new ItemStack(Items.SHULKER_BOX))
                        + 10 * ItemValuation.sellPrice(Items.IRON_INGOT),
                "a full shulker box doesn't pay for what's inside");

        // The enchanted sword and the full box go into slots 0 and 1, so emptiness of those two
        // slots shows whether each was sold.
        p.getInventory().setItem(0, sharp);
        p.getInventory().setItem(1, box);
        // Both sales run with confirmation off. Enchantments and contents alone must not make an
        // item count as a valuable that a normal sale leaves behind.
        BankService.sell(p, Items.DIAMOND_SWORD, 1, -1, null, false);
        BankService.sell(p, Items.SHULKER_BOX, 1, -1, null, false);
        h.assertTrue(p.getInventory().getItem(0).isEmpty() && p.getInventory().getItem(1).isEmpty(),
                "a normal sale held back an enchanted sword or a full shulker box");
        h.succeed();
    }

    /** Items fall into the expected sell tiers. */
    @GameTest(template = EMPTY)
    public static void sellTiers(GameTestHelper h) {
        player(h);
        // Checks one or two items per tier: never-ending blocks, farm crops, diamond as normal,
        // then rare and very rare items.
        h.assertTrue(ItemValuation.tier(Items.COBBLESTONE) == ItemValuation.SellTier.ENDLESS,
                "cobblestone is " + ItemValuation.tier(Items.COBBLESTONE));
        h.assertTrue(ItemValuation.tier(Items.DIRT) == ItemValuation.SellTier.ENDLESS,
                "dirt is " + ItemValuation.tier(Items.DIRT));
        h.assertTrue(ItemValuation.tier(Items.WHEAT) == ItemValuation.SellTier.FARMABLE,
                "wheat is " + ItemValuation.tier(Items.WHEAT));
        h.assertTrue(ItemValuation.tier(Items.DIAMOND) == ItemValuation.SellTier.NORMAL,
                "diamond is " + ItemValuation.tier(Items.DIAMOND));
        h.assertTrue(ItemValuation.tier(Items.TOTEM_OF_UNDYING)
                        == ItemValuation.SellTier.RARE,
                "a totem is " + ItemValuation.tier(Items.TOTEM_OF_UNDYING));
        h.assertTrue(ItemValuation.tier(Items.ENCHANTED_GOLDEN_APPLE)
                        == ItemValuation.SellTier.VERY_RARE,
                "an enchanted golden apple is " + ItemValuation.tier(Items.ENCHANTED_GOLDEN_APPLE));
        // The very-rare tier pays back below 80 percent of an item's price.
        h.assertTrue(ItemValuation.SellTier.VERY_RARE.ratio() < 0.80,
                "very rare sells for too much");
        h.succeed();
    }

    /** Everything that can be bought can also be sold, unless it is tagged as unsellable. */
    @GameTest(template = EMPTY)
    public static void everythingSells(GameTestHelper h) {
        player(h);
        int missing = 0;
        String first = "";
        // Walks the whole item registry, modded items included.
        for (net.minecraft.world.item.Item i
                : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            // Items that cannot be bought, that already sell, or that carry the cannot-sell tag
            // are all fine, so only buyable, unsellable, untagged items are counted.
            if (ItemValuation.buyPrice(i) <= 0) continue;
            if (ItemValuation.sellPrice(i) > 0) continue;
            if (net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(i)
                    .is(net.torletra.registry.ModTags.CANNOT_SELL)) continue;
            // The post-increment compares the old count, so only the first failing item's key is
            // kept for the message.
            if (missing++ == 0) {
                first = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(i).toString();
            }
        }
        h.assertTrue(missing == 0, missing + " items can be bought but not sold, e.g. " + first);
        h.succeed();
    }

    /** Claimed items are never sold without asking, and a confirmed sale leaves other players' stacks. */
    @GameTest(template = EMPTY)
    public static void claimedItemsSellOnlyWhenAsked(GameTestHelper h) {
        ServerPlayer p = player(h);
        ItemStack mine = new ItemStack(Items.DIAMOND, 2);
        // The first stack is claimed by the test player, the second by a random other UUID. Both
        // are diamonds, so only ownership sets them apart.
        mine.set(net.torletra.registry.ModDataComponents.OWNER.get(),
                new net.torletra.component.OwnerData(p.getUUID(), "qb-test"));
        ItemStack theirs = new ItemStack(Items.DIAMOND, 3);
        theirs.set(net.torletra.registry.ModDataComponents.OWNER.get(),
                new net.torletra.component.OwnerData(java.util.UUID.randomUUID(), "someone"));
        p.getInventory().setItem(0, mine);
        p.getInventory().setItem(1, theirs);

        // With the last flag off, no claimed stack is sold even with confirmation on, so the
        // payout must be zero.
        h.assertTrue(BankService.sell(p, Items.DIAMOND, 64, -1, "", true, false) == 0,
                "claimed items sold without asking");

        // With the last flag on, the player's own claimed stack sells. The stack claimed by
        // someone else must stay in slot 1 with all three diamonds.
        long got = BankService.sell(p, Items.DIAMOND, 64, -1, "", true, true);
        h.assertTrue(got > 0, "claimed items didn't sell when asked");
        h.assertTrue(p.getInventory().getItem(0).isEmpty() && p.getInventory().getItem(1).getCount() == 3,
                "sold the wrong ones");
        h.succeed();
    }

    /** A sell bin sells what is in it, without anything being kept. */
    @GameTest(template = EMPTY)
    public static void sellBinSells(GameTestHelper h) {
        net.minecraft.server.level.ServerPlayer p = player(h);
        // Position relative to the test structure. The helper turns it into world coordinates when
        // placing and reading the block.
        var pos = new net.minecraft.core.BlockPos(1, 2, 1);
        h.setBlock(pos, net.torletra.registry.ModBlocks.SELL_BIN.get());
        // The placed block's entity is cast straight to the sell-bin type. Anything else placed
        // there would fail the cast.
        var bin = (net.torletra.sellbin.SellBinBlockEntity) h.getBlockEntity(pos);
        // The bin's owner is the test player, and the payout is measured on that player's wallet.
        bin.setOwner(p.getUUID(), "qb-test");
        bin.setItem(0, new net.minecraft.world.item.ItemStack(Items.IRON_INGOT, 10));
        bin.setItem(1, new net.minecraft.world.item.ItemStack(Items.WHEAT, 20));
        // Taking from slot 0 through the bottom face must be refused, so a hopper under the bin
        // cannot drain it.
        h.assertTrue(!bin.canTakeItemThroughFace(0, bin.getItem(0), net.minecraft.core.Direction.DOWN),
                "a hopper could pull things out");

        long before = WalletManager.getBalance(p);
        // Full catalogue sell price of everything in the bin. The payout is allowed to be lower
        // but not higher.
        long expect = 10 * ItemValuation.sellPrice(Items.IRON_INGOT)
                + 20 * ItemValuation.sellPrice(Items.WHEAT);
        net.torletra.sellbin.SellBinService.sell(p, bin);
        // After selling, every slot must be empty. Nothing is kept back.
        h.assertTrue(bin.isEmpty(), "the bin still has things in it");
        long paid = WalletManager.getBalance(p) - before;
        // A bin may pay less than the full sell price, never more.
        h.assertTrue(paid > 0 && paid <= expect, "paid " + paid + ", expected up to " + expect);
        h.succeed();
    }

    /** Sell contents empties a container without selling the container itself. */
    @GameTest(template = EMPTY)
    public static void sellContentsKeepsTheBox(GameTestHelper h) {
        net.minecraft.server.level.ServerPlayer p = player(h);
        net.minecraft.world.item.ItemStack box = new net.minecraft.world.item.ItemStack(Items.SHULKER_BOX);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                List.of(new ItemStack(Items.IRON_INGOT, 5))));
        p.getInventory().setItem(0, box);

        // Sells only what is inside the shulker box in slot 0 and returns the payout.
        long got = BankService.sellContents(p, Items.SHULKER_BOX, "");
        h.assertTrue(got > 0, "the contents didn't sell");
        net.minecraft.world.item.ItemStack after = p.getInventory().getItem(0);
        // The same slot must still hold a shulker box, and that box must report no contents.
        h.assertTrue(after.is(Items.SHULKER_BOX) && !BankService.hasContents(after),
                "the box wasn't kept, or wasn't emptied");
        h.succeed();
    }

    /** Yearly returns stay finite and their volatility lands near the model's. A stock
     *  that stops trading counts as a bankrupt year, and the market starts over fresh. */
    @GameTest(template = EMPTY, timeoutTicks = 2400)
    public static void stocksBehaveRealistically(GameTestHelper h) {
        player(h);
        var server = h.getLevel().getServer();
        // Forty simulated years of 252 trading days, each step one 252nd of a year.
        int years = 40;
        int perYear = 252;
        double dt = 1.0 / perYear;
        StringBuilder report = new StringBuilder();
        // Each stock profile is tested on its own, with its own sums and crash count.
        for (net.torletra.market.StockProfiles.Profile prof : net.torletra.market.StockProfiles.ALL) {
            double sumR = 0;
            double sumR2 = 0;
            int n = 0;
            int crashYears = 0;
            // A market from fresh() is used rather than the server's, and is replaced after each
            // bankruptcy so later years start over.
            net.torletra.market.StockMarket m = net.torletra.market.StockMarket.fresh();
            for (int y = 0; y < years; y++) {
                // Price at the start of the year, used for that year's log return.
                double before = m.stock(prof.key()).price;
                // Runs one year: perYear steps of length dt.
                m.stepForTest(server, perYear, dt);
                net.torletra.market.StockMarket.Stock st = m.stock(prof.key());
                // A stock that is no longer trading counts as a bankrupt year. The year is left
                // out of the return statistics, because its log return would not be finite.
                if (!st.trading()) {
                    crashYears++;
                    m = net.torletra.market.StockMarket.fresh();
                    continue;
                }
                // Log return for the year. A move from 100 to 110 gives ln(1.1), about 0.095.
                double r = Math.log(st.price / before);
                h.assertTrue(Double.isFinite(r), prof.key() + " went to " + st.price);
                sumR += r;
                sumR2 += r * r;
                n++;
            }
            // If every year went bankrupt, n stays 0, the mean is NaN and the volatility check
            // below fails.
            double mean = sumR / n;
            // Population standard deviation, from the mean of squares minus the squared mean. The
            // max with 0 keeps rounding from producing a tiny negative value under the root.
            double vol = Math.sqrt(Math.max(0, sumR2 / n - mean * mean));
            // Reports the mean log return turned back into a yearly percentage, exp(mean) − 1,
            // next to the measured and model volatility and the bankruptcy count.
            report.append(String.format(java.util.Locale.ROOT,
                    "%s %.1f%%/yr vol %.0f%% (model %.0f%%) bankrupt %d; ",
                    prof.key(), (Math.exp(mean) - 1) * 100, vol * 100, prof.sigma() * 100, crashYears));
            // The measured volatility must land near the model's, within a wide margin.
            h.assertTrue(vol > prof.sigma() * 0.5 && vol < prof.sigma() * 2.5,
                    prof.key() + " yearly volatility " + vol + " vs " + prof.sigma());
        }
        // The report is only logged; it does not decide pass or fail.
        TorleTra.LOGGER.info("QB-TEST stocks: {}", report);
        h.succeed();
    }

    /** A margin call sells the holding and turns the shortfall into a loan. */
    @GameTest(template = EMPTY)
    public static void marginCallsBecomeDebt(GameTestHelper h) {
        ServerPlayer p = player(h);
        var server = h.getLevel().getServer();
        // Uses the server's own market, so the margin setting, the price and the holdings stay on
        // that shared market after the test.
        net.torletra.market.StockMarket m = net.torletra.market.StockMarket.get(server);
        // A 100,000 balance with margin on should give more than 150,000 of buying power.
        WalletManager.setPersonal(p, 100_000);
        m.setMargin(p, true);
        // Price pinned at 100 so the share count below is predictable.
        m.setPriceForTest("netherite", 100.0);
        var st = m.stock("netherite");
        long power = m.buyingPower(p);
        h.assertTrue(power > 150_000, "margin should about double buying power, got " + power);
        // Buying power divided by 100, then by the price plus one percent, truncated. At 200,000
        // power and a price of 100: 200000 / 100 / 101 ≈ 19.8, so 19 shares.
        long shares = (long) (power / 100.0 / (st.price * 1.01));
        h.assertTrue(m.buy(p, "netherite", shares), "couldn't buy on margin");
        h.assertTrue(m.account(p.getUUID()).debt > 0, "nothing was borrowed");

        // Drops the price to a tenth of what was paid, far enough that the holding no longer
        // covers the borrowed amount.
        m.setPriceForTest("netherite", st.price * 0.1); // a crash
        // One step of almost zero length runs the market's per-step handling, where the margin
        // call is expected to take place.
        m.stepForTest(server, 1, 1e-9);
        var a = m.account(p.getUUID());
        // After the call the holding is gone, the stock account owes nothing, and the shortfall
        // has become a loan in the loan service.
        h.assertTrue(!a.holdings.containsKey("netherite"), "the margin call didn't sell");
        h.assertTrue(a.debt == 0, "debt left on the stock account: " + a.debt);
        h.assertTrue(net.torletra.wallet.LoanService.loanOf(p) != null,
                "the shortfall didn't become a loan");
        h.succeed();
    }

    /** Buying shares and selling them straight back loses money. */
    @GameTest(template = EMPTY)
    public static void stockRoundTripLoses(GameTestHelper h) {
        ServerPlayer p = player(h);
        net.torletra.market.StockMarket m = net.torletra.market.StockMarket
                .get(h.getLevel().getServer());
        WalletManager.setPersonal(p, 1_000_000);
        // Fixes the price at 50 so the round trip does not depend on where the market has drifted.
        m.setPriceForTest("emerald", 50.0);
        long start = WalletManager.getBalance(p);
        h.assertTrue(m.buy(p, "emerald", 10), "couldn't buy");
        h.assertTrue(m.sell(p, "emerald", 0), "couldn't sell");
        // Balance must end below the start after buying ten shares and selling them back.
        h.assertTrue(WalletManager.getBalance(p) < start, "a round trip made money");
        h.succeed();
    }

    /** Every loot bag is for sale above what it can hold, and the legendary one can be bought. */
    @GameTest(template = EMPTY)
    public static void lootBagsInTheShop(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Checks every registered loot bag level, not just one.
        for (var b : ModItems.LOOT_BAGS) {
            net.torletra.item.LootBagItem bag = b.get();
            long buy = ItemValuation.buyPrice(bag);
            // Highest value found over 400 sampled rolls for this bag's level.
            double max = net.torletra.valuation.LootBags.sampledMax(
                    h.getLevel().getServer(), bag.level().ordinal(), 400);
            h.assertTrue(buy > 0, net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(bag)
                    + " isn't for sale");
            // The price must cover twice the most a sampled bag held.
            h.assertTrue(buy >= Math.round(max * 2.0 * 100), net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(bag)
                    + " costs " + buy + " but can hold " + max);
            // and never worth more than it costs
            h.assertTrue(ItemValuation.sellPrice(bag) < buy, "a bag sells for its price");
        }

        // Buying the legendary bag works and gives a real bag.
        var legendary = net.torletra.registry.ModItems.LOOT_BAGS.get(4).get();
        // Balance set to at least twice the bag's price, so the purchase cannot fail for lack of
        // money however the bag is priced.
        WalletManager.setPersonal(p, Math.max(1_000_000,
                net.torletra.valuation.ItemValuation.buyPrice(legendary) * 2));
        // Cleared so the count below sees only the bag just bought.
        p.getInventory().clearContent();
        BankService.purchase(p, legendary, 1);
        h.assertTrue(count(p, legendary) == 1, "couldn't buy a legendary bag for "
                + net.torletra.valuation.ItemValuation.buyPrice(legendary));

        // Opening one gives something.
        p.getInventory().clearContent();
        int filledSlots = 0;
        // Opens a bag of the rare level directly through the reward service, not the legendary bag
        // just bought. Only a non-empty inventory afterwards is checked.
        h.assertTrue(net.torletra.reward.RewardService.openLootBag(
                p, net.torletra.reward.QuestLevel.RARE, null), "the bag didn't open");
        for (net.minecraft.world.item.ItemStack s : p.getInventory().items) {
            if (!s.isEmpty()) filledSlots++;
        }
        h.assertTrue(filledSlots > 0, "the bag gave nothing");
        h.succeed();
    }

    /** Trust is graded and settings stick to a claim. */
    @GameTest(template = EMPTY)
    public static void claimTrustLevels(GameTestHelper h) {
        ServerPlayer owner = player(h);
        // Second fake player with its own random UUID, used only as the one who is trusted.
        ServerPlayer guest = FakePlayerFactory.get(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "qb-guest"));
        ServerLevel level = h.getLevel();
        // Structure-relative position turned into world coordinates, since claims are keyed by
        // real chunk.
        BlockPos pos = h.absolutePos(new BlockPos(1, 2, 1));
        ClaimData claims = ClaimData.get(level.getServer());
        String dim = ClaimService.dim(level);
        claims.claim(dim, new ChunkPos(pos), new OwnerData(owner.getUUID(), "qb-test"));
        // The fake-player config value is saved so the end of the test can check the test left it
        // unchanged.
        boolean fakeOk = TorleTraConfig.ALLOW_FAKE_PLAYERS.get();
        // The try and finally make sure the claim is removed and PvP is switched back on, even
        // when an assertion fails, because claim data is shared by the whole server.
        try {
            h.assertTrue(claims.trustOf(owner.getUUID(), guest.getUUID()) == null,
                    "trusted from the start");
            claims.setTrust(owner.getUUID(), guest.getUUID(), ClaimData.Trust.ACCESS);
            h.assertTrue(claims.trustOf(owner.getUUID(), guest.getUUID())
                    == ClaimData.Trust.ACCESS, "not access-trusted");
            // Setting trust to null removes it, and trustOf then reports null again.
            claims.setTrust(owner.getUUID(), guest.getUUID(), null);
            h.assertTrue(claims.trustOf(owner.getUUID(), guest.getUUID()) == null,
                    "untrust didn't stick");
            // the default explosions flag, then a changed PvP flag
            h.assertTrue(!ClaimService.flagAt(level, pos, ClaimData.Flag.EXPLOSIONS, true)
                    || !TorleTraConfig.CLAIMS_BLOCK_EXPLOSIONS.get(), "explosions allowed by default");
            // Flags are set per owner UUID, and the lookup by position then reflects the owner's
            // change for this claimed chunk.
            claims.setFlag(owner.getUUID(), ClaimData.Flag.PVP, false);
            h.assertTrue(!ClaimService.flagAt(level, pos, ClaimData.Flag.PVP, true), "PvP flag didn't change");
        } finally {
            claims.unclaim(dim, new ChunkPos(pos));
            // PvP is switched back on for this owner.
            claims.setFlag(owner.getUUID(), ClaimData.Flag.PVP, true);
        }
        h.assertTrue(fakeOk == TorleTraConfig.ALLOW_FAKE_PLAYERS.get(), "config changed");
        h.succeed();
    }

    /** Renting pays the first day, hands the land to the tenant, and keeps the landlord from unclaiming it. */
    @GameTest(template = EMPTY)
    public static void estatesRentDaily(GameTestHelper h) {
        ServerPlayer landlord = player(h);
        ServerPlayer tenant = FakePlayerFactory.get(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "qb-tenant"));
        // Tenant starts with 10,000, so the first day's rent can be read straight off the balance.
        WalletManager.setPersonal(tenant, 10_000);
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(1, 2, 1));
        // Puts the landlord inside the claimed chunk. Offer is given no coordinates, and the
        // estate is then looked up at this chunk.
        landlord.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        ClaimData claims = ClaimData.get(level.getServer());
        String dim = ClaimService.dim(level);
        ChunkPos chunk = new ChunkPos(pos);
        claims.claim(dim, chunk, new OwnerData(landlord.getUUID(), "qb-test"));
        try {
            // Offers the land at 500 a day. The estate is then found by dimension and packed chunk
            // key.
            h.assertTrue(net.torletra.land.Estates.offer(landlord, 500, false), "couldn't offer");
            net.torletra.land.Estates.Estate est = net.torletra.land.Estates
                    .get(level.getServer()).at(dim, chunk.toLong());
            h.assertTrue(est != null, "no estate");
            h.assertTrue(net.torletra.land.Estates.rent(tenant, est.id), "couldn't rent");
            // The first day's rent is taken on renting: 10,000 − 500 = 9,500.
            h.assertTrue(WalletManager.getBalance(tenant) == 9_500,
                    "first day not paid: " + WalletManager.getBalance(tenant));
            // decides returns a Boolean that may be null. Comparing against TRUE and FALSE also
            // makes null fail, and here the tenant must be allowed and the landlord refused.
            h.assertTrue(Boolean.TRUE.equals(net.torletra.land.Estates.decides(
                    level.getServer(), dim, chunk, tenant.getUUID())), "tenant can't use it");
            h.assertTrue(Boolean.FALSE.equals(net.torletra.land.Estates.decides(
                    level.getServer(), dim, chunk, landlord.getUUID())), "landlord still can");
            // Unclaiming must fail while a tenant rents the land.
            h.assertTrue(!net.torletra.claims.ClaimService.unclaim(landlord),
                    "unclaimed land under a tenant");
            h.assertTrue(net.torletra.land.Estates.leave(tenant, est.id), "couldn't leave");
        } finally {
            // Cleanup: the tenant is cleared first and the estate then withdrawn by the landlord,
            // before the chunk is unclaimed.
            var d = net.torletra.land.Estates.get(level.getServer());
            var est = d.at(dim, chunk.toLong());
            if (est != null) {
                est.tenant = null;
                net.torletra.land.Estates.withdraw(landlord, est.id);
            }
            claims.unclaim(dim, chunk);
        }
        h.succeed();
    }

    /** A better credit score lends more at less interest, and the score has a floor. */
    @GameTest(template = EMPTY)
    public static void creditScores(GameTestHelper h) {
        ServerPlayer p = player(h);
        var server = h.getLevel().getServer();
        var c = net.torletra.wallet.Credit.get(server);
        // Loan limit and interest rate before the score changes, used as the baseline.
        long base = net.torletra.wallet.Credit.maxLoan(server, p.getUUID());
        double rate = net.torletra.wallet.Credit.interest(server, p.getUUID());
        // Raising the score by 200 must raise the loan limit and lower the interest rate.
        c.change(server, p.getUUID(), 200, "test");
        h.assertTrue(net.torletra.wallet.Credit.maxLoan(server, p.getUUID()) > base,
                "a better score didn't lend more");
        h.assertTrue(net.torletra.wallet.Credit.interest(server, p.getUUID()) < rate,
                "a better score didn't charge less");
        // clamp
        c.change(server, p.getUUID(), -1000, "test");
        h.assertTrue(c.score(p.getUUID()) == 300, "the score went below the floor");
        h.succeed();
    }

    /** Log entries are sorted into the right spending kinds. */
    @GameTest(template = EMPTY)
    public static void spendingKinds(GameTestHelper h) {
        // Needs no player or prices. Each log description must map to its spending kind by text
        // alone.
        h.assertTrue(net.torletra.wallet.PersonalLog.kindForTest("stocks: Emerald Trade Union")
                .equals("stocks"), "stocks");
        h.assertTrue(net.torletra.wallet.PersonalLog.kindForTest("estate #12 rent")
                .equals("estate rent"), "estate rent");
        h.assertTrue(net.torletra.wallet.PersonalLog.kindForTest("paid Alex")
                .equals("paid players"), "paid players");
        h.succeed();
    }

    /** Buying in bulk is cheaper by the piece, and still more than selling. */
    @GameTest(template = EMPTY)
    public static void bulkBuyIsCheaper(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Cobblestone is replaced by stone when it is on a deal, so a discount does not muddy the
        // bulk price.
        Item item = ItemValuation.isDeal(Items.COBBLESTONE) ? Items.STONE : Items.COBBLESTONE;
        long unit = ItemValuation.buyPrice(item);
        long start = WalletManager.getBalance(p);
        // Buys 256, four full stacks, which the cleared inventory can hold.
        BankService.purchase(p, item, 256);
        long paid = start - WalletManager.getBalance(p);
        h.assertTrue(count(p, item) == 256, "bought 256, have " + count(p, item));
        // Bulk must cost less than 256 at the unit price but no less than 85 percent of it. At 80
        // each: under 20,480 and at least 17,408.
        h.assertTrue(paid < unit * 256 && paid >= unit * 256 * 0.85,
                "256 cost " + paid + " at " + unit + " each");
        // Even the bulk price must stay above what the 256 would sell for.
        h.assertTrue(paid > ItemValuation.sellPrice(item) * 256,
                "bulk price is below the sell price");
        h.succeed();
    }

    /** The explorer shows what makes a thing, and what it is used in. */
    @GameTest(template = EMPTY)
    public static void explorerShowsParts(GameTestHelper h) {
        player(h);
        // An iron block's parts must include nine iron ingots, and iron ingot's used-in list must
        // include the iron block.
        var ex = ItemValuation.explorer(Items.IRON_BLOCK);
        h.assertTrue(ex.parts().getOrDefault(Items.IRON_INGOT, 0) == 9,
                "iron block parts: " + ex.parts());
        var ingot = ItemValuation.explorer(Items.IRON_INGOT);
        h.assertTrue(ingot.usedIn().contains(Items.IRON_BLOCK),
                "iron ingot isn't used in an iron block");
        h.succeed();
    }

    /** Something renamed is never sold in a quick sale. */
    @GameTest(template = EMPTY)
    public static void renamedItemsAreKept(GameTestHelper h) {
        ServerPlayer p = player(h);
        net.minecraft.world.item.ItemStack sword = new net.minecraft.world.item.ItemStack(Items.DIAMOND_SWORD);
        sword.set(DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal("Old Faithful"));
        p.getInventory().add(sword);
        // Quick sale, confirmation off. A renamed sword pays nothing and stays in the inventory.
        long got = BankService.sell(p, Items.DIAMOND_SWORD, 64, -1, "", false);
        h.assertTrue(got == 0 && count(p, Items.DIAMOND_SWORD) == 1,
                "a renamed sword was sold by a quick sale");
        // With confirmation on, the same call sells it.
        long on = BankService.sell(p, Items.DIAMOND_SWORD, 64, -1, "", true);
        h.assertTrue(on > 0 && count(p, Items.DIAMOND_SWORD) == 0, "selling it on purpose didn't work");
        h.succeed();
    }

    /** A locked item is never sold, even in a confirmed sale. */
    @GameTest(template = EMPTY)
    public static void lockedItemsAreNeverSold(GameTestHelper h) {
        ServerPlayer p = player(h);
        p.getInventory().add(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT, 8));
        // Lock marks belong to the player and the item. The check shows the mark blocks even a
        // confirmed sale.
        net.torletra.wallet.SellMarks.set(p, Items.IRON_INGOT,
                net.torletra.wallet.SellMarks.Mark.LOCKED);
        h.assertTrue(BankService.sell(p, Items.IRON_INGOT, 64, -1, "", true) == 0,
                "a locked item was sold");
        h.assertTrue(count(p, Items.IRON_INGOT) == 8, "a locked item went missing");
        // Clears the mark so it does not stay behind.
        net.torletra.wallet.SellMarks.set(p, Items.IRON_INGOT, null);
        h.succeed();
    }

    /** Sell junk sells what is on the junk list and nothing else. */
    @GameTest(template = EMPTY)
    public static void sellJunkSellsTheJunkList(GameTestHelper h) {
        ServerPlayer p = player(h);
        p.getInventory().add(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT, 16));
        p.getInventory().add(new net.minecraft.world.item.ItemStack(Items.DIAMOND, 2));
        // Only iron is marked as junk. The diamonds are there to show that unmarked items are left
        // alone.
        net.torletra.wallet.SellMarks.set(p, Items.IRON_INGOT,
                net.torletra.wallet.SellMarks.Mark.JUNK);
        long got = BankService.sellJunk(p);
        h.assertTrue(got > 0 && count(p, Items.IRON_INGOT) == 0, "Sell junk didn't sell the junk");
        h.assertTrue(count(p, Items.DIAMOND) == 2, "Sell junk sold something not on the list");
        // Clears the junk mark so it does not stay behind.
        net.torletra.wallet.SellMarks.set(p, Items.IRON_INGOT, null);
        h.succeed();
    }

    /** A loan pays out, is owed, and can be paid back. */
    @GameTest(template = EMPTY)
    public static void loanPaysOutAndIsOwed(GameTestHelper h) {
        ServerPlayer p = player(h);
        long before = WalletManager.getPersonal(p);
        // Asks for 10,000 or the loan limit, whichever is smaller, so the request cannot exceed
        // what may be lent.
        long amount = Math.min(10_000, net.torletra.wallet.LoanService.maxLoan());
        h.assertTrue(net.torletra.wallet.LoanService.take(p, amount), "couldn't take a loan");
        // Payout goes to the personal balance, so that balance is read rather than the total.
        h.assertTrue(WalletManager.getPersonal(p) == before + amount, "the loan wasn't paid out");
        // Amount owed must be at least what was paid out.
        h.assertTrue(net.torletra.wallet.LoanService.loanOf(p) != null
                && net.torletra.wallet.LoanService.loanOf(p).debt() >= amount, "the loan isn't owed");
        h.assertTrue(net.torletra.wallet.LoanService.repay(p, 0), "couldn't repay the loan");
        h.succeed();
    }

    /** Buy ingredients fills in the materials for a recipe. */
    @GameTest(template = EMPTY)
    public static void buyMissingIngredients(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Maps each ingredient item to the count a chest needs.
        var need = ItemValuation.ingredientsFor(Items.CHEST);
        h.assertTrue(need != null && !need.isEmpty(), "a chest has no ingredients to buy");
        long start = WalletManager.getBalance(p);
        // Buys what is missing. The inventory starts empty, so everything must be bought and every
        // count must reach what the recipe needs.
        BankService.buyIngredients(p, Items.CHEST);
        for (var e : need.entrySet()) {
            h.assertTrue(count(p, e.getKey()) >= e.getValue(),
                    "missing " + e.getValue() + " "
                            + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(e.getKey()));
        }
        h.assertTrue(WalletManager.getBalance(p) < start, "the ingredients were free");
        long after = WalletManager.getBalance(p);
        // A second call must find all ingredients already in hand and charge nothing.
        BankService.buyIngredients(p, Items.CHEST);
        h.assertTrue(WalletManager.getBalance(p) == after, "bought ingredients it already had");
        h.succeed();
    }

    /** The price history knows what today's price is. */
    @GameTest(template = EMPTY)
    public static void priceHistoryKnowsToday(GameTestHelper h) {
        player(h);
        PriceHistory history = PriceHistory.get(h.getLevel().getServer());
        history.tick(); // take a sample now
        // Series of daily prices for diamond. It must hold 30 days, with today's sample last and
        // above zero.
        long[] days = history.series(Items.DIAMOND);
        h.assertTrue(days.length == 30 && days[days.length - 1] > 0,
                "no price for today in the history");
        h.succeed();
    }

    /** A storage block costs about nine of what it is made of. */
    @GameTest(template = EMPTY)
    public static void blocksCostTheirIngots(GameTestHelper h) {
        player(h);
        // Each pair is a material and its nine-to-one storage block.
        Item[][] pairs = {
                {Items.DIAMOND, Items.DIAMOND_BLOCK},
                {Items.IRON_INGOT, Items.IRON_BLOCK},
                {Items.GOLD_INGOT, Items.GOLD_BLOCK},
                {Items.NETHERITE_INGOT, Items.NETHERITE_BLOCK},
                {Items.EMERALD, Items.EMERALD_BLOCK}
        };
        for (Item[] p : pairs) {
            double one = ItemValuation.value(p[0]);
            double block = ItemValuation.value(p[1]);
            // The block must lie between 8.5 and 12 times one of its material. With diamond at
            // 300, the block must be between 2,550 and 3,600.
            h.assertTrue(one > 0 && block > one * 8.5 && block < one * 12,
                    BuiltInRegistries.ITEM.getKey(p[1]) + " is $" + block
                            + " but nine of " + BuiltInRegistries.ITEM.getKey(p[0]) + " are $"
                            + (one * 9));
        }
        // and a tool
        h.assertTrue(ItemValuation.value(Items.DIAMOND_PICKAXE) > ItemValuation.value(Items.DIAMOND) * 3,
                "a diamond pickaxe costs less than its diamonds");
        h.succeed();
    }

    /** The cheap staples are not all exactly the same price. */
    @GameTest(template = EMPTY)
    public static void cheapThingsAreNotAllTheSame(GameTestHelper h) {
        player(h);
        // Each of these buy prices must be above 75. Reaching only 75 is treated as sitting at the
        // minimum price.
        for (Item i : new Item[]{Items.OAK_LOG, Items.COBBLESTONE, Items.BREAD, Items.COOKED_BEEF}) {
            h.assertTrue(ItemValuation.buyPrice(i) > 75,
                    BuiltInRegistries.ITEM.getKey(i) + " is at the minimum price");
        }
        // and the scale is not flat, a flower isn't worth the same as a log
        h.assertTrue(ItemValuation.value(Items.OAK_LOG) > ItemValuation.value(Items.POPPY),
                "a flower costs more than a log");
        h.succeed();
    }

    /** Every loot bag level rolls at least one non-empty stack. */
    @GameTest(template = EMPTY)
    public static void lootBagsHoldItems(GameTestHelper h) {
        ServerPlayer p = player(h);
        LootHistory history = LootHistory.get(h.getLevel().getServer());
        // Levels 0 to 4. The message shows them as 1 to 5.
        for (int level = 0; level < 5; level++) {
            // Rolls each level with the player's recorded odds and an empty set, then checks that
            // the picks are not empty and hold no empty stack.
            java.util.List<net.torletra.valuation.LootBags.Pick> picks =
                    net.torletra.valuation.LootBags.roll(h.getLevel().getServer(),
                            h.getLevel().getRandom(), level, 0, null, false, java.util.Set.of(),
                            history.odds(p.getUUID(), level));
            h.assertTrue(!picks.isEmpty(), "a level " + (level + 1) + " loot bag was empty");
            for (net.torletra.valuation.LootBags.Pick pick : picks) {
                h.assertTrue(!pick.stack().isEmpty(), "a loot bag held an empty stack");
            }
        }
        h.succeed();
    }
}
