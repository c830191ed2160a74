/*
 * Keeps named money accounts in world saved data, in a map keyed by the trimmed lower-case name,
 * and saves and loads all their state as NBT. Each account holds a balance, members, member
 * permissions, a daily withdrawal tally, a log capped at 200 entries, invites, scheduled transfers
 * and extra fields for land and loan accounts. Accounts are shared, land or loan; land and loan
 * accounts keep no log and are what landByKey and debtAccounts search. create, delete, createLand,
 * createLoan and banLoans mark the data dirty themselves. Direct edits to an Account's public
 * fields are only saved once something marks the data dirty, such as changed().
 */
package net.torletra.wallet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Konta wspólne, konta posesji i kredyty graczy. */
public class AccountData extends SavedData {

    /**
     * Saved-data id under which get stores and finds this data in the overworld storage.
     */
    private static final String NAME = "torletra_accounts";
    /** Maksymalna liczba wpisów w dzienniku jednego konta. */
    public static final int LOG_SIZE = 200;

    /**
     * Mutable account state read and written in place by callers. Only name and the map, deque and
     * list fields are final, and the constructor makes the owner the first member.
     */
    public static final class Account {
        public final String name;
        /**
         * Not final, so ownership can be handed over; isOwner and perm compare against the current
         * value.
         */
        public UUID owner;
        public String ownerName;
        /**
         * Member UUID to display name, in insertion order, so save writes members in the order
         * they joined.
         */
        public final Map<UUID, String> members = new LinkedHashMap<>();
        public long balance;
        /**
         * Every account starts shared; createLand and createLoan switch the kind after create has
         * stored the account.
         */
        public Kind kind = Kind.SHARED;
        /**
         * Empty for shared accounts, "loan:" plus the owner UUID for loans, and the caller's key
         * for land. landByKey matches it exactly.
         */
        public String landKey = "";
        /**
         * Set to the current day by createLand; other kinds keep 0 unless a caller sets it.
         */
        public long rentDay;
        /**
         * This field and the ones down to reminderDay are only copied to and from NBT here; no
         * method of this class reads them.
         */
        public long debtSince;
        public int collectorDefeats;
        public long nextCollectorAt;
        public long collectorRearmDebt;
        public long collectorFirstDebt;
        public long reminderDay;
        /**
         * Only members with a restriction need an entry; perm treats a missing entry as FULL.
         */
        public final Map<UUID, Perm> perms = new LinkedHashMap<>();
        /**
         * Stored and restored here only; it reads 0 for saves that lack the key, because getLong
         * defaults to 0.
         */
        public long dailyLimit;
        /** Gracz → {@code [dzień, wypłacone tego dnia]}. */
        public final Map<UUID, long[]> usage = new LinkedHashMap<>();
        /**
         * Oldest entry first; log() drops from the front once the size passes LOG_SIZE.
         */
        public final ArrayDeque<LogEntry> log = new ArrayDeque<>();
        /**
         * Pending invites, UUID to name. invitesFor looks at them on shared accounts only.
         */
        public final Map<UUID, String> invites = new LinkedHashMap<>();
        /**
         * dueDay and principal are only saved and loaded in this class.
         */
        public long dueDay;
        public long principal;
        /**
         * Schedule is an immutable record, so changing one means replacing its element in this
         * list.
         */
        public final List<Schedule> schedules = new ArrayList<>();

        /** Właściciel zawsze ma pełne uprawnienia; członkowie bez wpisu także. */
        public Perm perm(UUID player) {
            // Checked first, so any perms entry stored for the owner has no effect.
            if (isOwner(player)) return Perm.FULL;
            // Any UUID without an entry gets FULL, non-members included, so membership has to be
            // checked separately with isMember.
            return perms.getOrDefault(player, Perm.FULL);
        }

        public long withdrawnToday(UUID player) {
            long[] u = usage.get(player);
            // The tally counts only when its stored day is today; a stale entry reads as 0 without
            // being cleared. Example: entry [10, 500] on day 11 gives 0.
            return u != null && u[0] == PlayerEconomy.today() ? u[1] : 0L;
        }

