package net.torletra.wallet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.item.BankNoteItem;
import net.torletra.item.CoinPouchItem;
import net.torletra.mail.MailService;
import net.torletra.network.payload.BankInfoPayload;
import net.torletra.network.payload.ExplorerPayload;
import net.torletra.network.payload.ShopCatalogPayload;
import net.torletra.util.CoinMath;
import net.torletra.util.InventoryUtil;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;

/**
 * Business logic for every server-side bank / shop operation: withdrawing coins and bank notes,
 * paying other players, and the shop's buy / sell flows.
 *
 * <p>Purely server-side - the client only asks, the server computes prices and moves money and
 * items. {@link WalletManager} holds the money; this class decides *whether* a transaction is
 * allowed and performs it.</p>
 */
public final class BankService {

    /** The most stacks a single shop purchase may hand over. */
    public static final int MAX_PURCHASE_STACKS = 36;

    /**
     * Static methods only.
     */
    private BankService() {}

    // === Withdraw ===

    /**
     * Withdraw an exact amount of cents as the matching stacks of Quest Bridge coins. Refuses the
     * whole withdrawal if any of it would not fit (nothing is taken or given in that case).
     */
    public static boolean withdraw(ServerPlayer player, long cents) {
        if (cents < 1) {
            fail(player, Component.translatable("torletra.msg.bad_amount"));
            return false;
        }
        // The coins are worked out first so the fit check can refuse before any money is taken.
        List<ItemStack> coins = CoinMath.toCoins(cents);
        if (!CoinMath.canFitAll(player.getInventory(), coins)) {
            fail(player, Component.translatable("torletra.msg.inventory_full"));
            return false;
        }
        // A refusal from mayTakeOut returns here without a message from this method.
        if (!WalletManager.mayTakeOut(player, cents)) return false;
        WalletManager.reason("coins");
        if (!WalletManager.trySpend(player, cents)) {
            fail(player, Component.translatable("torletra.msg.insufficient_funds",
                    Money.format(cents), Money.format(WalletManager.getBalance(player))));
            return false;
        }
        // The take-out is recorded only after trySpend succeeds, so a refused spend is never
        // counted.
        WalletManager.recordTakeOut(player, cents);
        // The order is check room, spend, then hand over. The coins appear only after the money
        // has gone.
        CoinMath.give(player, coins);
        player.displayClientMessage(Component.translatable("torletra.msg.coins_withdrawn",
                Money.format(cents), Money.format(WalletManager.getBalance(player)))
                .withStyle(ChatFormatting.GREEN), true);
        player.playNotifySound(SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.8f, 1.8f);
        return true;
    }

