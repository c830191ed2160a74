/*
 * Registers the /land command tree when the command event fires. The balance-moving branches
 * resolve their target land through mine (the caller's own) or named (a quoted land name), and
 * turn the amount text into cents with Money.parse. Deposit is handled here, taking money from the
 * player's wallet before crediting the land. Withdraw and pay hand off to AccountService and
 * LandService. Info and price only report: price adds the flat claim price to the mineral value of
 * the player's current chunk from LandResources. Handlers return 1 on success and 0 otherwise,
 * except info, which returns the number of lands listed.
 */
package net.torletra.land;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.AccountService;
import net.torletra.wallet.WalletManager;

/**
 * Player commands for owned land accounts:
 * <ul>
 *   <li>{@code /land} — show your land</li>
 *   <li>{@code /land price} — the claim price for the chunk you stand in</li>
 *   <li>{@code /land deposit &lt;amount&gt; [&lt;land&gt;]}</li>
 *   <li>{@code /land withdraw &lt;amount&gt; [&lt;land&gt;]}</li>
 *   <li>{@code /land pay [&lt;land&gt;]} — pay off a land's debt</li>
 * </ul>
 */
@EventBusSubscriber(modid = "torletra")
public final class LandCommands {

    private LandCommands() {
    }

    // Account names contain spaces, so they must be typed back as quoted strings.
    // Every player is offered every land.
    private static final SuggestionProvider<CommandSourceStack> LANDS = (ctx, builder) -> {
        // Non-player sources such as the console get an empty suggestion list rather than an
        // error.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) return builder.buildFuture();
        return SharedSuggestionProvider.suggest(
                AccountData.get(p.server).landAccounts().stream().map(a -> "\"" + a.name + "\""), builder);
    };

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Each branch with an optional land argument is registered twice: without the name it
        // targets mine(c), with it named(c). Both share the same amount node.
        d.register(Commands.literal("land")
                        .executes(LandCommands::info)
                        .then(Commands.literal("price").executes(LandCommands::price))
                        .then(Commands.literal("deposit")
                                .then(amount().executes(c -> deposit(player(c), mine(c), amt(c)) ? 1 : 0)
                                        .then(name().executes(c -> deposit(player(c), named(c), amt(c)) ? 1 : 0))))
                        .then(Commands.literal("withdraw")
                                .then(amount().executes(c -> AccountService.withdrawFrom(player(c), mine(c).name, amt(c)) ? 1 : 0)
                                        .then(name().executes(c -> AccountService.withdrawFrom(player(c), named(c).name, amt(c)) ? 1 : 0))))
                        .then(Commands.literal("pay")
                                .executes(c -> pay(player(c), mine(c)))
                                .then(name().executes(c -> pay(player(c), named(c))))));
    }

    /**
     * Returns true only when money actually moved from the wallet into the land account.
     */
    public static boolean deposit(ServerPlayer player, AccountData.Account acct, long want) {
        if (acct == null) return false; // no land to deposit into
        // Zero and negative amounts are refused before the wallet is touched, so a negative amount
        // cannot drain the land into the wallet through this path.
        if (want <= 0L) {
            player.displayClientMessage(Component.translatable("torletra.msg.bad_amount").withStyle(ChatFormatting.RED), false);
            return false;
        }
        // The reason is set immediately before the spend it accompanies.
        WalletManager.reason("land deposit");
        if (!WalletManager.trySpend(player, want)) {
            player.displayClientMessage(Component.translatable("torletra.msg.insufficient_funds",
                    Money.format(want), Money.format(WalletManager.getBalance(player))).withStyle(ChatFormatting.RED), false);
            return false;
        }
        // The land is credited only after trySpend succeeds, so a failed spend leaves both
        // balances unchanged. For example, a land at -500 cents receiving 800 ends at 300, and
        // settleDebtState then sees a non-negative balance.
        WalletManager.setAccount(player.server, acct, acct.balance + want);
        LandService.settleDebtState(acct);

        // A negative balance is shown as a minus sign followed by the formatted absolute value,
        // e.g. -250 cents becomes "-" plus Money.format(250).
        player.displayClientMessage(Component.translatable("torletra.land.deposited",
                Money.format(want), acct.name,
                acct.balance < 0L ? "-" + Money.format(-acct.balance) : Money.format(acct.balance)
        ).withStyle(ChatFormatting.GREEN), false);
        return true;
    }

    private static int pay(ServerPlayer player, AccountData.Account acct) {
        // A zero or positive balance counts as no debt; the command still reports success without
        // calling LandService.
        if (acct.balance >= 0L) {
            player.displayClientMessage(Component.translatable("torletra.land.no_debt", acct.name)
                    .withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        return LandService.payDebt(player, acct) ? 1 : 0;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = player(ctx);
        List<AccountData.Account> lands = LandService.landsOf(p);
        // With no land, the player is shown what a first claim would cost and the rent per chunk
        // instead.
        if (lands.isEmpty()) {
            p.sendSystemMessage(Component.translatable("torletra.land.none",
                    Money.format(LandService.claimPrice(p.server, LandService.playerKey(p.getUUID()))),
                    Money.format(LandService.rentPerChunk())).withStyle(ChatFormatting.GRAY));
            return 0;
        }
        for (AccountData.Account a : lands) p.sendSystemMessage(LandService.summary(p.server, a));
        return lands.size();
    }

    private static int price(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = player(ctx);
        // The dimension id and chunk coordinates make up LandResources' cache key, so repeated
        // price checks in one chunk within its cache window reuse a single scan.
        String dim = p.level().dimension().location().toString();
        ChunkPos here = p.chunkPosition();
        // scan[1] is the ore count for the message. priceCents scans again internally, which is
        // normally answered from the cache.
        long[] scan = LandResources.scan(p.server, dim, here.x, here.z);

        long land = LandService.claimPrice(p.server, LandService.playerKey(p.getUUID()));
        long ore = LandResources.priceCents(p.server, dim, here.x, here.z);
        // Total shown is land plus ore, e.g. a claim price of 10000 cents plus an ore share of
        // 2500 gives 12500.
        p.sendSystemMessage(Component.translatable("torletra.land.price_here",
                here.x, here.z, Money.format(land + ore), Money.format(land), scan[1], Money.format(ore))
                .withStyle(ChatFormatting.GOLD));
        // The second line repeats the claim price alongside rent per chunk and the configured
        // grace days.
        p.sendSystemMessage(Component.translatable("torletra.land.price",
                Money.format(LandService.claimPrice(p.server, LandService.playerKey(p.getUUID()))),
                Money.format(LandService.rentPerChunk()),
                TorleTraConfig.RENT_GRACE_DAYS.get()).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> amount() {
        // A single unquoted token, kept as text for Money.parse rather than a numeric argument
        // type.
        return Commands.argument("amount", StringArgumentType.word());
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> name() {
        // string() accepts quoted input, so names containing spaces work and match the quoted
        // suggestions.
        return Commands.argument("land", StringArgumentType.string()).suggests(LANDS);
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Throws a command syntax error for non-player sources, so every handler here requires a
        // player.
        return c.getSource().getPlayerOrException();
    }

    private static long amt(CommandContext<CommandSourceStack> c) {
        return Money.parse(StringArgumentType.getString(c, "amount"));
    }

    /** The caller's own land, or null. */
    private static AccountData.Account mine(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return LandService.landOf(player(c));
    }

    private static AccountData.Account named(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "land");
        // Lookup uses the exact typed name. Non-land accounts are rejected the same way as missing
        // ones, so a named deposit, withdrawal or payment only ever reaches a land account.
        AccountData.Account a = AccountData.get(c.getSource().getServer()).get(name);
        if (a == null || !a.isLand()) {
            throw new SimpleCommandExceptionType(
                    Component.translatable("torletra.land.unknown", name)).create();
        }
        return a;
    }
}
