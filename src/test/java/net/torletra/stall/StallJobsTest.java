/*
 * Game checks of the shop stall: an owner places it, stocks it through a menu and prices each
 * stock slot, and other players buy with wallet money that builds up in the stall's till until the
 * owner collects it. Dev acts through the client by sending StallActionPayload, while Bob's
 * actions go to the same registered server handler through a hand-built context; every action is
 * followed by a tick so queued work runs. Prices and balances are in cents, and StallRegistry
 * holds the server-wide directory of stalls that /stalls reports and that a reloaded stall
 * rejoins.
 */
package net.torletra.stall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.StallActionPayload;
import net.torletra.network.payload.StallActionPayload.Action;
import net.torletra.network.payload.StallDirectoryPayload;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job C9: a shop stall placed, stocked and priced by Dev (the client), bought from by Bob, emptied and broken. */
class StallJobsTest {

    /**
     * useon at y -61 places the stall one block up, at this position.
     */
    static final BlockPos POS = new BlockPos(2, -60, 2);

    static boolean said(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    static long bal(StandInLauncher g, String name) { return WalletManager.getBalance(g.player(name)); }

    /** Dev's client sends the action, as the stall screen's buttons do. */
    static List<String> dev(StandInLauncher g, Action action, int slot, long amount) {
        // The tick lets the server handle the packet before the returned output is read.
        PacketDistributor.sendToServer(new StallActionPayload(POS, action, slot, amount));
        return g.run("tick");
    }

    /** Bob has no client here: his action goes to the same registered server handler with him as the sender. */
    static List<String> bob(StandInLauncher g, Action action, int slot, long amount) {
        ServerPlayer bob = g.player("Bob");
        // enqueueWork hands the work to the server's executor and returns a completed future, so
        // the purchase or other action takes effect during the following tick.
        PayloadRegistrar.TO_SERVER.get(StallActionPayload.TYPE).handle(new StallActionPayload(POS, action, slot, amount),
                new IPayloadContext() {
                    public Player player() { return bob; }
                    public CompletableFuture<Void> enqueueWork(Runnable work) {
                        g.server().execute(work);
                        return CompletableFuture.completedFuture(null);
                    }
                });
        return g.run("tick");
    }

    @Test
    void c9StallIsPlacedStockedPricedBoughtFromEmptiedAndBroken(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            // Bob starts with $100, which is 10000 cents.
            g.runAll("join Dev", "join Bob", "/wallet add Bob 100", "as Dev", "give torletra:shop_stall",
                    "useon 2 -61 2", "give minecraft:diamond 5", "give minecraft:gold_ingot 10");
            ShopStallBlockEntity stall = (ShopStallBlockEntity) g.level().getBlockEntity(POS);
            assertTrue(stall.isOwner(g.player("Dev")));
            // Using the stall as its owner opens the stall screen, titled with the owner's name.
            g.run("useon 2 -60 2");
            assertTrue(said(g.run("screen"), "StallScreen \"Dev's Stall\""));
            dev(g, Action.OPEN_STOCK, 0, 0);
            g.runAll("menu 54", "menu 55", "menu close");                  // shift-click the hotbar into the stock
            assertEquals(5, stall.stock().getItem(0).getCount());
            // 2500 cents, or $25.00, per diamond in slot 0.
            dev(g, Action.SET_PRICE, 0, 2500);
            // A price over MAX_PRICE is refused, so slot 1 stays unpriced at 0.
            assertTrue(said(dev(g, Action.SET_PRICE, 1, StallService.MAX_PRICE + 1), "The price can be at most $1,000,000.00."));
            assertEquals(0, stall.price(1));
            assertTrue(said(dev(g, Action.BUY, 0, 1), "You can't buy from your own stall."));
            // 10000 cents buys 10000 / 2500 = 4 of the 5 diamonds, leaving Bob with 0 and the till
            // with 10000.
            assertTrue(said(bob(g, Action.BUY, 0, 64), "Bought 4 Diamond for $100.00 from Dev."));   // as many as Bob affords
            assertEquals(0, bal(g, "Bob"));
            assertTrue(said(bob(g, Action.BUY, 1, 1), "That item is not for sale."));
            bob(g, Action.COLLECT, 0, 0);                                  // not his till
            assertEquals(10000, stall.earnings());
            g.run("/wallet add Bob 100");
            TorleTraConfig.STALL_TAX_PERCENT.set(5.0);
            // The fifth diamond costs 2500, and 5% tax takes 125, so the till grows by 2375 to
            // 12375.
            bob(g, Action.BUY, 0, 1);
            assertEquals(12375, stall.earnings());                          // 5% of the sale is taxed away
            // Collecting moves the whole till into Dev's wallet.
            assertTrue(said(dev(g, Action.COLLECT, 0, 0), "Collected $123.75 into your wallet."));
            assertEquals(12375, bal(g, "Dev"));
            dev(g, Action.SET_PRICE, 1, 300);
            g.run("/stalls");
            // The last payload sent to Dev is taken as the directory reply.
            StallDirectoryPayload d = (StallDirectoryPayload) g.payloadsTo("Dev").get(g.payloadsTo("Dev").size() - 1);
            // Only gold is listed: all 5 diamonds are sold, and gold in slot 1 now has its price
            // of 300.
            assertEquals(List.of(new StallDirectoryPayload.Listing(Items.GOLD_INGOT, 300, 10)), d.stalls().get(0).listings());
            // Breaking the stall removes it from the directory and drops its remaining 10 gold
            // nearby.
            g.run("break 2 -60 2");
            assertTrue(StallRegistry.get(g.server()).all().isEmpty());
            assertEquals(10, g.level().getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(POS).inflate(2))
                    .stream().filter(e -> e.getItem().is(Items.GOLD_INGOT)).mapToInt(e -> e.getItem().getCount()).sum());
        } finally {
            g.stop();
        }
    }

    @Test
    void aPriceBindsToItsItemAndShoppersMustAffordAndReachIt(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            g.runAll("join Dev", "join Bob", "as Dev", "give torletra:shop_stall", "useon 2 -61 2", "give minecraft:gold_ingot 10");
            ShopStallBlockEntity stall = (ShopStallBlockEntity) g.level().getBlockEntity(POS);
            dev(g, Action.OPEN_STOCK, 0, 0);
            g.run("menu 54");
            dev(g, Action.SET_PRICE, 0, 500);
            // 500 cents shows as $5.00, and Bob has nothing.
            assertTrue(said(bob(g, Action.BUY, 0, 1), "Not enough money: needs $5.00, you have $0.00."));
            // menu 0 takes the gold out of stock slot 0, and menu 54 puts a diamond into it.
            g.runAll("/wallet add Bob 100", "menu 0", "give minecraft:diamond 1", "menu 54", "menu close");   // gold out, diamond in
            assertEquals(0, stall.price(0));                                // the gold price does not carry over
            assertTrue(said(bob(g, Action.BUY, 0, 1), "That item is not for sale."));
            dev(g, Action.SET_PRICE, 0, 500);
            // 38 blocks away in both x and z, Bob is out of reach, so the purchase changes neither
            // the stock nor his 10000 cents.
            g.player("Bob").teleportTo(40, -60, 40);
            bob(g, Action.BUY, 0, 1);                                       // out of reach: ignored
            assertEquals(1, stall.stock().getItem(0).getCount());
            assertEquals(10000, bal(g, "Bob"));
        } finally {
            g.stop();
        }
    }

    /** The stall, its stock, price and till are saved with the world; loading it lists it again (its directory entry was lost). */
    @Test
    void aStallComesBackAfterARestart(@TempDir Path dir) throws Exception {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            g.runAll("join Dev", "give torletra:shop_stall", "useon 2 -61 2", "give minecraft:diamond 5");
            dev(g, Action.OPEN_STOCK, 0, 0);
            g.runAll("menu 54", "menu close");
            dev(g, Action.SET_PRICE, 0, 2500);
            ((ShopStallBlockEntity) g.level().getBlockEntity(POS)).setEarnings(700);
        } finally {
            g.stop();
        }
        // With the saved directory deleted, stock, price and till can only come from the block
        // entity's own saved data, and after the restart the directory lists the stall again.
        java.nio.file.Files.delete(g.worldDir().resolve("data/torletra_stalls.dat"));
        g = StandInLauncher.start(dir, true, false);
        try {
            ShopStallBlockEntity stall = (ShopStallBlockEntity) g.level().getBlockEntity(POS);
            assertEquals(5, stall.stock().getItem(0).getCount());
            assertEquals(2500, stall.price(0));
            assertEquals(700, stall.earnings());
            assertEquals(List.of(new StallRegistry.Listing(Items.DIAMOND, 2500, 5)), StallRegistry.get(g.server()).all().get(0).listings());
        } finally {
            g.stop();
        }
    }
}
