package net.torletra.valuation;

import net.torletra.config.TorleTraConfig;

/**
 * How far supply and demand move prices. {@link #NONE} has no movement at
 * all and keeps every multiplier at 1.
 */
public enum Realism {
    //        stack  minSD  maxSD  recov. wob.   related  news   size  infl.  floor   ceil
    NONE    (0.0,   1.0,   1.0,   1.0,   0.0,   0.0,     0.0,   0.0,  0.0,   1.0,    1.0),
    /**
     * In every row both the supply-demand range and the floor-to-ceiling range contain 1. The
     * floor and ceiling reach at least as far as the supply-demand limits.
     */
    SMALL   (0.01,  0.85,  1.2,   0.35,  0.02,  0.0,     0.0,   0.0,  0.0,   0.85,   1.25),
    MEDIUM  (0.025, 0.7,   1.5,   0.2,   0.05,  0.25,    0.15,  0.15, 0.1,   0.65,   1.6),
    /**
     * Stronger levels move prices more per stack (LARGE: 5% per full stack) and recover more
     * slowly each day.
     */
    LARGE   (0.05,  0.5,   2.0,   0.1,   0.1,   0.5,     0.3,   0.3,  0.25,  0.45,   2.2);

    /** Fractional price move per full stack. */
    public final double perStack;
    /** Lowest supply-demand multiplier reachable. */
    public final double minSupplyDemand;
    /** Highest supply-demand multiplier reachable. */
    public final double maxSupplyDemand;
    /** Daily recovery toward equilibrium. */
    public final double dailyRecovery;
    /** Day-to-day drift, as a fraction of price. */
    public final double wobble;
    /** Share of a price move that related goods inherit. */
    public final double related;
    /** Chance of a news move. */
    public final double newsChance;
    /** Size of a news move (fraction of price). */
    public final double newsSize;
    /** Inflation rate. */
    public final double inflation;
    /** Lowest global realism multiplier. */
    public final double floor;
    /** Highest global realism multiplier. */
    public final double ceiling;

    /**
     * The argument order follows the column header above the constants.
     */
    Realism(double perStack, double minSupplyDemand, double maxSupplyDemand, double dailyRecovery,
            double wobble, double related, double newsChance, double newsSize,
            double inflation, double floor, double ceiling) {
        this.perStack = perStack;
        this.minSupplyDemand = minSupplyDemand;
        this.maxSupplyDemand = maxSupplyDemand;
        this.dailyRecovery = dailyRecovery;
        this.wobble = wobble;
        this.related = related;
        this.newsChance = newsChance;
        this.newsSize = newsSize;
        this.inflation = inflation;
        this.floor = floor;
        this.ceiling = ceiling;
    }

    /** Current realism level from config; SMALL if config is unavailable. */
    public static Realism current() {
        try {
            return TorleTraConfig.REALISM.get();
        } catch (Throwable t) {
            // Falls back to SMALL, not NONE, so prices still move when the config cannot be read.
            return SMALL;
        }
    }
}
