/*
 * Runs a scripted client walk once per client tick when the torletra.clientSmokeTest system
 * property is set: after a 100-tick settle it seeds the wallet and inventory by command, then a
 * state machine on step opens each mod screen, feeds it keys and text, logs what it shows and
 * saves screenshots. open and openBy send a request and poll until the expected screen appears or
 * time out; shot counts ticks on the shared wait counter before grabbing the frame. Each handler
 * picks the next step through next, so the walk's order comes from those targets. Server-side
 * checks and world edits are queued on the integrated server with execute, and binBase carries a
 * position from that thread back to the client. Exceptions and timeouts add to failures, which is
 * logged at the end before the client stops.
 */
package net.torletra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.TorleTra;
import net.torletra.client.screen.BankScreen;
import net.torletra.client.screen.LootScreen;
import net.torletra.client.screen.MarketScreen;
import net.torletra.client.screen.PriceExplorerScreen;
import net.torletra.client.screen.ShopScreen;
import net.torletra.client.screen.StallDirectoryScreen;
import net.torletra.client.screen.StocksScreen;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.SellPayload;
import net.torletra.wallet.BankService;

/** Dev-only scripted QA walk (-Dtorletra.clientSmokeTest=true): wallet via commands,
 *  every screen opened and shot to qb-smoke-*.png in the run dir, then exit. */
public final class ClientSmokeTest {

    private ClientSmokeTest() {}

    /**
     * Read once at class load; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case, so any other value leaves tick a no-op.
     */
    private static final boolean ON = Boolean.getBoolean("torletra.clientSmokeTest");

    /**
     * ticks starts at -1 so the first tick in a world counts as 0; waited is openBy's poll count,
     * and failures is the total reported by step 11.
     */
    private static int ticks = -1, step, waited, failures;
    private static boolean sent;
    /**
     * Written inside a task on the integrated server's thread and read on the client thread in
     * steps 62 and 63, so it is volatile; it stays null until that task has run.
     */
    private static volatile BlockPos binBase;

