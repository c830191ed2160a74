/*
 * Registers the economy's chat commands with Brigadier when the command registration event fires,
 * building one literal tree for each root: bank, rewards, shop, loot, mail, stalls, news, credit,
 * estate, stocks, sell, wallet, own, claim and the operator-only torletra. Most executes lambdas
 * resolve the calling player with getPlayerOrException, so a console or command-block source fails
 * with Brigadier's own error before any service is called. They then hand off to a service class
 * and turn its boolean into 1 or 0, or clamp a long total into the int result. Typed money amounts
 * arrive as words and become cents through amount(), and decimal rent arguments become cents
 * through dollars(). The private helpers further down build shared nodes, such as the amount
 * argument and the wallet admin operations, and implement the longer handlers so the tree stays
 * readable.
 */
package net.torletra.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.torletra.claims.ClaimData;
import net.torletra.claims.ClaimService;
import net.torletra.compat.QuestCompat;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.ClaimProvider;
import net.torletra.land.Estates;
import net.torletra.land.LandService;
import net.torletra.mail.MailService;
import net.torletra.market.StockMarket;
import net.torletra.market.StockProfiles;
import net.torletra.ownership.OwnershipService;
import net.torletra.reward.LootInfo;
import net.torletra.reward.RewardService;
import net.torletra.stall.StallService;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.PriceDynamics;
import net.torletra.valuation.PriceOverrides;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.BankService;
import net.torletra.wallet.Credit;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.HudSettings;
import net.torletra.wallet.PersonalSchedules;
import net.torletra.wallet.WalletManager;

/**
 * Slash commands for the economy: wallet, selling, stocks, estates, claims and the
 * {@code /torletra} admin tools.
 */
@EventBusSubscriber(modid = "torletra")
public final class ModCommands {

    /** Thrown for an amount that can't be parsed or isn't allowed. */
    private static final SimpleCommandExceptionType BAD_AMOUNT =
            new SimpleCommandExceptionType(Component.translatable("torletra.msg.bad_amount"));

    /**
     * {@code /wallet hud show|hide <account>} autocomplete: the player's accounts by name (quoted,
     * so names with spaces round-trip) plus the literal {@code personal}. Built on each request.
     */
    private static final SuggestionProvider<CommandSourceStack> HUD_ACCOUNTS = (ctx, b) -> {
        // getPlayer returns null when the source is not a player, such as the server console, and
        // then only the literal personal is suggested. Account names are wrapped in double quotes
        // because the account argument is a Brigadier string argument, which accepts a quoted
        // phrase and so keeps a name with spaces as one argument.
        ServerPlayer p = ctx.getSource().getPlayer();
        List<String> names = new ArrayList<>();
        // Personal is always offered first and unquoted; hudPick matches it without regard to case
        // and treats it as the player's own wallet rather than a shared account.
        names.add("personal");
        if (p != null) for (AccountData.Account a : AccountData.get(p.server).accountsOf(p.getUUID()))
            names.add("\"" + a.name + "\"");
        return SharedSuggestionProvider.suggest(names, b);
    };

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ModCommands() {}