        public void recordWithdrawal(UUID player, long cents) {
            long today = PlayerEconomy.today();
            // A new entry starts at [today, 0]; an entry from an earlier day is reset before
            // adding. Example: [10, 500] on day 11 after withdrawing 200 becomes [11, 200].
            // Nothing here marks the data dirty.
            long[] u = usage.computeIfAbsent(player, k -> new long[]{today, 0L});
            if (u[0] != today) {
                u[0] = today;
                u[1] = 0L;
            }
            u[1] += cents;
        }

        /** Dopisuje wpis do dziennika; konta inne niż wspólne nie prowadzą dziennika. */
        public void log(String who, LogType type, long amount, String note) {
            // Land and loan accounts return here, so their log stays empty.
            if (isLand()) return;
            // A null note is stored as "" so save always has a string to write. The loop below
            // then drops the oldest entries, so the 201st append removes the first one.
            log.addLast(new LogEntry(System.currentTimeMillis(), who, type, amount, note == null ? "" : note));
            while (log.size() > LOG_SIZE) log.removeFirst();
        }

        public boolean isLand() {
            // True for LOAN as well as LAND, which is why debtAccounts and landByKey also see
            // loans.
            return kind != Kind.SHARED;
        }

        public boolean isRealLand() {
            return kind == Kind.LAND;
        }

        public boolean isLoan() {
            return kind == Kind.LOAN;
        }

        public long debt() {
            // Returns the magnitude of a negative balance and 0 otherwise: -5000 gives 5000 and
            // 300 gives 0.
            return balance < 0L ? -balance : 0L;
        }

        /**
         * Keeps the name as passed: create passes it trimmed and load passes the saved name. The
         * owner is entered as a member here.
         */
        Account(String name, UUID owner, String ownerName) {
            this.name = name;
            this.owner = owner;
            this.ownerName = ownerName;
            members.put(owner, ownerName);
        }

        public boolean isMember(UUID player) {
            return members.containsKey(player);
        }

        public boolean isOwner(UUID player) {
            // owner comes from the constructor, so comparing from it avoids calling equals on a
            // null argument side.
            return owner.equals(player);
        }
    }

    /**
     * Saved by constant name; load turns a name it does not recognise into SHARED.
     */
    public enum Kind {
        SHARED,
        LAND,
        LOAN
    }

    /** Stałe zlecenie przelewu co {@code everyDays} dni. */
    public record Schedule(int id, UUID to, String toName, long cents, int everyDays, long nextDay, String note) {
        /**
         * Copies the schedule with only nextDay replaced, keeping id, recipient, amount, interval
         * and note.
         */
        public Schedule next(long day) {
            return new Schedule(id, to, toName, cents, everyDays, day, note);
        }
    }

    /** Uprawnienia członka konta. */
    public enum Perm {
        /**
         * Rights rise in order: DEPOSIT can neither spend nor withdraw, SPEND can spend but not
         * withdraw, and FULL can do both.
         */
        DEPOSIT,
        SPEND,
        FULL;

        @Nullable
        public static Perm byName(String s) {
            // Case-insensitive, so "spend" matches SPEND. An unknown or null string returns null
            // because equalsIgnoreCase(null) is false.
            for (Perm p : values()) {
                if (p.name().equalsIgnoreCase(s)) return p;
            }
            return null;
        }

        public boolean canSpend() {
            return this != DEPOSIT;
        }

        public boolean canWithdraw() {
            return this == FULL;
        }
    }

    /** Rodzaje wpisów dziennika konta. */
    public enum LogType {
        /**
         * Saved by constant name; load skips log entries whose name no longer matches a constant.
         */
        CREATE,    // założenie konta
        DEPOSIT,   // wpłata do wspólnego konta
        WITHDRAW,  // wypłata z wspólnego konta
        SPEND,     // wydatek z konta
        INCOME,    // wpływ na konto
        JOIN,      // dołączenie członka
        LEAVE,     // opuszczenie konta
        REMOVE,    // usunięcie członka
        INVITE,    // zaproszenie członka
        PERM,      // zmiana uprawnień
        LIMIT      // dzienny limit
    }

