/*
 * Drives a started game by sending the client's payloads and typing commands, then checks Dev's
 * and Bob's balances in cents, Dev's inventory and the newest payload of a given type sent to Dev.
 * play gives every test a game where Dev and Bob have joined, Dev issues the commands and holds
 * $100. send and act stand for a client button press: the payload goes out and one server tick
 * runs so it is handled before the assertions read anything. Prices shift after each final sale,
 * so expected amounts are read from the valuation helpers just before the action that changes
 * them.
 */
package net.torletra.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.ClientShopData;
import net.torletra.client.screen.ShopScreen;
import net.torletra.item.CoinItem;
import net.torletra.market.StockMarket;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.BankActionPayload.Action;
import net.torletra.network.payload.BankInfoPayload;
import net.torletra.network.payload.ExplorerPayload;
import net.torletra.network.payload.LootInfoPayload;
import net.torletra.network.payload.PriceHistoryPayload;
import net.torletra.network.payload.PurchasePayload;
import net.torletra.network.payload.SellPayload;
import net.torletra.network.payload.ShopCatalogPayload;
import net.torletra.network.payload.StallDirectoryPayload;
import net.torletra.network.payload.StocksPayload;
import net.torletra.valuation.ItemValuation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs B11 and B12: /bank, /shop and what the client's buttons send, handled by the server as the client sends them. */
class BankJobsTest {

