/*
 * Keeps a per-player record of opened loot bags as world-saved data on the overworld, shared by
 * every caller through get. record is the only place that adds bags: it updates per-rarity totals,
 * the best drop, per-rarity dry streaks and a newest-first deque of bags, then marks the data
 * dirty. pity turns the dry streaks into percentage bonuses, and odds merges those into the
 * configured base table. recent exposes item keys from the latest bags for duplicate avoidance.
 * save and load map the same fields to and from NBT, keyed by player UUID.
 */
package net.torletra.reward;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.config.TorleTraConfig;
import net.torletra.valuation.LootBags;

/**
 * 플레이어별로 연 보물가방의 기록 — 드롭표/천장/중복 회피가 본다.
 */
public class LootHistory extends SavedData {

    /**
     * items and rarities are parallel lists: the value at index i of rarities is the rarity of
     * items.get(i).
     */
    public record Bag(long time, int level, String theme, List<ItemStack> items, List<Integer> rarities) {
    }

    /** 플레이어별 가방 기록과 카운터. */
    public static final class Player {
        /**
         * Holds the newest bag first; record trims the oldest bags from the tail.
         */
        public final ArrayDeque<Bag> bags = new ArrayDeque<>();
        /** 슬롯 등급별 누적 개수. */
        public final long[] counts = new long[5];
        /** 누적 오픈 수. */
        public long opened;
        /** 지금까지 나온 최고 등급과 그 아이템 (-1/EMPTY = 없음). */
        public int bestRarity = -1;
        /**
         * Single-item copy of the first pick that reached bestRarity.
         */
        public ItemStack best = ItemStack.EMPTY;
        /** 등급별로 그 등급이 안 나온 연속 가방 수 — 그 등급의 천장 카운터. */
        public final int[] without = new int[5];
    }

    private static final String NAME = "torletra_loot_history";

    /**
     * Entries are created lazily by of, including during read-only calls such as pity and recent.
     */
    private final Map<UUID, Player> players = new HashMap<>();