    /** Withdraw an exact amount of cents as a single bank note. */
    public static boolean withdrawNote(ServerPlayer player, long cents) {
        long min = TorleTraConfig.cents(TorleTraConfig.MIN_NOTE_VALUE);
        // Math.max(1, min) means a minimum configured at 0 or below still requires at least one
        // cent.
        if (cents < Math.max(1, min)) {
            fail(player, Component.translatable("torletra.msg.note_min", Money.format(Math.max(1, min))));
            return false;
        }
        // The note is created before the room check so the check uses the real stack.
        ItemStack note = BankNoteItem.create(cents);
        if (!InventoryUtil.canFit(player.getInventory(), note)) {
            fail(player, Component.translatable("torletra.msg.inventory_full"));
            return false;
        }
        if (!WalletManager.mayTakeOut(player, cents)) return false;
        WalletManager.reason("bank note");
        if (!WalletManager.trySpend(player, cents)) {
            fail(player, Component.translatable("torletra.msg.insufficient_funds",
                    Money.format(cents), Money.format(WalletManager.getBalance(player))));
            return false;
        }
        WalletManager.recordTakeOut(player, cents);
        InventoryUtil.giveOrDrop(player, note);
        player.displayClientMessage(Component.translatable("torletra.msg.note_withdrawn",
                Money.format(cents), Money.format(WalletManager.getBalance(player)))
                .withStyle(ChatFormatting.GREEN), true);
        player.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    // === Pay other players ===

    /** Pay by name — an online player directly, an offline one via the mail system. */
    public static boolean payByName(ServerPlayer sender, String name, long cents) {
        // An online player is found by the trimmed name and paid through pay(). Only when none is
        // found is the mail lookup tried, with the name as given.
        ServerPlayer online = sender.server.getPlayerList().getPlayerByName(name.trim());
        if (online != null) return pay(sender, online, cents);

        MailService.Who who = MailService.find(sender.server, name);
        if (who == null) {
            fail(sender, Component.translatable("torletra.account.unknown_player", name));
            return false;
        }
        if (who.id().equals(sender.getUUID())) {
            fail(sender, Component.translatable("torletra.cmd.pay_self"));
            return false;
        }
        if (cents <= 0) {
            fail(sender, Component.translatable("torletra.msg.bad_amount"));
            return false;
        }

        // Example: at 5%, a payment of 1999 cents costs floor(99.95) = 99, so 1900 cents go out by
        // mail. Unlike pay(), there is no check that the receiver can take the money.
        long fee = (long) Math.floor(cents * TorleTraConfig.PAY_FEE_PERCENT.get() / 100.0);
        // Check before spending anything — the same guarantee pay() makes between two online players.
        if (!WalletManager.mayTakeOut(sender, cents)) return false;
        WalletManager.reason("paid " + who.name());
        if (!WalletManager.trySpend(sender, cents)) {
            fail(sender, Component.translatable("torletra.cmd.insufficient",
                    Money.format(WalletManager.getBalance(sender)), Money.format(cents)));
            return false;
        }
        // Tally the full amount, before the fee is withheld.
        WalletManager.recordTakeOut(sender, cents);
        // The fee is counted as destroyed here, because the mail carries only cents - fee.
        if (fee > 0) EconomyStats.get(sender.server).destroyed("payment fees", fee);

        MailService.sendMoney(sender.server, who.id(), cents - fee,
                sender.getGameProfile().getName(), "payment");
        sender.sendSystemMessage(Component.translatable("torletra.cmd.paid_offline",
                Money.format(cents), who.name(), Money.format(WalletManager.getBalance(sender)))
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /** Pay another player from your wallet, a configurable fee disappearing on the way. */
    public static boolean pay(ServerPlayer sender, ServerPlayer target, long cents) {
        if (cents <= 0) {
            fail(sender, Component.translatable("torletra.msg.bad_amount"));
            return false;
        }
        if (sender.getUUID().equals(target.getUUID())) {
            fail(sender, Component.translatable("torletra.cmd.pay_self"));
            return false;
        }
        // This early test only chooses the message. trySpend below is the check that decides, and
        // it fails without a message.
        if (WalletManager.getBalance(sender) < cents) {
            fail(sender, Component.translatable("torletra.cmd.insufficient",
                    Money.format(WalletManager.getBalance(sender)), Money.format(cents)));
            return false;
        }
        // A payment fee disappears on the way (floored so it never costs a fraction of a cent).
        long fee = (long) Math.floor(cents * TorleTraConfig.PAY_FEE_PERCENT.get() / 100.0);
        // Example: with a 10% fee, paying 55 cents destroys floor(5.5) = 5 and 50 arrive.
        long arrives = cents - fee;

        // Refuse before spending anything if the target's wallet cannot take the payment.
        if (!WalletManager.canDeposit(target, arrives)) {
            fail(sender, Component.translatable("torletra.cmd.target_full", target.getDisplayName()));
            return false;
        }
        // A payment is a withdrawal too.
        if (!WalletManager.mayTakeOut(sender, cents)) return false;
        WalletManager.reason("paid " + target.getGameProfile().getName());
        if (!WalletManager.trySpend(sender, cents)) return false;             // the full amount leaves you
        WalletManager.recordTakeOut(sender, cents);
        // Each money move gets its own reason set just before it. This one goes with the deposit
        // to the target.
        WalletManager.reason("from " + sender.getGameProfile().getName());
        WalletManager.deposit(target, arrives);                               // the fee is destroyed — a money sink
        if (fee > 0) EconomyStats.get(sender.server).destroyed("payment fees", fee);

        sender.sendSystemMessage(Component.translatable(
                fee > 0 ? "torletra.cmd.paid_fee" : "torletra.cmd.paid",
                Money.format(cents), target.getDisplayName(), Money.format(WalletManager.getBalance(sender)), Money.format(fee))
                .withStyle(ChatFormatting.GREEN));
        target.sendSystemMessage(Component.translatable("torletra.cmd.received",
                Money.format(arrives), sender.getDisplayName()).withStyle(ChatFormatting.GREEN));
        target.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7f, 1.4f);
        return true;
    }

    // === Shop ===

    /**
     * Open the shop GUI: sync the live balance to the player, then open the catalog screen.
     */
    public static void openShop(ServerPlayer player) {
        // Any failure while building or sending the catalog is logged and shown to the player
        // instead of being thrown on.
        try {
            sendCatalog(player);
        } catch (Throwable t) {
            TorleTra.LOGGER.error("Quest Bridge: could not send the shop to {}",
                    player.getGameProfile().getName(), t);
            fail(player, Component.translatable("torletra.msg.shop_error", t.toString()));
        }
    }

    /** Send fresh prices to an already-open shop screen (stock changed), without reopening it. */
    public static void sendPrices(ServerPlayer player) {
        sendCatalog(player, false);
    }

    private static void sendCatalog(ServerPlayer player) { sendCatalog(player, true); }

    private static void sendCatalog(ServerPlayer player, boolean open) {
        // Money first, every time the catalog is sent.
        WalletManager.sync(player);
        List<ItemValuation.CatalogEntry> catalog = ItemValuation.catalog();
        // The warning is shown only when opening. A price refresh with an empty catalog stays
        // silent.
        if (catalog.isEmpty() && open) {
            // Nothing is priced yet. Say so instead of opening a screen with an empty item grid.
            player.displayClientMessage(
                    Component.translatable("torletra.msg.shop_not_ready").withStyle(ChatFormatting.YELLOW),
                    false);
        }

        // The catalog is sent in pages so that no single packet grows too large.
        // An empty catalog still sends one page flagged both first and last. This way the client
        // receives the open request and clears its grid.
        if (catalog.isEmpty()) {
            PacketDistributor.sendToPlayer(player, new ShopCatalogPayload(List.of(), true, true, open,
                    BulkDiscount.encode()));
            return;
        }
        // Pages are flagged first (start == 0) and last (end == size). For example, 2500 entries
        // go out as pages of 1024, 1024 and 452.
        for (int start = 0; start < catalog.size(); start += ShopCatalogPayload.CHUNK_SIZE) {
            int end = Math.min(catalog.size(), start + ShopCatalogPayload.CHUNK_SIZE);
            List<ShopCatalogPayload.Entry> chunk = new ArrayList<>(end - start);
            for (int i = start; i < end; i++) {
                ItemValuation.CatalogEntry e = catalog.get(i);
                // The market trend is sent as a whole percentage: a factor of 1.15 sends 15 and
                // 0.9 sends -10. Variant lines always send 0.
                int market = e.variant().isEmpty()
                        ? (int) Math.round((net.torletra.valuation.PriceDynamics.factor(e.item()) - 1.0) * 100) : 0;
                // -1 means there is no parts price. This applies to variant lines and to entries
                // the shop does not sell.
                long parts = (e.variant().isEmpty() && e.buy() > 0) ? ItemValuation.partsBuyCents(e.item()) : -1;
                // The last field ORs bit 16 onto the sell note for a wanted item. Variant lines
                // send 0.
                chunk.add(new ShopCatalogPayload.Entry(e.item(), e.buy(), e.sell(), e.deal(), e.variant(),
                        market, ItemValuation.classOf(e.item()).ordinal(), parts,
                        e.variant().isEmpty()
                                ? (int) Math.round((net.torletra.valuation.PriceReport.updateChange(e.item()) - 1.0) * 100) : 0,
                        e.variant().startsWith("@") ? net.torletra.valuation.Variants.template(e.item(), e.variant().substring(1))
                                : ItemStack.EMPTY,
                        e.variant().isEmpty()
                                ? ItemValuation.sellNote(e.item()) | (ItemValuation.isWanted(e.item()) ? 16 : 0) : 0));
            }
            PacketDistributor.sendToPlayer(player,
                    new ShopCatalogPayload(chunk, start == 0, end == catalog.size(), open, BulkDiscount.encode()));
        }
    }

    /** Hover details for one kind of a variant family, by list key. */
    public static void sendKindExplorer(ServerPlayer player, Item item, String key) {
        ItemStack stack = net.torletra.valuation.Variants.template(item, key);
        // A key without a template falls back to the item's general Explorer page.
        if (stack.isEmpty()) { sendExplorer(player, item); return; }
        List<String> lines = new ArrayList<>();
        lines.add("kind: " + key);
        // Where THIS exact kind comes from.
        String how = net.torletra.valuation.Variants.how(item, key);
        if (!how.isEmpty()) lines.add("source: " + how);
        // Counts every registered kind that belongs to the same item.
        lines.add("one of " + net.torletra.valuation.Variants.all().stream()
                .filter(v -> v.item() == item).count() + " kinds of "
                + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item)
                + ", each priced by its own recipe");
        List<ExplorerPayload.Part> parts = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : net.torletra.valuation.Variants.parts(item, key).entrySet())
            parts.add(new ExplorerPayload.Part(e.getKey(), e.getValue(),
                    ItemValuation.buyPrice(e.getKey()), ItemValuation.sellPrice(e.getKey())));
        // Without recipe parts, the page sends 0 for makes and an empty recipe kind.
        PacketDistributor.sendToPlayer(player, new ExplorerPayload(item,
                ItemValuation.kindBuyPrice(item, key), ItemValuation.kindSellPrice(item, key),
                lines, parts, parts.isEmpty() ? 0 : net.torletra.valuation.Variants.makes(item, key),
                parts.isEmpty() ? "" : "recipe", List.of(), stack));
    }

