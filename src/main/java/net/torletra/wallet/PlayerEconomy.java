/*
 * Immutable per-player economy state with a codec for storage. Each with method returns a copy
 * that replaces one group of fields, and today gives the day number that the day fields are
 * compared against.
 */
package net.torletra.wallet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.LocalDate;
import java.time.ZoneOffset;

public record PlayerEconomy(
        String activeAccount,
        long sellDay,
        long soldToday,
        long streakDay,
        int streak,
        long rentDay,
        long rentDebt,
        long debtSince,
        boolean guideSeen) {

    /**
     * State for a player with nothing stored; it matches what the codec yields when every field is
     * missing.
     */
    public static final PlayerEconomy DEFAULT =
            new PlayerEconomy("", 0L, 0L, 0L, 0, 0L, 0L, 0L, false);

    /**
     * Every field is optional with the same default as DEFAULT, so partial stored data still
     * decodes; the active account is stored under the key "active".
     */
    public static final Codec<PlayerEconomy> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.optionalFieldOf("active", "").forGetter(PlayerEconomy::activeAccount),
                    Codec.LONG.optionalFieldOf("sellDay", 0L).forGetter(PlayerEconomy::sellDay),
                    Codec.LONG.optionalFieldOf("soldToday", 0L).forGetter(PlayerEconomy::soldToday),
                    Codec.LONG.optionalFieldOf("streakDay", 0L).forGetter(PlayerEconomy::streakDay),
                    Codec.INT.optionalFieldOf("streak", 0).forGetter(PlayerEconomy::streak),
                    Codec.LONG.optionalFieldOf("rentDay", 0L).forGetter(PlayerEconomy::rentDay),
                    Codec.LONG.optionalFieldOf("rentDebt", 0L).forGetter(PlayerEconomy::rentDebt),
                    Codec.LONG.optionalFieldOf("debtSince", 0L).forGetter(PlayerEconomy::debtSince),
                    Codec.BOOL.optionalFieldOf("guideSeen", false).forGetter(PlayerEconomy::guideSeen)
            ).apply(instance, PlayerEconomy::new));

    public PlayerEconomy withActive(String account) {
        return new PlayerEconomy(account, sellDay, soldToday, streakDay, streak,
                rentDay, rentDebt, debtSince, guideSeen);
    }

    /**
     * Replaces both the sale day and the day's total rather than adding cents to soldToday.
     */
    public PlayerEconomy withSold(long day, long cents) {
        return new PlayerEconomy(activeAccount, day, cents, streakDay, streak,
                rentDay, rentDebt, debtSince, guideSeen);
    }

    public PlayerEconomy withStreak(long day, int s) {
        return new PlayerEconomy(activeAccount, sellDay, soldToday, day, s,
                rentDay, rentDebt, debtSince, guideSeen);
    }

    public PlayerEconomy withRent(long day, long debt, long since) {
        return new PlayerEconomy(activeAccount, sellDay, soldToday, streakDay, streak,
                day, debt, since, guideSeen);
    }

    public PlayerEconomy withGuideSeen() {
        return new PlayerEconomy(activeAccount, sellDay, soldToday, streakDay, streak,
                rentDay, rentDebt, debtSince, true);
    }

    /**
     * Days since the Unix epoch in UTC, so the day changes at midnight UTC whatever the server's
     * time zone.
     */
    public static long today() {
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }
}