    /**
     * The EventBusSubscriber annotation on the class lets the event bus find this static method
     * and call it with the dispatcher each time commands are registered, so every tree is rebuilt
     * from scratch on that event.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The build context is needed by ItemArgument.item further down so that typed item ids are
        // resolved against the registries of the running game.
        CommandBuildContext buildContext = event.getBuildContext();

        // Functional shortcuts.
        d.register(Commands.literal("bank").executes(ctx -> {
            // The simple shortcuts below all follow one pattern: resolve the player, call one
            // service method and report 1, whatever the service did.
            BankService.sendInfo(ctx.getSource().getPlayerOrException(), true);
            return 1;
        }));
        // Re-offer the next queued quest reward, if any.
        d.register(Commands.literal("rewards").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            // offerNext returns false when nothing was offered, and only then does the player get
            // the no-rewards message. The command result is the size of the pending list as read
            // after offerNext has run.
            if (!RewardService.offerNext(player, true)) {
                ctx.getSource().sendSuccess(() ->
                        Component.translatable("torletra.msg.no_rewards_waiting"), false);
            }
            // The result is 0 when nothing is pending, which lets a command block or function tell
            // the two outcomes apart.
            return RewardService.pending(player).size();
        }));
        d.register(Commands.literal("shop").executes(ctx -> {
            BankService.openShop(ctx.getSource().getPlayerOrException());
            return 1;
        }));
        d.register(Commands.literal("loot").executes(ctx -> {
            LootInfo.send(ctx.getSource().getPlayerOrException());
            return 1;
        }));
        d.register(Commands.literal("mail").executes(ctx -> {
            MailService.deliver(ctx.getSource().getPlayerOrException());
            return 1;
        }));
        d.register(Commands.literal("stalls").executes(ctx -> {
            StallService.sendDirectory(ctx.getSource().getPlayerOrException());
            return 1;
        }));
        // The market news lines.
        d.register(Commands.literal("news").executes(ctx -> {
            // Each news line goes out as its own chat message, and the count of lines is the
            // result, so an empty news list prints nothing and returns 0.
            List<Component> lines = PriceDynamics.get(ctx.getSource().getServer()).newsLines();
            for (Component line : lines) ctx.getSource().sendSuccess(() -> line, false);
            return lines.size();
        }));

        // Credit line (see wallet.Credit).
        d.register(Commands.literal("credit").executes(ctx -> {
            // Credit.show does all the work; like the other shortcuts this reports 1
            // unconditionally.
            Credit.show(ctx.getSource().getPlayerOrException());
            return 1;
        }));

        // Estates: listing, offering, renting and managing lots (see land.Estates).
        d.register(Commands.literal("estate")
                .executes(ctx -> { Estates.list(ctx.getSource().getPlayerOrException()); return 1; })
                .then(Commands.literal("list").executes(ctx -> {
                    // Bare /estate and /estate list run the same Estates.list call, so either form
                    // shows the listing.
                    Estates.list(ctx.getSource().getPlayerOrException()); return 1; }))
                .then(Commands.literal("mine").executes(ctx -> {
                    // The branches after mine map Estates' boolean results to 1 or 0. The perDay
                    // rent is bounded by Brigadier to 0.01 to 1,000,000,000 dollars and dollars()
                    // turns it into cents, so 12.5 becomes 1250. A bare offer and offer chunk both
                    // pass false as the third argument, and only offer plot passes true. Ids must
                    // be at least 1, leave passes 0 as its second argument, and guest add and
                    // remove share one method with a boolean choosing which.
                    Estates.mine(ctx.getSource().getPlayerOrException()); return 1; }))
                .then(Commands.literal("offer")
                        .then(Commands.argument("perDay", DoubleArgumentType.doubleArg(0.01, 1_000_000_000))
                                .executes(ctx -> Estates.offer(ctx.getSource().getPlayerOrException(),
                                        dollars(ctx, "perDay"), false) ? 1 : 0)
                                .then(Commands.literal("chunk").executes(ctx -> Estates.offer(
                                        ctx.getSource().getPlayerOrException(), dollars(ctx, "perDay"), false) ? 1 : 0))
                                .then(Commands.literal("plot").executes(ctx -> Estates.offer(
                                        ctx.getSource().getPlayerOrException(), dollars(ctx, "perDay"), true) ? 1 : 0))))
                .then(Commands.literal("withdraw")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(ctx -> Estates.withdraw(ctx.getSource().getPlayerOrException(),
                                        LongArgumentType.getLong(ctx, "id")) ? 1 : 0)))
                .then(Commands.literal("notice")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(ctx -> Estates.notice(ctx.getSource().getPlayerOrException(),
                                        LongArgumentType.getLong(ctx, "id")) ? 1 : 0)))
                .then(Commands.literal("setrent")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .then(Commands.argument("perDay", DoubleArgumentType.doubleArg(0.01, 1_000_000_000))
                                        .executes(ctx -> Estates.setRent(ctx.getSource().getPlayerOrException(),
                                                LongArgumentType.getLong(ctx, "id"), dollars(ctx, "perDay")) ? 1 : 0))))
                .then(Commands.literal("rent")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(ctx -> Estates.rent(ctx.getSource().getPlayerOrException(),
                                        LongArgumentType.getLong(ctx, "id")) ? 1 : 0)))
                .then(Commands.literal("leave")
                        .executes(ctx -> Estates.leave(ctx.getSource().getPlayerOrException(), 0) ? 1 : 0))
                // Add or remove estate guests by name.
                .then(Commands.literal("guest")
                        .then(Commands.literal("add")
                                .then(Commands.argument("name", StringArgumentType.word()).executes(ctx ->
                                        Estates.guest(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "name"), true) ? 1 : 0)))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("name", StringArgumentType.word()).executes(ctx ->
                                        Estates.guest(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "name"), false) ? 1 : 0)))));

        // Stock trading: list, buy, sell, margin, repay and alert settings.
        SuggestionProvider<CommandSourceStack> companies = (c, b) ->
                SharedSuggestionProvider.suggest(StockProfiles.ALL.stream().map(StockProfiles.Profile::key), b);
        // Company names are only suggested from the StockProfiles keys; any single word is
        // accepted and passed to buy or sell, which decide what an unknown key means. A sell
        // without a shares argument and a bare repay both pass 0 as their count, leaving the
        // meaning of 0 to StockMarket.
        d.register(Commands.literal("stocks")
                .executes(ctx -> { StockMarket.send(ctx.getSource().getPlayerOrException(), true); return 1; })
                .then(Commands.literal("list").executes(ctx -> {
                    // The list is printed straight from the market's current stock records rather
                    // than through StockMarket.send, one chat line per stock.
                    CommandSourceStack src = ctx.getSource();
                    StockMarket m = StockMarket.get(src.getServer());
                    for (StockMarket.Stock st : m.stocks()) {
                        // Change since the open, as a fraction.
                        double ch = st.open > 0 ? st.price / st.open - 1 : 0;
                        // The change is price over the open minus one, and an open of 0 or less
                        // shows as 0. With an open of 50 and a price of 55 the change is 0.10,
                        // printed as +10.0% in green, while a price of 45 prints -10.0% in red.
                        // The %-12s pads the key to twelve characters so the names line up. Prices
                        // are dollar doubles rounded to cents for Money.format, so 55.5 becomes
                        // 5550.
                        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "%-12s ", st.key))
                                .append(StockMarket.name(st.key)).append(" ")
                                .append(Component.literal(Money.format(Math.round(st.price * 100)))
                                        .withStyle(ChatFormatting.WHITE))
                                .append(Component.literal(String.format(Locale.ROOT, " %s%.1f%%", ch >= 0 ? "+" : "", ch * 100))
                                        .withStyle(ch >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
                    }
                    // Reports 1 however many stocks were listed, including none.
                    return 1;
                }))
                .then(Commands.literal("buy")
                        .then(Commands.argument("company", StringArgumentType.word()).suggests(companies)
                                .then(Commands.argument("shares", LongArgumentType.longArg(1)).executes(ctx ->
                                        StockMarket.get(ctx.getSource().getServer())
                                                .buy(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "company"),
                                                        LongArgumentType.getLong(ctx, "shares")) ? 1 : 0))))
                .then(Commands.literal("sell")
                        .then(Commands.argument("company", StringArgumentType.word()).suggests(companies)
                                .executes(ctx -> StockMarket.get(ctx.getSource().getServer())
                                        .sell(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "company"), 0) ? 1 : 0)
                                .then(Commands.argument("shares", LongArgumentType.longArg(1)).executes(ctx ->
                                        StockMarket.get(ctx.getSource().getServer())
                                                .sell(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "company"),
                                                        LongArgumentType.getLong(ctx, "shares")) ? 1 : 0))))
                .then(Commands.literal("margin")
                        .then(Commands.literal("on").executes(ctx -> {
                            // Margin on and off call the same setter with a boolean and always
                            // report 1; StockMarket decides what to tell the player.
                            StockMarket.get(ctx.getSource().getServer())
                                    .setMargin(ctx.getSource().getPlayerOrException(), true);
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(ctx -> {
                            StockMarket.get(ctx.getSource().getServer())
                                    .setMargin(ctx.getSource().getPlayerOrException(), false);
                            return 1;
                        })))
                .then(Commands.literal("repay")
                        .executes(ctx -> StockMarket.get(ctx.getSource().getServer())
                                .repay(ctx.getSource().getPlayerOrException(), 0) ? 1 : 0))
                // Per-player stock alerts: owned, all or off.
                .then(Commands.literal("notify")
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        new String[] {"owned", "all", "off"}, b))
                                .executes(ctx -> {
                                    // The mode is matched against the Notify constant names after
                                    // upper-casing, so "owned", "all" and "off" match in any case.
                                    // Any other word is refused with a message.
                                    StockMarket.Notify mode;
                                    // Upper-casing with the root locale keeps the match
                                    // independent of the server's language settings, so owned
                                    // becomes OWNED on every system.
                                    try {
                                        mode = StockMarket.Notify.valueOf(
                                                StringArgumentType.getString(ctx, "mode").toUpperCase(Locale.ROOT));
                                    } catch (IllegalArgumentException e) {
                                        // The failure text is a literal English string, unlike
                                        // most messages here, which are translation keys.
                                        ctx.getSource().sendFailure(Component.literal(
                                                "Unknown notify mode; use owned, all or off."));
                                        return 0;
                                    }
                                    StockMarket.get(ctx.getSource().getServer())
                                            .setNotify(ctx.getSource().getPlayerOrException(), mode);
                                    // The confirmation echoes the constant's name lowercased, so
                                    // the player sees the same word they typed whatever case they
                                    // used.
                                    ctx.getSource().sendSuccess(() -> Component.translatable(
                                            "torletra.stock.notify_set", mode.name().toLowerCase(Locale.ROOT)),
                                            false);
                                    return 1;
                                }))));

        // Selling: the held stack by default, plus wanted, contents, all, undo and sell marks.
        d.register(Commands.literal("sell")
                .then(Commands.literal("wanted").executes(ctx -> {
                    // Lists today's wanted items with their sell prices; the selling branches
                    // below return the money taken in, clamped to the int range.
                    CommandSourceStack src = ctx.getSource();
                    // Sorted by display name.
                    java.util.ArrayList<Item> w = new java.util.ArrayList<>(
                            net.torletra.valuation.ItemValuation.todaysWanted());
                    // Each comparison builds a throwaway one-item stack just to read its display
                    // name, so the order follows the names players see rather than registry ids.
                    w.sort(java.util.Comparator.comparing(i -> new ItemStack(i).getHoverName().getString()));
                    // The header shows the wanted bonus as a percentage: a WANTED_BONUS of 1.25
                    // gives (1.25 - 1) * 100 = 25, rounded to a whole number.
                    src.sendSuccess(() -> Component.translatable("torletra.msg.wanted_header",
                            Math.round((TorleTraConfig.WANTED_BONUS.get() - 1) * 100))
                                    .withStyle(ChatFormatting.GOLD), false);
                    // One bullet line per wanted item, its display name followed by its current
                    // sell price in yellow.
                    for (Item i : w)
                        src.sendSuccess(() -> Component.literal(" \u2022 ").append(new ItemStack(i).getHoverName())
                                .append(Component.literal(" " + Money.format(
                                        net.torletra.valuation.ItemValuation.sellPrice(i)))
                                        .withStyle(ChatFormatting.YELLOW)), false);
                    // The result is the number of wanted items, so 0 when the list is empty.
                    return w.size();
                }))
                // Summed totals can exceed Integer; clamp for the int-returning command API.
                .executes(ctx -> (int) Math.min(Integer.MAX_VALUE,
                        BankService.sellHeld(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("hand").executes(ctx -> (int) Math.min(Integer.MAX_VALUE,
                        BankService.sellHeld(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("contents").executes(ctx -> {
                    // The held stack's item and its listing go to BankService.sellContents
                    // together; the total it returns is clamped to Integer.MAX_VALUE like the
                    // other selling branches.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    ItemStack held = p.getMainHandItem();
                    return (int) Math.min(Integer.MAX_VALUE, BankService.sellContents(
                            p, held.getItem(), net.torletra.valuation.ItemValuation.listingOf(held)));
                }))
                // Sell every one of the given item.
                .then(Commands.literal("all").then(Commands.argument("item", ItemArgument.item(buildContext))
                        .executes(ctx -> (int) Math.min(Integer.MAX_VALUE, BankService.sell(
                                ctx.getSource().getPlayerOrException(),
                                ItemArgument.getItem(ctx, "item").getItem(), Integer.MAX_VALUE, -1)))))
                // Reverse the last sale.
                .then(Commands.literal("undo").executes(ctx -> {
                    // Undo always reports 1; SaleUndo handles the case where there is nothing to
                    // reverse. Sell all, just above, passes Integer.MAX_VALUE as its count so no
                    // quantity limit applies to that item.
                    net.torletra.wallet.SaleUndo.undo(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("junk").executes(ctx -> (int) Math.min(Integer.MAX_VALUE,
                        BankService.sellJunk(ctx.getSource().getPlayerOrException())))
                        // Mark the held item as junk, or clear its mark.
                        .then(Commands.literal("add").executes(ctx -> markHeld(ctx, net.torletra.wallet.SellMarks.Mark.JUNK)))
                        .then(Commands.literal("remove").executes(ctx -> markHeld(ctx, null))))
                // Lock the held item out of selling, or clear its mark.
                .then(Commands.literal("lock").executes(ctx -> markHeld(ctx, net.torletra.wallet.SellMarks.Mark.LOCKED)))
                .then(Commands.literal("unlock").executes(ctx -> markHeld(ctx, null))));

        // The wallet: balance, summaries, schedules, payments, the HUD and admin adjustments.
        d.register(Commands.literal("wallet")
                .executes(ModCommands::balanceSelf)
                .then(Commands.literal("balance")
                        .executes(ModCommands::balanceSelf)
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(src -> src.hasPermission(2))
                                .executes(ModCommands::balanceOther)))
                // The money feed: what moved and why, last 7 days by default.
                .then(Commands.literal("summary")
                        .executes(ctx -> { net.torletra.wallet.PersonalLog.summary(
                                ctx.getSource().getPlayerOrException(), 7); return 1; })
                        .then(Commands.argument("days", IntegerArgumentType.integer(1, 365)).executes(ctx -> {
                            // The days argument is bounded 1 to 365 by Brigadier; the bare summary
                            // form passes 7.
                            net.torletra.wallet.PersonalLog.summary(ctx.getSource().getPlayerOrException(),
                                    IntegerArgumentType.getInteger(ctx, "days"));
                            // The schedule, pay, withdraw and note branches after this share
                            // amountArg(), so a negative parse result fails the command with
                            // BAD_AMOUNT before any service runs. Schedule add passes an empty
                            // string as its last argument, and statement reports 1 whenever
                            // PersonalLog.send returns zero or more. The add, take and set admin
                            // branches at the end each carry their own permission check.
                            return 1;
                        })))
                .then(Commands.literal("schedule")
                        .executes(ctx -> { PersonalSchedules.list(ctx.getSource().getPlayerOrException()); return 1; })
                        .then(Commands.literal("add")
                                .then(Commands.argument("target", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                c.getSource().getOnlinePlayerNames(), b))
                                        .then(amountArg().then(Commands.argument("everyDays", IntegerArgumentType.integer(1, 365))
                                                .executes(ctx -> PersonalSchedules.add(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "target"), amount(ctx),
                                                        IntegerArgumentType.getInteger(ctx, "everyDays"), "") ? 1 : 0)))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> PersonalSchedules.remove(ctx.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(ctx, "id")) ? 1 : 0))))
                .then(Commands.literal("pay")
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        c.getSource().getOnlinePlayerNames(), b))
                                .then(amountArg().executes(ctx -> BankService.payByName(
                                        ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "target"), amount(ctx)) ? 1 : 0))))
                .then(Commands.literal("withdraw")
                        .then(amountArg().executes(ctx -> BankService.withdraw(
                                ctx.getSource().getPlayerOrException(), amount(ctx)) ? 1 : 0)))
                .then(Commands.literal("note")
                        .then(amountArg().executes(ctx -> BankService.withdrawNote(
                                ctx.getSource().getPlayerOrException(), amount(ctx)) ? 1 : 0)))
                .then(Commands.literal("statement")
                        .executes(ctx -> net.torletra.wallet.PersonalLog.send(
                                ctx.getSource().getPlayerOrException()) >= 0 ? 1 : 0))
                // The HUD: on/off, screen corner, and which accounts to show.
                .then(Commands.literal("hud")
                        .executes(ctx -> hud(ctx, null))
                        .then(Commands.literal("on").executes(ctx -> hud(ctx, true)))
                        .then(Commands.literal("off").executes(ctx -> hud(ctx, false)))
                        .then(Commands.literal("toggle").executes(ctx -> hud(ctx, null)))
                        // Pick the screen corner.
                        .then(Commands.literal("corner")
                                .then(Commands.argument("corner", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                java.util.Arrays.stream(net.torletra.wallet.HudSettings.Corner.values())
                                                        .map(x -> x.name().toLowerCase()), b))
                                        .executes(ModCommands::hudCorner)))
                        // Which rows to show.
                        .then(Commands.literal("accounts")
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                java.util.Arrays.stream(net.torletra.wallet.HudSettings.Accounts.values())
                                                        .map(x -> x.name().toLowerCase()), b))
                                        .executes(ModCommands::hudAccounts)))
                        // Pick exactly which accounts show up.
                        .then(Commands.literal("show")
                                .then(Commands.argument("account", StringArgumentType.string())
                                        .suggests(HUD_ACCOUNTS)
                                        .executes(ctx -> hudPick(ctx, true))))
                        .then(Commands.literal("hide")
                                .then(Commands.argument("account", StringArgumentType.string())
                                        .suggests(HUD_ACCOUNTS)
                                        .executes(ctx -> hudPick(ctx, false)))))
                .then(admin("add", Op.ADD))
                .then(admin("take", Op.TAKE))
                .then(admin("set", Op.SET)));

        // Item ownership: protect or release the held item.
        d.register(Commands.literal("own")
                .executes(ctx -> run(ctx, OwnershipService::protectHeld))
                .then(Commands.literal("protect").executes(ctx -> run(ctx, OwnershipService::protectHeld)))
                .then(Commands.literal("release").executes(ctx -> run(ctx, OwnershipService::releaseHeld)))
                // Get back protected items.
                .then(Commands.literal("recover").executes(ctx ->
                        OwnershipService.recover(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("cost").executes(ModCommands::ownCost)));

        // Per-player chunk claims.
        d.register(Commands.literal("claim")
                .executes(ctx -> ClaimService.buy(ctx.getSource().getPlayerOrException()) ? 1 : 0)
                .then(Commands.literal("buy").executes(ctx ->
                        ClaimService.buy(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("unclaim").executes(ctx ->
                        ClaimService.unclaim(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("info").executes(ModCommands::claimInfo))
                .then(Commands.literal("list").executes(ModCommands::claimList))
                .then(Commands.literal("trust")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> trust(ctx, true))
                                .then(Commands.argument("level", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                new String[] {"access", "build", "manage"}, b))
                                        .executes(ctx -> trustLevel(ctx)))))
                .then(Commands.literal("untrust")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> trust(ctx, false))))
                .then(Commands.literal("trusted").executes(ModCommands::trustedList))
                .then(Commands.literal("flags").executes(ModCommands::flagList))
                .then(Commands.literal("flag")
                        .then(Commands.argument("flag", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        java.util.Arrays.stream(ClaimData.Flag.values()).map(ClaimData.Flag::id), b))
                                .then(Commands.literal("on").executes(ctx -> setFlag(ctx, true)))
                                .then(Commands.literal("off").executes(ctx -> setFlag(ctx, false)))))
                .then(Commands.literal("show").executes(ctx -> {
                    // The same 30 is passed to ClaimService.show and to the confirmation message,
                    // so the two must be changed together.
                    ClaimService.show(ctx.getSource().getPlayerOrException(), 30);
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            "torletra.claim.showing", 30), false);
                    return 1;
                }))
                // Admin bypass of claim protection; each run toggles it.
                .then(Commands.literal("bypass")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            // toggleBypass returns the new state, which picks the on or off
                            // message. Passing true to sendSuccess also shows the change to other
                            // operators.
                            boolean on = ClaimService.toggleBypass(ctx.getSource().getPlayerOrException());
                            ctx.getSource().sendSuccess(() -> Component.translatable(on
                                    ? "torletra.cmd.bypass_on" : "torletra.cmd.bypass_off"), true);
                            return 1;
                        })));

        // Every /torletra subcommand needs permission level 2; the requirement sits on the root
        // literal.
        d.register(Commands.literal("torletra")
                .requires(src -> src.hasPermission(2))

                // /torletra reward <players> <level> <sublevel> [count]
                .then(Commands.literal("reward")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("level", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("1", "2", "3", "4", "5",
                                                        "common", "uncommon", "rare", "epic", "legendary"), b))
                                        .then(Commands.argument("sublevel", IntegerArgumentType.integer(1, 10))
                                                .executes(ctx -> reward(ctx, 1))
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 16))
                                                        .executes(ctx -> reward(ctx,
                                                                IntegerArgumentType.getInteger(ctx, "count"))))))))

                // /torletra coins|cash <players> <amount>
                .then(Commands.literal("coins")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(amountArg().executes(ModCommands::coins))))
                .then(Commands.literal("cash")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(amountArg().executes(ModCommands::coins))))

                // Compatibility: which optional mods are detected right now.
                .then(Commands.literal("compat").executes(ModCommands::compat))

                // Run the price audit and print its lines.
                .then(Commands.literal("audit").executes(ctx -> {
                    // The audit is wrapped in a catch-all, so any exception becomes a failure line
                    // with the exception text instead of an error in command dispatch.
                    try {
                        for (Component line : net.torletra.valuation.PriceAudit.run(ctx.getSource().getServer())) {
                            ctx.getSource().sendSuccess(() -> line, false);
                        }
                        // Reports 1 once every line has been sent, however many there were.
                        return 1;
                    } catch (Exception e) {
                        // e.toString includes the exception's class name and message, which is all
                        // the detail the operator gets here.
                        ctx.getSource().sendFailure(Component.literal("Audit failed: " + e));
                        return 0;
                    }
                }))
                // Price freeze: on, off, or bare to show the current state.
                .then(Commands.literal("freeze")
                        .then(Commands.literal("on").executes(ctx -> freeze(ctx, true)))
                        .then(Commands.literal("off").executes(ctx -> freeze(ctx, false)))
                        .executes(ctx -> {
                            // The bare form only reads the state through PriceDynamics.frozen();
                            // freeze() below writes it.
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    net.torletra.valuation.PriceDynamics.frozen()
                                            ? "torletra.cmd.freeze_on" : "torletra.cmd.freeze_off"), false);
                            return 1;
                        }))

                // Write the HTML economy dashboard and report where it went.
                .then(Commands.literal("dashboard").executes(ctx -> {
                    try {
                        // Dashboard.write returns the file it produced, and the absolute path is
                        // shown so the operator can find it on disk; any exception becomes a
                        // failure line instead.
                        java.nio.file.Path file = net.torletra.valuation.Dashboard.write(ctx.getSource().getServer());
                        ctx.getSource().sendSuccess(() -> Component.translatable(
                                        "torletra.cmd.dashboard_done", file.toAbsolutePath().toString())
                                .withStyle(ChatFormatting.GREEN), false);
                        return 1;
                    } catch (Exception e) {
                        ctx.getSource().sendFailure(Component.literal("Dashboard failed: " + e));
                        return 0;
                    }
                }))

                // Price changes at the last update: counts of items up / down, plus the top 15 movers
                                // (item, multiplier, current buy price).
                                .then(Commands.literal("changes").executes(ctx -> {
                                        // The first element of the pair is printed as the up count
                                        // and the second as the down count, matching the header's
                                        // argument order.
                                        int[] ud = net.torletra.valuation.PriceReport.updateUpDown();
                                        // An empty update time prints as a dash, so the header
                                        // still reads sensibly before any update has happened.
                                        String when = net.torletra.valuation.PriceReport.updateWhen();
                                        ctx.getSource().sendSuccess(() -> Component.translatable(
                                                        "torletra.cmd.changes_head", when.isEmpty() ? "-" : when, ud[0], ud[1])
                                                        .withStyle(ChatFormatting.GOLD), false);
                                        // At most 15 movers are printed. A multiplier above 1.0 is
                                        // drawn as a green up arrow, and anything else, including
                                        // exactly 1.0, as a red down arrow. A multiplier of 1.237
                                        // prints as x1.24, followed by the item's current buy
                                        // price.
                                        for (Map.Entry<Item, Double> e : net.torletra.valuation.PriceReport.biggestMovers(15)) {
                                                boolean up = e.getValue() > 1.0;
                                                ctx.getSource().sendSuccess(() -> Component.literal(
                                                                (up ? " ▲ " : " ▼ ") + BuiltInRegistries.ITEM.getKey(e.getKey())
                                                                                + String.format(Locale.ROOT, "  x%.2f  now %s", e.getValue(),
                                                                                                Money.format(net.torletra.valuation.ItemValuation.buyPrice(e.getKey()))))
                                                                .withStyle(up ? ChatFormatting.GREEN : ChatFormatting.RED), false);
                                        }
                                        // Reports 1 even when no movers were listed.
                                        return 1;
                                }))

                // The price card for the held item: value, buy and sell prices, and how it was priced.
                                .then(Commands.literal("price").executes(ModCommands::priceHeld))

                // Export the full audit.
                .then(Commands.literal("export").requires(src -> src.hasPermission(2)).executes(ctx -> {
                    try {
                        // The bundle's path is broadcast to operators on success; on any exception
                        // the translated failure message carries the exception text.
                        java.nio.file.Path zip = net.torletra.valuation.PriceReport.exportBundle(ctx.getSource().getServer());
                        ctx.getSource().sendSuccess(() -> Component.translatable(
                                        "torletra.cmd.export_done", zip.toAbsolutePath().toString())
                                .withStyle(ChatFormatting.GREEN), true);
                        return 1;
                    } catch (Exception e) {
                        // Unlike audit and dashboard, this failure uses a translation key with the
                        // exception text as its argument.
                        ctx.getSource().sendFailure(Component.translatable("torletra.cmd.export_failed", e.toString()));
                        return 0;
                    }
                }))

                // The valuation review queue: flagged items and low-confidence prices, so you can
                                // sanity-check them and pin a good price with setprice. Most-valuable first, paged.
                                .then(Commands.literal("review")
                                                .executes(ctx -> review(ctx, 1))
                                                .then(Commands.argument("page", IntegerArgumentType.integer(1, 10000))
                                                                .executes(ctx -> review(ctx, IntegerArgumentType.getInteger(ctx, "page")))))

                // Explain an item's price line by line, down to the given depth (default 3). No
                                // argument = whatever you're holding.
                                .then(Commands.literal("explain")
                                                .executes(ctx -> explain(ctx, ctx.getSource().getPlayerOrException()
                                                                .getMainHandItem().getItem(), 3))
                                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), b))
                                                                .executes(ctx -> explain(ctx, explainItem(ctx), 3))
                                                                .then(Commands.argument("depth", IntegerArgumentType.integer(0, 8))
                                                                                .executes(ctx -> explain(ctx, explainItem(ctx),
                                                                                                IntegerArgumentType.getInteger(ctx, "depth"))))))

                // Pin a price for one item.
                // setprice [item] <amount>  - no item = what you're holding. Auto-prices recompute
                                // around it.
                                .then(Commands.literal("setprice")
                                                .then(amountArg().executes(ctx -> setPrice(ctx, null)))
                                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), b))
                                                                .then(amountArg().executes(ctx -> setPrice(ctx,
                                                                                ResourceLocationArgument.getId(ctx, "item"))))))

                // Remove a pinned price (auto-price resumes). No item = what you're holding.
                .then(Commands.literal("clearprice")
                        .executes(ctx -> clearPrice(ctx, null))
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                                        PriceOverrides.get(c.getSource().getServer()).all().keySet(), b))
                                .executes(ctx -> clearPrice(ctx, ResourceLocationArgument.getId(ctx, "item")))))

                // The economy report.
                .then(Commands.literal("economy").executes(ctx -> {
                    // EconomyStats both holds the counters and builds the report lines, and each
                    // line is sent as its own message.
                    for (Component line : net.torletra.wallet.EconomyStats.get(ctx.getSource().getServer())
                            .report(ctx.getSource().getServer())) {
                        ctx.getSource().sendSuccess(() -> line, false);
                    }
                    return 1;
                }))

                // Recompute all item values.
                .then(Commands.literal("revalue").executes(ctx -> {
                    // Recomputes every item value at once and tells other operators, since the
                    // change affects all prices.
                    ItemValuation.recompute(ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(() ->
                            Component.translatable("torletra.cmd.revalued"), true);
                    return 1;
                }))
        );
    }

    /** Number-only dollar box with a few likely values as clickable hints (not enforced). */
    private static RequiredArgumentBuilder<CommandSourceStack, String> amountArg() {
        // Amounts are words, so an unquoted amount may only hold the characters Brigadier allows
        // there: digits, letters, underscore, hyphen, period and plus. Parsing and range checks
        // happen later in amount() and in each handler, so the suggested values are only hints.
        return Commands.argument("amount", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        List.of("1", "10", "20.99", "100"), b));
    }

    /**
     * Pin a price for one item. {@code null} arg = held item.
     * Refused unless positive and within the sanity ceiling, so a typo can't create money.
     */
    private static int setPrice(CommandContext<CommandSourceStack> ctx, ResourceLocation id) throws CommandSyntaxException {
        // Without an item argument the held item is priced, and an empty hand is refused before
        // any registry lookup.
        if (id == null) {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            if (p.getMainHandItem().isEmpty()) {
                ctx.getSource().sendFailure(Component.translatable("torletra.msg.hold_something"));
                return 0;
            }
            // The held item's registry key becomes the id, so both forms go through the same
            // checks below.
            id = BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem());
        }
        // A typed id that parses as a resource location but names no registered item is refused
        // here.
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            ctx.getSource().sendFailure(Component.translatable("torletra.cmd.unknown_item", id.toString()));
            return 0;
        }
        // amount() has already refused a negative value, but zero still reaches the range check on
        // the next line.
        long cents = amount(ctx);
        // Both zero and anything above Money.MAX_PRICE_CENTS get the same message, which names the
        // ceiling.
        if (cents <= 0 || cents > Money.MAX_PRICE_CENTS) {
            ctx.getSource().sendFailure(
                    Component.translatable("torletra.cmd.price_too_high", Money.format(Money.MAX_PRICE_CENTS)));
            return 0;
        }
        // The stored value is the given amount in dollars with the shop markup divided out.
        double value = (cents / 100.0) / Math.max(0.0001, TorleTraConfig.SHOP_MARKUP.get());
        // The stored value is the dollar amount divided by the shop markup. 1000 cents with a
        // markup of 1.25 stores 10.0 / 1.25 = 8.0. The Math.max floor of 0.0001 keeps a markup of
        // 0 or less from causing a division by zero or a negative value.
        PriceOverrides.get(ctx.getSource().getServer()).set(id, value);
        // Recomputing right away lets auto-priced items that depend on this one take up the pinned
        // value.
        ItemValuation.recompute(ctx.getSource().getServer());
        // The id parameter may have been reassigned above, so it isn't effectively final; this
        // copy is what the message lambda captures.
        String shown = id.toString();
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.price_set", shown, Money.format(cents)), true);
        return 1;
    }

    /** Remove a pinned price. {@code null} arg = held item. Auto-price resumes on recompute. */
    private static int clearPrice(CommandContext<CommandSourceStack> ctx, ResourceLocation id) throws CommandSyntaxException {
        // Without an item argument the held item's key is used; unlike setPrice there is no
        // empty-hand check here.
        if (id == null) {
            id = BuiltInRegistries.ITEM.getKey(ctx.getSource().getPlayerOrException().getMainHandItem().getItem());
        }
        // clear reports whether an override existed, and only a real removal triggers the
        // recompute and the success message.
        boolean had = PriceOverrides.get(ctx.getSource().getServer()).clear(id);
        if (!had) {
            ctx.getSource().sendFailure(Component.translatable("torletra.cmd.no_override", id.toString()));
            return 0;
        }
        ItemValuation.recompute(ctx.getSource().getServer());
        // Same reason as in setPrice: the reassigned id can't be captured by the lambda, so a
        // final copy is used.
        String shown = id.toString();
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.price_cleared", shown), true);
        return 1;
    }

    /** Reads the amount argument as cents via Money.parse; a negative result is rejected. */
    private static long amount(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The word is parsed by Money.parse into cents, and any negative result is turned into the
        // BAD_AMOUNT syntax error. Zero passes this check, so callers that need a positive amount
        // test for that themselves.
        long cents = Money.parse(StringArgumentType.getString(ctx, "amount"));
        if (cents < 0) throw BAD_AMOUNT.create();
        return cents;
    }

    /**
     * A one-method interface lets the ownership branches pass method references such as
     * OwnershipService::protectHeld into run().
     */
    private interface PlayerAction { void run(ServerPlayer p); }

    /**
     * Resolves the player, runs the action and reports 1 whatever the action did.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, PlayerAction action) throws CommandSyntaxException {
        action.run(ctx.getSource().getPlayerOrException());
        return 1;
    }

    /** Shows your own balance; the result is whole dollars, clamped to int. */
    private static int balanceSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The result is whole dollars, cut off toward zero: a balance of 12345 cents returns 123.
        // Balances above the int range are clamped to Integer.MAX_VALUE.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        long balance = WalletManager.getBalance(player);
        ctx.getSource().sendSuccess(() ->
                Component.translatable("torletra.cmd.balance", Money.format(balance))
                        .withStyle(ChatFormatting.GREEN), false);
        // sync runs after the chat message is sent, on every balance check.
        WalletManager.sync(player);
        return (int) Math.min(Integer.MAX_VALUE, balance / 100);
    }

    private static int balanceOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only reachable through the target argument node, which needs permission level 2; the
        // result follows the same whole-dollar rule as balanceSelf.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
        long balance = WalletManager.getBalance(target);
        ctx.getSource().sendSuccess(() ->
                Component.translatable("torletra.cmd.balance_other", target.getDisplayName(), Money.format(balance)), false);
        return (int) Math.min(Integer.MAX_VALUE, balance / 100);
    }

    /**
     * Chooses how adminRun applies the amount to each target's balance.
     */
    private enum Op { ADD, TAKE, SET }

    /** Requires OP (2): operators manage the economy, players don't self-grant. */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name, Op op) {
        // Each admin node carries the level 2 requirement itself, because the wallet root is open
        // to everyone. The tree is literal, then a players selector, then the amount word.
        return Commands.literal(name)
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(amountArg().executes(ctx -> adminRun(ctx, op))));
    }

    /** Applies the op to every target and reports how many actually changed. */
    private static int adminRun(CommandContext<CommandSourceStack> ctx, Op op) throws CommandSyntaxException {
        // The amount is parsed once, before the loop, so a bad amount fails the whole command with
        // no balance touched.
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        long cents = amount(ctx);
        int changed = 0;
        for (ServerPlayer p : targets) {
            boolean ok = switch (op) {
                case ADD -> {
                    // The reason is set immediately before each balance change, once per target.
                    WalletManager.reason("admin");
                    // ADD counts a target only when deposit returns true, and only then records
                    // the money as created in the economy statistics.
                    boolean done = WalletManager.deposit(p, cents);
                    if (done) EconomyStats.get(p.server).created("admin commands", cents);
                    yield done;
                }
                case TAKE -> {
                    // TAKE never goes below zero. With a balance of 500 and an amount of 800 the
                    // new balance is 0, and the destroyed amount is read back as 500 - 0 = 500
                    // rather than 800. It always counts as changed.
                    long before = WalletManager.getBalance(p);
                    WalletManager.reason("admin");
                    WalletManager.setBalance(p, Math.max(0, before - cents));
                    EconomyStats.get(p.server).destroyed("admin commands", before - WalletManager.getBalance(p));
                    yield true;
                }
                case SET -> {
                    // SET records the difference. From 500 to 800 records 300 created, from 500 to
                    // 200 records 300 destroyed, and an equal amount records 0 destroyed. It
                    // always counts as changed.
                    long before = WalletManager.getBalance(p);
                    WalletManager.reason("admin");
                    WalletManager.setBalance(p, cents);
                    EconomyStats stats = EconomyStats.get(p.server);
                    if (cents > before) stats.created("admin commands", cents - before);
                    else stats.destroyed("admin commands", before - cents);
                    yield true;
                }
            };
            if (ok) changed++;
        }
        // changed is modified in the loop, so a final copy is captured by the message lambda. The
        // key is built from the lowercased op name, for example torletra.cmd.admin.take.
        int n = changed;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "torletra.cmd.admin." + op.name().toLowerCase(), Money.format(cents), n), true);
        return changed;
    }

    private static int coins(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Serves both coins and cash. amount() refuses negatives and this line also refuses zero,
        // so only a positive amount reaches RewardService.
        long cents = amount(ctx);
        if (cents <= 0) throw BAD_AMOUNT.create();
        // The result counts only the targets for which giveCoins returned true.
        int paid = 0;
        for (ServerPlayer p : EntityArgument.getPlayers(ctx, "targets")) {
            if (RewardService.giveCoins(p, cents, Component.translatable("torletra.reason.quest"))) paid++;
        }
        return paid;
    }

    private static int ownCost(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A negative cost from protectCost means the held item can't be protected, and that case
        // is refused with its own message.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ItemStack held = player.getMainHandItem();
        long cost = OwnershipService.protectCost(held);
        if (cost < 0) {
            ctx.getSource().sendFailure(Component.translatable("torletra.msg.own.cannot"));
            return 0;
        }
        ctx.getSource().sendSuccess(() ->
                Component.translatable("torletra.cmd.own_cost", held.getHoverName(), Money.format(cost)), false);
        return 1;
    }

    /** Where the player stands: who owns this chunk, or what the next claim costs. */
    private static int claimInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Owner lookup uses the player's block position, while the message shows chunk
        // coordinates. An unowned chunk shows the next claim price, or the at-limit text when
        // nextClaimPrice is negative, and an owned chunk shows the owner's name.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ChunkPos chunk = player.chunkPosition();
        OwnerData owner = ClaimService.ownerAt(player.level(), player.blockPosition());
        long price = ClaimService.nextClaimPrice(player);
        Component msg = owner == null
                ? Component.translatable("torletra.cmd.claim_free", chunk.x, chunk.z,
                price < 0 ? Component.translatable("torletra.cmd.claim_at_limit")
                          : Component.literal(Money.format(price)))
                : Component.translatable("torletra.cmd.claim_owned", chunk.x, chunk.z, owner.name());
        ctx.getSource().sendSuccess(() -> msg, false);
        return 1;
    }

    /**
     * Lists the caller's claims under a header with the count and returns that count, so 0 when
     * they own none.
     */
    private static int claimList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        java.util.List<String> claims = ClaimData.get(player.server).describeClaims(player.getUUID());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "torletra.cmd.claim_list", claims.size()).withStyle(ChatFormatting.GOLD), false);
        for (String c : claims) ctx.getSource().sendSuccess(() -> Component.literal(" - " + c), false);
        return claims.size();
    }

    /** Reads a dollar argument and returns it as cents. */
    private static long dollars(CommandContext<CommandSourceStack> ctx, String arg) {
        // Rounds to the nearest cent: 12.5 dollars gives 1250 and 0.01 gives 1.
        return Math.round(DoubleArgumentType.getDouble(ctx, arg) * 100);
    }

    /**
     * Whose land a trust change applies to: the owner of the chunk you stand in when you hold
     * MANAGE trust there, otherwise your own.
     */
    private static java.util.UUID trustOwner(ServerPlayer p) {
        // Returns the chunk owner's id only when the player stands on someone else's claim and
        // holds MANAGE trust there. Every other case returns the player's own id: an unclaimed
        // chunk, their own claim, or a claim where their trust is lower than MANAGE.
        OwnerData here = ClaimService.ownerAt(p.level(), p.blockPosition());
        if (here != null && !here.isOwner(p.getUUID()))
            if (ClaimData.get(p.server).trustOf(here.id(), p.getUUID()) == ClaimData.Trust.MANAGE) return here.id();
        return p.getUUID();
    }

    /** {@code /claim trust <player> <access|build|manage>} - a graded grant; re-run to change it. */
    private static int trustLevel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Grants a chosen trust level on the land trustOwner picks, so a manager standing on
        // another player's claim edits that player's trust list.
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        ServerPlayer other = EntityArgument.getPlayer(ctx, "player");
        ClaimData.Trust t;
        try {
            // The level word is upper-cased and matched against the Trust constant names, so build
            // selects BUILD. Any other word is refused with the bad-level message.
            t = ClaimData.Trust.valueOf(StringArgumentType.getString(ctx, "level").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendFailure(Component.translatable("torletra.claim.bad_level"));
            return 0;
        }
        java.util.UUID owner = trustOwner(me);
        // Refuses to set trust for the land's owner, whether that is the caller on their own land
        // or the owner of the claim a manager is standing on.
        if (owner.equals(other.getUUID())) {
            ctx.getSource().sendFailure(Component.translatable("torletra.cmd.trust_self"));
            return 0;
        }
        // Only an owner acting on their own land may hand out MANAGE; a manager acting on someone
        // else's land is refused.
        if (!owner.equals(me.getUUID()) && t == ClaimData.Trust.MANAGE) {
            ctx.getSource().sendFailure(Component.translatable("torletra.claim.only_owner_manage"));
            return 0;
        }
        // Setting trust again for the same player replaces the earlier level.
        ClaimData.get(me.server).setTrust(owner, other.getUUID(), t);
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.claim.trusted_level",
                other.getDisplayName(), Component.translatable("torletra.claim.level."
                        + t.name().toLowerCase(Locale.ROOT)))
                 , false);
        return 1;
    }

    /** {@code /claim trusted} - who was granted on your land, and how much. */
    private static int trustedList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Lists only the trust granted on the caller's own land; it does not go through
        // trustOwner.
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        Map<java.util.UUID, ClaimData.Trust> m = ClaimData.get(me.server).trustedBy(me.getUUID());
        if (m.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.translatable("torletra.claim.trusted_none"), false);
            return 0;
        }
        m.forEach((id, t) -> {
            // Ids are turned into names through the server's profile cache, falling back to the
            // UUID text when there is no cache or no cached profile.
            String name = me.server.getProfileCache() == null ? id.toString()
                    : me.server.getProfileCache().get(id).map(p -> p.getName()).orElse(id.toString());
            ctx.getSource().sendSuccess(() -> Component.literal(" • " + name + ": ")
                    .append(Component.translatable("torletra.claim.level."
                            + t.name().toLowerCase(Locale.ROOT))), false);
        });
        // Returns the number of trusted players, and 0 when none.
        return m.size();
    }

    /** {@code /claim flags} - every switch on your land, clickable to flip. */
    private static int flagList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // One line per flag with its current state, plus a clickable label that runs the /claim
        // flag command for the opposite state.
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        ClaimData d = ClaimData.get(me.server);
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.claim.flags_header")
                .withStyle(ChatFormatting.GOLD), false);
        for (ClaimData.Flag f : ClaimData.Flag.values()) {
            // Flags are read for the caller's own UUID, so this shows their own land wherever they
            // stand.
            boolean on = d.flag(me.getUUID(), f);
            ctx.getSource().sendSuccess(() ->
                    Component.literal(" • ").append(Component.translatable("torletra.claim.flag." + f.id()))
                            .append(Component.literal(on ? " ON" : " OFF")
                                    .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED))
                            .append(Component.literal("  [" + (on ? "turn off" : "turn on") + "]")
                                    .withStyle(st -> st.withColor(ChatFormatting.AQUA).withClickEvent(
                                            new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                                    "/claim flag " + f.id() + (on ? " off" : " on")))))
                    , false);
        }
        return 1;
    }

    /** {@code /claim flag <flag> <on|off>} - flip one switch on your land. */
    private static int setFlag(CommandContext<CommandSourceStack> ctx, boolean on) throws CommandSyntaxException {
        // The typed word is upper-cased and matched against the Flag constant names; the
        // suggestions come from each flag's id().
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        ClaimData.Flag f;
        try {
            f = ClaimData.Flag.valueOf(StringArgumentType.getString(ctx, "flag").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendFailure(Component.translatable("torletra.claim.bad_flag"));
            return 0;
        }
        // Always writes to the caller's own land; unlike trust changes, it does not go through
        // trustOwner.
        ClaimData.get(me.server).setFlag(me.getUUID(), f, on);
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.claim.flag_set",
                Component.translatable("torletra.claim.flag." + f.id()), on ? "ON" : "OFF"), false);
        return 1;
    }

    /**
     * Plain trust grants BUILD, and untrust passes null to remove the entry. Both go through
     * trustOwner, so a manager can add or remove trust on the claim they stand in.
     */
    private static int trust(CommandContext<CommandSourceStack> ctx, boolean trusted) throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        ServerPlayer other = EntityArgument.getPlayer(ctx, "player");
        java.util.UUID ownerId = trustOwner(me);
        if (ownerId.equals(other.getUUID())) {
            ctx.getSource().sendFailure(Component.translatable("torletra.cmd.trust_self"));
            return 0;
        }
        ClaimData.get(me.server).setTrust(ownerId, other.getUUID(), trusted ? ClaimData.Trust.BUILD : null);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                trusted ? "torletra.cmd.trusted" : "torletra.cmd.untrusted", other.getDisplayName()), false);
        return 1;
    }

    /** Queues {@code count} rewards of the given tier and sublevel for every target. */
    private static int reward(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        // QuestLevel.parse returns null for a word it doesn't accept, and that is refused before
        // any reward is queued. The suggestions offer both the numbers 1 to 5 and the tier names.
        var tier = net.torletra.reward.QuestLevel.parse(StringArgumentType.getString(ctx, "level"));
        if (tier == null) {
            ctx.getSource().sendFailure(Component.translatable("torletra.cmd.bad_tier"));
            return 0;
        }
        int sub = IntegerArgumentType.getInteger(ctx, "sublevel");
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        Component title = Component.translatable("torletra.source.command");
        // Each target gets count separate queue calls: three players with a count of 4 queue
        // twelve rewards.
        for (ServerPlayer p : targets) {
            for (int i = 0; i < count; i++) {
                RewardService.queue(p, title, tier, sub);
            }
        }
        // Returns the number of targets, not the number of rewards queued.
        return targets.size();
    }

    /**
     * {@code /wallet hud [on|off|toggle]}: the money display. Bare (or toggle)
     * flips it; on/off sets explicitly.
     */
    private static int hud(CommandContext<CommandSourceStack> ctx, Boolean visible) throws CommandSyntaxException {
        // A null visibility means toggle, which covers both the bare command and toggle; on and
        // off pass true and false.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HudSettings current = WalletManager.hud(player);
        // Toggling hidden gives shown, and on when already shown leaves it shown.
        boolean show = visible != null ? visible : !current.visible();
        WalletManager.setHud(player, current.withVisible(show));
        ctx.getSource().sendSuccess(() -> Component.translatable(
                show ? "torletra.cmd.hud_on" : "torletra.cmd.hud_off").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** {@code /wallet hud corner <corner>} */
    private static int hudCorner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A null from Corner.byName means the word names no corner and is refused.
        HudSettings.Corner corner = HudSettings.Corner.byName(StringArgumentType.getString(ctx, "corner"));
        if (corner == null) {
            ctx.getSource().sendFailure(Component.translatable("torletra.cmd.hud_bad_corner"));
            return 0;
        }
        // Choosing a corner also makes the HUD visible. The message shows the corner's name
        // lowercased with each underscore turned into a space.
        WalletManager.setHud(player, WalletManager.hud(player).withCorner(corner).withVisible(true));
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "torletra.cmd.hud_corner", corner.name().toLowerCase().replace('_', ' '))
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** {@code /wallet hud accounts <mode>} */
    private static int hudAccounts(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A null from Accounts.byName means an unknown mode and is refused.
        HudSettings.Accounts mode = HudSettings.Accounts.byName(StringArgumentType.getString(ctx, "mode"));
        if (mode == null) {
            ctx.getSource().sendFailure(Component.translatable("torletra.cmd.hud_bad_accounts"));
            return 0;
        }
        // Setting a mode also turns the HUD on, and the message key is picked from the lowercased
        // mode name.
        WalletManager.setHud(player, WalletManager.hud(player).withAccounts(mode).withVisible(true));
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "torletra.cmd.hud_accounts." + mode.name().toLowerCase()).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** Show/hide one account ({@code /wallet hud show|hide <account>}); membership-checked. */
    private static int hudPick(CommandContext<CommandSourceStack> ctx, boolean show) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The name is trimmed. Personal, matched without regard to case, means the player's own
        // wallet and skips the account lookup.
        String name = StringArgumentType.getString(ctx, "account").trim();
        boolean personal = name.equalsIgnoreCase("personal");
        AccountData.Account a = personal ? null : AccountData.get(player.server).get(name);
        // A named account must exist and list the player as a member, so a player can't add an
        // account they don't belong to.
        if (!personal && (a == null || !a.isMember(player.getUUID()))) {
            ctx.getSource().sendFailure(Component.translatable("torletra.account.not_member",
                    player.getGameProfile().getName(), name));
            return 0;
        }
        // The stored key comes from the account record's own name, not the typed text. The HUD
        // mode switches to PICKED and the HUD becomes visible.
        String key = personal ? "personal" : a.name;
        WalletManager.setHud(player, WalletManager.hud(player)
                .withPicked(key, show).withAccounts(HudSettings.Accounts.PICKED).withVisible(true));
        // The personal wallet is shown under its translated HUD label, and shared accounts under
        // their names.
        String shown = personal ? Component.translatable("torletra.hud.wallet").getString() : a.name;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                show ? "torletra.cmd.hud_shown" : "torletra.cmd.hud_hidden", shown)
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** {@code /torletra compat}: which addons and claim providers are detected now. */
    private static int compat(CommandContext<CommandSourceStack> ctx) {
        // Prints one line per known addon, green when loaded and grey when not, then one line per
        // registered claim provider and a closing currency line. Returns how many addons are
        // loaded.
        int n = 0;
        for (QuestCompat.Addon a : QuestCompat.ADDONS) {
            boolean on = a.loaded();
            if (on) n++;
            Component line = Component.translatable(on ? "torletra.cmd.compat_on" : "torletra.cmd.compat_off",
                    a.name(),
                    Component.translatable(a.required() ? "torletra.cmd.compat_required" : "torletra.cmd.compat_optional"),
                    a.howItPays()).withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY);
            ctx.getSource().sendSuccess(() -> line, false);
        }
        for (ClaimProvider cp : LandService.providers()) {
            ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.compat_claims",
                    cp.displayName()).withStyle(ChatFormatting.GREEN), false);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.compat_currency")
                .withStyle(ChatFormatting.GOLD), false);
        return n;
    }

    /**
     * The review queue: flagged items plus low-confidence auto-priced items. Each line: item,
     * current value and why. Most-valuable first, ten per page.
     */
    private static int review(CommandContext<CommandSourceStack> ctx, int page) {
        // Flagged items + LOW-confidence auto-priced items that aren't excluded.
        java.util.List<Item> list = new java.util.ArrayList<>(ItemValuation.flags().keySet());
        // Starts from every flagged item, then adds each registered item that is not air, not
        // excluded, not already present and priced with LOW confidence. The contains check keeps
        // an item that is both flagged and low-confidence from appearing twice.
        for (Item it : BuiltInRegistries.ITEM) {
            if (it == Items.AIR || ItemValuation.isExcluded(it) || list.contains(it)) continue;
            if (ItemValuation.confidenceOf(it) == ItemValuation.Confidence.LOW) list.add(it);
        }
        // Sorted by value, highest first.
        list.sort((a, b) -> Double.compare(ItemValuation.value(b), ItemValuation.value(a)));
        int per = 10;
        // Ceiling division: 23 items give (23 + 9) / 10 = 3 pages, and an empty list still counts
        // as one page.
        int pages = Math.max(1, (list.size() + per - 1) / per);
        // A page beyond the end shows the last page, so page 5 of 3 shows page 3.
        int p = Math.min(page, pages);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "torletra.cmd.review_header", list.size(), p, pages).withStyle(ChatFormatting.GOLD), false);
        // Page 3 of 23 items covers indices 20 to 22; the upper bound stops at the list size.
        for (int i = (p - 1) * per; i < Math.min(list.size(), p * per); i++) {
            Item it = list.get(i);
            String id = BuiltInRegistries.ITEM.getKey(it).toString();
            // A flagged item shows its flag text. Any other item shows low confidence followed by
            // the how text from ItemValuation.describe.
            String why = ItemValuation.flags().containsKey(it) ? ItemValuation.flags().get(it)
                    : "low confidence: " + ItemValuation.describe(it).how();
            // A negative value is shown as zero, and the dollar value is rounded up to whole
            // cents.
            String price = Money.format(Money.toCentsCeil(Math.max(0, ItemValuation.value(it))));
            ctx.getSource().sendSuccess(() -> Component.literal(id + "  " + price + "  ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(why).withStyle(ChatFormatting.GRAY)), false);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.review_footer")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return list.size();
    }

    /** Resolves the {@code item} argument to an Item, or errors for an unknown id. */
    private static Item explainItem(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // An id that parses but names no registered item throws a command syntax error, so
        // Brigadier reports it like any other bad argument.
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "item");
        if (!BuiltInRegistries.ITEM.containsKey(id))
            throw new SimpleCommandExceptionType(
                    Component.translatable("torletra.cmd.explain_unknown", id.toString())).create();
        return BuiltInRegistries.ITEM.get(id);
    }

    /** Prints the pricing explanation: a header, then up to 60 lines, then any guarded value. */
    private static int explain(CommandContext<CommandSourceStack> ctx, Item item, int depth) {
        // Air is refused, which covers the bare explain with an empty hand.
        if (item == Items.AIR) {
            ctx.getSource().sendFailure(Component.translatable("torletra.cmd.explain_unknown", "air"));
            return 0;
        }
        var lines = ItemValuation.explain(item, depth);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "torletra.cmd.explain_header", new ItemStack(item).getHoverName()).withStyle(ChatFormatting.GOLD), false);
        // At most 60 lines are printed, the first in yellow and the rest grey, but the result is
        // the full number of lines.
        for (int i = 0; i < lines.size() && i < 60; i++) {
            String line = lines.get(i);
            ChatFormatting colour = i == 0 ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
            ctx.getSource().sendSuccess(() -> Component.literal(line).withStyle(colour), false);
        }
        // If ItemValuation.guarded holds an entry for this item, that value is shown last, rounded
        // up to cents.
        var before = ItemValuation.guarded().get(item);
        if (before != null)
            ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.explain_guarded",
                    Money.format(Money.toCentsCeil(before))).withStyle(ChatFormatting.DARK_AQUA), false);
        return lines.size();
    }

    /**
     * Sets, or clears ({@code mark == null}), the sell mark on the item in your hand.
     */
    private static int markHeld(CommandContext<CommandSourceStack> ctx, net.torletra.wallet.SellMarks.Mark mark)
            throws CommandSyntaxException {
        // Sets or clears the mark, chosen by the mark argument, for the held item.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        ItemStack held = p.getMainHandItem();
        if (held.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("torletra.msg.hold_something"));
            return 0;
        }
        // The mark is stored for the item type, not for this particular stack.
        net.torletra.wallet.SellMarks.set(p, held.getItem(), mark);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                mark == null ? "torletra.msg.mark_none"
                        : mark == net.torletra.wallet.SellMarks.Mark.JUNK
                                ? "torletra.msg.mark_junk" : "torletra.msg.mark_locked",
                held.getHoverName()).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** {@code /torletra price} - the readable price card for the item in hand. */
    private static int priceHeld(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // There is no empty-hand check, so an empty hand prices the empty stack's item.
        ItemStack held = ctx.getSource().getPlayerOrException().getMainHandItem();
        net.torletra.valuation.ItemValuation.PriceInfo info =
                net.torletra.valuation.ItemValuation.describe(held.getItem());
        long buy = net.torletra.valuation.ItemValuation.buyPrice(held.getItem());
        long sell = net.torletra.wallet.BankService.sellValueOfOne(held);
        Component notSold = Component.translatable("torletra.cmd.price_not_sold");
        // The value prints to four decimals, 0.125 as $0.1250, and as a question mark when it is
        // zero or less. A buy or sell price of zero or less shows the not-sold text.
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.price",
                held.getHoverName(),
                info.value() > 0 ? String.format(java.util.Locale.ROOT, "$%.4f", info.value()) : "?",
                buy > 0 ? Component.literal(Money.format(buy)) : notSold,
                sell > 0 ? Component.literal(Money.format(sell)) : notSold), false);
        // The source label's key comes from the lowercased name of the pricing source.
        Component source = Component.translatable("torletra.price_source."
                + info.source().name().toLowerCase(java.util.Locale.ROOT));
        // When a recipe is known it is named after the source, otherwise only the source is shown.
        ctx.getSource().sendSuccess(() -> info.recipe() != null
                ? Component.translatable("torletra.cmd.price_from_recipe", source, info.recipe().toString())
                        .withStyle(ChatFormatting.GRAY)
                : Component.translatable("torletra.cmd.price_from", source)
                        .withStyle(ChatFormatting.GRAY), false);
        // The how line is sent only when describe returned a non-empty text.
        if (!info.how().isEmpty())
            ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.price_how", info.how())
                    .withStyle(ChatFormatting.GRAY), false);
        // The pricing profile: difficulty, loot rarity tier and how it is obtained.
        double diff = net.torletra.valuation.ItemValuation.difficulty(held.getItem());
        String how = net.torletra.valuation.ItemValuation.howObtained(held.getItem());
        // A negative rarity means the item is not found as loot. Otherwise the index picks the
        // tier, whose name and colour come from QuestLevel.
        int rarity = net.torletra.valuation.ItemValuation.lootRarity(held.getItem());
        ctx.getSource().sendSuccess(() -> rarity < 0
                ? Component.translatable("torletra.cmd.price_no_loot").withStyle(ChatFormatting.GRAY)
                : Component.translatable("torletra.cmd.price_rarity",
                        Component.translatable("torletra.tier." + net.torletra.reward.QuestLevel.byIndex(rarity).id)
                                .withStyle(net.torletra.reward.QuestLevel.byIndex(rarity).color))
                        .withStyle(ChatFormatting.GRAY), false);
        ctx.getSource().sendSuccess(() -> Component.translatable("torletra.cmd.price_difficulty",
                String.format(java.util.Locale.ROOT, "%.2f", diff), how.isEmpty() ? "-" : how)
                .withStyle(ChatFormatting.GRAY), false);
        // The market breakdown is one literal line taken from PriceDynamics.
        String market = net.torletra.valuation.PriceDynamics.breakdown(held.getItem());
        ctx.getSource().sendSuccess(() -> Component.literal(market).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** Sets and saves the price-freeze config value. */
    private static int freeze(CommandContext<CommandSourceStack> ctx, boolean on) {
        // The config value is set and then saved, so the freeze is kept in the config file; the
        // change is shown to other operators.
        TorleTraConfig.PRICES_FROZEN.set(on);
        TorleTraConfig.PRICES_FROZEN.save();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                on ? "torletra.cmd.freeze_on" : "torletra.cmd.freeze_off").withStyle(ChatFormatting.GOLD), true);
        return 1;
    }
}
