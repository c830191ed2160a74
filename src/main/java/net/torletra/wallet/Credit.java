/*
 * Keeps each player's credit score between 300 and 850 in world saved data, with a dated reason
 * history, and derives a loan limit and an interest rate from it. change clamps the new score,
 * adds a history line capped at ten, marks dirty and tells the player when online and the score
 * moved. maxLoan and interest place the score on a 0–1 scale through ratio and scale the base loan
 * limit and the configured rate. show puts these together for the player, and save and load store
 * scores with their histories.
 */
package net.torletra.wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;

/**
 * Ocena kredytowa graczy w przedziale 300–850; od niej zależą limit kredytu
 * i oprocentowanie.
 */
public class Credit extends SavedData {

    /**
     * Saved-data id under which get stores and finds this data.
     */
    private static final String NAME = "torletra_credit";

    public static final int MIN = 300;
    public static final int MAX = 850;
    public static final int START = 600;

    /**
     * Players without an entry read as START, 600.
     */
    private final Map<UUID, Integer> scores = new HashMap<>();
    /**
     * Holds at most ten lines per player, oldest first.
     */
    private final Map<UUID, List<String>> history = new HashMap<>();

    public static Credit get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(Credit::new, Credit::load, null), NAME);
    }

    public int score(UUID id) {
        return scores.getOrDefault(id, START);
    }

    /** Zmienia ocenę i notuje dlaczego — gracz zna przyczynę, a nie tylko liczbę. */
    public void change(MinecraftServer server, UUID id, int delta, String why) {
        int before = score(id);
        // Clamped to MIN–MAX: 840 with +30 becomes 850 and 310 with -40 becomes 300.
        int after = Math.max(MIN, Math.min(MAX, before + delta));
        scores.put(id, after);
        List<String> h = history.computeIfAbsent(id, k -> new ArrayList<>());
        // A line reads as day, a signed delta and the reason, e.g. "12: +15 paid on time". Zero
        // shows as "+0". Beyond ten lines the oldest is dropped.
        h.add(PlayerEconomy.today() + ": " + (delta >= 0 ? "+" : "") + delta + " " + why);
        while (h.size() > 10) h.remove(0);
        setDirty();
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        // No message when clamping leaves the score unchanged, e.g. 850 with +20, though the
        // history line is still added.
        if (p != null && after != before) {
            p.sendSystemMessage(Component.translatable(
                    delta >= 0 ? "torletra.credit.up" : "torletra.credit.down",
                    after, (delta >= 0 ? "+" : "") + delta, why)
                    .withStyle(delta >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
    }

    /** Położenie oceny w przedziale MIN–MAX, od 0 do 1. */
    private static double ratio(int score) {
        // 300 gives 0, 850 gives 1, and 600 gives 300/550, about 0.545.
        return (score - MIN) / (double) (MAX - MIN);
    }

    /** Górna granica kredytu: od połowy (300) do dwukrotności (850) limitu bazowego. */
    public static long maxLoan(MinecraftServer server, UUID id) {
        // Example: 600 gives 0.5 + 1.5 × 0.545 ≈ 1.318, so a base limit of 10000 becomes 13182
        // after rounding.
        double f = 0.5 + 1.5 * ratio(get(server).score(id));
        return Math.round(LoanService.maxLoan() * f);
    }

    /** Oprocentowanie: od 1,5 (300) do 0,5 (850) stopy z konfiguracji. */
    public static double interest(MinecraftServer server, UUID id) {
        // Example: 600 gives 1.5 − 0.545 ≈ 0.955, so a configured 0.10 becomes about 0.0955.
        double f = 1.5 - ratio(get(server).score(id));
        return TorleTraConfig.LOAN_INTEREST.get() * f;
    }

    /** Pasmo oceny — krótka etykieta do klucza tłumaczenia, nie surowa liczba. */
    public static String band(int score) {
        // The bands are checked from the top down: 600 is "fair" and 579 is "poor".
        if (score >= 800) return "excellent";
        if (score >= 740) return "very_good";
        if (score >= 670) return "good";
        if (score >= 580) return "fair";
        return "poor";
    }

    /** Pokazuje graczowi ocenę, limit kredytu, oprocentowanie i historię zmian. */
    public static void show(ServerPlayer p) {
        Credit c = get(p.server);
        int s = c.score(p.getUUID());
        // The rate is shown as a whole percent, so 0.0955 prints as "10%".
        p.sendSystemMessage(Component.translatable("torletra.credit.score", s,
                        Component.translatable("torletra.credit.band." + band(s)),
                        Money.format(maxLoan(p.server, p.getUUID())),
                        String.format(Locale.ROOT, "%.0f%%",
                                interest(p.server, p.getUUID()) * 100))
                .withStyle(ChatFormatting.GOLD));
        // A player with no history gets only the summary and the closing hint.
        for (String line : c.history.getOrDefault(p.getUUID(), List.of())) {
            p.sendSystemMessage(Component.literal(" • " + line).withStyle(ChatFormatting.GRAY));
        }
        p.sendSystemMessage(Component.translatable("torletra.credit.how")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Iterates scores only; change always writes a score before adding history, so each
        // history list is saved with its player.
        scores.forEach((id, s) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", id);
            c.putInt("score", s);
            ListTag h = new ListTag();
            for (String line : history.getOrDefault(id, List.of())) {
                h.add(StringTag.valueOf(line));
            }
            c.put("history", h);
            list.add(c);
        });
        tag.put("players", list);
        return tag;
    }

    static Credit load(CompoundTag tag, HolderLookup.Provider registries) {
        Credit d = new Credit();
        for (Tag t : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            UUID id = c.getUUID("id");
            d.scores.put(id, c.getInt("score"));
            List<String> h = new ArrayList<>();
            // Reads history as string tags, the type save writes for each line.
            for (Tag s : c.getList("history", Tag.TAG_STRING)) h.add(s.getAsString());
            d.history.put(id, h);
        }
        return d;
    }
}
