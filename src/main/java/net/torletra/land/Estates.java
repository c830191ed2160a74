package net.torletra.land;

import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.claims.ClaimData;
import net.torletra.claims.ClaimService;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.mail.MailService;
import net.torletra.market.MarketData;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.PlayerEconomy;
import net.torletra.wallet.WalletManager;

/**
 * The rental market: landlords offer chunks they have claimed to tenants
 * for a daily rent. While an estate is rented, its tenant and the guests
 * he names are the ones allowed on those chunks.
 *
 * <p>Rent is collected each day from the tenant and paid to the landlord:
 * first against any debt on the landlord's land account, the rest by mail.</p>
 */
public class Estates extends SavedData {

    private static final String NAME = "torletra_estates";

    /** One rentable plot of land. */
    public static final class Estate {
        public final long id;
        public final UUID landlord;
        public String landlordName;
        public final String dim;
        public final LongArrayList chunks = new LongArrayList();
        /** The rent per day. */
        public long perDay;
        public @Nullable UUID tenant;
        public String tenantName = "";
        /** Last day the rent has been paid for. */
        public long paidThrough;
        /** 0 = current; otherwise the day the tenant first fell behind. */
        public long overdueSince;
        /** Day the current notice runs out (0 = open-ended). */
        public long endsOn;
        public final Set<UUID> guests = new HashSet<>();
        public final List<String> history = new ArrayList<>();

        Estate(long id, UUID landlord, String landlordName, String dim) {
            this.id = id;
            this.landlord = landlord;
            this.landlordName = landlordName;
            this.dim = dim;
        }

        public boolean rented() { return tenant != null; }

        void log(String line) {
            history.add(PlayerEconomy.today() + ": " + line);
            while (history.size() > 12) history.remove(0);
        }
    }

    /** The register of estates. */
    private final Map<Long, Estate> estates = new LinkedHashMap<>();
    /**
     * Only ever grows and is saved with the data, so an id is never handed out twice.
     */
    private long nextId = 1L;

    /* ---------------------------------------------------------------------
     *  Lookups
     * --------------------------------------------------------------------- */

    public static Estates get(MinecraftServer server) {
        // Kept in the overworld's data storage, so this one register holds estates of every
        // dimension, told apart by dim.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Estates::new, Estates::load, null), NAME);
    }

    /** The estate covering this chunk, if any. */
    public @Nullable Estate at(String dim, long chunk) {
        // Linear scan that returns the first match. offer() refuses chunks already in an estate,
        // so a chunk lies in at most one.
        for (Estate e : estates.values())
            if (e.dim.equals(dim) && e.chunks.contains(chunk)) return e;
        return null;
    }

    public List<Estate> all() {
        return new ArrayList<>(estates.values());
    }

    /**
     * The tenancy rule: {@code Boolean.TRUE} when the player is the tenant
     * or a guest of a rented estate covering the chunk, {@code FALSE} when
     * he is neither, {@code null} when no rented estate covers it.
     */
    public static @Nullable Boolean decides(MinecraftServer server, String dim, ChunkPos chunk, UUID player) {
        Estate e = get(server).at(dim, chunk.toLong());
        // Null when no estate covers the chunk or it is unrented, so other rules decide.
        if (e == null || !e.rented()) return null;
        // The landlord is neither tenant nor guest, so while his estate is rented this gives FALSE
        // for him too.
        return player.equals(e.tenant) || e.guests.contains(player);
    }

    /* ---------------------------------------------------------------------
     *  Actions (each returns whether it worked, and tells the actor why not)
     * --------------------------------------------------------------------- */