    /** Build this item's shop Explorer page and send it. */
    public static void sendExplorer(ServerPlayer player, Item item) {
        ItemValuation.Explorer ex = ItemValuation.explorer(item);
        List<ExplorerPayload.Part> parts = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : ex.parts().entrySet())
            parts.add(new ExplorerPayload.Part(e.getKey(), e.getValue(),
                    ItemValuation.buyPrice(e.getKey()), ItemValuation.sellPrice(e.getKey())));
        List<ExplorerPayload.Part> used = new ArrayList<>();
        for (Item u : ex.usedIn())
            used.add(new ExplorerPayload.Part(u, 0, ItemValuation.buyPrice(u), ItemValuation.sellPrice(u)));
        List<String> lines = new ArrayList<>(ex.lines());
        double ch = net.torletra.valuation.PriceReport.updateChange(item);
        // A change of exactly 1.0 means the last update did not move this price, so no line is
        // added.
        if (ch != 1.0)
            lines.add(String.format(java.util.Locale.ROOT, "last price update: x%.2f (%s)",
                    ch, net.torletra.valuation.PriceReport.updateWhen()));
        PacketDistributor.sendToPlayer(player, new ExplorerPayload(item,
                ItemValuation.buyPrice(item), ItemValuation.sellPrice(item), lines, parts, ex.makes(),
                ex.recipeKind(), used));
    }

    /** Buy everything one craft needs that the player doesn't already hold — the <em>Buy
        ingredients</em> button on the Explorer. */
    public static void buyIngredients(ServerPlayer player, Item item) {
        Map<Item, Integer> need = ItemValuation.ingredientsFor(item);
        Component name = new ItemStack(item).getHoverName();
        // null means there is no recipe to buy for.
        if (need == null) {
            fail(player, Component.translatable("torletra.msg.no_recipe", name));
            return;
        }
        // What exactly is missing, and what all of it costs.
        Map<Item, Integer> missing = new LinkedHashMap<>();
        long total = 0;
        List<Component> notForSale = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : need.entrySet()) {
            int have = 0;
            // Only the main inventory slots count as already held. Armour and offhand are not
            // checked.
            for (ItemStack s : player.getInventory().items) if (s.is(e.getKey())) have += s.getCount();
            int buy = e.getValue() - have;
            if (buy <= 0) continue;
            long unit = ItemValuation.buyPrice(e.getKey());
            // One ingredient the shop does not sell refuses the whole basket. All such ingredients
            // are named after the loop.
            if (unit <= 0) { notForSale.add(new ItemStack(e.getKey()).getHoverName()); continue; }
            missing.put(e.getKey(), buy);
            total += Money.times(unit, buy);
        }
        if (!notForSale.isEmpty()) {
            fail(player, Component.translatable("torletra.msg.ingredients_not_for_sale",
                    ComponentUtils.formatList(notForSale, Component.literal(", "))));
            return;
        }
        if (missing.isEmpty()) {
            player.displayClientMessage(Component.translatable("torletra.msg.ingredients_have", name)
                    .withStyle(ChatFormatting.GREEN), true);
            return;
        }
        // This compares the plain unit-price sum before anything is bought.
        if (total > WalletManager.getBalance(player)) {
            fail(player, Component.translatable("torletra.msg.insufficient_funds",
                    Money.format(total), Money.format(WalletManager.getBalance(player))));
            player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.7f, 1.0f);
            return;
        }
        // The whole basket has to fit before anything is spent.
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : missing.entrySet()) stacks.add(new ItemStack(e.getKey(), e.getValue()));
        if (!CoinMath.canFitAll(player.getInventory(), stacks)) {
            fail(player, Component.translatable("torletra.msg.inventory_full"));
            return;
        }
        // The message uses the balance difference, so it reports what was actually charged.
        long before = WalletManager.getBalance(player);
        // Each purchase re-checks price, money and room on its own, and can still refuse or clamp
        // to 36 stacks.
        for (Map.Entry<Item, Integer> e : missing.entrySet()) purchase(player, e.getKey(), e.getValue());
        player.displayClientMessage(Component.translatable("torletra.msg.ingredients_bought",
                name, Money.format(before - WalletManager.getBalance(player))).withStyle(ChatFormatting.GREEN), true);
    }

    /** Buy up to {@code requested} of an item. The server re-checks price, money and inventory. */
    public static void purchase(ServerPlayer player, Item item, int requested) {
        purchase(player, item, requested, "");
    }

    public static void purchase(ServerPlayer player, Item item, int requested, String variant) {
        if (Boolean.getBoolean("torletra.clientSmokeTest"))
            TorleTra.LOGGER.info("QB-SMOKE purchase {} x{} {}", item, requested, variant);
        // A variant is the exact item to hand over: an enchanted book, or a kind of a family
        // ("@" + its list key). Without one the plain item.
        boolean kind = variant != null && variant.startsWith("@");
        boolean book = !kind && variant != null && !variant.isEmpty();
        ItemStack template = kind
                ? net.torletra.valuation.Variants.template(item, variant.substring(1))
                : book ? net.torletra.valuation.EnchantedBooks.stack(player.server.registryAccess(), variant)
                       : new ItemStack(item);
        long unit = kind ? ItemValuation.kindBuyPrice(item, variant.substring(1))
                : book ? ItemValuation.bookBuyPrice(variant) : ItemValuation.buyPrice(item);
        // A family's parent line (no list key) is browse-only and cannot be bought as such.
        if (!kind && !book && net.torletra.valuation.Variants.isVariantItem(item)) unit = -1;
        if (unit <= 0 || template.isEmpty()) {
            fail(player, Component.translatable("torletra.msg.not_for_sale"));
            return;
        }
        int maxStack = template.getMaxStackSize();
        // A request of 0 or less buys one item. The most is 36 stacks, for example 2304 of an item
        // that stacks to 64.
        int quantity = Math.max(1, Math.min(requested, maxStack * MAX_PURCHASE_STACKS));

        // Build the exact stacks up front so an oversized request is rejected before money moves.
        List<ItemStack> stacks = new ArrayList<>();
        // Example: 100 of an item that stacks to 64 becomes stacks of 64 and 36.
        for (int left = quantity; left > 0; left -= maxStack)
            stacks.add(template.copyWithCount(Math.min(maxStack, left)));

        // Bulk break: buying a lot of one item tapers the unit price (see BulkDiscount), except
        // for a plain item that is already a deal.
        double bulk = !book && !kind && ItemValuation.isDeal(item)
                ? 0.0 : BulkDiscount.fraction(quantity);
        // Both the money and the room checks run before the spend, so a refusal leaves the wallet
        // and the inventory untouched.
        long total = BulkDiscount.total(unit, quantity, bulk);
        if (total > WalletManager.getBalance(player)) {
            fail(player, Component.translatable("torletra.msg.insufficient_funds",
                    Money.format(total), Money.format(WalletManager.getBalance(player))));
            player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.7f, 1.0f);
            return;
        }
        if (!CoinMath.canFitAll(player.getInventory(), stacks)) {
            fail(player, Component.translatable("torletra.msg.inventory_full"));
            player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.7f, 1.0f);
            return;
        }

        WalletManager.reason("shop");
        // A failed spend returns silently, and none of the stats below are touched.
        if (!WalletManager.trySpend(player, total)) return;
        // Money paid to the shop leaves the economy.
        EconomyStats.get(player.server).destroyed("shop purchases", total);
        DailyLog.spent(player, total);
        net.torletra.valuation.PriceDynamics.traded(player.server, item, quantity);
        net.torletra.valuation.PlayerFeedback.record(player, item, quantity);
        net.torletra.social.ChallengeService.add(player, net.torletra.social.ChallengeService.Type.SPEND, total);
        Component name = stacks.get(0).getHoverName();
        for (ItemStack st : stacks) InventoryUtil.giveOrDrop(player, st);

        // The bulk percentage is shown with one decimal and a trailing ".0" removed: 0.125 shows
        // as "12.5" and 0.1 as "10".
        player.displayClientMessage(
                (bulk > 0
                        ? Component.translatable("torletra.msg.purchased_bulk",
                                quantity, name, Money.format(total),
                                String.format(java.util.Locale.ROOT, "%.1f", bulk * 100).replace(".0", ""))
                        : Component.translatable("torletra.msg.purchased", quantity, name, Money.format(total))
                ).withStyle(ChatFormatting.GREEN), true);
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /**
     * What the shop pays for one of <em>this exact stack</em> — the item, its wear, and any extra
     * value from its enchantments or contents. {@code -1} for a stack the shop will not take.
     */
    public static long sellValueOfOne(ItemStack stack) {
        return sellValueOfOne(stack, registries(), 0);
    }

    /** The running server's registries, or null when there is no server. */
    static net.minecraft.core.HolderLookup.Provider registries() {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.registryAccess();
    }

    /**
     * Returns cents, or -1 for a stack the shop refuses. Callers treat anything at or below 0 as
     * unsellable. depth goes to the contents premium, and contents themselves are priced with
     * depth 1.
     */
    public static long sellValueOfOne(ItemStack stack, net.minecraft.core.HolderLookup.Provider registries, int depth) {
        if (stack.isEmpty()) return -1;
        // Owned gear is never priced here.
        if (net.torletra.ownership.OwnershipService.owner(stack) != null) return -1;
        // A pouch holding coins is money, not something to sell.
        if (CoinPouchItem.contents(stack) > 0) return -1;
        // Storage that has been used is not sold.
        if (usedHiddenStorage(stack)) return -1;
        // An enchanted book with enchantment value is priced as a book only. No wear discount,
        // contents premium or upper bound is applied to it.
        if (stack.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)
                && net.torletra.valuation.EnchantedBooks.value(stack) > 0)
            return ItemValuation.bookSellPrice(stack);
        long unit = ItemValuation.sellPrice(stack.getItem());
        String listing = ItemValuation.listingOf(stack);
        // A family kind ("@" + list key) is priced by its own kind price instead of the item's.
        if (listing.startsWith("@")) unit = ItemValuation.kindSellPrice(stack.getItem(), listing.substring(1));
        if (unit <= 0) return -1;
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0) {
            // Wear is measured from the damage a fresh stack of this item already has.
            int fresh = Math.max(0, new ItemStack(stack.getItem()).getDamageValue());
            // This guards the division. If a fresh stack already sits at or past max damage, no
            // wear discount is applied.
            if (fresh < stack.getMaxDamage()) {
                // Worked example: fresh damage 0, max damage 250 and damage 100 leave 0.6, so 1000
                // cents becomes 600. Damage at or past the maximum floors the value to 0, which is
                // refused below.
                double left = 1.0
                        - (double) Math.max(0, stack.getDamageValue() - fresh) / (stack.getMaxDamage() - fresh);
                unit = (long) Math.floor(unit * Math.max(0.0, left));
            }
        }
        if (unit <= 0) return -1;
        // A premium that overflows makes the stack unsellable.
        long extra;
        try { extra = net.torletra.wallet.StackValue.extraSellCents(stack, registries, depth); }
        catch (ArithmeticException overflow) { return -1; }
        // A negative premium refuses the stack. The sum below is capped at 64 times MAX_ITEM_PRICE
        // in cents.
        if (extra < 0) return -1;
        // And the total is bounded.
        return Math.min(unit + extra, net.torletra.config.TorleTraConfig.cents(net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE) * 64);
    }

    /** A single container that will not sell may sell once its unsellable contents are handed
        to the player. Nothing moves unless the container, holding only what the shop will take,
        then has a sell value.
        @return the stack left to price, or null if nothing is worth taking out */
    static ItemStack takeOutUnsellable(ServerPlayer player, ItemStack container) {
        net.minecraft.core.HolderLookup.Provider reg = registries();
        List<ItemStack> inside = net.torletra.wallet.StackValue.editableContents(container, reg);
        if (inside == null || inside.isEmpty()) return null;
        List<ItemStack> keep = new ArrayList<>(), out = new ArrayList<>();
        // Contents are priced at depth 1. Anything with a value stays in, and everything else is
        // set aside.
        for (ItemStack s : inside) (sellValueOfOne(s, reg, 1) > 0 ? keep : out).add(s);
        // Only the unsellable has to come out.
        if (out.isEmpty()) return null;
        // The trial holds only the sellable contents. Nothing is handed out until the trial has a
        // sell value of its own.
        ItemStack trial = net.torletra.wallet.StackValue.withContents(container, keep, reg);
        if (sellValueOfOne(trial) <= 0) return null;   // emptying it is NOT enough - decline, touch nothing
        for (ItemStack s : out) InventoryUtil.giveOrDrop(player, s);
        player.sendSystemMessage(Component.translatable("torletra.msg.sell_took_out",
                out.size(), container.getHoverName()).withStyle(ChatFormatting.GRAY));
        // The caller must put the returned stack into the slot. This method only hands out the
        // removed contents.
        return trial;
    }

    /**
     * Sell the sellable contents of every container of {@code item} in the inventory. The
     * containers and anything unsellable stay where they are; the sale stops at the daily cap and
     * the wallet's room.
     *
     * @return what came in, summed.
     */
    public static long sellContents(ServerPlayer player, Item item, String variant) {
        if (!net.torletra.config.TorleTraConfig.SELLING_ENABLED.get()) {
            fail(player, Component.translatable("torletra.msg.selling_disabled"));
            return 0;
        }
        net.minecraft.core.HolderLookup.Provider reg = registries();
        Inventory inv = player.getInventory();
        // The cap and the wallet room are read once. The loop measures both against the running
        // payout before fatigue.
        long capLeft = sellCapLeft(player);
        long walletRoom = WalletManager.roomLeft(player);
        if (capLeft <= 0) {
            fail(player, Component.translatable("torletra.msg.sell_cap_reached",
                    Money.format(net.torletra.config.TorleTraConfig.cents(
                            net.torletra.config.TorleTraConfig.SELL_DAILY_CAP))));
            return 0;
        }
        long payout = 0;
        boolean limited = false;
        Map<Item, Integer> counts = new LinkedHashMap<>();
        Map<Item, Long> paid = new LinkedHashMap<>();
        List<ItemStack> taken = new ArrayList<>();
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack box = inv.getItem(slot);
            // Only single containers are emptied, and a stack of several is skipped.
            if (box.isEmpty() || !box.is(item) || box.getCount() != 1) continue;
            if (net.torletra.ownership.OwnershipService.owner(box) != null) continue; // owned containers are skipped
            if (variant != null && !variant.isEmpty() && !variant.equals(ItemValuation.listingOf(box))) continue;
            List<ItemStack> inside = net.torletra.wallet.StackValue.editableContents(box, reg);
            if (inside == null || inside.isEmpty()) continue;     // nothing to take out
            // Price each stack inside; what will not sell stays in the container.
            List<ItemStack> keep = new ArrayList<>();
            for (ItemStack s : inside) {
                // Owned and sell-locked contents stay in the container.
                long each = (net.torletra.ownership.OwnershipService.owner(s) != null
                        || net.torletra.wallet.SellMarks.locked(player, s.getItem())) ? -1
                        : sellValueOfOne(s, reg, 1);
                long capRoom = capLeft - payout;
                // A sellable stack stopped by the cap sets limited, so the failure message names
                // the cap.
                if (each <= 0 || capRoom <= 0) { if (each > 0) limited = true; keep.add(s); continue; }
                int n = s.getCount();
                // This rounds up like the single-item sale. With 150 cents of cap left at 100
                // each, 2 units are allowed, and the cap can be passed by less than one unit's
                // price.
                long byCap = (capRoom + each - 1) / each;
                // This is floor division, so the wallet's room is never exceeded. With 250 cents
                // of room at 100 each, 2 units fit.
                long byWallet = (walletRoom - payout) / each;
                if (byCap < n) { n = (int) byCap; limited = true; }
                if (byWallet < n) { n = (int) byWallet; limited = true; }
                // As in sell(), n is 0 only when the wallet has no room for one unit. The stack
                // then stays in the container.
                if (n <= 0) { keep.add(s); continue; }
                taken.add(s.copyWithCount(n));
                // A partly sold stack leaves its remainder in the container.
                if (n < s.getCount()) keep.add(s.copyWithCount(s.getCount() - n));
                payout += each * n;
                counts.merge(s.getItem(), n, Integer::sum);
                paid.merge(s.getItem(), each * n, Long::sum);
            }
            if (keep.size() != inside.size() || !taken.isEmpty())
                inv.setItem(slot, net.torletra.wallet.StackValue.withContents(box, keep, reg));
        }
        Component name = new ItemStack(item).getHoverName();
        if (payout <= 0) {
            fail(player, Component.translatable(limited
                    ? "torletra.msg.sell_cap_reached" : "torletra.msg.sell_contents_none",
                    limited ? Money.format(net.torletra.config.TorleTraConfig.cents(net.torletra.config.TorleTraConfig.SELL_DAILY_CAP))
                            : name));
            return 0;
        }
        // Fatigue is applied per item kind after the loop, and each paid entry is replaced by its
        // fatigued value. The deposit and the cap charge use these values.
        long total = 0;
        for (var e : paid.entrySet()) {
            long after = fatigue(player, e.getKey(), counts.get(e.getKey()), e.getValue());
            e.setValue(after);
            total += after;
        }
        WalletManager.reason("sold to shop");
        WalletManager.deposit(player, total);
        recordSale(player, total);
        // The undo record gets the counts and the stacks taken, with paid already reduced by
        // fatigue.
        SaleUndo.recordFinal(player, counts, paid, taken, total);
        player.containerMenu.broadcastChanges();
        int sold = counts.values().stream().mapToInt(Integer::intValue).sum();
        player.displayClientMessage(Component.translatable("torletra.msg.sold_contents",
                sold, name, Money.format(total)).withStyle(ChatFormatting.GREEN), true);
        if (limited) player.sendSystemMessage(Component.translatable("torletra.msg.sell_cap_partial",
                sold, Money.format(net.torletra.config.TorleTraConfig.cents(net.torletra.config.TorleTraConfig.SELL_DAILY_CAP))).withStyle(ChatFormatting.GRAY));
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 0.9f);
        return total;
    }

    /** Whether a storage item that may only be sold unused carries any component changes. */
    public static boolean usedHiddenStorage(ItemStack stack) {
        try {
            // Any component change at all counts as use, a rename included. An error while
            // checking reads as unused.
            return stack.is(net.torletra.registry.ModTags.SELL_ONLY_UNUSED)
                    && !stack.getComponentsPatch().isEmpty();
        } catch (Throwable t) { return false; }
    }

    /** Why a stack answered -1, for the decline message — never used for the pricing. */
    public static String whyNotSold(ItemStack stack) {
        // sell() matches these strings: "used backpack" exactly, and "holds " followed by an item
        // id that it parses back. Changing them changes which message the player gets.
        if (stack.isEmpty()) return "empty";
        if (net.torletra.ownership.OwnershipService.owner(stack) != null) return "owned";
        if (CoinPouchItem.contents(stack) > 0) return "pouch with money";
        if (usedHiddenStorage(stack)) return "used backpack";
        long unit = ItemValuation.sellPrice(stack.getItem());
        String listing = ItemValuation.listingOf(stack);
        if (listing.startsWith("@")) unit = ItemValuation.kindSellPrice(stack.getItem(), listing.substring(1));
        if (unit <= 0) return "no sell price";
        // "Worn out" is reported only when a fresh stack is below max damage, the same guard the
        // wear discount uses.
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0
                && stack.getDamageValue() >= stack.getMaxDamage()
                && new ItemStack(stack.getItem()).getDamageValue() < stack.getMaxDamage()) return "worn out";
        List<ItemStack> inside = net.torletra.wallet.StackValue.contents(stack, registries());
        if (!inside.isEmpty()) {
            // Name the first stack inside that the shop will not buy.
            for (ItemStack s : inside)
                if (sellValueOfOne(s) <= 0)
                    return "holds " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem());
            return "contents";
        }
        return "fluid or enchantment";
    }

    /** Whether the stack holds coins or other items. */
    public static boolean hasContents(ItemStack stack) {
        if (CoinPouchItem.contents(stack) > 0) return true;
        return !net.torletra.wallet.StackValue.contents(stack, registries()).isEmpty();
    }

    /** What the whole stack fetches: one item's value times the count, or -1 if it will not sell. */
    public static long sellValueOfStack(ItemStack stack) {
        long one = sellValueOfOne(stack);
        return one <= 0 ? -1 : net.torletra.util.Money.times(one, stack.getCount());
    }

    /** Sell up to {@code max} of {@code item}, optionally only the precise {@code slot}
     *  (clicked-slot selling); {@code slot < 0} sells them anywhere. The current price table
     *  decides the sell price, not a caller-supplied amount. */
    public static long sell(ServerPlayer player, Item item, int max, int onlySlot) {
        return sell(player, item, max, onlySlot, "");
    }

    /** Sell up to {@code max} of {@code item} whose listing matches {@code variant}; an empty
     *  variant sells any. A slot-pinned sale includes renamed stacks. */
    public static long sell(ServerPlayer player, Item item, int max, int onlySlot, String variant) {
        return sell(player, item, max, onlySlot, variant, onlySlot >= 0);
    }

    /** Renamed stacks are kept out of bulk sales unless the caller includes them. */
    public static boolean isProtected(ItemStack stack) {
        // A failure while reading components counts as not renamed.
        try { return stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME); }
        catch (Throwable t) { return false; }
    }

    public static long sell(ServerPlayer player, Item item, int max, int onlySlot,
                                   String variant, boolean includeProtected) {
        return sell(player, item, max, onlySlot, variant, includeProtected, false);
    }

    /** @param includeOwned whether the player's own owned stacks may be sold; otherwise they are
     * kept and counted in a message. Stacks owned by somebody else are never sold. */
    public static long sell(ServerPlayer player, Item item, int max, int onlySlot,
                                   String variant, boolean includeProtected, boolean includeOwned) {
        if (!net.torletra.config.TorleTraConfig.SELLING_ENABLED.get()) {
            fail(player, Component.translatable("torletra.msg.selling_disabled"));
            return 0;
        }
        Inventory inv = player.getInventory();
        long walletRoom = WalletManager.roomLeft(player);
        long capLeft = sellCapLeft(player);
        if (capLeft <= 0) {
            fail(player, Component.translatable("torletra.msg.sell_cap_reached",
                    Money.format(net.torletra.config.TorleTraConfig.cents(net.torletra.config.TorleTraConfig.SELL_DAILY_CAP))));
            return 0;
        }
        if (walletRoom <= 0) {
            fail(player, Component.translatable("torletra.msg.wallet_full"));
            return 0;
        }
        boolean stoppedByCap = false, stoppedByWallet = false;
        long payout = 0;
        // A max of 0 or less still sells one.
        int sold = 0, remaining = Math.max(1, max);
        Component name = new ItemStack(item).getHoverName();
        if (net.torletra.wallet.SellMarks.locked(player, item)) {
            fail(player, Component.translatable("torletra.msg.sell_locked", name));
            return 0;
        }
        // Stacks kept back, counted for the messages, and the first reason a stack was refused.
        int skippedProtected = 0, skippedOwned = 0;
        String blockedBy = null;
        // What was taken, so the sale can be undone.
        List<ItemStack> taken = new ArrayList<>();

        // Either the pinned slot, or every main slot plus the offhand.
        List<Integer> slots = new ArrayList<>();
        if (onlySlot >= 0) slots.add(onlySlot);
        else {
            // List.sort is stable, so slots keep their order inside each group.
            for (int i = 0; i < inv.items.size(); i++) slots.add(i);
            slots.add(Inventory.SLOT_OFFHAND);
            // Owned and renamed stacks go last, so ordinary stacks are sold first.
            slots.sort(java.util.Comparator.comparingInt((Integer sl) ->
                    net.torletra.ownership.OwnershipService.owner(inv.getItem(sl)) != null ? 2
                            : isProtected(inv.getItem(sl)) ? 1 : 0));
        }
        for (int slot : slots) {
            if (remaining <= 0) break;
            ItemStack stack = inv.getItem(slot);
            if (stack.isEmpty() || !stack.is(item)) continue;
            if (variant != null && !variant.isEmpty() && !variant.equals(ItemValuation.listingOf(stack))) continue;
            // Another player's gear is never sold; your own only when asked for.
            net.torletra.component.OwnerData od = net.torletra.ownership.OwnershipService.owner(stack);
            boolean mine = od != null && od.isOwner(player.getUUID());
            // Another player's gear is skipped and not counted in any message.
            if (od != null && !mine) continue;
            if (mine && !includeOwned) {
                skippedOwned += stack.getCount();
                continue;
            }
            // Your own gear is priced without its owner tag.
            long each;
            if (mine) {
                ItemStack plain = stack.copyWithCount(1);
                plain.remove(net.torletra.registry.ModDataComponents.OWNER.get());
                // A single-item copy is priced, so the real stack keeps its owner tag.
                each = sellValueOfOne(plain);
            } else {
                each = sellValueOfOne(stack);
            }
            // Only single stacks that are not owned, and not kept back as renamed, have their
            // contents taken out.
            if (each <= 0 && !mine && stack.getCount() == 1 && (includeProtected || !isProtected(stack))) {
                // A single container may sell once its unsellable contents are taken out.
                ItemStack opened = takeOutUnsellable(player, stack);
                if (opened != null) { inv.setItem(slot, opened); stack = opened; each = sellValueOfOne(stack); }
            }
            if (each <= 0) {
                // Only the first refusal is remembered. It picks the message when nothing sells.
                if (blockedBy == null) blockedBy = whyNotSold(stack);
                continue;
            }
            if (!includeProtected && isProtected(stack)) {   // a bulk sale keeps customNamed stacks; a manual sell still moves them
                skippedProtected += stack.getCount();
                continue;
            }
            int n = Math.min(remaining, stack.getCount());
            // Stop at whichever is tighter: the daily cap or the wallet's room.
            long capRoom = capLeft - payout;
            // capLeft was positive at the start, so this can only trigger after earlier slots used
            // up the cap.
            if (capRoom <= 0) { stoppedByCap = true; break; }
            // This is ceiling division, so the last unit may carry the payout past the cap. With
            // 150 cents of cap left at 100 cents each, 2 units sell for 200.
            long byCap = (capRoom + each - 1) / each;       // whole units that fit under the daily cap
            if (byCap < n) { n = (int) byCap; stoppedByCap = true; }
            long byWallet = (walletRoom - payout) / each;   // whole units that fit in the wallet
            if (byWallet < n) { n = (int) byWallet; stoppedByWallet = true; }
            // byCap is at least 1 whenever capRoom is positive, so n reaches 0 only when the
            // wallet cannot take one more unit. That ends the whole sale.
            if (n <= 0) break;
            taken.add(stack.copyWithCount(n));
            // shrink edits the inventory stack in place, and taken keeps a copy for undo.
            stack.shrink(n);
            payout += each * n;
            sold += n;
            remaining -= n;
        }
        if (skippedOwned > 0)
            player.sendSystemMessage(Component.translatable("torletra.msg.sell_owned_kept", skippedOwned, name)
                    .withStyle(ChatFormatting.GRAY));
        if (skippedProtected > 0)
            player.sendSystemMessage(Component.translatable("torletra.msg.sell_protected", skippedProtected, name)
                    .withStyle(ChatFormatting.GRAY));
        // When nothing sold, the message priority is wallet, then cap, then kept owned stacks,
        // then kept renamed stacks, then the refusal reason.
        if (sold == 0) {
            if (stoppedByWallet) fail(player, Component.translatable("torletra.msg.sell_wallet_room",
                    name, Money.format(walletRoom)));
            else if (stoppedByCap) fail(player, Component.translatable("torletra.msg.sell_cap_reached",
                    Money.format(net.torletra.config.TorleTraConfig.cents(net.torletra.config.TorleTraConfig.SELL_DAILY_CAP))));
            else if (skippedOwned > 0) { /* kept deliberately — not "cannot sell" */ }
            else if (skippedProtected > 0) { /* kept to sell later */ }
            else {
                // The reason the first stack was refused picks the message.
                if ("used backpack".equals(blockedBy))
                    fail(player, Component.translatable("torletra.msg.sell_used_backpack", name));
                else if (blockedBy != null && blockedBy.startsWith("holds ")) {
                    // Name the item inside that blocks the sale.
                    Item inside = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                            net.minecraft.resources.ResourceLocation.parse(blockedBy.substring(6)));
                    fail(player, Component.translatable("torletra.msg.sell_holds_unsellable",
                            name, new ItemStack(inside).getHoverName()));
                }
                else fail(player, Component.translatable(ItemValuation.sellPrice(item) <= 0
                        && item != Items.ENCHANTED_BOOK ? "torletra.msg.cannot_sell"
                        : "torletra.msg.nothing_to_sell", name));
            }
            return 0;
        }
        // These notices appear only when the request was not fully met.
        if (stoppedByCap && remaining > 0)
            player.sendSystemMessage(Component.translatable("torletra.msg.sell_cap_partial", sold,
                    Money.format(net.torletra.config.TorleTraConfig.cents(net.torletra.config.TorleTraConfig.SELL_DAILY_CAP)))
                    .withStyle(ChatFormatting.GRAY));
        else if (stoppedByWallet && remaining > 0)
            player.sendSystemMessage(Component.translatable("torletra.msg.wallet_full")
                    .withStyle(ChatFormatting.GRAY));
        // Diminishing returns: selling a lot of one item in a day lowers the payout.
        long full = payout;
        // Fatigue treats this whole call as one batch. The cap was measured against the unfatigued
        // payout, but the deposit and recordSale below use the fatigued amount.
        payout = fatigue(player, item, sold, payout);
        if (payout < full)
            player.sendSystemMessage(Component.translatable("torletra.msg.sell_fatigue",
                    name, Money.format(full - payout)).withStyle(ChatFormatting.GRAY));
        WalletManager.reason("sold to shop");
        WalletManager.deposit(player, payout);
        recordSale(player, payout);
        // The undo record gets the payout after fatigue.
        SaleUndo.sold(player, item, taken, sold, payout);
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.translatable("torletra.msg.sold",
                sold, name, Money.format(payout)).withStyle(ChatFormatting.GREEN), true);
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 0.9f);
        return payout;
    }
    // ── Diminishing returns ─────────────────────────────────────────────────────────────────────
    // Per player and item, the units sold today; reset when the day changes.

    private static final java.util.Map<java.util.UUID, java.util.Map<Item, Integer>> SOLD_TODAY = new java.util.HashMap<>();
    private static long soldDay = -1;

    /** The payout for {@code sold} more of this item after today's fatigue threshold is applied.
        Adds them to today's tally. */
    public static synchronized long fatigue(ServerPlayer player, Item item, int sold, long payout) {
        int t = net.torletra.config.TorleTraConfig.SELL_FATIGUE_ITEMS.get();
        // A threshold of 0 or less turns fatigue off, and then nothing is added to today's tally
        // either.
        if (t <= 0 || sold <= 0 || payout <= 0) return payout;
        long today = PlayerEconomy.today();
        // One map holds every player's tally and is wiped by the first call on a new day. It lives
        // only in memory, so a server restart also starts everyone afresh.
        if (today != soldDay) { SOLD_TODAY.clear(); soldDay = today; }
        java.util.Map<Item, Integer> m = SOLD_TODAY.computeIfAbsent(player.getUUID(), k -> new java.util.HashMap<>());
        int a = m.getOrDefault(item, 0), b = a + sold;
        m.put(item, b);
        if (b <= t) return payout;
        // Units up to the threshold pay in full; past it the rate falls off logarithmically.
        double fullUnits = Math.max(0, Math.min(b, t) - Math.min(a, t));
        // The tail is the integral of t/x from max(a, t) to max(b, t), so past the threshold each
        // unit pays t divided by how many of the item have been sold today. With t = 64, a = 0 and
        // 128 sold: 64 full units plus 64 * ln 2 ≈ 44.4, so this batch pays 108.4 / 128 ≈ 85% of
        // its full value.
        double tailUnits = t * Math.log((double) Math.max(b, t) / Math.max(a, t));
        // Clamped to the full payout and floored to whole cents. A second batch of 64 after those
        // 128 pays 64 * ln(192 / 128) / 64 = ln 1.5 ≈ 41%.
        return Math.max(0, (long) Math.floor(payout * Math.min(1.0, (fullUnits + tailUnits) / sold)));
    }

    /** What is left of today's selling allowance; {@code Long.MAX_VALUE} when there is no cap. */
    public static long sellCapLeft(ServerPlayer player) {
        long cap = net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.SELL_DAILY_CAP);
        // A cap of 0 or less means there is no limit.
        if (cap <= 0) return Long.MAX_VALUE;
        PlayerEconomy e = WalletManager.economy(player);
        // A tally from an earlier day counts as 0.
        long sold = e.sellDay() == PlayerEconomy.today() ? e.soldToday() : 0;
        return Math.max(0, cap - sold);
    }

    /** Take an undone sale off today's tallies. */
    static synchronized void unrecordSale(ServerPlayer player, long cents, Map<Item, Integer> counts) {
        PlayerEconomy e = WalletManager.economy(player);
        // A sale from an earlier day leaves the stored tally alone. Today's tally never goes below
        // 0.
        if (e.sellDay() == PlayerEconomy.today()) {
            WalletManager.setEconomy(player, e.withSold(e.sellDay(), Math.max(0, e.soldToday() - cents)));
        }
        var day = SOLD_TODAY.get(player.getUUID());
        // Only items already in today's fatigue tally are lowered, and never below 0.
        if (day != null) counts.forEach((item, n) -> day.computeIfPresent(item, (k, v) -> Math.max(0, v - n)));
        WalletManager.sync(player);   // sync so the client sees the raised cap now
    }

    /** Sell every item on the player's junk list in one action, with one receipt for the lot.
        Returns what came in. */
    public static long sellJunk(ServerPlayer player) {
        List<Item> junk = net.torletra.wallet.SellMarks.junk(player);
        if (junk.isEmpty()) { fail(player, Component.translatable("torletra.msg.junk_empty")); return 0; }
        // The batch is closed in finally even if a sale throws, and one undo offer covers the
        // whole lot.
        SaleUndo.beginBatch(player);
        // One receipt for the whole list, not one per item.
        long total = 0;
        int kinds = 0;
        try {
            for (Item item : junk) {
                boolean has = false;
                // Items not held are skipped, so sell() does not report a failure for each of
                // them.
                for (ItemStack st : player.getInventory().items) if (st.is(item)) has = true;
                if (!has && !player.getOffhandItem().is(item)) continue;
                // Protected stacks are kept: a standing order never sells a renamed stack.
                long got = sell(player, item, Integer.MAX_VALUE, -1, "", false);
                if (got > 0) { total += got; kinds++; }
            }
        } finally { SaleUndo.endBatch(player); }
        if (total > 0) {
            player.sendSystemMessage(Component.translatable("torletra.msg.junk_sold", kinds, Money.format(total))
                    .withStyle(ChatFormatting.GREEN));
            SaleUndo.offerBatch(player);
        } else
            fail(player, Component.translatable("torletra.msg.junk_none"));
        return total;
    }

    /** Charge one sale against today's cap. */
    public static void recordSale(ServerPlayer player, long cents) {
        PlayerEconomy e = WalletManager.economy(player);
        long today = PlayerEconomy.today();
        // A stale day restarts the tally from this sale.
        long sold = e.sellDay() == today ? e.soldToday() : 0;
        WalletManager.setEconomy(player, e.withSold(today, sold + cents));
        WalletManager.sync(player);   // sync so the client sees the new cap now
    }

    /** Sell whatever is in the main hand, returning what was paid. */
    public static long sellHeld(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            fail(player, Component.translatable("torletra.msg.hold_something"));
            return 0;
        }
        // Passing the selected slot pins the sale to that slot, which also includes a renamed
        // stack.
        return sell(player, held.getItem(), held.getCount(), player.getInventory().selected);
    }

    // === Info ===

    /** Send everything the info / balance screen needs — one packet. */
    public static void sendInfo(ServerPlayer player, boolean open) {
        ItemStack held = player.getMainHandItem();
        net.torletra.component.OwnerData heldOwner = net.torletra.ownership.OwnershipService.owner(held);
        net.minecraft.world.level.ChunkPos chunk = player.chunkPosition();
        net.torletra.component.OwnerData claim = net.torletra.claims.ClaimData.get(player.server)
                .owner(net.torletra.claims.ClaimService.dim(player.level()), chunk);
        // The player's own land account, if any.
        net.torletra.wallet.AccountData.Account land = net.torletra.land.LandService.landByKey(player.server,
                net.torletra.land.LandService.playerKey(player.getUUID()));
        long landBalance = land == null ? 0 : land.balance;
        long landRent = land == null ? 0 : net.torletra.land.LandService.dailyRent(player.server, land);
        int landChunks = land == null ? 0 : net.torletra.land.ClaimLedger.get(player.server).countFor(land.landKey);
        // Grace days left for a land account in debt; -1 when it is not in debt.
        int grace = land == null || land.balance >= 0 ? -1
                : (int) net.torletra.land.LandService.graceDaysLeft(land);
        // Show the guide once, the first time the screen is actually opened.
        boolean showGuide = false;
        // The guide is marked seen only when the screen is opened, not on a data refresh.
        if (open) {
            net.torletra.wallet.PlayerEconomy eco = WalletManager.economy(player);
            if (!eco.guideSeen()) {
                showGuide = true;
                WalletManager.setEconomy(player, eco.withGuideSeen());
            }
        }
        PacketDistributor.sendToPlayer(player, new BankInfoPayload(
                open, WalletManager.getBalance(player),
                net.torletra.ownership.OwnershipService.protectCost(held),
                heldOwner == null ? "" : heldOwner.name(),
                heldOwner != null && heldOwner.isOwner(player.getUUID()),
                chunk.x, chunk.z,
                claim == null ? "" : claim.name(),
                claim != null && claim.isOwner(player.getUUID()),
                net.torletra.claims.ClaimService.nextClaimPrice(player),
                net.torletra.claims.ClaimService.unclaimRefund(),
                net.torletra.claims.ClaimData.get(player.server).countFor(player.getUUID()),
                net.torletra.config.TorleTraConfig.MAX_CLAIMS.get(),
                net.torletra.ownership.RecoveryData.get(player.server).count(player.getUUID()),
                sellValueOfStack(held),    // "Sell held" earns this whole stack
                net.torletra.wallet.WalletManager.activeName(player),
                landBalance, landRent, landChunks, grace, showGuide,
                // Accounts list + total personal budget.
                net.torletra.wallet.WalletManager.hud(player).accounts().ordinal(),
                accountLines(player), net.torletra.wallet.WalletManager.getPersonal(player),
                net.torletra.wallet.AccountData.get(player.server).invitesFor(player.getUUID()).stream()
                        .map(a -> a.name + "\t" + a.ownerName).toList()));
    }

    /** Compact account summaries for the client budget panel. Members ride along so the screen
     *  can show them. */
    private static List<BankInfoPayload.AccountLine> accountLines(ServerPlayer player) {
        List<BankInfoPayload.AccountLine> out = new ArrayList<>();
        for (net.torletra.wallet.AccountData.Account a :
                net.torletra.wallet.AccountData.get(player.server).accountsOf(player.getUUID())) {
            if (a.isLand()) continue;   // land accounts are not listed here
            out.add(new BankInfoPayload.AccountLine(a.name, a.balance, a.isOwner(player.getUUID()),
                    a.ownerName, new ArrayList<>(a.members.values())));
        }
        // Alphabetical, stable: the list must not reshuffle itself as balances move.
        out.sort(java.util.Comparator.comparing((BankInfoPayload.AccountLine l) -> l.name().toLowerCase(java.util.Locale.ROOT)));
        return out;
    }

    // === Helpers ===

    private static void fail(ServerPlayer player, Component msg) {
        // The message is shown on the action bar. It is copied so the caller's component is not
        // restyled.
        player.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), true);
        if (Boolean.getBoolean("torletra.clientSmokeTest"))
            TorleTra.LOGGER.info("QB-SMOKE told: {}", msg.getString());
    }
}