    /** Jeden wpis dziennika — „kto i ile kiedy”, rozliczalnie. */
    public record LogEntry(long time, String who, LogType type, long amount, String note) {
    }

    /**
     * Keyed by key(name), while Account.name keeps its original case. The LinkedHashMap keeps
     * every listing in creation or load order.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    public static AccountData get(MinecraftServer server) {
        // Loads this data through load on first use, or creates it empty, and returns the same
        // instance on later calls.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(AccountData::new, AccountData::load, null), NAME);
    }

    public static String key(String name) {
        // Example: "  Farm " and "FARM" both become "farm", so lookups ignore case and surrounding
        // spaces.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public Account get(String name) {
        // A null name returns null instead of failing inside key.
        return name == null ? null : accounts.get(key(name));
    }

    public Account create(String name, UUID owner, String ownerName) {
        // Stores under key(name) without checking for a clash, so an existing account with the
        // same key is replaced; createLand and createLoan pick a free name first.
        Account a = new Account(name.trim(), owner, ownerName);
        accounts.put(key(name), a);
        setDirty();
        return a;
    }

    public void delete(String name) {
        // Marks dirty only when an account was actually removed.
        if (accounts.remove(key(name)) != null) setDirty();
    }

    /** Konta, do których gracz należy. */
    public List<Account> accountsOf(UUID player) {
        List<Account> out = new ArrayList<>();
        // Builds a new list, so changing it leaves the stored accounts untouched.
        for (Account a : accounts.values()) if (a.isMember(player)) out.add(a);
        return out;
    }

    public long ownedCount(UUID player) {
        // Counts only shared accounts the player owns; land and loan accounts are left out.
        return accounts.values().stream()
                .filter(a -> a.isOwner(player) && !a.isLand()).count();
    }

    /** Pierwsze konto niewspólne o danym kluczu ziemi. */
    @Nullable
    public Account landByKey(String landKey) {
        for (Account a : accounts.values()) {
            // Loan accounts match too, for a key such as "loan:" plus the owner UUID. The first
            // match in map order wins.
            if (a.isLand() && a.landKey.equals(landKey)) return a;
        }
        return null;
    }

    /** Wszystkie posiadłości ({@link Kind#LAND}). */
    public List<Account> landAccounts() {
        // toList gives an unmodifiable list.
        return accounts.values().stream().filter(Account::isRealLand).toList();
    }

    /** Wszystkie konta inne niż wspólne — posesje i kredyty. */
    public List<Account> debtAccounts() {
        return accounts.values().stream().filter(Account::isLand).toList();
    }

    /** Konta kredytów ({@link Kind#LOAN}). */
    public List<Account> loans() {
        return accounts.values().stream().filter(Account::isLoan).toList();
    }

    /** Kredyt gracza, jeśli go ma. */
    @Nullable
    public Account loanOf(UUID player) {
        // Returns the first loan owned by the player in map order, or null.
        for (Account a : accounts.values()) if (a.isLoan() && a.isOwner(player)) return a;
        return null;
    }

    /** Zakłada konto kredytu gracza; zajęta nazwa dostaje kolejny numer. */
    public Account createLoan(String baseName, UUID owner, String ownerName) {
        String name = baseName;
        // get compares keys, so the clash test ignores case. Example: with "Loan" and "loan 2"
        // taken, the new account gets "Loan 3".
        for (int i = 2; get(name) != null; i++) name = baseName + " " + i;
        Account a = create(name, owner, ownerName);
        a.kind = Kind.LOAN;
        // The key comes from the owner UUID, so landByKey can find a player's loan without knowing
        // its display name.
        a.landKey = "loan:" + owner;
        // Needed because kind and landKey are set after create has already marked the data dirty.
        setDirty();
        return a;
    }