    /**
     * Offer the chunk the player stands on for rent at {@code perDay} per
     * day. With {@code plot} the connected run of chunks the player has
     * claimed around it (up to 64) is offered as one estate.
     *
     * <p>The player must own the chunk he stands on, and every offered chunk
     * must not already be part of an estate nor be leased on the market.</p>
     */
    public static boolean offer(ServerPlayer p, long perDay, boolean plot) {
        if (perDay <= 0) return fail(p, Component.translatable("torletra.msg.bad_amount"));
        MinecraftServer server = p.server;
        String dim = ClaimService.dim(p.level());
        ChunkPos here = p.chunkPosition();
        ClaimData claims = ClaimData.get(server);
        OwnerData o = claims.owner(dim, here);
        if (o == null || !o.isOwner(p.getUUID()))
            return fail(p, Component.translatable("torletra.estate.not_yours"));

        Estates d = get(server);
        LongArrayList chunks = new LongArrayList();
        if (plot) {
            // The contiguous run of the player's claims through here, capped at 64 chunks.
            int cap = 64;
            // Breadth-first walk over the four side neighbours of each claim; seen keeps a chunk
            // from being visited twice.
            ArrayDeque<ChunkPos> q = new ArrayDeque<>(java.util.List.of(here));
            Set<Long> seen = new HashSet<>();
            // The cap is checked before each step, so at most 64 chunks are added.
            while (!q.isEmpty() && chunks.size() < cap) {
                ChunkPos c = q.poll();
                if (!seen.add(c.toLong())) continue;
                if (claims.claimedBy(dim, c.toLong(), p.getUUID())) {
                    chunks.add(c.toLong());
                    q.add(new ChunkPos(c.x + 1, c.z));
                    q.add(new ChunkPos(c.x - 1, c.z));
                    q.add(new ChunkPos(c.x, c.z + 1));
                    q.add(new ChunkPos(c.x, c.z - 1));
                }
            }
        } else {
            chunks.add(here.toLong());
        }
        // Every chunk is checked before anything changes, so a refusal leaves no half-made estate.
        for (long c : chunks) {
            if (d.at(dim, c) != null)
                return fail(p, Component.translatable("torletra.estate.already",
                        new ChunkPos(c).x, new ChunkPos(c).z));
            if (MarketData.get(server).lease(dim, new ChunkPos(c)) != null)
                return fail(p, Component.translatable("torletra.market.land_leased"));
        }

        // The id is taken only after all checks pass, so a failed offer uses up no id.
        Estate e = new Estate(d.nextId++, p.getUUID(), p.getGameProfile().getName(), dim);
        e.chunks.addAll(chunks);
        e.perDay = perDay;
        e.log("offered for " + Money.format(perDay) + "/day");
        d.estates.put(e.id, e);
        d.setDirty();

        p.sendSystemMessage(Component.translatable("torletra.estate.offered",
                e.id, chunks.size(), Money.format(perDay)).withStyle(ChatFormatting.GREEN));
        // Everyone online but the offerer sees the new offer.
        for (ServerPlayer other : server.getPlayerList().getPlayers())
            if (other != p) other.sendSystemMessage(line(e).withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** Withdraw an offer you have not let to anyone. */
    public static boolean withdraw(ServerPlayer p, long id) {
        Estates d = get(p.server);
        Estate e = d.estates.get(id);
        if (e == null || !e.landlord.equals(p.getUUID()))
            return fail(p, Component.translatable("torletra.estate.not_found", id));
        // A rented estate cannot be withdrawn. The landlord has to give notice and wait for the
        // tenancy to end.
        if (e.rented())
            return fail(p, Component.translatable("torletra.estate.rented_use_notice"));
        d.estates.remove(id);
        d.setDirty();
        p.sendSystemMessage(Component.translatable("torletra.estate.withdrawn", id)
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /**
     * End a tenancy from the landlord's side: the tenant is out at the end
     * of the notice period ({@code estate_notice_days}).
     */
    public static boolean notice(ServerPlayer p, long id) {
        Estates d = get(p.server);
        Estate e = d.estates.get(id);
        if (e == null || !e.landlord.equals(p.getUUID()))
            return fail(p, Component.translatable("torletra.estate.not_found", id));
        if (!e.rented())
            return fail(p, Component.translatable("torletra.estate.not_rented", id));
        // A second notice may only move the deadline earlier.
        long ends = PlayerEconomy.today() + TorleTraConfig.ESTATE_NOTICE_DAYS.get();
        // Example: with 7 notice days, notice on day 10 ends on day 17. A second notice on day 12
        // gives day 19, and the min keeps 17.
        e.endsOn = e.endsOn == 0L ? ends : Math.min(e.endsOn, ends);
        e.log("landlord gave notice: ends on day " + e.endsOn);
        d.setDirty();
        tell(p.server, e.tenant, Component.translatable("torletra.estate.notice_tenant",
                e.id, e.landlordName, TorleTraConfig.ESTATE_NOTICE_DAYS.get())
                .withStyle(ChatFormatting.GOLD));
        p.sendSystemMessage(Component.translatable("torletra.estate.notice_given",
                e.id, TorleTraConfig.ESTATE_NOTICE_DAYS.get()).withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /**
     * Change the rent. While the estate is rented the rent may only be
     * lowered, and the tenant is told of it.
     */
    public static boolean setRent(ServerPlayer p, long id, long perDay) {
        Estates d = get(p.server);
        Estate e = d.estates.get(id);
        if (e == null || !e.landlord.equals(p.getUUID()))
            return fail(p, Component.translatable("torletra.estate.not_found", id));
        if (perDay <= 0) return fail(p, Component.translatable("torletra.msg.bad_amount"));
        // An equal rent passes this check; only a rise is refused while rented.
        if (e.rented() && perDay > e.perDay)
            return fail(p, Component.translatable("torletra.estate.no_raise"));
        e.perDay = perDay;
        e.log("rent set to " + Money.format(perDay) + "/day");
        d.setDirty();
        if (e.rented()) tell(p.server, e.tenant,
                Component.translatable("torletra.estate.rent_lowered", e.id,
                        Money.format(perDay)).withStyle(ChatFormatting.GREEN));
        p.sendSystemMessage(Component.translatable("torletra.estate.rent_set", id,
                Money.format(perDay)).withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Move in: pay the first day up front (it reaches the landlord at once)
     * and hold this plot for one player at a time.
     */
    public static boolean rent(ServerPlayer p, long id) {
        Estates d = get(p.server);
        Estate e = d.estates.get(id);
        if (e == null) return fail(p, Component.translatable("torletra.estate.not_found", id));
        if (e.rented()) return fail(p, Component.translatable("torletra.estate.taken", id));
        if (e.landlord.equals(p.getUUID())) return fail(p, Component.translatable("torletra.estate.own"));
        // The day's rent comes out of the wallet like any spend.
        if (WalletManager.getBalance(p) < e.perDay || !WalletManager.mayTakeOut(p, e.perDay))
            return fail(p, Component.translatable("torletra.msg.insufficient_funds",
                    Money.format(e.perDay), Money.format(WalletManager.getBalance(p))));

        WalletManager.reason("estate #" + e.id + " rent");
        // If the spend fails here, the estate has not been changed yet.
        if (!WalletManager.trySpend(p, e.perDay)) return false;
        WalletManager.recordTakeOut(p, e.perDay);
        e.tenant = p.getUUID();
        e.tenantName = p.getGameProfile().getName();
        // The first day counts as paid, so tick() first bills the next day.
        e.paidThrough = PlayerEconomy.today(); //  day one is paid
        e.overdueSince = 0L;
        e.endsOn = 0L;
        // Guests named by an earlier tenant are not carried over.
        e.guests.clear();
        e.log(e.tenantName + " moved in; paid " + Money.format(e.perDay));
        d.setDirty();

        // The first day's rent goes through the same path as daily rent, so it also pays down the
        // landlord's debt first.
        payLandlord(p.server, e, e.perDay);
        p.sendSystemMessage(Component.translatable("torletra.estate.moved_in", id, e.chunks.size(),
                e.landlordName, Money.format(e.perDay)).withStyle(ChatFormatting.GREEN));
        tell(p.server, e.landlord, Component.translatable("torletra.estate.new_tenant",
                id, e.tenantName, Money.format(e.perDay)).withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Walk away from a tenancy. With {@code id} 0 or less the player's
     * first tenancy is meant. The lease ends the day after the last paid
     * day, or at once when the rent is overdue.
     */
    public static boolean leave(ServerPlayer p, long id) {
        Estates d = get(p.server);
        // With no id, the first estate in offer order that this player rents is chosen.
        Estate e = id > 0 ? d.estates.get(id) : d.estates.values().stream()
                .filter(x -> p.getUUID().equals(x.tenant)).findFirst().orElse(null);
        if (e == null || !p.getUUID().equals(e.tenant))
            return fail(p, Component.translatable("torletra.estate.not_tenant"));

        // Out at once when overdue, otherwise after the days already paid for.
        e.endsOn = e.overdueSince > 0 ? PlayerEconomy.today() : Math.max(PlayerEconomy.today(), e.paidThrough) + 1;
        e.log(e.tenantName + " is leaving (ends day " + e.endsOn + ")");
        d.setDirty();
        p.sendSystemMessage(Component.translatable("torletra.estate.leaving", e.id)
                .withStyle(ChatFormatting.YELLOW));
        tell(p.server, e.landlord, Component.translatable("torletra.estate.tenant_leaving",
                e.id, e.tenantName).withStyle(ChatFormatting.YELLOW));
        // Only the overdue case ends here. Otherwise endsOn is after today and tick() ends the
        // lease.
        if (e.endsOn <= PlayerEconomy.today()) end(p.server, d, e, "left");
        return true;
    }

    /** Let a named player into your estate / take them back out. */
    public static boolean guest(ServerPlayer p, String name, boolean add) {
        Estates d = get(p.server);
        // Only the first tenancy in offer order is affected when the player rents more than one
        // estate.
        Estate e = d.estates.values().stream().filter(x -> p.getUUID().equals(x.tenant))
                .findFirst().orElse(null);
        if (e == null) return fail(p, Component.translatable("torletra.estate.not_tenant"));
        // Names are resolved only through the server's profile cache. Guests are kept by UUID, so
        // a renamed player stays a guest.
        Optional<GameProfile> profile = p.server.getProfileCache() == null
                ? Optional.empty() : p.server.getProfileCache().get(name);
        if (profile.isEmpty()) return fail(p, Component.translatable("torletra.estate.no_player", name));
        UUID who = profile.get().getId();
        // Adding a present guest or removing an absent one still reports success.
        if (add) e.guests.add(who); else e.guests.remove(who);
        d.setDirty();
        p.sendSystemMessage(Component.translatable(add ? "torletra.estate.guest_added"
                        : "torletra.estate.guest_removed", name, e.id)
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /* ---------------------------------------------------------------------
     *  The daily engine
     * --------------------------------------------------------------------- */

    /**
     * Drop chunks the landlord no longer claims (an estate left without
     * chunks is dissolved), end leases whose notice has run out, bill each
     * tenancy for its unpaid days, and put tenants who cannot pay into
     * arrears, ending the lease after the grace period.
     */
    public static void tick(MinecraftServer server) {
        Estates d = get(server);
        long today = PlayerEconomy.today();
        ClaimData claims = ClaimData.get(server);

        // Works on a copy because estates are removed from the map inside the loop.
        for (Estate e : new ArrayList<>(d.estates.values())) {
            //  Chunks the landlord no longer claims leave the estate.
            e.chunks.removeIf(c -> !claims.claimedBy(e.dim, c, e.landlord));
            // The estate is dissolved even while rented. Only the tenant is told, and the code
            // refunds nothing.
            if (e.chunks.isEmpty()) {
                if (e.rented()) tell(server, e.tenant, Component.translatable(
                        "torletra.estate.gone", e.id).withStyle(ChatFormatting.YELLOW));
                d.estates.remove(e.id);
                d.setDirty();
                continue;
            }
            if (!e.rented()) continue;

            // Checked before billing, so the day the lease ends is not billed.
            if (e.endsOn > 0 && today >= e.endsOn) { end(server, d, e, "the lease ran out"); continue; }

            //  Bill each unpaid day until paid up or the tenant cannot pay.
            while (e.paidThrough < today) {
                if (collect(server, e)) {
                    e.paidThrough += 1;
                    // One paid day clears arrears. A later failure in the same run restarts the
                    // grace clock from today.
                    e.overdueSince = 0L;
                    d.setDirty();
                } else {
                    if (e.overdueSince == 0L) {
                        // This is the day the failure was seen, not the first unpaid day.
                        e.overdueSince = today;
                        e.log("rent overdue");
                        d.setDirty();
                        tell(server, e.tenant, Component.translatable(
                                "torletra.estate.overdue", e.id, Money.format(e.perDay),
                                TorleTraConfig.ESTATE_GRACE_DAYS.get()).withStyle(ChatFormatting.RED));
                        tell(server, e.landlord, Component.translatable(
                                "torletra.estate.overdue_landlord", e.id, e.tenantName)
                                .withStyle(ChatFormatting.GOLD));
                    }
                    // Example: grace 3, overdue since day 10, so the lease ends on day 13 if still
                    // unpaid. With grace 0 it ends in the same tick.
                    if (today - e.overdueSince >= TorleTraConfig.ESTATE_GRACE_DAYS.get())
                        end(server, d, e, "unpaid rent");
                    // Stop billing after a failure. The next tick tries again.
                    break;
                }
            }
        }
    }

    /**
     * Take one day's rent off the tenant and pay it out: from his land
     * account if it covers the day, otherwise from his personal wallet
     * while he is online. Returns false when neither covers it.
     */
    private static boolean collect(MinecraftServer server, Estate e) {
        // The land account is used only when it covers the whole day. Rent is never split between
        // account and wallet.
        AccountData.Account acct = LandService.landByKey(server, LandService.playerKey(e.tenant));
        if (acct != null && acct.balance >= e.perDay) {
            WalletManager.setAccount(server, acct, acct.balance - e.perDay);
            AccountData.get(server).changed();
        } else {
            // Falling back to the wallet needs the tenant online. An offline tenant with too
            // little on his land account falls behind.
            ServerPlayer t = server.getPlayerList().getPlayer(e.tenant);
            if (t == null || WalletManager.getPersonal(t) < e.perDay) return false;
            WalletManager.reason("estate #" + e.id + " rent");
            WalletManager.setPersonal(t, WalletManager.getPersonal(t) - e.perDay);
        }
        e.log("rent " + Money.format(e.perDay) + " paid");
        // The landlord is paid only after the tenant has been charged.
        payLandlord(server, e, e.perDay);
        tell(server, e.tenant, Component.translatable("torletra.estate.paid",
                e.id, Money.format(e.perDay)).withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * Pay the landlord his rent: a debt on his land account is paid down
     * first, the remainder is mailed to him.
     */
    private static void payLandlord(MinecraftServer server, Estate e, long cents) {
        AccountData.Account acct = LandService.landByKey(server, LandService.playerKey(e.landlord));
        // Example: if the debt is 300 and the rent 500, 300 clears it and 200 is mailed. If the
        // rent is 200, all of it goes to the debt and nothing is mailed.
        if (acct != null && acct.balance < 0L) { //  a debt is paid first
            long toDebt = Math.min(cents, acct.debt());
            WalletManager.setAccount(server, acct, acct.balance + toDebt);
            // Runs after the balance change so the debt state matches the new balance.
            LandService.settleDebtState(acct);
            cents -= toDebt;
        }

        // The remainder is mailed to the landlord.
        if (cents > 0) MailService.sendMoney(server, e.landlord, cents, e.tenantName, "rent for estate #" + e.id);
    }

    /** Close a tenancy for good and drop the plot back on the market. */
    private static void end(MinecraftServer server, Estates d, Estate e, String why) {
        e.log("lease ended: " + why);
        // Tenant and name are kept before clearing so the messages below can still reach him and
        // name him.
        UUID t = e.tenant;
        String name = e.tenantName;
        e.tenant = null;
        e.tenantName = "";
        e.guests.clear();
        // paidThrough is left as is; rent() sets it again for the next tenant.
        e.endsOn = 0L;
        e.overdueSince = 0L;
        d.setDirty();
        tell(server, t, Component.translatable("torletra.estate.ended_tenant", e.id, why)
                .withStyle(ChatFormatting.YELLOW));
        tell(server, e.landlord, Component.translatable("torletra.estate.ended_landlord",
                e.id, name, why).withStyle(ChatFormatting.YELLOW));
    }

    /* ---------------------------------------------------------------------
     *  Viewing
     * --------------------------------------------------------------------- */

    /** The offered plots, for whoever asks. */
    public static void list(ServerPlayer p) {
        // Only unrented estates count as offered.
        List<Estate> open = get(p.server).all().stream().filter(e -> !e.rented()).toList();
        if (open.isEmpty()) {
            p.sendSystemMessage(Component.translatable("torletra.estate.none_offered")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        p.sendSystemMessage(Component.translatable("torletra.estate.header", open.size())
                .withStyle(ChatFormatting.GOLD));
        for (Estate e : open) p.sendSystemMessage(line(e));
    }

    /** The plots you landlord or tenant, with their status. */
    public static void mine(ServerPlayer p) {
        List<Estate> mine = get(p.server).all().stream()
                .filter(e -> e.landlord.equals(p.getUUID()) || p.getUUID().equals(e.tenant)).toList();
        if (mine.isEmpty()) {
            p.sendSystemMessage(Component.translatable("torletra.estate.none_mine")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        for (Estate e : mine) {
            boolean landlord = e.landlord.equals(p.getUUID());
            Component status = e.rented()
                    ? Component.translatable(landlord ? "torletra.estate.status_rented"
                            : "torletra.estate.status_tenant",
                    e.tenantName, e.landlordName, e.overdueSince > 0 ? "overdue" : "paid",
                    e.endsOn > 0 ? "ends day " + e.endsOn : "open-ended")
                    : Component.translatable("torletra.estate.status_open");
            MutableComponent c = Component.literal("#" + e.id + " ").withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable("torletra.estate.summary", e.chunks.size(),
                            Money.format(e.perDay)).withStyle(ChatFormatting.WHITE))
                    .append(" ").append(status.copy().withStyle(ChatFormatting.GRAY));
            // Hovering shows the estate's history, at most 12 lines.
            c.withStyle(st -> st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal(String.join("\n", e.history)))));
            p.sendSystemMessage(c);
        }
    }

    /** One offer, with the whereabouts and a clickable rent button. */
    static MutableComponent line(Estate e) {
        // The first chunk stands for the estate: the chunk the offer was made from, or the first
        // one left after chunks dropped out.
        ChunkPos c = new ChunkPos(e.chunks.getLong(0));
        return Component.translatable("torletra.estate.line", e.id, e.landlordName,
                e.chunks.size(), Money.format(e.perDay), c.getMiddleBlockX(), c.getMiddleBlockZ(), e.dim)
                .append(" ")
                .append(Component.translatable("torletra.estate.rent_button")
                        .withStyle(st -> st.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/estate rent " + e.id))));
    }

    /* ---------------------------------------------------------------------
     *  Helpers
     * --------------------------------------------------------------------- */

    /** Tell a player by uuid, if he is online (offline messages are not kept). */
    private static void tell(MinecraftServer server, @Nullable UUID who, Component c) {
        if (who == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(who);
        if (p != null) p.sendSystemMessage(c);
    }

    /** Report an error to the actor and report failure up the chain. */
    private static boolean fail(ServerPlayer p, Component c) {
        // With false the message goes to chat, not the action bar.
        p.displayClientMessage(c.copy().withStyle(ChatFormatting.RED), false);
        return false;
    }

    /* ---------------------------------------------------------------------
     *  Persistence
     * --------------------------------------------------------------------- */

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Estate e : estates.values()) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", e.id);
            c.putUUID("landlord", e.landlord);
            c.putString("landlordName", e.landlordName);
            c.putString("dim", e.dim);
            c.put("chunks", new LongArrayTag(e.chunks.toLongArray()));
            c.putLong("perDay", e.perDay);
            // Left out when unrented; load() reads a missing tenant as unrented.
            if (e.tenant != null) c.putUUID("tenant", e.tenant);
            c.putString("tenantName", e.tenantName);
            c.putLong("paidThrough", e.paidThrough);
            c.putLong("overdueSince", e.overdueSince);
            c.putLong("endsOn", e.endsOn);
            ListTag g = new ListTag();
            for (UUID u : e.guests) g.add(NbtUtils.createUUID(u));
            c.put("guests", g);
            ListTag h = new ListTag();
            for (String s : e.history) h.add(StringTag.valueOf(s));
            c.put("history", h);
            list.add(c);
        }
        tag.put("estates", list);
        tag.putLong("next", nextId);
        return tag;
    }

    static Estates load(CompoundTag tag, HolderLookup.Provider registries) {
        Estates d = new Estates();
        // Entries of any other type are skipped.
        for (Tag t : tag.getList("estates", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Estate e = new Estate(c.getLong("id"), c.getUUID("landlord"),
                    c.getString("landlordName"), c.getString("dim"));
            for (long l : c.getLongArray("chunks")) e.chunks.add(l);
            e.perDay = c.getLong("perDay");
            if (c.hasUUID("tenant")) e.tenant = c.getUUID("tenant");
            e.tenantName = c.getString("tenantName");
            e.paidThrough = c.getLong("paidThrough");
            e.overdueSince = c.getLong("overdueSince");
            e.endsOn = c.getLong("endsOn");
            // UUIDs are saved as int-array tags.
            for (Tag u : c.getList("guests", Tag.TAG_INT_ARRAY)) e.guests.add(NbtUtils.loadUUID(u));
            for (Tag s : c.getList("history", Tag.TAG_STRING)) e.history.add(s.getAsString());
            d.estates.put(e.id, e);
        }
        // Data without "next" reads 0 here, and the floor keeps the first id at 1.
        d.nextId = Math.max(1L, tag.getLong("next"));
        return d;
    }
}