    public static void tick(Minecraft mc) {
        // ticks only advances while a player and level exist, so time spent loading or on the
        // title screen is not counted toward the 100-tick settle.
        if (!ON || mc.player == null || mc.level == null) return;
        ticks++;

        // Let the world finish joining before doing anything.
        if (ticks < 100) return;
        // The switch below also runs from tick 100, so step 0's 40-tick shot count starts on this
        // same tick and the HUD shot is taken on tick 139.
        if (ticks == 100) mc.player.connection.sendCommand("wallet add @s 100");

        if (ticks == 101) {
            mc.player.connection.sendCommand("clear @s");
            // These gifts feed the later steps: step 4 sells one each of six of them, and step 153
            // looks for items in the tacz namespace after the gun purchase.
            for (String gift : new String[]{
                    "minecraft:wheat 32",
                    "minecraft:oak_log 16",
                    "minecraft:iron_ingot 5",
                    "minecraft:cobblestone 64",
                    "minecraft:carrot 20",
                    "minecraft:rotten_flesh 10",
                    "compressedblocks:c0_cobblestone 4",
                    "compressedblocks:c3_cobblestone 1",
                    "compressedblocks:c7_cobblestone 1",
                    "torletra:loot_bag_common 1",
                    "torletra:loot_bag_rare 1",
                    "torletra:loot_bag_legendary 1",
                    "uc:compressed_cobblestone 4",
                    "minecraft:diamond_sword 1"}) {
                mc.player.connection.sendCommand("give @s " + gift);
            }
        }

        // Only the switch is guarded: a throw adds a failure, logs the step, and moves to the next
        // case number, so a throw in step 4 lands on step 5, not on the walk's next step.
        try {
            // The walk runs in this order: 0, 1, 2, 40 to 48, 148 to 150, 153, 151, 152, 49, 20 to
            // 29, 130, 3 to 5, 50, 51, 6 to 9, 12, 30 to 37, 60 to 66, then 11. The next() targets
            // set this order, not the case numbers. Keys are GLFW codes: 257 Enter, 258 Tab, 259
            // Backspace, 262 right, 264 down, 82 R, 76 L. A modifier of 2 is Ctrl.
            switch (step) {
                case 0 -> shot(mc, "hud", 1);
                case 1 -> open(mc, BankActionPayload.Action.OPEN_SHOP, ShopScreen.class, 2);
                case 2 -> {
                    // wait is 0 only before shot's first increment, so this block runs on the
                    // first of the 40 ticks the shop shot waits, not on every tick.
                    if (wait == 0 && mc.screen instanceof ShopScreen s) {
                        // Exercise the amount steppers and typed input.
                        for (int i = 0; i < 4; i++) s.testStepper(0, 1);
                        s.testStepper(1, 0);
                        s.charTyped('6', 0);
                        s.charTyped('4', 0);
                        s.keyPressed(257, 0, 0);   // Enter
                        s.testStepper(2, -1);
                        TorleTra.LOGGER.info("QB-SMOKE amounts: {} {} {}",
                                s.testAmount(0), s.testAmount(1), s.testAmount(2));
                    }
                    shot(mc, "shop", 40);
                }
                case 3 -> {
                    // Clear the typed input, then press the mode button.
                    if (mc.screen instanceof ShopScreen) {
                        // Twelve backspaces clear anything left in the text field before the mode
                        // button is looked up; this acts only when a ShopScreen is showing, and
                        // the step then moves on either way.
                        for (int i = 0; i < 12; i++) mc.screen.keyPressed(259, 0, 0);
                        for (var w : mc.screen.children()) {
                            // The button is found by its visible label containing "mode" in any
                            // case, so a label change means nothing is pressed and no error is
                            // raised.
                            if (w instanceof net.minecraft.client.gui.components.Button b
                                    && b.getMessage().getString().toLowerCase().contains("mode")) {
                                b.onPress();
                                break;
                            }
                        }
                    }
                    next(4);
                }
                case 4 -> {
                    if (mc.screen instanceof ShopScreen s)
                        TorleTra.LOGGER.info("QB-SMOKE sell page: {}", s.pageKeys());
                    // Log the client's and the server's view of the inventory.
                    java.lang.StringBuilder inv = new java.lang.StringBuilder();
                    for (var st : mc.player.getInventory().items) {
                        if (!st.isEmpty()) inv.append(st).append("; ");
                    }
                    TorleTra.LOGGER.info("QB-SMOKE inventory: {}", inv);

                    // getSingleplayerServer is null when not running an integrated server, and
                    // then the server-side inventory log is skipped.
                    var srv = mc.getSingleplayerServer();
                    if (srv != null) srv.execute(() -> {
                        // Runs on the server thread; the first listed player is the local one in a
                        // singleplayer world.
                        var sp = srv.getPlayerList().getPlayers().get(0);
                        for (var st : sp.getInventory().items) {
                            if (st.isEmpty()) continue;
                            TorleTra.LOGGER.info(
                                "QB-SMOKE server {}: each={} protected={} inside={} rarity={} list={}",
                                st, BankService.sellValueOfOne(st), BankService.isProtected(st),
                                net.torletra.wallet.StackValue.contents(st, srv.registryAccess()),
                                st.getRarity(),
                                net.torletra.valuation.ItemValuation.sellPrice(st.getItem()));
                        }
                    });

                    // Sell one of each straight away; the rest comes from Sell-all.
                    if (mc.screen != null) for (String w : java.util.List.of(
                            "minecraft:wheat",
                            "compressedblocks:c0_cobblestone",
                            "compressedblocks:c3_cobblestone",
                            "compressedblocks:c7_cobblestone",
                            "uc:compressed_cobblestone",
                            "minecraft:rotten_flesh")) {
                        // Each SellPayload asks the server to sell a count of 1 of that item, and
                        // the packets are sent only while some screen is open.
                        var rl = net.minecraft.resources.ResourceLocation.parse(w);
                        PacketDistributor.sendToServer(new SellPayload(
                                net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl), 1, ""));
                    }
                    shot(mc, "shop_sell", 5);
                }
                case 5 -> {
                    // Press the Sell all button if the shop shows one.
                    boolean pressed = false;
                    if (mc.screen instanceof ShopScreen) for (var w : mc.screen.children()) {
                        if (w instanceof net.minecraft.client.gui.components.Button b
                                && b.getMessage().getString().startsWith("Sell all")) {
                            b.onPress();
                            pressed = true;
                            break;
                        }
                    }
                    TorleTra.LOGGER.info("QB-SMOKE sell-all button pressed={} screen={}",
                            pressed, mc.screen == null ? null : mc.screen.getClass().getSimpleName());
                    next(50);
                }
                case 50 -> shot(mc, "sell_all", 51);
                case 51 -> { mc.setScreen(null); next(6); }
                // Step 6 reaches the bank through the REFRESH action; if the BankScreen times out,
                // openBy moves to step 8, which closes the screen and skips the bank shot.
                case 6 -> open(mc, BankActionPayload.Action.REFRESH, BankScreen.class, 7);
                case 7 -> shot(mc, "bank", 8);
                case 8 -> { mc.setScreen(null); next(9); }
                // On success the walk goes to 12; on timeout openBy moves to then + 1, which is
                // 13.
                case 9 -> open(mc, BankActionPayload.Action.OPEN_LOOT, LootScreen.class, 12);
                case 12 -> shot(mc, "loot", 30);
                // Reached when step 9 timed out; skip the loot shot and carry on.
                case 13 -> next(30);
                case 11 -> {
                    mc.setScreen(null);
                    TorleTra.LOGGER.info("QB-SMOKE: done, {} failure(s)", failures);
                    // No case matches 99, so any tick that runs before the client shuts down falls
                    // to the default branch and does nothing.
                    step = 99;
                    mc.stop();
                }
                // Keyboard checks of the shop.
                case 20 -> {
                    if (mc.screen != null) {
                        mc.screen.keyPressed(264, 0, 0);   // down
                        mc.screen.keyPressed(262, 0, 0);   // right
                        mc.screen.keyPressed(257, 0, 0);   // Enter
                    }
                    next(21);
                }
                case 21 -> shot(mc, "shop_keys", 22);
                // openBy runs the send only once, so R is pressed a single time and later ticks
                // just poll for the PriceExplorerScreen.
                case 22 -> openBy(mc, () -> { mc.screen.keyPressed(82, 0, 0); },
                        PriceExplorerScreen.class, 24);          // R should open the price explorer
                case 24 -> shot(mc, "explorer", 25);
                case 25 -> { if (mc.screen != null) mc.screen.onClose(); next(26); }
                case 26 -> {   // Ctrl+Tab twice
                    if (mc.screen != null) for (int i = 0; i < 2; i++)
                        mc.screen.keyPressed(258, 0, 2);
                    next(27);
                }
                case 27 -> shot(mc, "shop_tab", 28);
                case 28 -> {
                    // Ctrl+Tab on through the sections, add entries with L, then open the
                    // shopping list.
                    if (mc.screen != null) {
                        for (int i = 0; i < 7; i++) mc.screen.keyPressed(258, 0, 2);
                        mc.screen.keyPressed(264, 0, 0);   // down
                        mc.screen.keyPressed(76, 0, 0);    // L
                        mc.screen.keyPressed(262, 0, 0);   // right
                        mc.screen.keyPressed(76, 0, 0);    // L
                        mc.screen.keyPressed(76, 0, 0);
                        // The screen that was showing is passed to the new ShoppingListScreen's
                        // constructor.
                        mc.setScreen(new net.torletra.client.screen.ShoppingListScreen(mc.screen));
                    }
                    next(29);
                }
                case 29 -> shot(mc, "shopping_list", 130);
                case 30 -> { mc.setScreen(null); next(31); }
                // The player market, opened by command.
                case 31 -> openBy(mc, () -> { mc.player.connection.sendCommand("market"); },
                        MarketScreen.class, 32);
                case 32 -> shot(mc, "market", 33);
                case 33 -> { mc.setScreen(null); next(34); }
                case 34 -> open(mc, BankActionPayload.Action.OPEN_STALLS, StallDirectoryScreen.class, 35);
                case 35 -> shot(mc, "stalls", 36);
                case 36 -> {
                    mc.setScreen(null);
                    mc.player.connection.sendCommand("wallet statement");
                    mc.player.connection.sendCommand("wallet summary");
                    mc.player.connection.sendCommand("credit");
                    next(37);
                }
                // Give the commands time to run.
                case 37 -> {
                    // This return leaves tick, so the step stays at 37 for 60 ticks on the shared
                    // wait counter, then resets it for the next shot.
                    if (++wait < 60) return;
                    wait = 0;
                    next(60);
                }
                case 130 -> {
                    if (mc.screen != null) mc.screen.onClose();
                    // Closing the screen here hands control to step 3, which still acts only if a
                    // ShopScreen is showing.
                    next(3);
                }
                case 40 -> {   // type a search
                    if (mc.screen != null) for (char ch : "diamond".toCharArray())
                        mc.screen.charTyped(ch, 0);
                    next(41);
                }
                case 41 -> shot(mc, "shop_search", 42);
                case 42 -> {   // clear the term
                    // Each clear presses Backspace as many times as the last term has characters:
                    // 7 for "diamond" here, 7 for "@create" in 45, 9 for "@mekanism" in 47 and 4
                    // for "@ae2" in 49 and 148. Changing a term means changing the matching count.
                    if (mc.screen != null) for (int i = 0; i < 7; i++)
                        mc.screen.keyPressed(259, 0, 0);
                    next(43);
                }
                case 43 -> {
                    if (mc.screen != null) for (char ch : "@create".toCharArray())
                        mc.screen.charTyped(ch, 0);
                    next(44);
                }
                case 44 -> shot(mc, "shop_create", 45);
                case 45 -> {
                    // Replace the term with '@mekanism'.
                    if (mc.screen != null) {
                        for (int i = 0; i < 7; i++) mc.screen.keyPressed(259, 0, 0);
                        for (char ch : "@mekanism".toCharArray()) mc.screen.charTyped(ch, 0);
                    }
                    next(46);
                }
                case 46 -> shot(mc, "shop_mekanism", 47);
                case 47 -> {
                    if (mc.screen != null) {
                        for (int i = 0; i < 9; i++) mc.screen.keyPressed(259, 0, 0);
                        for (char ch : "@ae2".toCharArray()) mc.screen.charTyped(ch, 0);
                    }
                    next(48);
                }
                case 48 -> shot(mc, "shop_ae2", 148);
                case 49 -> {   // clear the term
                    if (mc.screen != null) for (int i = 0; i < 4; i++)
                        mc.screen.keyPressed(259, 0, 0);
                    next(20);
                }
                case 60 -> {
                    // Respawn first if the player died.
                    if (mc.player.isDeadOrDying()) {
                        mc.player.respawn();
                        if (mc.screen != null) mc.setScreen(null);
                        return;
                    }
                    var srv = mc.getSingleplayerServer();
                    if (srv != null) srv.execute(() -> {
                        var sp = srv.getPlayerList().getPlayers().get(0);
                        // Creative and flying.
                        sp.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                        sp.getAbilities().flying = true;
                        sp.onUpdateAbilities();
                        // A bare floor with clear space above it.
                        var lvl = sp.serverLevel();
                        // Clears an 11 by 9 area: dx runs from -5 to 5 and dz from -2 to 6. Smooth
                        // stone goes one block below the feet and air fills three blocks upward
                        // from foot level.
                        for (int dx = -5; dx <= 5; dx++)
                        for (int dz = -2; dz <= 6; dz++) {
                            lvl.setBlockAndUpdate(sp.blockPosition().offset(dx, -1, dz),
                                    net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState());
                            for (int dy = 0; dy < 3; dy++)
                                lvl.setBlockAndUpdate(sp.blockPosition().offset(dx, dy, dz),
                                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                        }
                        // Three sell bins south of the player.
                        var base = sp.blockPosition().relative(net.minecraft.core.Direction.SOUTH, 3);
                        // Published for the client thread; this is the position steps 62 and 63
                        // read.
                        binBase = base;
                        // Noon light.
                        srv.overworld().setDayTime(6000L);
                        var bin = net.torletra.registry.ModBlocks.SELL_BIN.get().defaultBlockState();
                        // Three bins are placed two blocks apart along the east-west line: the
                        // center one and the west one face north, and the east one faces west.
                        lvl.setBlockAndUpdate(base,
                                bin.setValue(net.torletra.sellbin.SellBinBlock.FACING,
                                        net.minecraft.core.Direction.NORTH));
                        lvl.setBlockAndUpdate(base.east(2),
                                bin.setValue(net.torletra.sellbin.SellBinBlock.FACING,
                                        net.minecraft.core.Direction.WEST));
                        lvl.setBlockAndUpdate(base.west(2),
                                bin.setValue(net.torletra.sellbin.SellBinBlock.FACING,
                                        net.minecraft.core.Direction.NORTH));
                        // Clear the block above the west bin.
                        lvl.setBlockAndUpdate(base.west(2).above(),
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                        // Stand in front of the bins, looking down at them.
                        sp.connection.teleport(base.getX() + 0.5, base.getY() - 0.5,
                                base.getZ() - 1.3, 0f, 30f);
                    });
                    // Hides the HUD for the two sell-bin shots; step 64 turns it back on.
                    mc.options.hideGui = true;
                    next(61);
                }
                case 61 -> shot(mc, "sell_bin", 62);
                case 62 -> {
                    mc.player.connection.sendCommand("claim");
                    mc.player.connection.sendCommand("claim show");
                    // Log each bin's block entity and its identity.
                    if (binBase != null) {
                        // Only the center and west bins are inspected; the east bin at
                        // base.east(2) is not.
                        for (var p : new BlockPos[]{binBase, binBase.west(2)}) {
                            var be = mc.level.getBlockEntity(p);
                            TorleTra.LOGGER.info("QB-SMOKE bin at {}: {} id={}", p, be,
                                    System.identityHashCode(be));
                            if (be instanceof net.torletra.sellbin.SellBinBlockEntity bin) {
                                // Fire the lid event, tick once, and log the result.
                                bin.triggerEvent(1, 1);
                                net.torletra.sellbin.SellBinBlockEntity.clientTick(
                                        mc.level, p, bin.getBlockState(), bin);
                                TorleTra.LOGGER.info("QB-SMOKE lid after one tick {} ticker={}",
                                        bin.lidOpenness(1f),
                                        bin.getBlockState().getTicker(mc.level, bin.getType()));
                            }
                        }
                    }
                    var srv = mc.getSingleplayerServer();
                    if (srv != null) srv.execute(() -> {
                        var sp = srv.getPlayerList().getPlayers().get(0);
                        // Move to a corner view.
                        sp.connection.teleport(sp.getX() - 0.9, sp.getY() + 0.7, sp.getZ() + 0.2,
                                -30f, 50f);
                    });
                    next(63);
                }
                case 63 -> {
                    // A later reading of the lid and the entity's identity.
                    if (wait == 30 && binBase != null
                            && mc.level.getBlockEntity(binBase)
                            instanceof net.torletra.sellbin.SellBinBlockEntity bin) {
                        TorleTra.LOGGER.info("QB-SMOKE lid openness {} same={}",
                                bin.lidOpenness(1f), System.identityHashCode(bin));
                    }
                    shot(mc, "sell_bin_corner", 64);
                }
                case 64 -> {
                    mc.options.hideGui = false;
                    // Open the stocks screen by command.
                    openBy(mc, () -> { mc.player.connection.sendCommand("stocks"); },
                            StocksScreen.class, 65);
                }
                case 65 -> {
                    // openBy does not touch wait, and it was reset by the shot in step 63, so the
                    // two buy packets go out only on the first tick of this step's shot.
                    if (wait == 0) {
                        // Buy some shares, then shoot the screen.
                        PacketDistributor.sendToServer(new BankActionPayload(
                                BankActionPayload.Action.STOCK_BUY, "emerald", 3));
                        PacketDistributor.sendToServer(new BankActionPayload(
                                BankActionPayload.Action.STOCK_BUY, "netherite", 2));
                    }
                    shot(mc, "stocks", 66);
                }
                case 66 -> { mc.setScreen(null); next(11); }
                case 148 -> {
                    if (mc.screen != null) {
                        // Four backspaces remove "@ae2" from step 47 before "@tacz" is typed.
                        for (int i = 0; i < 4; i++) mc.screen.keyPressed(259, 0, 0);
                        for (char ch : "@tacz".toCharArray()) mc.screen.charTyped(ch, 0);
                    }
                    next(149);
                }
                case 149 -> {
                    if (mc.screen instanceof ShopScreen s)
                        TorleTra.LOGGER.info("QB-SMOKE tacz page: {}", s.pageKeys());
                    shot(mc, "shop_tacz", 150);
                }
                case 150 -> {
                    // Search for a gun, then buy the first result.
                    if (mc.screen instanceof ShopScreen s) {
                        // Five backspaces remove "@tacz", then Down and Enter act on the first
                        // result of the "glock" search.
                        for (int i = 0; i < 5; i++) mc.screen.keyPressed(259, 0, 0);
                        for (char ch : "glock".toCharArray()) mc.screen.charTyped(ch, 0);
                        TorleTra.LOGGER.info("QB-SMOKE glock search: {}", s.pageKeys());
                        mc.screen.keyPressed(264, 0, 0);
                        mc.screen.keyPressed(257, 0, 0);
                    }
                    next(153);
                }
                case 151 -> shot(mc, "shop_potions", 152);
                case 152 -> {
                    if (mc.screen != null) {
                        // Six backspaces remove "potion" from step 153, and then "@ae2" is typed
                        // again before step 49 clears it.
                        for (int i = 0; i < 6; i++) mc.screen.keyPressed(259, 0, 0);
                    }
                    if (mc.screen != null) {
                        for (char ch : "@ae2".toCharArray()) mc.screen.charTyped(ch, 0);
                    }
                    next(49);
                }
                case 153 -> {
                    // Waits 20 ticks on the shared counter so the purchase from step 150 can reach
                    // the inventory before it is checked.
                    if (++wait < 20) return;
                    wait = 0;
                    var bought = new java.lang.StringBuilder();
                    for (var s : mc.player.getInventory().items) {
                        if (!s.isEmpty() && net.minecraft.core.registries.BuiltInRegistries
                                .ITEM.getKey(s.getItem()).getNamespace().equals("tacz"))
                            bought.append(s).append(' ')
                                    .append(net.torletra.valuation.Variants.keyOf(s)).append("; ");
                    }
                    TorleTra.LOGGER.info("QB-SMOKE bought tacz: {}",
                            bought.length() == 0 ? "NOTHING" : bought);
                    // An empty result counts as a failure but does not stop the walk.
                    if (bought.length() == 0) failures++;
                    // Then search for potions.
                    if (mc.screen != null) {
                        // Five backspaces remove "glock" before "potion" is typed.
                        for (int i = 0; i < 5; i++) mc.screen.keyPressed(259, 0, 0);
                    }
                    if (mc.screen != null) {
                        for (char ch : "potion".toCharArray()) mc.screen.charTyped(ch, 0);
                    }
                    next(151);
                }
                default -> {}
            }
        } catch (Throwable t) {
            failures++;
            TorleTra.LOGGER.error("QB-SMOKE: FAIL at step {}", step, t);
            // Skips past the failing step by case number; when no case has that number, the
            // default branch leaves the walk idle there.
            step++;
        }
    }

    private static void open(Minecraft mc, BankActionPayload.Action action,
                             Class<? extends Screen> expect, int then) {
        // Wraps a plain BankActionPayload built from the action as the send, so it follows the
        // same wait and timeout rules as openBy.
        openBy(mc, () -> PacketDistributor.sendToServer(BankActionPayload.of(action)),
                expect, then);
    }

    /** Send, wait for the expected screen, then move on (or record a failure). */
    private static void openBy(Minecraft mc, Runnable send,
                               Class<? extends Screen> expect, int then) {
        // The first call only sends and starts the count; later calls poll. sent is reset on both
        // success and timeout, so the next openBy sends again.
        if (!sent) {
            send.run();
            sent = true;
            waited = 0;
            return;
        }
        // Logs a different open screen on every 40th count, including the first poll. A
        // GuideScreen is also captured to qb-smoke-guide.png and closed, and the wait then
        // continues.
        if (mc.screen != null && !expect.isInstance(mc.screen) && waited % 40 == 0) {
            TorleTra.LOGGER.info("QB-SMOKE: waiting for {}, showing {}",
                    expect.getSimpleName(), mc.screen.getClass().getSimpleName());
            if (mc.screen instanceof net.torletra.client.screen.GuideScreen) {
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "qb-smoke-guide.png",
                        mc.getMainRenderTarget(), c -> {});
                mc.screen.onClose();
            }
        }
        if (expect.isInstance(mc.screen)) {
            TorleTra.LOGGER.info("QB-SMOKE: {} opened", expect.getSimpleName());
            sent = false;
            next(then);
        } else if (++waited > 400) {
            failures++;
            TorleTra.LOGGER.error("QB-SMOKE: FAIL {} never opened (screen: {})",
                    expect.getSimpleName(), mc.screen);
            sent = false;
            next(then + 1);
        }
    }

    /**
     * Shared by shot and steps 37 and 153, and read by the guards in steps 2, 63 and 65; whoever
     * finishes a count sets it back to 0.
     */
    private static int wait;

    /** Let the screen populate for a moment, then write a screenshot. */
    private static void shot(Minecraft mc, String name, int then) {
        // Needs 40 calls to fire, so the step that calls shot stays current and its body reruns on
        // each of those ticks.
        if (++wait < 40) return;
        wait = 0;
        // Screenshot.grab saves the image under the game directory; the callback logs the message
        // it reports once the file is written.
        net.minecraft.client.Screenshot.grab(mc.gameDirectory, "qb-smoke-" + name + ".png",
                mc.getMainRenderTarget(),
                c -> TorleTra.LOGGER.info("QB-SMOKE: screenshot {} ({})", name, c.getString()));
        next(then);
    }

    /**
     * Sets only the step; wait, waited and sent are left for the callers to reset.
     */
    private static void next(int s) {
        step = s;
    }
}
