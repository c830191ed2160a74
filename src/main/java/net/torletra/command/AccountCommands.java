/*
 * Registers the /account command tree when commands are registered and sends every subcommand to
 * AccountService for the executing player. The run and bool helpers fetch that player with
 * getPlayerOrException; run always returns 1 and bool turns the service's boolean into 1 or 0. The
 * suggestion providers read AccountData from the server to complete account names, non-owner
 * members, pending invites and permission words. Account names use StringArgumentType.string(), so
 * names with spaces must be quoted, while member, player, level and amount use word().
 */
package net.torletra.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.AccountService;

/** /account 全套：拉人 / 共享权限 / 金额上限 / 解除关系 / 转账记录。 */
@EventBusSubscriber(modid = "torletra")
public final class AccountCommands {
    /**
     * Only static members; never instantiated.
     */
    private AccountCommands() {}

    /** 账户里非持有者成员的名字补全。 */
    private static final SuggestionProvider<CommandSourceStack> MEMBERS = (ctx, b) -> {
        // Reads the already-typed "name" argument, so this provider is attached only to nodes that
        // come after a name argument (remove and access); an unknown account yields no
        // suggestions.
        AccountData.Account a = AccountData.get(ctx.getSource().getServer())
                .get(StringArgumentType.getString(ctx, "name"));
        if (a == null) return b.buildFuture();
        // Suggests the stored display names, the map values, for every member key that is not the
        // owner.
        return SharedSuggestionProvider.suggest(a.members.entrySet().stream()
                .filter(e -> !a.isOwner(e.getKey())).map(Map.Entry::getValue), b);
    };

    /** 自己收到的邀请名字（带引号补全）。 */
    private static final SuggestionProvider<CommandSourceStack> MY_INVITES = (ctx, b) -> {
        // Non-player sources such as the console get an empty suggestion list.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) return b.buildFuture();
        // Invite names are always wrapped in quotes because accept and decline read a string()
        // argument, which needs quotes for names with spaces.
        return SharedSuggestionProvider.suggest(AccountData.get(p.server).invitesFor(p.getUUID()).stream()
                .map(a -> "\"" + a.name + "\""), b);
    };

    /**
     * Fixed suggestion words only; the level typed is checked at run time by Perm.byName.
     */
    private static final SuggestionProvider<CommandSourceStack> PERMS =
            (ctx, b) -> SharedSuggestionProvider.suggest(Stream.of("deposit", "spend", "full"), b);

