/*
 * Keeps one persisted record per player (name, lifetime quest count, best streak, last server day
 * seen) and a list of challenges with per-player contributions, all stored under one overworld
 * data-storage entry. Callers fetch the shared instance with get, then go through of,
 * questCompleted, streak and seen; the last three mark the data dirty when they change it so the
 * save hook writes it out. players() and challenges() hand out the live collections, so code that
 * edits them directly must call changed() itself. save and load mirror each other tag by tag.
 */
package net.torletra.social;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.wallet.PlayerEconomy;

/**
 * Shared server-wide social state: per-player quest counts/activity and the pooled
 * server challenges. One SavedData for the whole server — "today" for the server is
 * the server day from {@link PlayerEconomy#today}.
 */
public class StatsData extends SavedData {

    /**
     * Storage key for the saved file; renaming it would make get start from empty data.
     */
    private static final String NAME = "torletra_stats";

    /**
     * Mutable per-player record whose public fields are written both here and by load.
     */
    public static final class Player {
        public String name = "";
        public long quests;        // lifetime completed
        public int bestStreak;
        /**
         * Server day number taken from PlayerEconomy.today(); stays 0 until seen() runs.
         */
        public long lastSeenDay;

        Player(String name) {
            this.name = name;
        }
    }

    /**
     * Type and goal are fixed at construction, while progress, done and contrib are changed from
     * outside this class.
     */
    public static final class Challenge {
        public final ChallengeService.Type type;
        public final long goal;
        public long progress;
        public boolean done;
        /** uuid → contribution to this challenge. */
        public final Map<UUID, Long> contrib = new LinkedHashMap<>();

        Challenge(ChallengeService.Type type, long goal) {
            this.type = type;
            this.goal = goal;
        }
    }

    /**
     * Insertion order is kept, so iteration and the saved list follow the order players were first
     * recorded.
     */
    final Map<UUID, Player> players = new LinkedHashMap<>();
    /**
     * -1 marks that no week has been recorded yet; load restores -1 when the key is absent.
     */
    long week = -1;
    final List<Challenge> challenges = new ArrayList<>();

    public static StatsData get(MinecraftServer server) {
        // Returns the instance already held by overworld storage, otherwise one read from disk
        // through load, otherwise a new empty one.
        return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(StatsData::new, StatsData::load, null), NAME);
    }

    public Player of(ServerPlayer p) {
        // The factory only runs for an unknown UUID; the next line refreshes the name on every
        // call so a renamed profile is picked up.
        Player s = players.computeIfAbsent(p.getUUID(), k -> new Player(p.getGameProfile().getName()));
        s.name = p.getGameProfile().getName();
        return s;
    }

    public Player of(UUID id, String name) {
        // A null name is stored as "" for a new record.
        Player s = players.computeIfAbsent(id, k -> new Player(name == null ? "" : name));
        // A null or empty name never overwrites a known one, so lookups that only have the id keep
        // the last real name.
        if (name != null && !name.isEmpty()) {
            s.name = name;
        }
        return s;
    }

    public void questCompleted(ServerPlayer p) {
        of(p).quests++;
        setDirty();
    }

    public void streak(ServerPlayer p, int streak) {
        Player s = of(p);
        // Only an improvement is recorded and only then is the data dirtied: best 5 with streak 3
        // changes nothing, streak 7 makes best 7.
        if (streak > s.bestStreak) {
            s.bestStreak = streak;
            setDirty();
        }
    }

    public void seen(ServerPlayer p) {
        of(p).lastSeenDay = PlayerEconomy.today();
        setDirty();
    }

    /** Players seen during the last 7 server days (floor 1 — never zero). */
    public int activeThisWeek() {
        // The filter is strictly greater than today - 7, so seven days count: with today 100, days
        // 94 to 100 are active and day 93 is not.
        long since = PlayerEconomy.today() - 7;
        // The count is clamped to at least 1, so callers never receive zero even when no one has
        // been seen.
        return (int) Math.max(1, players.values().stream().filter(s -> s.lastSeenDay > since).count());
    }

    public Map<UUID, Player> players() {
        // Live map, not a copy; edits through it need changed() to be saved.
        return players;
    }

    public List<Challenge> challenges() {
        // Live list, not a copy; edits through it need changed() to be saved.
        return challenges;
    }

    public void changed() {
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag ps = new ListTag();
        players.forEach((id, s) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", id);
            t.putString("name", s.name);
            t.putLong("quests", s.quests);
            t.putInt("best", s.bestStreak);
            t.putLong("seen", s.lastSeenDay);
            ps.add(t);
        });
        tag.put("players", ps);
        tag.putLong("week", week);
        ListTag cs = new ListTag();
        for (Challenge ch : challenges) {
            CompoundTag c = new CompoundTag();
            // The type is stored by enum constant name, so renaming a constant makes load drop
            // that challenge.
            c.putString("type", ch.type.name());
            c.putLong("goal", ch.goal);
            c.putLong("progress", ch.progress);
            c.putBoolean("done", ch.done);
            ListTag con = new ListTag();
            ch.contrib.forEach((id, v) -> {
                CompoundTag m = new CompoundTag();
                m.putUUID("id", id);
                m.putLong("v", v);
                con.add(m);
            });
            c.put("contrib", con);
            cs.add(c);
        }
        tag.put("challenges", cs);
        return tag;
    }

    private static StatsData load(CompoundTag tag, HolderLookup.Provider registries) {
        StatsData d = new StatsData();
        // A list stored with any other element type reads as empty.
        for (Tag t : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Player p = new Player(c.getString("name"));
            p.quests = c.getLong("quests");
            p.bestStreak = c.getInt("best");
            p.lastSeenDay = c.getLong("seen");
            d.players.put(c.getUUID("id"), p);
        }
        // Checked explicitly because a missing long would otherwise read as 0 instead of the -1
        // sentinel.
        d.week = tag.contains("week") ? tag.getLong("week") : -1;
        for (Tag t : tag.getList("challenges", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            ChallengeService.Type type;
            try {
                type = ChallengeService.Type.valueOf(c.getString("type"));
            } catch (IllegalArgumentException e) {
                continue; // unknown type — drop rather than crash
            }
            // A stored goal of zero or below loads as 1.
            Challenge ch = new Challenge(type, Math.max(1, c.getLong("goal")));
            ch.progress = c.getLong("progress");
            ch.done = c.getBoolean("done");
            for (Tag mt : c.getList("contrib", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) mt;
                ch.contrib.put(m.getUUID("id"), m.getLong("v"));
            }
            d.challenges.add(ch);
        }
        return d;
    }

    /**
     * The new challenge is not added to challenges(); the caller adds it and calls changed().
     */
    Challenge newChallenge(ChallengeService.Type type, long goal) {
        return new Challenge(type, goal);
    }
}