    /** Zakłada konto posesji; zajęta nazwa dostaje kolejny numer. */
    public Account createLand(String baseName, String landKey, UUID owner, String ownerName) {
        String name = baseName;
        for (int i = 2; get(name) != null; i++) name = baseName + " " + i;
        Account a = create(name, owner, ownerName);
        a.kind = Kind.LAND;
        a.landKey = landKey;
        // Starts the rent count on the day the land account is created.
        a.rentDay = PlayerEconomy.today();
        setDirty();
        return a;
    }

    /** Zaproszenia gracza — konta, do których czeka nań miejsce. */
    public List<Account> invitesFor(UUID player) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            // Invites on land and loan accounts are ignored.
            if (!a.isLand() && a.invites.containsKey(player)) out.add(a);
        }
        return out;
    }

    public List<Account> all() {
        // Returns an unmodifiable snapshot, so callers can delete accounts while iterating it.
        return List.copyOf(accounts.values());
    }

    /**
     * Lets callers that edit Account fields in place make sure the edit is saved.
     */
    public void changed() {
        setDirty();
    }

    // ---------------------------------------------------------------- blokady kredytu

    /** Blokady kredytu: gracz → dzień gry, do którego obowiązuje blokada. */
    private final Map<UUID, Long> loanBans = new LinkedHashMap<>();

    public long loanBanUntil(UUID player) {
        // 0 for a player who was never banned.
        return loanBans.getOrDefault(player, 0L);
    }

    public void banLoans(UUID player, long untilDay) {
        // Replaces any earlier ban, even a later one: a ban until day 50 followed by banLoans(p,
        // 40) leaves day 40.
        loanBans.put(player, untilDay);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Account a : accounts.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("name", a.name);
            c.putUUID("owner", a.owner);
            c.putString("ownerName", a.ownerName);
            c.putLong("balance", a.balance);
            // Stored as the constant name so load can match it with valueOf.
            c.putString("kind", a.kind.name());
            c.putString("landKey", a.landKey);
            c.putLong("rentDay", a.rentDay);
            c.putLong("debtSince", a.debtSince);
            c.putInt("collectorDefeats", a.collectorDefeats);
            c.putLong("nextCollectorAt", a.nextCollectorAt);
            c.putLong("collectorRearmDebt", a.collectorRearmDebt);
            c.putLong("collectorFirstDebt", a.collectorFirstDebt);
            c.putLong("reminderDay", a.reminderDay);
            ListTag members = new ListTag();
            // Members, perms, usage and invites are written in map order, and load puts them back
            // in that order.
            a.members.forEach((id, n) -> {
                CompoundTag m = new CompoundTag();
                m.putUUID("id", id);
                m.putString("name", n);
                members.add(m);
            });
            c.put("members", members);
            ListTag perms = new ListTag();
            a.perms.forEach((id, pm) -> {
                CompoundTag m = new CompoundTag();
                m.putUUID("id", id);
                m.putString("perm", pm.name());
                perms.add(m);
            });
            c.put("perms", perms);
            c.putLong("dailyLimit", a.dailyLimit);
            ListTag usage = new ListTag();
            a.usage.forEach((id, u) -> {
                CompoundTag m = new CompoundTag();
                m.putUUID("id", id);
                m.putLong("day", u[0]);
                m.putLong("cents", u[1]);
                usage.add(m);
            });
            c.put("usage", usage);
            ListTag log = new ListTag();
            // Written oldest first, the same order load appends them, so the log keeps its order
            // across a restart.
            for (LogEntry e : a.log) {
                CompoundTag m = new CompoundTag();
                m.putLong("t", e.time());
                m.putString("who", e.who());
                m.putString("type", e.type().name());
                m.putLong("amt", e.amount());
                m.putString("note", e.note());
                log.add(m);
            }
            c.put("log", log);
            ListTag inv = new ListTag();
            a.invites.forEach((id, n) -> {
                CompoundTag m = new CompoundTag();
                m.putUUID("id", id);
                m.putString("name", n);
                inv.add(m);
            });
            c.put("invites", inv);
            c.putLong("dueDay", a.dueDay);
            c.putLong("principal", a.principal);
            ListTag sch = new ListTag();
            for (Schedule s : a.schedules) {
                CompoundTag m = new CompoundTag();
                m.putInt("id", s.id());
                m.putUUID("to", s.to());
                m.putString("toName", s.toName());
                m.putLong("cents", s.cents());
                m.putInt("every", s.everyDays());
                m.putLong("next", s.nextDay());
                m.putString("note", s.note());
                sch.add(m);
            }
            c.put("schedules", sch);
            list.add(c);
        }
        // loanBans is written beside the accounts list and not inside any account.
        tag.put("accounts", list);
        ListTag bans = new ListTag();
        loanBans.forEach((id, day) -> {
            CompoundTag m = new CompoundTag();
            m.putUUID("id", id);
            m.putLong("until", day);
            bans.add(m);
        });
        tag.put("loanBans", bans);
        return tag;
    }

    private static AccountData load(CompoundTag tag, HolderLookup.Provider registries) {
        AccountData data = new AccountData();
        // getList returns an empty list when the key is missing or holds another type, so saves
        // without a given list still load.
        for (Tag t : tag.getList("accounts", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // The constructor adds the owner as a member; the saved members list then puts back
            // the rest and the owner's saved name.
            Account a = new Account(c.getString("name"), c.getUUID("owner"), c.getString("ownerName"));
            a.balance = c.getLong("balance");
            // A missing kind reads as "", which valueOf rejects, so it falls back to SHARED like
            // any unknown name.
            try { a.kind = Kind.valueOf(c.getString("kind")); }
            catch (IllegalArgumentException ignored) { a.kind = Kind.SHARED; } // nieznany rodzaj: konto wspólne
            a.landKey = c.getString("landKey");
            a.rentDay = c.getLong("rentDay");
            a.debtSince = c.getLong("debtSince");
            a.collectorDefeats = c.getInt("collectorDefeats");
            a.nextCollectorAt = c.getLong("nextCollectorAt");
            a.collectorRearmDebt = c.getLong("collectorRearmDebt");
            a.collectorFirstDebt = c.getLong("collectorFirstDebt");
            a.reminderDay = c.getLong("reminderDay");
            for (Tag mt : c.getList("members", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) mt;
                a.members.put(m.getUUID("id"), m.getString("name"));
            }
            for (Tag mt : c.getList("perms", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) mt;
                // Unknown permission names are dropped, so that member falls back to FULL through
                // perm.
                Perm pm = Perm.byName(m.getString("perm"));
                if (pm != null) a.perms.put(m.getUUID("id"), pm);
            }
            a.dailyLimit = c.getLong("dailyLimit");
            for (Tag mt : c.getList("usage", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) mt;
                a.usage.put(m.getUUID("id"), new long[]{m.getLong("day"), m.getLong("cents")});
            }
            for (Tag mt : c.getList("log", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) mt;
                LogType type;
                // An entry whose type name is unknown is skipped instead of aborting the account.
                try { type = LogType.valueOf(m.getString("type")); }
                catch (IllegalArgumentException e) { continue; }
                a.log.addLast(new LogEntry(m.getLong("t"), m.getString("who"), type,
                        m.getLong("amt"), m.getString("note")));
            }
            for (Tag mt : c.getList("invites", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) mt;
                a.invites.put(m.getUUID("id"), m.getString("name"));
            }
            a.dueDay = c.getLong("dueDay");
            a.principal = c.getLong("principal");
            for (Tag mt : c.getList("schedules", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) mt;
                // The interval is at least 1, so a saved 0 or a missing "every" loads as one day.
                a.schedules.add(new Schedule(m.getInt("id"), m.getUUID("to"),
                        m.getString("toName"), m.getLong("cents"),
                        Math.max(1, m.getInt("every")), m.getLong("next"),
                        m.getString("note")));
            }
            // The key is rebuilt from the saved name, so the lookup rules always match key().
            data.accounts.put(key(a.name), a);
        }
        // Each saved ban is restored as the day until which the player is banned.
        for (Tag t : tag.getList("loanBans", Tag.TAG_COMPOUND)) {
            CompoundTag m = (CompoundTag) t;
            data.loanBans.put(m.getUUID("id"), m.getLong("until"));
        }
        return data;
    }
}
