/*
 * Registers the mod's chat commands with Brigadier when the server fires its command-registration
 * event, and turns each command into a call on the market, loan, schedule, challenge or price
 * services. Most executors pass the calling player plus parsed arguments to a service and turn its
 * boolean result into a command result of 1 or 0. The listing helpers read MarketData directly,
 * send a header and one chat line per entry, and return the entry count. Small shared helpers
 * build the recurring argument nodes and convert their values, throwing command syntax errors when
 * the source is not a player or an amount is not positive.
 */
package net.torletra.command;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.torletra.market.MarketData;
import net.torletra.market.MarketService;
import net.torletra.market.MarketView;
import net.torletra.social.ChallengeService;
import net.torletra.util.Money;
import net.torletra.valuation.PriceDynamics;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.LoanService;
import net.torletra.wallet.ScheduleService;

@EventBusSubscriber(modid = "torletra")
public final class MarketCommands {

    /**
     * Thrown by cents whenever a parsed amount is zero or negative, so no service ever receives a
     * non-positive money value from these commands.
     */
    private static final SimpleCommandExceptionType BAD_AMOUNT =
            new SimpleCommandExceptionType(Component.translatable("torletra.msg.bad_amount"));

    /**
     * The array position is the tab index passed to MarketView.open: "orders" is 0 and
     * "challenges" is 5, while a bare /market passes -1; reordering the array changes which tab
     * each subcommand opens.
     */
    private static final String[] TABS = {"orders", "auctions", "land", "loan", "leaders", "challenges"};

    /**
     * Static-only holder; never instantiated.
     */
    private MarketCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Every top-level command below is registered on this one dispatcher; the build context is
        // needed only for the item argument.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        CommandBuildContext build = event.getBuildContext();

        // Each TABS entry becomes a child literal of /market that opens its own tab.
        LiteralArgumentBuilder<CommandSourceStack> market = literal("market")
                .executes(ctx -> open(ctx, -1));
        for (int i = 0; i < TABS.length; i++) {
            // The loop counter changes, so a lambda cannot capture it; this per-iteration copy
            // gives each literal its own fixed index.
            int tab = i;
            market.then(literal(TABS[i]).executes(ctx -> open(ctx, tab)));
        }
        d.register(market);

