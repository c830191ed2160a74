/*
 * Keeps recurring payments that each player makes from their own wallet, held in one saved-data
 * object on the overworld and keyed by player UUID. A plan is due once the UTC day number reaches
 * its nextDay. run pays one player's due plans through BankService.payByName and moves each on.
 * tick calls run for online players only, so a plan is paid only while its owner is online. save
 * flattens all plans into one list with an owner on each entry, and load regroups them by owner.
 */
package net.torletra.wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.mail.MailService;
import net.torletra.util.Money;

public class PersonalSchedules extends SavedData {

    private static final String NAME = "torletra_personal_schedules";
    public static final int MAX = 10;

    public static final class Plan {
        final int id;
        final String to;
        final long cents;
        final int every;
        /**
         * Epoch day in UTC (from PlayerEconomy.today) on or after which the plan is paid;
         * rewritten by run after each attempt.
         */
        long nextDay;
        final String note;

        Plan(int id, String to, long cents, int every, long nextDay, String note) {
            this.id = id;
            this.to = to;
            this.cents = cents;
            this.every = every;
            this.nextDay = nextDay;
            this.note = note;
        }
    }

    private final Map<UUID, List<Plan>> plans = new HashMap<>();

    /**
     * The data storage keeps the instance, so every call returns the same object; the first call
     * loads it with load or starts empty.
     */
    public static PersonalSchedules get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(PersonalSchedules::new, PersonalSchedules::load, null), NAME);
    }

    public static boolean add(ServerPlayer p, String to, long cents, int every, String note) {
        PersonalSchedules d = get(p.server);
        // The list is created before the checks, so a rejected add can leave an empty list behind;
        // save writes no entries for it.
        List<Plan> l = d.plans.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
        if (l.size() >= MAX)
            return fail(p, Component.translatable("torletra.schedule.too_many", MAX));
        MailService.Who who = MailService.find(p.server, to);
        if (who == null)
            return fail(p, Component.translatable("torletra.account.unknown_player", to));
        if (who.id().equals(p.getUUID()))
            return fail(p, Component.translatable("torletra.cmd.pay_self"));
        if (cents <= 0)
            return fail(p, Component.translatable("torletra.msg.bad_amount"));
        if (every < 1 || every > 365)
            return fail(p, Component.translatable("torletra.schedule.bad_days"));
        // The next id is one above the highest in use: with ids 1 and 3 the new plan gets 4, and
        // if 4 is then removed, the next add reuses 4.
        int id = l.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        // nextDay starts at today, so the plan is already due and the run call below pays its
        // first instalment at once.
        l.add(new Plan(id, who.name(), cents, every, PlayerEconomy.today(), note == null ? "" : note));
        d.setDirty();
        p.sendSystemMessage(Component.translatable("torletra.pschedule.added",
                Money.format(cents), who.name(), every).withStyle(ChatFormatting.GREEN));
        run(p);
        return true;
    }

    public static boolean remove(ServerPlayer p, int id) {
        PersonalSchedules d = get(p.server);
        List<Plan> l = d.plans.get(p.getUUID());
        // removeIf reports whether any plan matched, so one test covers both an owner with no list
        // and an unknown id.
        if (l == null || !l.removeIf(x -> x.id == id))
            return fail(p, Component.translatable("torletra.pschedule.none_id", id));
        d.setDirty();
        p.sendSystemMessage(Component.translatable("torletra.pschedule.removed", id)
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    public static void list(ServerPlayer p) {
        List<Plan> l = get(p.server).plans.getOrDefault(p.getUUID(), List.of());
        if (l.isEmpty()) {
            p.sendSystemMessage(Component.translatable("torletra.pschedule.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        for (Plan x : l) {
            // The last argument is days until due and is not clamped: it is 0 on the due day and
            // negative for a plan that fell due while its owner was offline.
            p.sendSystemMessage(Component.translatable("torletra.pschedule.line",
                    x.id, Money.format(x.cents), x.to, x.every, x.nextDay - PlayerEconomy.today())
                    .append(" ").append(Component.translatable("torletra.pschedule.remove_button")
                            .withStyle(st -> st.withColor(ChatFormatting.RED).withUnderlined(true)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                            "/wallet schedule remove " + x.id)))));
        }
    }

    public static void run(ServerPlayer p) {
        PersonalSchedules d = get(p.server);
        List<Plan> l = d.plans.get(p.getUUID());
        if (l == null)
            return;
        long today = PlayerEconomy.today();
        // Each due plan is tried once per call, however many periods were missed; after a success
        // the next date counts from today, so a 7-day plan due on day 100 but run on day 103 next
        // falls due on day 110.
        for (Plan x : l) {
            if (x.nextDay > today)
                continue;
            // The balance check comes first and && short-circuits, so payByName is only tried when
            // the wallet covers the amount.
            if (WalletManager.getBalance(p) >= x.cents && BankService.payByName(p, x.to, x.cents))
                x.nextDay = today + x.every;
            else {
                // A failed attempt retries tomorrow rather than waiting a full period, and the
                // player is told in red.
                x.nextDay = today + 1;
                p.sendSystemMessage(Component.translatable("torletra.pschedule.skipped",
                        Money.format(x.cents), x.to).withStyle(ChatFormatting.RED));
            }
            d.setDirty();
        }
    }

    /**
     * Only online players are visited, so plans of offline owners stay due until their owner is
     * online during a tick.
     */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            run(p);
    }

    private static boolean fail(ServerPlayer p, Component c) {
        p.displayClientMessage(c.copy().withStyle(ChatFormatting.RED), false);
        return false;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Each plan becomes its own compound carrying the owner UUID, so the per-owner map is
        // rebuilt by load.
        plans.forEach((id, l) -> l.forEach(x -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("owner", id);
            c.putInt("id", x.id);
            c.putString("to", x.to);
            c.putLong("cents", x.cents);
            c.putInt("every", x.every);
            c.putLong("next", x.nextDay);
            c.putString("note", x.note);
            list.add(c);
        }));
        tag.put("plans", list);
        return tag;
    }

    static PersonalSchedules load(CompoundTag tag, HolderLookup.Provider registries) {
        PersonalSchedules d = new PersonalSchedules();
        // Only a list of compounds is read.
        for (var t : tag.getList("plans", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            d.plans.computeIfAbsent(c.getUUID("owner"), k -> new ArrayList<>())
                    .add(new Plan(c.getInt("id"), c.getString("to"), c.getLong("cents"),
                            c.getInt("every"), c.getLong("next"), c.getString("note")));
        }
        return d;
    }
}
