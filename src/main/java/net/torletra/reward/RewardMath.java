package net.torletra.reward;

import net.minecraft.util.RandomSource;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;

/**
 * 등급(대분류+서브)별 코인 밴드 해석.
 *
 * <p>밴드: 대분류 구간에서 서브레벨별 기하 보간,
 * S1은 대분류 하한, S10은 대분류 상한에 정확히 착지.
 */
public final class RewardMath {

    private RewardMath() {
    }

    /** 대분류 밴드 {min, max} cents. */
    public static long[] levelRange(QuestLevel tier) {
        long minCents = TorleTraConfig.levelCashMinCents(tier.ordinal());
        long maxCents = TorleTraConfig.levelCashMaxCents(tier.ordinal());
        // Swapped config values are tolerated. A minimum of 1 cent keeps the ratio below finite.
        long lo = Math.max(1L, Math.min(minCents, maxCents));
        long hi = Math.max(lo, Math.max(minCents, maxCents));
        return new long[]{lo, hi};
    }

    /** 서브레벨 밴드 {min, max} cents — 기하 보간, S10 max는 대분류 상한과 일치. */
    public static long[] subBand(QuestLevel tier, int sub) {
        long[] r = levelRange(tier);
        int s = QuestLevel.clampSub(sub);
        // levelRange가 1 <= min <= max를 보장하므로 ratio >= 1.
        double min = r[0];
        double max = r[1];
        double ratio = max / min;
        // Example: min 100, max 10000 gives ratio 100. S1 is 100..158 and S2 is 158..251.
        // Neighbouring bands share their edge.
        long lo = Math.round(min * Math.pow(ratio, (s - 1) / 10.0));
        long hi = Math.round(min * Math.pow(ratio, s / 10.0));
        // Pins both ends so rounding can never move S1 off the tier minimum or S10 off the tier
        // maximum.
        if (s == 10) hi = r[1];
        if (s == 1) lo = r[0];
        return new long[]{lo, Math.max(lo, hi)};
    }

    /** 서브 밴드 안에서 균일하게 뽑는다. */
    public static long rollCash(RandomSource random, QuestLevel tier, int sub) {
        long[] band = subBand(tier, sub);
        long span = band[1] - band[0];
        // Both ends are inclusive. nextDouble is below 1, so the floor never exceeds span.
        return band[0] + (span <= 0 ? 0 : (long) Math.floor(random.nextDouble() * (span + 1)));
    }

    /** 밴드를 "최소 – 최대" 문자열로. */
    public static String describeBand(QuestLevel tier, int sub) {
        long[] b = subBand(tier, sub);
        return Money.format(b[0]) + " – " + Money.format(b[1]);
    }
}