        d.register(literal("orders").executes(ctx -> listOrders(me(ctx))));
        // The quantity is capped at 2304, which is 36 stacks of 64. Without the optional item
        // argument the order uses the item in the main hand. Omitting the fill count passes 0, and
        // MarketService decides what that means.
        d.register(literal("order")
                .then(literal("place")
                        .then(argument("qty", integer(1, 64 * 36)).then(money("price")
                                .executes(ctx -> MarketService.placeOrder(me(ctx),
                                        me(ctx).getMainHandItem().getItem(),
                                        getInteger(ctx, "qty"), cents(ctx, "price")) ? 1 : 0)
                                .then(argument("item", net.minecraft.commands.arguments.item.ItemArgument.item(build))
                                        .executes(ctx -> {
                                            // Only the Item type is kept, so any count or
                                            // component data in the typed item input is dropped.
                                            net.minecraft.world.item.Item item = ItemArgument.getItem(ctx, "item").getItem();
                                            return MarketService.placeOrder(me(ctx), item,
                                                    getInteger(ctx, "qty"), cents(ctx, "price")) ? 1 : 0;
                                        })))))
                .then(literal("fill")
                        .then(id().executes(ctx -> MarketService.fillOrder(me(ctx), id(ctx), 0) ? 1 : 0)
                                .then(argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> MarketService.fillOrder(me(ctx), id(ctx),
                                                getInteger(ctx, "count")) ? 1 : 0))))
                .then(literal("cancel")
                        .then(id().executes(ctx -> MarketService.cancelOrder(me(ctx), id(ctx)) ? 1 : 0))));

        d.register(literal("auctions").executes(ctx -> listAuctions(me(ctx))));
        // Auction duration is 1 to 720 hours. A bid without an amount passes 0 to
        // MarketService.bid instead of a parsed price.
        d.register(literal("auction")
                .then(literal("start")
                        .then(money("price").then(argument("hours", IntegerArgumentType.integer(1, 720))
                                .executes(ctx -> MarketService.startAuction(me(ctx),
                                        cents(ctx, "price"), getInteger(ctx, "hours")) ? 1 : 0))))
                .then(literal("bid")
                        .then(id().executes(ctx -> MarketService.bid(me(ctx), id(ctx), 0) ? 1 : 0)
                                .then(money("amount").executes(ctx -> MarketService.bid(me(ctx), id(ctx),
                                        cents(ctx, "amount")) ? 1 : 0))))
                .then(literal("cancel")
                        .then(id().executes(ctx -> MarketService.cancelAuction(me(ctx), id(ctx)) ? 1 : 0))));

        // Selling passes 0 as the day count, and renting passes 1 to 365, so
        // MarketService.listLand tells a sale from a lease by that third argument.
        d.register(literal("land")
                .then(literal("market").executes(ctx -> listLand(me(ctx))))
                .then(literal("sell").then(money("price")
                        .executes(ctx -> MarketService.listLand(me(ctx), cents(ctx, "price"), 0) ? 1 : 0)))
                .then(literal("rent").then(money("price").then(argument("days", IntegerArgumentType.integer(1, 365))
                        .executes(ctx -> MarketService.listLand(me(ctx), cents(ctx, "price"),
                                getInteger(ctx, "days")) ? 1 : 0))))
                .then(literal("unlist")
                        .executes(ctx -> MarketService.unlistLand(me(ctx), 0) ? 1 : 0))
                .then(literal("buy")
                        .then(id().executes(ctx -> MarketService.buyLand(me(ctx), id(ctx)) ? 1 : 0))));

        // A bare /loan only shows information and always reports success. Repay without an amount
        // passes 0 to LoanService.repay.
        d.register(literal("loan")
                .executes(ctx -> {
                    LoanService.info(me(ctx));
                    return 1;
                })
                .then(literal("take").then(money("amount")
                        .executes(ctx -> LoanService.take(me(ctx), cents(ctx, "amount")) ? 1 : 0)))
                .then(literal("repay")
                        .executes(ctx -> LoanService.repay(me(ctx), 0) ? 1 : 0)
                        .then(money("amount")
                                .executes(ctx -> LoanService.repay(me(ctx), cents(ctx, "amount")) ? 1 : 0))));

        // Account names are quoted-capable strings so names with spaces work. The note is
        // optional: the shorter path passes an empty string through schedule, and the greedy note
        // consumes the rest of the line. The remove id is a plain integer, unlike the long id()
        // nodes used elsewhere.
        d.register(literal("account")
                .then(literal("schedule")
                        .then(literal("list")
                                .then(account().executes(ctx -> {
                                    ScheduleService.list(me(ctx), getString(ctx, "account"));
                                    return 1;
                                })))
                        .then(literal("add")
                                .then(account().then(argument("player", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                c.getSource().getOnlinePlayerNames(), b))
                                        .then(money("amount").then(argument("days", IntegerArgumentType.integer(1, 365))
                                                .executes(ctx -> schedule(ctx, ""))
                                                .then(argument("note", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                                        .executes(ctx -> schedule(ctx,
                                                                getString(ctx, "note")))))))))
                        .then(literal("remove")
                                .then(account().then(argument("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> ScheduleService.remove(me(ctx),
                                                getString(ctx, "account"),
                                                getInteger(ctx, "id")) ? 1 : 0))))));

        // A bare /leaderboard shows RICHEST. Each Board constant adds a lowercase literal;
        // Locale.ROOT keeps the spelling stable under locales such as Turkish, where lowercasing
        // "I" differs.
        LiteralArgumentBuilder<CommandSourceStack> lb = literal("leaderboard")
                .executes(ctx -> board(ctx, ChallengeService.Board.RICHEST));
        for (ChallengeService.Board b : ChallengeService.Board.values()) {
            lb.then(literal(b.name().toLowerCase(Locale.ROOT)).executes(ctx -> board(ctx, b)));
        }
        d.register(lb);

        // Shows the caller's challenges and always reports success.
        d.register(literal("challenges").executes(ctx -> {
            ChallengeService.show(me(ctx));
            return 1;
        }));

        // Permission level 2 or higher is needed for the whole torletra tree.
        d.register(literal("torletra")
                .requires(src -> src.hasPermission(2))
                .then(literal("selftest").executes(ctx -> {
                    // Each self-test line is sent only to the caller, not broadcast to other
                    // operators.
                    for (Component line : SelfTest.run(ctx.getSource().getServer())) {
                        ctx.getSource().sendSuccess(() -> line, false);
                    }
                    return 1;
                }))
                .then(literal("demand").executes(ctx -> demand(ctx.getSource()))
                        .then(literal("reset").executes(ctx -> {
                            // Clears all stored demand data; the confirmation is broadcast (true)
                            // so other operators see the reset.
                            PriceDynamics.get(ctx.getSource().getServer()).reset();
                            ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.demand_reset"), true);
                            return 1;
                        }))));
    }

    /**
     * Shared by bare /market (tab -1) and every tab literal.
     */
    private static int open(CommandContext<CommandSourceStack> ctx, int tab) throws CommandSyntaxException {
        MarketView.open(me(ctx), tab);
        return 1;
    }

    /**
     * Both schedule add variants end here and differ only in the note string.
     */
    private static int schedule(CommandContext<CommandSourceStack> ctx, String note) throws CommandSyntaxException {
        return ScheduleService.add(me(ctx), getString(ctx, "account"), getString(ctx, "player"),
                cents(ctx, "amount"), getInteger(ctx, "days"), note) ? 1 : 0;
    }

    /**
     * Always returns 1; any failure messaging is left to ChallengeService.
     */
    private static int board(CommandContext<CommandSourceStack> ctx, ChallengeService.Board b) throws CommandSyntaxException {
        ChallengeService.showBoard(me(ctx), b);
        return 1;
    }

    /**
     * Sends a gold header with the order count, then one row per order with its id, its left()
     * value and item name, unit price and owner name. The count is the command result, so an empty
     * book returns 0.
     */
    private static int listOrders(ServerPlayer p) {
        var orders = MarketData.get(p.server).orders();
        p.sendSystemMessage(Component.translatable("torletra.market.list.orders", orders.size())
                .withStyle(ChatFormatting.GOLD));
        for (MarketData.Order o : orders) {
            p.sendSystemMessage(Component.literal("#" + o.id + "  ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("torletra.market.row.order", o.left(),
                                    new ItemStack(o.item).getHoverName())
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  " + Money.format(o.each) + "  " + o.ownerName)
                            .withStyle(ChatFormatting.GRAY)));
        }
        return orders.size();
    }

    private static int listAuctions(ServerPlayer p) {
        var list = MarketData.get(p.server).auctions();
        // Read once so every row measures its remaining time against the same instant.
        long now = System.currentTimeMillis();
        p.sendSystemMessage(Component.translatable("torletra.market.list.auctions", list.size())
                .withStyle(ChatFormatting.GOLD));
        for (MarketData.Auction a : list) {
            p.sendSystemMessage(Component.literal("#" + a.id + "  ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(a.item.getCount() + "× ").append(a.item.getHoverName())
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  " + Money.format(a.bid > 0 ? a.bid : a.start)
                                    + (a.bid > 0 ? " (" + a.bidderName + ")" : "")
                                    + "  min " + Money.format(MarketService.minBid(a)) + "  ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(MarketView.timeLeft(a.endsAt - now).copy().withStyle(ChatFormatting.YELLOW)));
        }
        return list.size();
    }

    /**
     * Sends a gold header with the listing count, then one row per land listing, and returns that
     * count.
     */
    private static int listLand(ServerPlayer p) {
        var list = MarketData.get(p.server).landListings();
        p.sendSystemMessage(Component.translatable("torletra.market.list.land", list.size())
                .withStyle(ChatFormatting.GOLD));
        for (MarketData.LandListing l : list) {
            p.sendSystemMessage(Component.literal("#" + l.id() + "  ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable(l.isLease() ? "torletra.market.row.lease" : "torletra.market.row.land",
                                    l.x(), l.z(), l.sellerName(), l.leaseDays())
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  " + Money.format(l.price()) + "  " + l.dim()
                                    + " (blocks " + l.x() * 16 + ", " + l.z() * 16 + ")")
                            .withStyle(ChatFormatting.GRAY)));
        }
        return list.size();
    }

    /**
     * Operator view of price pressure: sends a header with the number of tracked items, then at
     * most 15 of them, sorted by absolute snapshot value with the largest first, and returns the
     * full tracked count.
     */
    private static int demand(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        var snap = PriceDynamics.get(server).snapshot();
        src.sendSuccess(() -> Component.translatable("torletra.cmd.demand_header", snap.size())
                .withStyle(ChatFormatting.GOLD), false);
        snap.entrySet().stream()
                .sorted((a, b) -> Double.compare(Math.abs(b.getValue()), Math.abs(a.getValue())))
                .limit(15)
                .forEach(e -> {
                    // The shown percentage comes from the factor, not the sorted snapshot value: a
                    // factor of 1.25 prints "+25%" in red, and 0.9 prints "-10%" in green.
                    double f = PriceDynamics.factor(e.getKey());
                    // %+ forces a sign even for gains, and Locale.ROOT keeps the output identical
                    // on every server locale.
                    src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "  %+.0f%%  ", (f - 1) * 100))
                            .withStyle(f >= 1 ? ChatFormatting.RED : ChatFormatting.GREEN)
                            .append(new ItemStack(e.getKey()).getHoverName().copy().withStyle(ChatFormatting.WHITE)), false);
                });
        return snap.size();
    }

    /**
     * Throws when the source is not a player, for example the console, so every player command
     * fails there with a command error instead of running.
     */
    private static ServerPlayer me(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * Money is taken as a single word and parsed later by cents; the suggestions are only typing
     * hints.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> money(String name) {
        return argument(name, StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("10", "100", "1000"), b));
    }

    /**
     * Package-visible count of the tab literals, kept equal to the TABS length.
     */
    static final int TAB_COUNT = TABS.length;

    /**
     * Parses the word with Money.parse and rejects any result not above zero, so "0" raises
     * BAD_AMOUNT.
     */
    private static long cents(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        long c = Money.parse(getString(ctx, name));
        if (c <= 0) {
            throw BAD_AMOUNT.create();
        }
        return c;
    }

    /**
     * Shared id node for orders, auctions and land purchases; Brigadier rejects values below 1
     * before any executor runs.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Long> id() {
        return argument("id", LongArgumentType.longArg(1));
    }

    /**
     * Valid only under nodes built by id(), because it reads the "id" argument as a long.
     */
    private static long id(CommandContext<CommandSourceStack> ctx) {
        return LongArgumentType.getLong(ctx, "id");
    }

    /**
     * With no player source (console) there are no suggestions. Otherwise it suggests the caller's
     * accounts that are not land accounts, each wrapped in quotes so names containing spaces parse
     * as one quoted string.
     */
    private static final SuggestionProvider<CommandSourceStack> MY_ACCOUNTS = (ctx, b) -> {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return b.buildFuture();
        }
        return SharedSuggestionProvider.suggest(AccountData.get(p.server).accountsOf(p.getUUID())
                .stream().filter(a -> !a.isLand()).map(a -> "\"" + a.name + "\""), b);
    };

    /**
     * A string() argument accepts either a single word or a quoted phrase, which matches the
     * quoted suggestions.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> account() {
        return argument("account", StringArgumentType.string()).suggests(MY_ACCOUNTS);
    }
}