    /** 自己所在的账户名 + personal（需要时带引号补全）。 */
    private static final SuggestionProvider<CommandSourceStack> MY_ACCOUNTS = (ctx, b) -> {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) return b.buildFuture();
        // Names containing any character not allowed in an unquoted string argument are quoted,
        // because an unquoted string argument stops at the first such character.
        Stream<String> names = AccountData.get(p.server).accountsOf(p.getUUID()).stream()
                .map(a -> StringArgumentType.escapeIfRequired(a.name));
        // "personal" is offered as an extra choice after the player's own account names.
        return SharedSuggestionProvider.suggest(
                Stream.concat(names, Stream.of("personal")), b);
    };

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Bare /account and /account list both list accounts. The tree is literal, then name, then
        // any further arguments, and the name() and amount() helpers depend on those argument
        // names. limit clamps negative parsed amounts to 0 before calling setLimit, and history
        // asks for 15 entries.
        d.register(Commands.literal("account")
                .executes(ctx -> run(ctx, p -> AccountService.list(p)))
                .then(Commands.literal("list").executes(ctx -> run(ctx, p -> AccountService.list(p))))
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.string())
                                .executes(ctx -> bool(ctx, p -> AccountService.create(p, name(ctx))))))
                .then(Commands.literal("delete")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .executes(ctx -> bool(ctx, p -> AccountService.delete(p, name(ctx))))))
                .then(Commands.literal("add")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> bool(ctx, p ->
                                                AccountService.addMember(p, name(ctx), EntityArgument.getPlayer(ctx, "player")))))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .then(Commands.argument("member", StringArgumentType.word()).suggests(MEMBERS)
                                        .executes(ctx -> bool(ctx, p ->
                                                AccountService.removeMember(p, name(ctx), StringArgumentType.getString(ctx, "member")))))))
                .then(Commands.literal("leave")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .executes(ctx -> bool(ctx, p -> AccountService.leave(p, name(ctx))))))
                // 切换当前使用的账户
                .then(Commands.literal("use")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .executes(ctx -> bool(ctx, p -> AccountService.use(p, name(ctx))))))
                .then(Commands.literal("info")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .executes(ctx -> run(ctx, p -> AccountService.info(p, name(ctx))))))
                // 存取：金额由 Money.parse 解析
                .then(Commands.literal("deposit")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .then(Commands.argument("amount", StringArgumentType.word())
                                        .executes(ctx -> bool(ctx, p ->
                                                AccountService.depositInto(p, name(ctx), amount(ctx)))))))
                .then(Commands.literal("withdraw")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .then(Commands.argument("amount", StringArgumentType.word())
                                        .executes(ctx -> bool(ctx, p ->
                                                AccountService.withdrawFrom(p, name(ctx), amount(ctx)))))))
                // 邀请制：invite 发出邀请，对方 accept 后加入
                .then(Commands.literal("invite")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                c.getSource().getOnlinePlayerNames(), b))
                                        .executes(ctx -> bool(ctx, p ->
                                                AccountService.invite(p, name(ctx), StringArgumentType.getString(ctx, "player")))))))
                .then(Commands.literal("uninvite")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .executes(ctx -> bool(ctx, p ->
                                                AccountService.cancelInvite(p, name(ctx), StringArgumentType.getString(ctx, "player")))))))
                .then(Commands.literal("accept")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_INVITES)
                                .executes(ctx -> bool(ctx, p -> AccountService.accept(p, name(ctx))))))
                .then(Commands.literal("decline")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_INVITES)
                                .executes(ctx -> bool(ctx, p -> AccountService.decline(p, name(ctx))))))
                .then(Commands.literal("invites").executes(ctx -> run(ctx, AccountService::tellInvites)))
                .then(Commands.literal("access")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .then(Commands.argument("member", StringArgumentType.word()).suggests(MEMBERS)
                                        .then(Commands.argument("level", StringArgumentType.word()).suggests(PERMS)
                                                .executes(ctx -> bool(ctx, p -> {
                                                    // The level word is parsed only when the command
                                                    // runs; suggestions do not restrict what can be
                                                    // typed.
                                                    AccountData.Perm perm = AccountData.Perm.byName(StringArgumentType.getString(ctx, "level"));
                                                    // An unknown level reports a failure and returns
                                                    // false, so the command result is 0 and setPerm is
                                                    // never called.
                                                    if (perm == null) {
                                                        ctx.getSource().sendFailure(Component
                                                                .translatable("torletra.account.bad_perm"));
                                                        return false;
                                                    }
                                                    // The command result is 1 or 0 depending on what
                                                    // setPerm returns.
                                                    return AccountService.setPerm(p, name(ctx), StringArgumentType.getString(ctx, "member"), perm);
                                                }))))))
                .then(Commands.literal("limit")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .then(Commands.argument("amount", StringArgumentType.word())
                                        .executes(ctx -> bool(ctx, p ->
                                                AccountService.setLimit(p, name(ctx), Math.max(0L, amount(ctx))))))))
                .then(Commands.literal("history")
                        .then(Commands.argument("name", StringArgumentType.string()).suggests(MY_ACCOUNTS)
                                .executes(ctx -> run(ctx, p -> AccountService.history(p, name(ctx), 15))))));
    }

    /**
     * The result is always 1 whatever the action does; a source with no player makes
     * getPlayerOrException throw CommandSyntaxException, which Brigadier reports as a command
     * error.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, Action a) throws CommandSyntaxException {
        a.run(ctx.getSource().getPlayerOrException());
        return 1;
    }

    /**
     * The command result is 1 when the check returns true and 0 otherwise, so a failed operation
     * still counts as a handled command.
     */
    private static int bool(CommandContext<CommandSourceStack> ctx, Check c) throws CommandSyntaxException {
        return c.run(ctx.getSource().getPlayerOrException()) ? 1 : 0;
    }

    /**
     * Valid only in handlers nested under a "name" argument node.
     */
    private static String name(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "name");
    }

    /**
     * Amount is a word() argument, so it holds no spaces; turning it into a long is left to
     * Money.parse.
     */
    private static long amount(CommandContext<CommandSourceStack> ctx) {
        return Money.parse(StringArgumentType.getString(ctx, "amount"));
    }

    /**
     * Own functional interface so lambdas may throw CommandSyntaxException, which
     * EntityArgument.getPlayer can raise and the java.util.function types do not allow.
     */
    private interface Action { void run(ServerPlayer player) throws CommandSyntaxException; }
    /**
     * Like Action, but returns the service's success flag for bool to turn into 1 or 0.
     */
    private interface Check { boolean run(ServerPlayer player) throws CommandSyntaxException; }
}