    /**
     * Starts a game in the test's own directory and stops it in the finally block, so a failed
     * assertion still shuts it down.
     */
    static void play(Path dir, java.util.function.Consumer<StandInLauncher> body) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            // "/wallet set Dev 100" is in dollars and stored as cents, so every test starts with
            // Dev at 10000 and Bob at 0.
            game.runAll("join Dev", "join Bob", "as Dev", "/wallet set Dev 100");
            body.accept(game);
        } finally {
            game.stop();
        }
    }

    /** The client sends the payload; the server handles it on its next tick. */
    static List<String> send(StandInLauncher g, CustomPacketPayload p) {
        // The payload only reaches the server's queue here. Without the tick that follows, the
        // server would not have handled it when the caller checks balances.
        PacketDistributor.sendToServer(p);
        return g.run("tick");
    }

    /**
     * text carries whatever the action needs: an item id, a player name, or "account\tmember"
     * split on a tab. amount is cents for money actions and a mode or level number for the others.
     */
    static List<String> act(StandInLauncher g, Action a, String text, long amount) { return send(g, new BankActionPayload(a, text, amount)); }

    /**
     * Walks Dev's received payloads from newest to oldest, so an assertion reads the reply to the
     * latest action. It returns null if none of that type arrived.
     */
    static <T> T last(StandInLauncher g, Class<T> type) {
        List<CustomPacketPayload> got = g.payloadsTo("Dev");
        for (int i = got.size() - 1; i >= 0; i--) if (type.isInstance(got.get(i))) return type.cast(got.get(i));
        return null;
    }

    static long bal(StandInLauncher g, String name) { return WalletManager.getBalance(g.player(name)); }

    /**
     * Sums counts over Dev's main inventory list only, so a stack held inside a shulker box is not
     * counted.
     */
    static int count(StandInLauncher g, Item item) {
        return g.player("Dev").getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Sell value of one plain unit at the current price. A caller multiplies it by a count before
     * the sale moves the price.
     */
    static long one(Item item) { return BankService.sellValueOfOne(new ItemStack(item)); }

    /**
     * Passes if any output line contains the text anywhere, so a line with a prefix such as
     * "[Bob]" still matches.
     */
    static boolean said(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    @Test
    void b11MoneySellingAndShopActions(@TempDir Path dir) {
        play(dir, g -> {
            g.runAll("/bank", "give minecraft:iron_ingot 10", "give minecraft:dirt 20");
            assertTrue(last(g, BankInfoPayload.class).open());
            act(g, Action.REFRESH, "", 0);
            assertEquals(10000, last(g, BankInfoPayload.class).balance());
            // Withdraws 1234 cents as coins. The sum of cents() times count over all coin stacks
            // must come back to exactly 1234.
            act(g, Action.WITHDRAW, "", 1234);
            long coins = g.player("Dev").getInventory().items.stream()
                    .filter(s -> s.getItem() instanceof CoinItem).mapToLong(s -> ((CoinItem) s.getItem()).cents() * s.getCount()).sum();
            assertEquals(1234, coins);
            act(g, Action.PAY, "Bob", 1000);
            // 10000 - 1234 withdrawn - 1000 paid to Bob = 7766.
            assertEquals(7766, bal(g, "Dev"));
            assertEquals(1000, bal(g, "Bob"));
            // Selects hotbar slot 0, where the first give put the ten iron ingots, so SELL_HELD
            // sells them.
            g.run("slot 0");
            long worth = 10 * one(Items.IRON_INGOT);
            act(g, Action.SELL_HELD, "", 0);
            assertEquals(7766 + worth, bal(g, "Dev"));
            // Undo takes the money back and returns all ten ingots, bringing the balance back to
            // 7766.
            act(g, Action.UNDO_SALE, "", 0);
            assertEquals(7766, bal(g, "Dev"));
            assertEquals(10, count(g, Items.IRON_INGOT));
            // Amount 1 marks dirt as junk for the SELL_JUNK that follows. The refusal test uses 2
            // on iron, which locks it.
            act(g, Action.MARK_ITEM, "minecraft:dirt", 1);
            worth = 20 * one(Items.DIRT);
            act(g, Action.SELL_JUNK, "", 0);
            assertEquals(0, count(g, Items.DIRT));
            long b = bal(g, "Dev");
            assertEquals(7766 + worth, b);
            ItemStack box = new ItemStack(Items.SHULKER_BOX);
            // A shulker box holding 4 iron and a book, sold by item id. Afterwards the box stays
            // in the inventory with its contents emptied.
            box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.IRON_INGOT, 4), new ItemStack(Items.BOOK))));
            g.player("Dev").getInventory().add(box);
            worth = 4 * one(Items.IRON_INGOT) + one(Items.BOOK);        // prices move once sold: read them first
            act(g, Action.SELL_CONTENTS, "minecraft:shulker_box", 0);
            assertEquals(b + worth, bal(g, "Dev"));
            assertFalse(g.player("Dev").getInventory().items.stream().filter(s -> s.is(Items.SHULKER_BOX)).findFirst().orElseThrow()
                    .get(DataComponents.CONTAINER).nonEmptyItems().iterator().hasNext());
            g.run("/wallet set Dev 500");
            // 500 dollars is 50000 cents. Buying 5 ingots costs 5 buy prices, and selling 3
            // returns 3 sell values.
            b = 50000 - 5 * ItemValuation.buyPrice(Items.IRON_INGOT);
            send(g, new PurchasePayload(Items.IRON_INGOT, 5));
            b += 3 * one(Items.IRON_INGOT);
            send(g, new SellPayload(Items.IRON_INGOT, 3));
            // 10 ingots left after the undo, + 5 bought - 3 sold = 12. The box's ingots were sold
            // out of it and never reached the inventory.
            assertEquals(12, count(g, Items.IRON_INGOT));
            assertEquals(b, bal(g, "Dev"));
            g.player("Dev").getInventory().clearContent();
            g.run("give minecraft:iron_ingot 7");                  // an iron block takes 9
            // With 7 ingots held, the 9 for the block need 2 more, so exactly 2 buy prices are
            // charged.
            b = bal(g, "Dev") - 2 * ItemValuation.buyPrice(Items.IRON_INGOT);
            act(g, Action.BUY_INGREDIENTS, "minecraft:iron_block", 0);
            assertEquals(9, count(g, Items.IRON_INGOT));
            assertEquals(b, bal(g, "Dev"));
            // A second request finds all 9 ingots on hand and buys nothing.
            assertTrue(said(act(g, Action.BUY_INGREDIENTS, "minecraft:iron_block", 0), "You already have everything to make Iron Block."));
        });
    }

    @Test
    void b11AccountActionsFromTheBankScreen(@TempDir Path dir) {
        play(dir, g -> {
            // The padded " Farm " is found later as "Farm", so the name is trimmed on creation.
            act(g, Action.ACC_CREATE, " Farm ", 0);
            act(g, Action.ACC_CREATE, "Mine", 0);
            // Dev puts 5000 of his 10000 into Farm. The 1000 withdrawn below leaves Farm at 4000
            // and Dev at 6000.
            act(g, Action.ACC_DEPOSIT, "Farm", 5000);
            assertTrue(said(act(g, Action.ACC_ADD_MEMBER, "Farm\tBob", 0), "[Bob] You were added to the account Farm by Dev."));
            // Sets Bob's level to 1, which the detail view reports as SPEND.
            act(g, Action.ACC_PERM, "Farm\tBob", 1);
            act(g, Action.ACC_LIMIT, "Farm", 700);
            act(g, Action.ACC_INVITE, "Mine\tBob", 0);
            // Right after an invite, the detail payload lists Bob as invited. The uninvite below
            // empties that list again.
            assertEquals(List.of("Bob"), last(g, net.torletra.network.payload.AccountDetailPayload.class).invites());
            act(g, Action.ACC_UNINVITE, "Mine\tBob", 0);
            act(g, Action.ACC_WITHDRAW, "Farm", 1000);
            act(g, Action.ACC_DETAILS, "Farm", 0);
            var detail = last(g, net.torletra.network.payload.AccountDetailPayload.class);
            assertEquals("Farm", detail.name());
            assertEquals(4000, detail.balance());
            assertEquals(700, detail.dailyLimit());
            assertEquals(AccountData.Perm.SPEND.ordinal(), detail.members().get(1).perm());
            assertTrue(detail.invites().isEmpty());
            assertEquals(6000, bal(g, "Dev"));
            // With two accounts, cycling runs personal, then Farm, then Mine, then back to
            // personal (""). That is why three cycles end at "".
            act(g, Action.CYCLE_ACCOUNT, "", 0);
            assertEquals("Farm", WalletManager.activeName(g.player("Dev")));
            act(g, Action.CYCLE_ACCOUNT, "", 0);
            act(g, Action.CYCLE_ACCOUNT, "", 0);
            assertEquals("", WalletManager.activeName(g.player("Dev")));
            act(g, Action.ACC_USE, "Mine", 0);
            assertEquals("Mine", last(g, BankInfoPayload.class).account());
            act(g, Action.CYCLE_HUD_ACCOUNTS, "", 0);
            assertEquals(HudSettings.Accounts.ALL, WalletManager.hud(g.player("Dev")).accounts());
            act(g, Action.ACC_REMOVE_MEMBER, "Farm\tBob", 0);
            act(g, Action.ACC_DELETE, "Farm", 0);
            // Deleting Farm returns its 4000 to Dev's personal wallet: 6000 + 4000 = 10000.
            assertEquals(10000, WalletManager.getPersonal(g.player("Dev")));
            assertTrue(last(g, BankInfoPayload.class).open());                // deleting reopens the bank fresh
            // Bob owns Barn, so Dev is the invitee. The first invite is declined, and a second
            // invite is needed before Dev can accept.
            g.runAll("as Bob", "/account create Barn", "/account invite Barn Dev", "as Dev");
            act(g, Action.ACC_DECLINE, "Barn", 0);
            g.runAll("as Bob", "/account invite Barn Dev", "as Dev");
            act(g, Action.ACC_ACCEPT, "Barn", 0);
            assertTrue(AccountData.get(g.server()).get("Barn").isMember(g.player("Dev").getUUID()));
            act(g, Action.ACC_LEAVE, "Barn", 0);
            // Leaving Barn works, but leaving Mine is refused because Dev owns it, so only Mine is
            // left in his accounts.
            act(g, Action.ACC_LEAVE, "Mine", 0);                              // the owner can't
            assertEquals(List.of("Mine"), AccountData.get(g.server()).accountsOf(g.player("Dev").getUUID()).stream().map(a -> a.name).toList());
        });
    }

    @Test
    void b11ViewsStocksAndTheOperatorsPrice(@TempDir Path dir) {
        play(dir, g -> {
            // 1000 dollars becomes 100000 cents. With margin still off, that equals the buying
            // power shown.
            g.run("/wallet set Dev 1000");
            act(g, Action.EXPLORE, "minecraft:iron_block", 0);
            assertEquals(Items.IRON_BLOCK, last(g, ExplorerPayload.class).item());
            act(g, Action.PRICE_HISTORY, "minecraft:iron_block", 0);
            assertEquals(Items.IRON_BLOCK, last(g, PriceHistoryPayload.class).item());
            act(g, Action.OPEN_LOOT, "", 0);
            assertFalse(last(g, LootInfoPayload.class).entries().isEmpty());
            act(g, Action.OPEN_STALLS, "", 0);
            assertNotNull(last(g, StallDirectoryPayload.class));
            // Amount 1 asks for the stocks view. The assertions below read the buying power it
            // reports.
            act(g, Action.STOCKS, "", 1);
            StocksPayload stocks = last(g, StocksPayload.class);
            assertEquals(100000, stocks.buyingPower());
            act(g, Action.STOCK_BUY, "emerald", 1);
            StockMarket m = StockMarket.get(g.server());
            // One share costs the ask price in dollars times 100, rounded up to whole cents.
            long cost = (long) Math.ceil(StockMarket.ask(m.stock("emerald")) * 100);
            assertEquals(100000 - cost, bal(g, "Dev"));
            // Turns margin on. This lets the diamond purchase below go past the wallet by
            // borrowing.
            act(g, Action.STOCK_MARGIN, "", 1);
            long dia = (long) Math.ceil(StockMarket.ask(m.stock("diamond")) * 100);
            // n is the number of shares the remaining wallet can pay for, plus one. For example,
            // 99000 cents left at 20000 a share gives 4 + 1 = 5.
            int n = (int) ((100000 - cost) / dia) + 1;                        // one more than the wallet pays for
            act(g, Action.STOCK_BUY, "diamond", n);
            var acc = m.account(g.player("Dev").getUUID());
            // The debt is the whole cost minus what the wallet held, so the wallet is spent to
            // zero before borrowing. A half-cent tolerance absorbs the rounding.
            assertEquals(Math.ceil(n * StockMarket.ask(m.stock("diamond")) * 100) - (100000 - cost), acc.debt, 0.5);
            // Amount 0 sells the whole emerald holding, which the holdings check below confirms.
            act(g, Action.STOCK_SELL, "emerald", 0);
            act(g, Action.STOCK_REPAY, "", 0);
            act(g, Action.STOCK_NOTIFY, "", 1);
            assertEquals(StockMarket.Notify.values()[1], acc.notify);
            assertFalse(acc.holdings.containsKey("emerald"));
            act(g, Action.SET_PRICE, "minecraft:iron_block", 123456);       // the typed price holds the shop's markup
            // 123456 cents is 1234.56 dollars. It is stored divided by the markup, so the shop's
            // buy price comes back to the typed figure.
            double set = 1234.56 / net.torletra.config.TorleTraConfig.SHOP_MARKUP.get();
            assertEquals(set, ItemValuation.value(Items.IRON_BLOCK), 1e-9);
            // Level 0 removes Dev's operator status, so the next SET_PRICE leaves the value
            // unchanged.
            g.run("op Dev 0");
            act(g, Action.SET_PRICE, "minecraft:iron_block", 100);          // only an operator may
            assertEquals(set, ItemValuation.value(Items.IRON_BLOCK), 1e-9);
        });
    }

    @Test
    void b12ShopSendsTheWholeCatalogInPagesAndTheClientOpensIt(@TempDir Path dir) {
        play(dir, g -> {
            // Counts payloads already received, so that only the pages sent by /shop are examined.
            int before = g.payloadsTo("Dev").size();
            g.run("/shop");
            List<ShopCatalogPayload> pages = g.payloadsTo("Dev").stream().skip(before)
                    .filter(ShopCatalogPayload.class::isInstance).map(ShopCatalogPayload.class::cast).toList();
            // The first page carries the first flag, the last page the last flag, and every page
            // asks the client to open the shop.
            assertTrue(pages.get(0).first() && pages.get(pages.size() - 1).last() && pages.stream().allMatch(ShopCatalogPayload::open));
            assertTrue(pages.stream().allMatch(p -> p.entries().size() <= ShopCatalogPayload.CHUNK_SIZE));
            assertEquals(ItemValuation.catalog().size(), pages.stream().mapToInt(p -> p.entries().size()).sum());
            // The page count is the catalog size divided by 1024, rounded up. For example, 2500
            // entries gives (2500 + 1023) / 1024 = 3 pages.
            assertEquals((ItemValuation.catalog().size() + 1023) / 1024, pages.size());
            assertTrue(g.minecraft().screen instanceof ShopScreen);
            // The client's cached buy price for iron matches the server's price, so the pages were
            // unpacked on the client.
            assertEquals(ItemValuation.buyPrice(Items.IRON_INGOT), ClientShopData.priceOf(new ItemStack(Items.IRON_INGOT)).buy());
        });
    }

    @Test
    void bankPayloadRefusalsLeaveMoneyAndItemsAlone(@TempDir Path dir) {
        play(dir, g -> {
            // 64 diamond blocks cost more than Dev's $100, so the purchase is refused.
            assertTrue(said(send(g, new PurchasePayload(Items.DIAMOND_BLOCK, 64)), "Not enough money"));
            assertTrue(said(send(g, new PurchasePayload(net.torletra.registry.ModItems.BANK_NOTE.get(), 1)), "That item is not for sale."));
            assertTrue(said(act(g, Action.PAY, "Dev", 100), "You can't pay yourself."));
            // A negative payment and one above Dev's balance get no message check. The balance
            // checks below show neither one moved money.
            act(g, Action.PAY, "Bob", -5);
            act(g, Action.PAY, "Bob", 20000);
            assertTrue(said(act(g, Action.PAY, "Nobody", 100), "No player named Nobody is known."));
            // A withdrawal of 99,999,999,999 cents gets the full-inventory reply. Nothing is taken
            // from the wallet.
            assertTrue(said(act(g, Action.WITHDRAW, "", 999_999_999_99L), "Your inventory is full."));
            assertEquals(10000, bal(g, "Dev"));
            assertEquals(0, bal(g, "Bob"));
            // No coin from any refused withdrawal was left in the inventory.
            assertTrue(g.player("Dev").getInventory().items.stream().allMatch(ItemStack::isEmpty));
            g.run("give minecraft:iron_ingot 4");
            // Amount 2 locks iron, so a direct sell payload is refused and all 4 ingots stay.
            act(g, Action.MARK_ITEM, "minecraft:iron_ingot", 2);
            assertTrue(said(send(g, new SellPayload(Items.IRON_INGOT, 4)), "Iron Ingot is locked and won't be sold."));
            assertEquals(4, count(g, Items.IRON_INGOT));
            assertTrue(said(act(g, Action.SELL_JUNK, "", 0), "You haven't marked anything as junk."));
            // Farm does not exist yet, and Ghost has never joined. The reply names Ghost.
            assertTrue(said(act(g, Action.ACC_ADD_MEMBER, "Farm\tGhost", 0), "Ghost"));
            act(g, Action.ACC_CREATE, "Farm", 0);
            act(g, Action.ACC_PERM, "Farm", 0);                             // no member named: nothing changes
            // Depositing 20000 from a 10000 balance is refused, so Farm keeps 0.
            act(g, Action.ACC_DEPOSIT, "Farm", 20000);
            assertEquals(0, AccountData.get(g.server()).get("Farm").balance);
            // 1000 emerald shares exceed the $100.00 wallet, and margin is off in this test.
            assertTrue(said(act(g, Action.STOCK_BUY, "emerald", 1000), "but you can spend only $100.00"));
            assertEquals(10000, bal(g, "Dev"));
        });
    }
}