    /**
     * Stored on the overworld under NAME, so every dimension shares one instance. LootHistory::new
     * serves a fresh world and load serves an existing save.
     */
    public static LootHistory get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(LootHistory::new, LootHistory::load, null), NAME);
    }

    public Player of(UUID id) {
        return players.computeIfAbsent(id, k -> new Player());
    }

    /** 가방 하나를 연 기록을 남긴다. */
    public void record(UUID id, int level, String theme, List<LootBags.Pick> picks) {
        Player p = of(id);
        List<ItemStack> items = new ArrayList<>();
        List<Integer> rar = new ArrayList<>();
        for (LootBags.Pick pick : picks) {
            // Stacks are copied so that later changes to the picks cannot alter the history.
            items.add(pick.stack().copy());
            rar.add(pick.rarity());
            // Rarity is clamped to 0..4 only for array indexing. A rarity of 7 counts in slot 4,
            // while the raw 7 is still stored and compared against bestRarity.
            p.counts[Math.max(0, Math.min(4, pick.rarity()))]++;
            // The strict comparison keeps the first pick among ties at the highest rarity.
            if (pick.rarity() > p.bestRarity) {
                p.bestRarity = pick.rarity();
                p.best = pick.stack().copyWithCount(1);
            }
        }
        p.opened++;
        // 등급별 연속 카운터 — 그 등급이 들어있으면 0으로, 아니면 +1.
        boolean[] got = new boolean[5];
        for (LootBags.Pick pick : picks) {
            got[Math.max(0, Math.min(4, pick.rarity()))] = true;
        }
        for (int r = 0; r < 5; r++) {
            // Example: if without[3] is 5, a bag holding a rarity-3 item resets it to 0; otherwise
            // it becomes 6. Several picks of one rarity in the same bag still count as one hit.
            p.without[r] = got[r] ? 0 : p.without[r] + 1;
        }
        // A null theme is stored as an empty string.
        p.bags.addFirst(new Bag(System.currentTimeMillis(), level, theme == null ? "" : theme, items, rar));
        // 화면에 보이는 수와 중복 회피 기준(LOOT_RECENT_BAGS) 중 큰 쪽만큼 보관.
        int keep = Math.max(TorleTraConfig.LOOT_HISTORY_SIZE.get(), TorleTraConfig.LOOT_RECENT_BAGS.get());
        while (p.bags.size() > keep) p.bags.removeLast();
        // Without setDirty, the new bag and counters would not be written out with the world.
        setDirty();
    }

    /**
     * 등급별 천장 — Lv{k}가 {@code without[k]}개 연속으로 안 나왔으면 Lv{k} 확률을 per-bag씩 더한다.
     * 상한은 LOOT_PITY_CAP.
     */
    public double[] pity(UUID id) {
        Player p = of(id);
        double[] out = new double[5];
        for (int r = 0; r < 5; r++) {
            double per = TorleTraConfig.listDouble(TorleTraConfig.LOOT_PITY_PER_BAG.get(), r, 0.0);
            double cap = TorleTraConfig.listDouble(TorleTraConfig.LOOT_PITY_CAP.get(), r, 0.0);
            // The bonus grows linearly with the dry streak and is clamped into 0..cap. For
            // example, per 0.5, streak 10 and cap 3 give min(3, 5) = 3 percentage points. per and
            // cap are read per rarity index with 0.0 as the fallback, which yields no bonus.
            out[r] = Math.max(0, Math.min(cap, per * p.without[r]));
        }
        return out;
    }

    /**
     * 등급별 천장을 반영한 드롭표(퍼센트).
     * 천장은 해당 등급 확률만 부풀리고, 더한 만큼 천장이 없는 등급에서 차감한다.
     */
    public double[] odds(UUID id, int level0) {
        // Base weights are normalized to percentages first. If they sum to zero or less, every
        // rarity starts at 0.
        double[] base = TorleTraConfig.rarityOdds(level0);
        double total = 0;
        for (double v : base) total += v;
        double[] o = new double[5];
        for (int r = 0; r < 5; r++) o[r] = total <= 0 ? 0 : base[r] / total * 100.0;
        double[] pity = pity(id);
        double added = 0;
        for (int r = 0; r < 5; r++) {
            if (pity[r] <= 0) continue;
            o[r] += pity[r];
            added += pity[r];
        }
        // 더한 만큼 천장이 없는 등급에서 낮은 인덱스부터 차감.
        for (int r = 0; r < 5 && added > 0; r++) {
            // Example: base 50/30/15/4/1 with bonuses of 2 on index 3 and 0.5 on index 4 gives 6
            // and 1.5. The 2.5 added comes off index 0, leaving 47.5, so the table still sums to
            // 100. If the unpitied rarities hold less than the amount added, the remainder stays
            // and the sum exceeds 100.
            if (pity[r] > 0) continue;
            double take = Math.min(o[r], added);
            o[r] -= take;
            added -= take;
        }
        return o;
    }

    /** 등급별 천장 리셋. */
    public void resetPity(UUID id) {
        // Clears only the dry streaks; totals, the best drop and the bag history stay as they are.
        Arrays.fill(of(id).without, 0);
        setDirty();
    }

    /** 최근 가방들에서 나온 아이템 키 — 중복 회피용. */
    public Set<String> recent(UUID id) {
        Set<String> out = new HashSet<>();
        // Because bags are stored newest first, this takes the last n opened bags. An n of zero or
        // less yields an empty set.
        int n = TorleTraConfig.LOOT_RECENT_BAGS.get();
        Iterator<Bag> it = of(id).bags.iterator();
        for (int i = 0; i < n && it.hasNext(); i++) {
            for (ItemStack s : it.next().items()) out.add(LootBags.keyOf(s));
        }
        return out;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each player becomes a compound under its UUID string, and all of them go inside
        // "players".
        CompoundTag all = new CompoundTag();
        players.forEach((id, p) -> {
            CompoundTag c = new CompoundTag();
            c.putLongArray("counts", p.counts);
            c.putIntArray("without", p.without);
            c.putLong("opened", p.opened);
            c.putInt("bestRarity", p.bestRarity);
            // An empty best stack is omitted, and load then leaves it at ItemStack.EMPTY.
            if (!p.best.isEmpty()) c.put("best", p.best.save(registries));
            ListTag bags = new ListTag();
            for (Bag b : p.bags) {
                CompoundTag bt = new CompoundTag();
                bt.putLong("t", b.time());
                bt.putInt("level", b.level());
                bt.putString("theme", b.theme());
                ListTag items = new ListTag();
                // 스택과 등급을 함께 저장, 빈 스택은 건너뛴다.
                for (int i = 0; i < b.items().size(); i++) {
                    // Skipping an empty stack also skips its rarity, so the saved stack-rarity
                    // pairs stay matched.
                    if (b.items().get(i).isEmpty()) continue;
                    CompoundTag it = new CompoundTag();
                    it.put("stack", b.items().get(i).save(registries));
                    it.putInt("r", b.rarities().get(i));
                    items.add(it);
                }
                bt.put("items", items);
                bags.add(bt);
            }
            c.put("bags", bags);
            all.put(id.toString(), c);
        });
        tag.put("players", all);
        return tag;
    }

    private static LootHistory load(CompoundTag tag, HolderLookup.Provider registries) {
        LootHistory h = new LootHistory();
        CompoundTag all = tag.getCompound("players");
        for (String k : all.getAllKeys()) {
            UUID id;
            try {
                id = UUID.fromString(k);
            } catch (IllegalArgumentException e) {
                // Keys that are not UUIDs are ignored rather than failing the whole load.
                continue;
            }
            CompoundTag c = all.getCompound(k);
            Player p = new Player();
            long[] counts = c.getLongArray("counts");
            // Copying at most 5 entries tolerates shorter, longer or missing arrays. A missing
            // array reads as empty and leaves zeros.
            System.arraycopy(counts, 0, p.counts, 0, Math.min(5, counts.length));
            p.opened = c.getLong("opened");
            int[] without = c.getIntArray("without");
            System.arraycopy(without, 0, p.without, 0, Math.min(5, without.length));
            // Defaults to -1 when absent, matching a player with no drops yet.
            p.bestRarity = c.contains("bestRarity") ? c.getInt("bestRarity") : -1;
            if (c.contains("best")) p.best = ItemStack.parseOptional(registries, c.getCompound("best"));
            // Entries of any other type are not returned.
            for (Tag t : c.getList("bags", Tag.TAG_COMPOUND)) {
                CompoundTag bt = (CompoundTag) t;
                List<ItemStack> items = new ArrayList<>();
                List<Integer> rar = new ArrayList<>();
                for (Tag it : bt.getList("items", Tag.TAG_COMPOUND)) {
                    ItemStack s = ItemStack.parseOptional(registries, ((CompoundTag) it).getCompound("stack"));
                    // A stack that parses to empty is dropped together with its rarity, which
                    // keeps the two lists aligned.
                    if (s.isEmpty()) continue;
                    items.add(s);
                    rar.add(((CompoundTag) it).getInt("r"));
                }
                // Bags were saved newest first, so appending keeps that order. The deque is not
                // trimmed here; trimming happens on the next record.
                p.bags.addLast(new Bag(bt.getLong("t"), bt.getInt("level"), bt.getString("theme"), items, rar));
            }
            h.players.put(id, p);
        }
        return h;
    }
}
