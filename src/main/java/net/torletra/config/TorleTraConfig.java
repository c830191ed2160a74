/*
 * Declares the mod's whole configuration as NeoForge ModConfigSpec values and builds the spec
 * once, in the static initializer, so every handle is assigned as soon as the class is loaded.
 * Each value is defined under the builder's current push/pop path, and that nesting sets its key
 * in the config file. Other code reads settings through the public handles' get(), or through the
 * helpers at the end, which turn dollar settings into cents via Money and pick per-level or
 * per-rarity entries out of list settings, clamping or falling back when a list is short, empty or
 * malformed. The two nested enums give the allowed values of two enum settings.
 */
package net.torletra.config;

import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.Realism;
import net.torletra.wallet.AccountData;

/**
 * Holder of static config handles only. Every handle is assigned inside the single static block,
 * which runs when the class is first used, while the values behind the handles come from the
 * config file once it is loaded.
 */
public final class TorleTraConfig {
    /**
     * Assigned last in the static block from the same builder, after every value is defined, so
     * the spec holds every handle declared here.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Read in cents through maxBalanceCents. Both wallet settings have a range floor of 0.01, so
     * neither can be set to zero.
     */
    public static final ModConfigSpec.DoubleValue MAX_BALANCE;
    public static final ModConfigSpec.DoubleValue MIN_NOTE_VALUE;

    /**
     * The Java names and the file keys differ here and in many places below (this one is
     * questRewards.replaceQuestRewards), so search for the key string, not the field name, when
     * matching a config file to code. Renaming a key means an existing file's value under the old
     * key is no longer read.
     */
    public static final ModConfigSpec.BooleanValue OVERRIDE_QUEST_REWARDS;
    /**
     * Namespaced reward-type ids. An empty list is accepted, and a newly added entry starts as the
     * message type given by the supplier in the define call.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> KEEP_REWARD_TYPES;
    public static final ModConfigSpec.BooleanValue SHOW_LEVEL_IN_TITLES;

    /**
     * Five entries, one per quest level. levelCashMinCents and levelCashMaxCents index them by
     * zero-based level and clamp the index, so a list shorter than five makes the higher levels
     * reuse its last entry. Every element must be a Number above zero.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> LEVEL_CASH_MIN;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> LEVEL_CASH_MAX;

    /**
     * Stored under questRewards.automaticLevels. Their ranges, 1-5 and 1-10, match the five levels
     * and ten sub-levels that the coin lists and their comments use.
     */
    public static final ModConfigSpec.IntValue DEFAULT_LEVEL;
    public static final ModConfigSpec.IntValue DEFAULT_SUBLEVEL;
    /**
     * Dollar figures for the automaticLevels section. Each range starts at 0.0, so setting one to
     * zero is allowed.
     */
    public static final ModConfigSpec.DoubleValue XP_POINT_VALUE;
    public static final ModConfigSpec.DoubleValue LOOT_TABLE_REWARD_VALUE;
    public static final ModConfigSpec.DoubleValue EFFECT_REWARD_VALUE;

    /**
     * Stored under questRewards.streak, because the streak section is pushed before questRewards
     * is popped.
     */
    public static final ModConfigSpec.DoubleValue STREAK_BONUS_PER_DAY;
    public static final ModConfigSpec.IntValue STREAK_MAX_DAYS;
    public static final ModConfigSpec.IntValue STREAK_EXTRA_LOOT_DAYS;

    /**
     * Read as a pair by lootTypes, which orders the two numbers of a level itself. A kindsMin
     * entry above its kindsMax entry is therefore swapped rather than rejected.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LOOT_TYPES_MIN;
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LOOT_TYPES_MAX;
    /**
     * One string per quest level holding five comma-separated percentages, parsed by rarityOdds.
     * The spec only checks that each entry is a String, so malformed rows reach the parser, which
     * turns bad parts into zeros.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> LOOT_RARITY_ODDS;
    /**
     * Key lootBags.contents.guaranteeOwnRarity.
     */
    public static final ModConfigSpec.BooleanValue LOOT_GUARANTEE_TIER;
    /**
     * One "category=min-max,..." string per category, with five pairs in rarity order. As with the
     * odds, only the String type is checked by the spec.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> LOOT_QUANTITIES;
    public static final ModConfigSpec.DoubleValue LOOT_MIN_VALUE;
    public static final ModConfigSpec.BooleanValue LOOT_PICK_MOD_FIRST;
    public static final ModConfigSpec.IntValue LOOT_THEME_CHOICE_LEVEL;

    /**
     * Four price thresholds, one for each step above Common, and two difficulty bumps. Any Number
     * element is accepted; the spec does not check that the thresholds rise.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> RARITY_THRESHOLDS;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> RARITY_DIFFICULTY_BUMPS;

    /**
     * Both enchant lists hold five Integer entries in rarity order, Common first, stored under
     * lootBags.enchanting.
     */
    public static final ModConfigSpec.BooleanValue LOOT_ENCHANTED_BOOKS;
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LOOT_ENCHANT_CHANCE;
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LOOT_ENCHANT_POWER;

    /**
     * Five Number entries per list in rarity order. The defaults are zero for Common and Uncommon,
     * so pity only grows for Rare and up unless changed.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> LOOT_PITY_PER_BAG;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> LOOT_PITY_CAP;

    /**
     * Stored under lootBags.other.
     */
    public static final ModConfigSpec.IntValue LOOT_RECENT_BAGS;
    public static final ModConfigSpec.DoubleValue LOOT_REPEAT_CHANCE;
    public static final ModConfigSpec.IntValue LOOT_ANNOUNCE_RARITY;
    public static final ModConfigSpec.IntValue LOOT_HISTORY_SIZE;

    /**
     * Stored directly under itemPrices, except ORE_VALUE, SCARCITY_EXPONENT, TOOL_TIER_STEP and
     * DEPTH_PER_BLOCK, which sit in itemPrices.ores.
     */
    public static final ModConfigSpec.DoubleValue BLOCK_VALUE;
    public static final ModConfigSpec.DoubleValue ORE_VALUE;
    public static final ModConfigSpec.DoubleValue SCARCITY_EXPONENT;
    public static final ModConfigSpec.DoubleValue TOOL_TIER_STEP;
    public static final ModConfigSpec.DoubleValue DEPTH_PER_BLOCK;
    public static final ModConfigSpec.DoubleValue ROOFED_DIMENSION_FACTOR;
    public static final ModConfigSpec.DoubleValue VOID_DIMENSION_FACTOR;
    public static final ModConfigSpec.DoubleValue FARM_VALUE;
    public static final ModConfigSpec.DoubleValue FISH_VALUE;
    public static final ModConfigSpec.DoubleValue STRUCTURE_MOB_FACTOR;
    public static final ModConfigSpec.DoubleValue RARE_MOB_FACTOR;
    /**
     * EXPLOIT_GUARD is defined after the special section is popped, so its key is
     * itemPrices.exploitGuard, and MIN_SHOP_PRICE is stored as shop.minimumPrice.
     */
    public static final ModConfigSpec.BooleanValue EXPLOIT_GUARD;
    public static final ModConfigSpec.DoubleValue MIN_SHOP_PRICE;
    /**
     * Stored under itemPrices.criteria.
     */
    public static final ModConfigSpec.BooleanValue CRITERIA_ENABLED;
    public static final ModConfigSpec.DoubleValue POINT_VALUE;
    public static final ModConfigSpec.DoubleValue MAX_BONUS_POINTS;
    public static final ModConfigSpec.DoubleValue MAX_PENALTY_POINTS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CRITERION_OVERRIDES;
    public static final ModConfigSpec.BooleanValue LEARNED_CRITERIA;
    public static final ModConfigSpec.IntValue CHECK_ROUNDS;
    public static final ModConfigSpec.BooleanValue ACCURACY_TEST;
    /**
     * Stored under itemPrices.balance along with most fields down to PRICE_CURVE.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> REFERENCE_PRICES;
    public static final ModConfigSpec.BooleanValue TIME_PATH;
    public static final ModConfigSpec.DoubleValue PROCESSING_WEIGHT;
    public static final ModConfigSpec.BooleanValue MACHINE_COSTS;
    public static final ModConfigSpec.DoubleValue ENERGY_PER_COAL;
    public static final ModConfigSpec.DoubleValue MACHINE_SECOND_COST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ANCHORS;
    public static final ModConfigSpec.BooleanValue LOOP_HUNT;
    public static final ModConfigSpec.BooleanValue INCOME_TARGET;
    public static final ModConfigSpec.DoubleValue PRICE_CURVE;

    /**
     * Split between two sections. UNSURE_RECIPE_TYPES, MACHINE_OVERHEAD, EXPLOIT_MARGIN and
     * PRICE_CACHE sit in itemPrices.balance. BULK_DISCOUNTS, DASHBOARD_MINUTES, EARNING_ALERT and
     * PRICES_FROZEN sit directly under shop.
     */
    public static ModConfigSpec.ConfigValue<List<? extends String>> UNSURE_RECIPE_TYPES;
    public static ModConfigSpec.ConfigValue<List<? extends String>> BULK_DISCOUNTS;
    public static ModConfigSpec.BooleanValue PRICES_FROZEN;
    public static ModConfigSpec.DoubleValue MACHINE_OVERHEAD;
    public static ModConfigSpec.DoubleValue EXPLOIT_MARGIN;
    public static ModConfigSpec.BooleanValue PRICE_CACHE;
    public static ModConfigSpec.IntValue DASHBOARD_MINUTES;
    public static ModConfigSpec.DoubleValue EARNING_ALERT;

    /**
     * Allowed values of itemPrices.balance.priceLevelFrom. defineEnum matches the stored text
     * against the constant names, so renaming a constant stops an existing file's value from
     * matching.
     */
    public enum LevelFrom {
        QUESTS, FIRST_REFERENCE
    }

    /**
     * Default list for referencePrices, as "item=dollars" strings. It must stay declared above the
     * static block: static initializers run in textual order, and the block reads this field.
     */
    public static final List<String> REFERENCE_DEFAULTS = List.of(
            "minecraft:netherite_ingot=500", "minecraft:ancient_debris=120", "minecraft:diamond=23", "minecraft:iron_ingot=5.5", "minecraft:gold_ingot=4.5", "minecraft:copper_ingot=2.2", "minecraft:coal=2.2", "minecraft:redstone=2.5", "minecraft:ender_pearl=4.4", "minecraft:blaze_rod=7.2", "minecraft:oak_log=1.3", "minecraft:cobblestone=1", "minecraft:bread=1.3", "minecraft:string=1.5");
    public static final List<String> REFERENCE_DEFAULTS_14_7 = List.of(
            "minecraft:netherite_ingot=500", "minecraft:ancient_debris=120", "minecraft:diamond=25", "minecraft:iron_ingot=5.9", "minecraft:gold_ingot=5", "minecraft:coal=2.4", "minecraft:ender_pearl=4.8", "minecraft:blaze_rod=7.7", "minecraft:redstone=3");
    /**
     * Key itemPrices.balance.priceLevelFrom, default QUESTS.
     */
    public static ModConfigSpec.EnumValue<LevelFrom> LEVEL_FROM;
    public static final List<String> REFERENCE_DEFAULTS_BEFORE_14_7 = List.of(
            "minecraft:netherite_ingot=500", "minecraft:ancient_debris=129", "minecraft:diamond=13.6", "minecraft:iron_ingot=2.6", "minecraft:gold_ingot=2.1", "minecraft:coal=0.65", "minecraft:ender_pearl=3.1", "minecraft:blaze_rod=3.5", "minecraft:redstone=0.47");
    /**
     * Curve, demand, food, milestone, parity and farm-sell settings, all stored under
     * itemPrices.balance.
     */
    public static final ModConfigSpec.DoubleValue PRICE_CURVE_HIGH;
    public static final ModConfigSpec.DoubleValue DEMAND_WEIGHT;
    public static final ModConfigSpec.DoubleValue FOOD_POINT_VALUE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MILESTONE_HOURS;
    public static final ModConfigSpec.DoubleValue MIN_PLAYER_HOURS;
    public static final ModConfigSpec.BooleanValue MOD_PARITY;
    public static final ModConfigSpec.DoubleValue MOD_PARITY_LIMIT;
    public static final ModConfigSpec.DoubleValue FARM_SELL_FACTOR;

    /**
     * The rare and very rare ratios have a range ceiling of 0.5, while the farmable and endless
     * ones may go up to 1.0.
     */
    public static final ModConfigSpec.DoubleValue SELL_RATIO_ENDLESS;
    public static final ModConfigSpec.DoubleValue SELL_RATIO_RARE;
    public static final ModConfigSpec.DoubleValue SELL_RATIO_VERY_RARE;

    /**
     * Hour 0-23 of the in-game clock, stored under shop.selling.
     */
    public static final ModConfigSpec.IntValue SELL_BIN_HOUR;

    /**
     * Wanted-list size and multiplier, under shop.selling. The bonus range 1.0-3.0 means the list
     * can never pay less than a normal sale.
     */
    public static final ModConfigSpec.IntValue WANTED_PER_DAY;
    public static final ModConfigSpec.DoubleValue WANTED_BONUS;

    /**
     * Stored under shop.selling, as are the shared-quest, estate and stock settings below, because
     * that section stays open until the stock settings are defined.
     */
    public static final ModConfigSpec.BooleanValue STOCKS_ENABLED;

    public static final ModConfigSpec.DoubleValue SHARED_QUEST_SHARE;
    public static final ModConfigSpec.IntValue SHARED_QUEST_RADIUS;

    public static final ModConfigSpec.IntValue ESTATE_NOTICE_DAYS;
    public static final ModConfigSpec.IntValue ESTATE_GRACE_DAYS;

    /**
     * Stock market tuning. Every stock value has a range floor of 0 or more, and the step has a
     * floor of 1 minute.
     */
    public static final ModConfigSpec.IntValue STOCK_STEP_MINUTES;
    public static final ModConfigSpec.DoubleValue STOCK_YEAR_HOURS;
    public static final ModConfigSpec.DoubleValue STOCK_SPREAD;
    public static final ModConfigSpec.DoubleValue STOCK_MARGIN_INTEREST;
    public static final ModConfigSpec.DoubleValue STOCK_SHOP_LINK;
    /**
     * SELL_FATIGUE_ITEMS, PLAYER_FEEDBACK and FEEDBACK_MIN_PLAYERS are stored under
     * itemPrices.balance.
     */
    public static final ModConfigSpec.IntValue SELL_FATIGUE_ITEMS;
    public static final ModConfigSpec.BooleanValue PLAYER_FEEDBACK;
    public static final ModConfigSpec.IntValue FEEDBACK_MIN_PLAYERS;
    /**
     * Defined inside itemPrices.criteria, even though it filters loot bags, so its key is
     * itemPrices.criteria.lootMinimumConfidence. LEARNING_SHRINK and BALANCE_WEIGHT share that
     * section.
     */
    public static final ModConfigSpec.EnumValue<ItemValuation.Confidence> LOOT_MIN_CONFIDENCE;
    public static final ModConfigSpec.DoubleValue LEARNING_SHRINK;
    public static final ModConfigSpec.DoubleValue BALANCE_WEIGHT;

    /**
     * Stored under itemPrices.special. The three dollar prices range from 0 to 1e6.
     */
    public static final ModConfigSpec.DoubleValue SPAWN_EGG_KILLS;
    public static final ModConfigSpec.DoubleValue SPAWNER_PRICE;
    public static final ModConfigSpec.DoubleValue UNBREAKABLE_PRICE;
    public static final ModConfigSpec.DoubleValue UNOBTAINABLE_PRICE;

    /**
     * Enchanted-book pricing, stored directly under itemPrices between the ores and criteria
     * sections.
     */
    public static final ModConfigSpec.DoubleValue XP_LEVEL_VALUE;
    public static final ModConfigSpec.DoubleValue TREASURE_BOOK_MULTIPLIER;

    /**
     * Enchantment levels assumed in pricing, both 0-10 with default 0, under itemPrices.
     */
    public static final ModConfigSpec.IntValue ASSUME_FORTUNE;
    public static final ModConfigSpec.IntValue ASSUME_LOOTING;
    /**
     * One of the TradeUse constants, default FALLBACK.
     */
    public static final ModConfigSpec.EnumValue<TradeUse> VILLAGER_TRADES;
    public static final ModConfigSpec.BooleanValue MATERIAL_MATCHING;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MOD_MULTIPLIERS;
    /**
     * KILL_VALUE through WRITE_PRICE_REPORT are stored directly under itemPrices.
     * LOOT_RARITY_FLOORS holds four entries, Common to Epic, not five like the loot-bag rarity
     * lists.
     */
    public static final ModConfigSpec.DoubleValue KILL_VALUE;
    public static final ModConfigSpec.DoubleValue BOSS_KILL_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CHEST_VALUE;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> LOOT_RARITY_FLOORS;
    public static final ModConfigSpec.DoubleValue RECIPE_FLOOR;
    public static final ModConfigSpec.DoubleValue OUTLIER_CUTOFF;
    public static final ModConfigSpec.BooleanValue WRITE_PRICE_REPORT;

    /**
     * Stored directly under shop, apart from the selling keys further down.
     */
    public static final ModConfigSpec.DoubleValue SHOP_MARKUP;
    public static final ModConfigSpec.DoubleValue MAX_ITEM_PRICE;
    public static final ModConfigSpec.BooleanValue SELL_ESTIMATED_ITEMS;
    public static final ModConfigSpec.IntValue DEALS_PER_DAY;
    public static final ModConfigSpec.DoubleValue DEALS_DISCOUNT;
    public static final ModConfigSpec.BooleanValue SELLING_ENABLED;
    public static final ModConfigSpec.IntValue UNDO_SECONDS;
    public static final ModConfigSpec.BooleanValue DAILY_SUMMARY;
    public static final ModConfigSpec.BooleanValue SEND_PRICES_ON_LOGIN;
    public static final ModConfigSpec.BooleanValue WATCHLIST_ALERTS;
    /**
     * Stored as shop.economyRealism.level, default SMALL.
     */
    public static final ModConfigSpec.EnumValue<Realism> REALISM;
    /**
     * SELL_RATIO, BUY_BACK_ESTIMATED and SELL_DAILY_CAP are stored under shop.selling.
     */
    public static final ModConfigSpec.DoubleValue SELL_RATIO;
    public static final ModConfigSpec.BooleanValue BUY_BACK_ESTIMATED;
    public static final ModConfigSpec.DoubleValue SELL_DAILY_CAP;
    /**
     * Percent settings, entered as 0-50 rather than as fractions, unlike the ratio settings above.
     * They are stored under playerTrading.
     */
    public static final ModConfigSpec.DoubleValue PAY_FEE_PERCENT;
    public static final ModConfigSpec.DoubleValue STALL_TAX_PERCENT;
    public static final ModConfigSpec.IntValue MAX_BUY_ORDERS;
    public static final ModConfigSpec.IntValue MAX_AUCTIONS;
    public static final ModConfigSpec.IntValue MAX_AUCTION_HOURS;
    public static final ModConfigSpec.DoubleValue AUCTION_FEE_PERCENT;
    public static final ModConfigSpec.DoubleValue MIN_BID_RAISE_PERCENT;

    /**
     * Stored under accounts. DEFAULT_MEMBER_PERM is a String checked against AccountData.Perm.
     */
    public static final ModConfigSpec.IntValue MAX_ACCOUNTS_OWNED;
    public static final ModConfigSpec.IntValue MAX_ACCOUNT_MEMBERS;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_MEMBER_PERM;
    public static final ModConfigSpec.IntValue MAX_SCHEDULES;

    /**
     * Chunk pricing and claim rules, stored under land.claims.
     */
    public static final ModConfigSpec.DoubleValue CLAIM_BASE_PRICE;
    public static final ModConfigSpec.DoubleValue CLAIM_PRICE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CLAIM_PRICE_GROWTH;
    public static final ModConfigSpec.DoubleValue CLAIM_RESOURCE_SHARE;
    public static final ModConfigSpec.IntValue MAX_CLAIMS;
    public static final ModConfigSpec.BooleanValue CLAIMS_BLOCK_EXPLOSIONS;
    public static final ModConfigSpec.BooleanValue ALLOW_FAKE_PLAYERS;
    public static final ModConfigSpec.BooleanValue CHARGE_OTHER_CLAIM_MODS;
    public static final ModConfigSpec.BooleanValue OPS_CLAIM_FREE;

    /**
     * Stored under land.rent.
     */
    public static final ModConfigSpec.DoubleValue RENT_PER_CHUNK;
    public static final ModConfigSpec.IntValue RENT_REMINDER_DAYS;
    public static final ModConfigSpec.IntValue RENT_GRACE_DAYS;
    public static final ModConfigSpec.IntValue RENT_MAX_CATCH_UP_DAYS;

    /**
     * Stored under land.market.
     */
    public static final ModConfigSpec.BooleanValue LAND_MARKET_ENABLED;
    public static final ModConfigSpec.IntValue MAX_LEASE_DAYS;

    /**
     * Stored under land.debtCollector.
     */
    public static final ModConfigSpec.BooleanValue COLLECTOR_ENABLED;
    public static final ModConfigSpec.IntValue COLLECTOR_WARNING_SECONDS;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> COLLECTOR_DEBT_LEVELS;
    public static final ModConfigSpec.IntValue COLLECTOR_FINAL_AFTER;
    public static final ModConfigSpec.DoubleValue COLLECTOR_PURSE_SHARE;
    public static final ModConfigSpec.DoubleValue COLLECTOR_BOSS_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue COLLECTOR_GROWTH;
    public static final ModConfigSpec.DoubleValue COLLECTOR_MIN_HEALTH;
    public static final ModConfigSpec.DoubleValue COLLECTOR_MIN_DAMAGE;
    public static final ModConfigSpec.IntValue COLLECTOR_SPECIAL_SECONDS;
    public static final ModConfigSpec.BooleanValue COLLECTOR_GARNISH;

    /**
     * Stored under loans.
     */
    public static final ModConfigSpec.BooleanValue LOANS_ENABLED;
    public static final ModConfigSpec.DoubleValue MAX_LOAN;
    public static final ModConfigSpec.DoubleValue LOAN_INTEREST;
    public static final ModConfigSpec.IntValue LOAN_DAYS;
    public static final ModConfigSpec.IntValue LOAN_BAN_DAYS;

    /**
     * Stored under weeklyChallenges.
     */
    public static final ModConfigSpec.BooleanValue CHALLENGES_ENABLED;
    public static final ModConfigSpec.DoubleValue CHALLENGE_REWARD;
    public static final ModConfigSpec.DoubleValue CHALLENGE_TOP_BONUS;

    /**
     * Stored under itemProtection.
     */
    public static final ModConfigSpec.DoubleValue OWNERSHIP_COST_FRACTION;
    public static final ModConfigSpec.DoubleValue OWNERSHIP_MIN_COST;
    public static final ModConfigSpec.BooleanValue BLOCK_ADJACENT_TO_OWNED;

    /**
     * Allowed values of itemPrices.villagerTrades.
     */
    public enum TradeUse {
        OFF, FALLBACK, COMPETE
    }

    /**
     * Stored as testing.testMenu, default false.
     */
    public static final ModConfigSpec.BooleanValue TEST_MENU;

    static {
        // Every value must go through this one builder. Each comment() call attaches to the next
        // define or push, so a define without its own comment, such as modParityLimit, gets no
        // comment in the file.
        var b = new ModConfigSpec.Builder();

        // Every push below is paired with a pop, and the open pushes prefix each key. A missing or
        // extra pop shifts every later key into another section, and an existing file's values at
        // the old paths would no longer be read. Several sections also reuse the key "enabled",
        // which stays distinct only through its path.
        b.comment("Wallets: every player's personal money. Shared and land accounts follow the same limit.").push("wallet");
        // Default 1e9 dollars, within a range of 0.01 to 9e13.
        MAX_BALANCE = b.comment("The most money one wallet or account can hold, in dollars.")
                .defineInRange("maxBalance", 1e9, 0.01, 9e13);
        MIN_NOTE_VALUE = b.comment("Smallest Bank Note a player can withdraw, in dollars.")
                .defineInRange("minNoteValue", 0.01, 0.01, 1e9);
        // Closes wallet before questRewards opens, so the two sections are siblings.
        b.pop();

        // questRewards stays open across automaticLevels and streak and is closed by the second
        // pop after the streak values.
        b.comment("Quest rewards: when a quest is finished the player picks Coins or a Loot Bag.",
                "Every quest has a level 1-5 (shown as [Lv3]) and a hidden sub-level 1-10 that narrows the coin amount.").push("questRewards");
        OVERRIDE_QUEST_REWARDS = b.comment("Replace JustQuests' own rewards (items, XP, loot tables, effects, choices) with the Coins / Loot Bag menu.")
                .define("replaceQuestRewards", true);
        // Defaults are three namespaced ids. The validator only requires String elements, and an
        // empty list is allowed.
        KEEP_REWARD_TYPES = b.comment("JustQuests reward types that still run alongside the menu. Commands are kept by default because",
                        "packs often use them to unlock progression, not to give loot.")
                .defineListAllowEmpty("keepRewardTypes", List.of("justquests:message", "justquests:title", "justquests:command"), () -> "justquests:message", o -> o instanceof String);
        SHOW_LEVEL_IN_TITLES = b.comment("Show [LvX] in front of quest names in the quest book, the quest HUD and messages.")
                .define("showLevelInTitles", true);

        // With the defaults, each level's coinsMin equals the previous level's coinsMax (40, 150,
        // 500, 1500), so the five payout bands meet end to end without gaps or overlap.
        LEVEL_CASH_MIN = b.comment("Coins: lowest payout of each quest level (sub-level 1 starts here), in dollars.")
                .defineList("coinsMin", List.of(5.0, 40.0, 150.0, 500.0, 1500.0), o -> o instanceof Number n && n.doubleValue() > 0);
        LEVEL_CASH_MAX = b.comment("Coins: highest payout of each quest level (sub-level 10 ends here), in dollars.")
                .defineList("coinsMax", List.of(40.0, 150.0, 500.0, 1500.0, 5000.0), o -> o instanceof Number n && n.doubleValue() > 0);

        // Pushed while questRewards is open, so its keys read
        // questRewards.automaticLevels.defaultLevel and so on.
        b.comment("Automatic levels: quests without a level set by the pack get one from what JustQuests would have given.").push("automaticLevels");
        DEFAULT_LEVEL = b.comment("Level for quests whose original rewards are worth nothing (only messages or commands).")
                .defineInRange("defaultLevel", 1, 1, 5);
        // The sub-level range 1-10 matches the ten sub-levels that split a level's coin band.
        DEFAULT_SUBLEVEL = b.comment("Sub-level for those quests.").defineInRange("defaultSublevel", 3, 1, 10);
        XP_POINT_VALUE = b.comment("Dollar value of one XP point in a quest's original rewards.")
                .defineInRange("xpPointValue", 0.05, 0.0, 1000.0);
        LOOT_TABLE_REWARD_VALUE = b.comment("Dollar value assumed for a loot-table reward.")
                .defineInRange("lootTableRewardValue", 25.0, 0.0, 1e9);
        EFFECT_REWARD_VALUE = b.comment("Dollar value assumed for a potion-effect reward.")
                .defineInRange("effectRewardValue", 2.0, 0.0, 1e9);
        b.pop();

        // The streak section is also nested inside questRewards.
        b.comment("Daily streak: finish at least one quest every real-world day (UTC).").push("streak");
        STREAK_BONUS_PER_DAY = b.comment("Each streak day adds this much to coin rewards (0.05 = +5%).")
                .defineInRange("bonusPerDay", 0.05, 0.0, 10.0);
        STREAK_MAX_DAYS = b.comment("Streak days that count toward the bonus (10 days x 5% = +50% at most).")
                .defineInRange("maxBonusDays", 10, 0, 365);
        STREAK_EXTRA_LOOT_DAYS = b.comment("From this many days on, loot bags hold one extra kind of item. 0 = never.")
                .defineInRange("extraLootKindAtDays", 7, 0, 365);
        // The first pop closes streak and the second closes questRewards; the next section,
        // lootBags, is therefore at the top level.
        b.pop();
        b.pop();

        // lootBags holds five subsections: contents, rarity, enchanting, pity and other.
        b.comment("Loot bags: several kinds of items from any mod. Every item has a rarity (Common to Legendary) from its",
                "price; the quest level decides how many kinds and the odds of each rarity.").push("lootBags");

        b.comment("What goes in a bag.").push("contents");
        // Only Integer elements from 1 to 27 pass. A value written as a decimal, such as 3.0, is a
        // Double and fails the instanceof check.
        LOOT_TYPES_MIN = b.comment("Fewest kinds of item in a bag, per quest level 1-5.")
                .defineList("kindsMin", List.of(3, 4, 5, 6, 7), o -> o instanceof Integer i && i >= 1 && i <= 27);
        LOOT_TYPES_MAX = b.comment("Most kinds of item in a bag, per quest level 1-5.")
                .defineList("kindsMax", List.of(5, 6, 7, 8, 10), o -> o instanceof Integer i && i >= 1 && i <= 27);
        // Each default row sums to 100; for example, 70+24+5+0.8+0.2 = 100 for level 1. rarityOdds
        // does not rescale rows, so a row that sums to something else is returned as written.
        LOOT_RARITY_ODDS = b.comment("Per quest level 1-5: the chance (percent, decimals allowed) that each kind of item is",
                        "Common, Uncommon, Rare, Epic, Legendary. Every level can roll every rarity.")
                .defineList("rarityOdds", List.of("70,24,5,0.8,0.2", "45,35,16,3.5,0.5", "22,35,30,11,2", "8,22,38,26,6", "2,10,33,38,17"), o -> o instanceof String);
        LOOT_GUARANTEE_TIER = b.comment("Every bag has at least one item of its own rarity (a level 3 bag always has a Rare).")
                .define("guaranteeOwnRarity", true);
        // Five categories by default, each with five min-max pairs in rarity order.
        LOOT_QUANTITIES = b.comment("How many of each kind, as min-max per rarity (Common, Uncommon, Rare, Epic, Legendary).",
                        "Weapons, tools, armor and books always come as 1. materials = ingots, gems, raw ores, dusts, nuggets,",
                        "rods...; small = things that stack to 16 or less (ender pearls, eggs).")
                .defineList("quantities", List.of(
                        "materials=10-35,6-20,2-8,1-3,1-2",
                        "blocks=16-64,8-32,3-12,1-4,1-2",
                        "food=8-24,4-12,2-6,1-3,1-2",
                        "small=4-16,2-8,1-4,1-2,1-1",
                        "other=8-32,4-16,2-6,1-3,1-2"), o -> o instanceof String);
        // Range 0 to 1e6 dollars, stored as lootBags.contents.minItemValue.
        LOOT_MIN_VALUE = b.comment("Items worth less than this (dollars) never appear: 0.12 leaves out plain dirt, stone, sand and logs.")
                .defineInRange("minItemValue", 0.12, 0.0, 1e6);
        LOOT_PICK_MOD_FIRST = b.comment("Pick a random mod first, then an item from it, so big mods don't crowd out small ones.")
                .define("pickModFirst", true);
        // The range runs to 6, one past the highest quest level 5, and that value turns the choice
        // off.
        LOOT_THEME_CHOICE_LEVEL = b.comment("From this quest level on, players pick the bag's theme in the reward menu (1 = always, 6 = never).")
                .defineInRange("chooseThemeFromLevel", 3, 1, 6);
        // Closes contents; rarity opens next as a sibling inside lootBags.
        b.pop();

        b.comment("How an item's rarity is decided.").push("rarity");
        // Defaults rise 10, 75, 500, 3000: four thresholds for the four rarities above Common.
        RARITY_THRESHOLDS = b.comment("Item price (dollars) at which an item becomes Uncommon, Rare, Epic, Legendary.")
                .defineList("priceThresholds", List.of(10.0, 75.0, 500.0, 3000.0), o -> o instanceof Number);
        // Two Number entries, defaults 4.0 and 12.0. The validator checks type only, not order.
        RARITY_DIFFICULTY_BUMPS = b.comment("Items that are hard to get rank higher: difficulty of at least the first number = one rarity",
                        "higher, the second = two higher. Minecraft's own rarity (the item name's colour) is always a minimum.")
                .defineList("difficultyBumps", List.of(4.0, 12.0), o -> o instanceof Number);
        b.pop();

        b.comment("Enchanted books and enchanted gear.").push("enchanting");
        LOOT_ENCHANTED_BOOKS = b.comment("Enchanted books for every enchantment of every mod can appear (curses never).")
                .define("enchantedBooks", true);
        // Integer percentages 0-100, five per rarity. The default for the top rarity is 100.
        LOOT_ENCHANT_CHANCE = b.comment("Chance (percent) a weapon, tool or armor piece comes enchanted, per rarity.")
                .defineList("gearEnchantChance", List.of(5, 15, 40, 70, 100), o -> o instanceof Integer i && i >= 0 && i <= 100);
        // Integer power 1-200 per rarity, defaults 8 to 40.
        LOOT_ENCHANT_POWER = b.comment("How strong those enchantments are, per rarity (30 = a full enchanting table).")
                .defineList("gearEnchantPower", List.of(8, 15, 22, 30, 40), o -> o instanceof Integer i && i >= 1 && i <= 200);
        b.pop();

        b.comment("Pity: luck that builds up while you don't get a rarity.").push("pity");
        // Five Number entries per rarity. A negative entry passes the instanceof check.
        LOOT_PITY_PER_BAG = b.comment("Each bag WITHOUT an item of a rarity adds this many percentage points to its chance, per rarity.",
                        "Getting one resets it. The extra chance is taken from Common, then Uncommon.")
                .defineList("addPerBag", List.of(0.0, 0.0, 1.0, 0.5, 0.2), o -> o instanceof Number);
        // Five caps per rarity, in percentage points, matching addPerBag's layout.
        LOOT_PITY_CAP = b.comment("Most pity can add to each rarity's chance, in percentage points.")
                .defineList("cap", List.of(0.0, 0.0, 10.0, 5.0, 2.0), o -> o instanceof Number);
        b.pop();

        b.comment("Repeats, announcements and history.").push("other");
        // Range 0-50 bags, and 0 switches repeat damping off.
        LOOT_RECENT_BAGS = b.comment("Items from your last this-many bags are less likely to come again (0 = off).")
                .defineInRange("recentBags", 3, 0, 50);
        // The range floor of 0.01 keeps the pass-through chance above zero.
        LOOT_REPEAT_CHANCE = b.comment("Chance such an item is still allowed through (0.35 = 35%; never 0, so farming quests for one item works).")
                .defineInRange("repeatChance", 0.35, 0.01, 1.0);
        // Index 0-4 for Common to Legendary, with 5 one past the last rarity.
        LOOT_ANNOUNCE_RARITY = b.comment("Tell the whole server when someone pulls this rarity or better (0 Common ... 4 Legendary, 5 = never).")
                .defineInRange("announceRarity", 4, 0, 5);
        // Range 0-200 bags per player, default 20.
        LOOT_HISTORY_SIZE = b.comment("Bags remembered per player for the loot page's history.")
                .defineInRange("historySize", 20, 0, 200);
        b.pop();
        // The second pop closes lootBags, so itemPrices starts at the top level.
        b.pop();

        // itemPrices holds the ores, criteria, balance and special subsections, plus many keys
        // stored directly in it.
        b.comment("Item prices: every item gets its own price, worked out from how hard it is to get and what it's made of.",
                "Things found in the world are priced by effort and scarcity; crafted things cost exactly the sum of their",
                "ingredients; the cheapest way to get an item wins. Fix any single price with /torletra setprice.").push("itemPrices");
        // The range floor of 0.0001 means a block can never be priced at exactly zero from this
        // base.
        BLOCK_VALUE = b.comment("What breaking one ordinary block (stone, dirt, a log) is worth, in dollars. Every non-ore block found in",
                        "the world scales from this: x the pickaxe tier it needs, x the dimension, x how hard it is, x how rarely it generates.")
                .defineInRange("blockValue", 0.1, 0.0001, 1000.0);

        // This comment is attached to the ores section itself, not to a single value.
        b.comment("Ores: price of one ore block = oreBaseValue x toolTierStep^(pickaxe tier: stone 1, iron 2, diamond 3...) x hardness",
                        "x dimension x depth x (stone per chunk / ores per chunk)^scarcityExponent. Each ore is worked out from its own",
                        "generation (vein size, veins per chunk, height range, biomes), so every mod's ores get their own price.",
                        "Vanilla with the defaults: coal ~$1.30, iron ~$3, diamond ~$17, ancient debris ~$125 (netherite ingot ~$510).")
                .push("ores");
        // Range 0.0001 to 10000 dollars per ore block.
        ORE_VALUE = b.comment("Starting price of an ore block, in dollars.").defineInRange("oreBaseValue", 0.16, 0.0001, 10000.0);
        // The range 1.0-10.0 means a higher tier never lowers the price through this step.
        TOOL_TIER_STEP = b.comment("Each pickaxe tier an ore needs multiplies its price by this (2 = an ore that needs a diamond pickaxe",
                        "costs 2x one that needs iron). Mods' tiers above netherite count too.")
                .defineInRange("toolTierStep", 2.0, 1.0, 10.0);
        // The range 0.0-2.0 allows both ignoring scarcity (0) and more than proportional scaling
        // (up to 2).
        SCARCITY_EXPONENT = b.comment("How much rarity raises an ore's price: (how much rarer than stone)^this. 0 = rarity doesn't matter,",
                        "1 = 10x rarer costs 10x more. 0.4 = 10x rarer costs ~2.5x more.")
                .defineInRange("scarcityExponent", 0.4, 0.0, 2.0);
        // Default 1.0 / 150.0 ≈ 0.0066667, which the comment rounds to 0.00667.
        DEPTH_PER_BLOCK = b.comment("Ores below sea level cost this much more per block of depth (0.00667 = +1% every 1.5 blocks;",
                        "diamonds at y -36 cost ~1.66x).")
                .defineInRange("depthPerBlock", 1.0 / 150.0, 0.0, 0.1);
        // Closes ores; the dimension factors and later values sit directly in itemPrices.
        b.pop();

        // Both dimension factors have a range floor of 1.0, so a dimension can raise prices but
        // never lower them.
        ROOFED_DIMENSION_FACTOR = b.comment("Things found in a dimension with a roof (the Nether, and any mod's Nether-like dimension) cost this",
                        "many times more; also any other non-Overworld dimension with a sky.")
                .defineInRange("roofedDimensionFactor", 1.3, 1.0, 100.0);
        VOID_DIMENSION_FACTOR = b.comment("Things found in a dimension with no sky light and no roof (the End and End-like dimensions) cost this many times more.")
                .defineInRange("voidDimensionFactor", 2.5, 1.0, 100.0);
        // Farm and fish values per harvest or cast, ranging 0 to 1000 dollars.
        FARM_VALUE = b.comment("Dollars one harvest of a farmable plant is worth (a grown crop, a cut of cane, leaves, a shearing),",
                        "divided by what it drops. Farms make these cheap: wheat ~2 cents, bread ~6 cents.")
                .defineInRange("farmValue", 0.02, 0.0, 1000.0);
        FISH_VALUE = b.comment("Dollars one fishing cast is worth (fish come on ~85% of casts, junk ~10%, treasure ~5%).")
                .defineInRange("fishValue", 0.10, 0.0, 1000.0);
        // Kill value in dollars per kill, ranging 0 to 10000.
        KILL_VALUE = b.comment("Dollars a kill of a 20-health mob is worth when pricing mob drops (more health = more; passive mobs half;",
                        "divided by how many of the item it drops).")
                .defineInRange("killValue", 1.0, 0.0, 10000.0);
        // The boss multiplier has a floor of 1.0, so a boss is never worth less than a normal mob
        // of the same health.
        BOSS_KILL_MULTIPLIER = b.comment("Bosses (the c:bosses tag, or 200+ health) are worth this many times a normal mob of the same health.")
                .defineInRange("bossKillMultiplier", 50.0, 1.0, 10000.0);
        // The structure and rare mob factors both range from 1.0 to 100.
        STRUCTURE_MOB_FACTOR = b.comment("Mobs that only spawn in structures (fortress blazes, monument guardians, end-city shulkers) are",
                        "this many times harder to kill for drops.")
                .defineInRange("structureMobFactor", 2.0, 1.0, 100.0);
        RARE_MOB_FACTOR = b.comment("Mobs that never spawn on their own (raid mobs, golems, mobs a mod summons) are this many times harder.")
                .defineInRange("rareMobFactor", 4.0, 1.0, 100.0);
        // Stored as itemPrices.structureChestValue.
        CHEST_VALUE = b.comment("Dollars one structure chest is worth (x how hard the structure is; divided by the chance). Chests, archaeology,",
                        "gifts and blocks only found in structures are used only for items you can't farm, mine, kill for, fish or craft.")
                .defineInRange("structureChestValue", 20.0, 0.0, 100000.0);
        // Four Number entries, Common to Epic, defaults 0, 25, 150 and 750 dollars.
        LOOT_RARITY_FLOORS = b.comment("Items only found as loot (mob drops, chests, fishing) are never priced below this, by Minecraft's own",
                        "rarity of the item (Common, Uncommon, Rare, Epic). Stops a totem or a rare disc being worth a dollar.")
                .defineList("lootOnlyMinimum", List.of(0.0, 25.0, 150.0, 750.0), o -> o instanceof Number);
        // A fraction from 0.0 to 1.0 of the mined price, default 0.5.
        RECIPE_FLOOR = b.comment("A recipe can make an ore's product cheaper than mining it (ore doubling machines), but never below this",
                        "fraction of the mined price, so duplication recipes can't crash it. Only ores are protected this way.")
                .defineInRange("recipeFloor", 0.5, 0.0, 1.0);
        // Fraction 0.0-1.0, default 0.35.
        OUTLIER_CUTOFF = b.comment("With 3+ machine recipes (from other mods) for one item, ones costing less than this fraction of the typical one",
                        "are ignored (recycling and odd conversions). Crafting, smelting, stonecutting and smithing are always trusted.")
                .defineInRange("outlierCutoff", 0.35, 0.0, 1.0);
        // Fortune and Looting levels range 0-10, default 0.
        ASSUME_FORTUNE = b.comment("Fortune level prices assume when mining (0 = a plain pickaxe; 3 makes ores' drops ~2.2x more, so ~half the price).")
                .defineInRange("assumeFortune", 0, 0, 10);
        ASSUME_LOOTING = b.comment("Looting level prices assume when killing mobs (0 = a plain sword).")
                .defineInRange("assumeLooting", 0, 0, 10);
        // Stored as itemPrices.villagerTrades with TradeUse values; FALLBACK is the default.
        VILLAGER_TRADES = b.comment("Villager and wandering trader trades: FALLBACK = price items that nothing else gives from their",
                        "emerald cost (the globe banner pattern...); COMPETE = trades are a way to get anything, like a recipe (makes",
                        "emeralds as cheap as the crops villagers buy, and many trade goods cheap); OFF = ignore trades.")
                .defineEnum("villagerTrades", TradeUse.FALLBACK);
        // Default true, stored as itemPrices.matchSameMaterial.
        MATERIAL_MATCHING = b.comment("Items that are the same material from different mods (every c:ingots/copper, c:gems/ruby, c:dusts/...",
                        "item) all take the cheapest one's price, so a mod's copper ingot can't be worth more than another's.")
                .define("matchSameMaterial", true);
        // Each entry must contain "=". An empty list is the default, and new entries start as
        // "somemod=1.0", a multiplier of one.
        MOD_MULTIPLIERS = b.comment("Scale one mod's prices after everything else, e.g. [\"somemod=1.5\", \"othermod=0.8\"]. Applies to that",
                        "mod's own items only (things other mods make from them keep their recipe price).")
                .defineListAllowEmpty("modMultipliers", List.of(), () -> "somemod=1.0", o -> o instanceof String str && str.contains("="));
        // Dollars per experience level, range 0 to 10000.
        XP_LEVEL_VALUE = b.comment("Enchanted books: dollars per level of experience an enchantment needs at the table (its minimum",
                        "enchanting cost, at most 30). A book also costs a book and lapis, and rare enchantments cost more.")
                .defineInRange("xpLevelValue", 2.0, 0.0, 10000.0);
        TREASURE_BOOK_MULTIPLIER = b.comment("Enchanted books of treasure enchantments the table never gives (Mending, Frost Walker...) cost this many times more.")
                .defineInRange("treasureBookMultiplier", 2.0, 1.0, 100.0);
        // Opens itemPrices.criteria; closed after criterionPoints.
        b.comment("The criteria score (13.0.0). Every item is checked against 120+ criteria (how hard it is to get, rarity, combat stats,",
                        "tool tier, durability, block properties, food, what it does, its tags, how it's used...). Each one it meets gives",
                        "points; price = its cost to get x pointValue^points, and a crafted item never costs less than its ingredients.",
                        "/torletra explain lists every criterion an item met.")
                .push("criteria");
        CRITERIA_ENABLED = b.comment("Score items by the criteria (false = prices are only what it costs to get or make them).")
                .define("enabled", true);
        // The range floor of 1.001 keeps the per-point factor above 1, and the ceiling is 2.0.
        POINT_VALUE = b.comment("What one point is worth: 1.10 = each point +10% (and each minus point about -9%).")
                .defineInRange("pointValue", 1.10, 1.001, 2.0);
        // Bonus and penalty caps each range 0-100 points.
        MAX_BONUS_POINTS = b.comment("Criteria raise an item at most this many points above its cost (12 points at 1.10 = x3.1).")
                .defineInRange("maxBonusPoints", 12.0, 0.0, 100.0);
        MAX_PENALTY_POINTS = b.comment("...and lower it at most this many points (crafted items still never go below their ingredients).")
                .defineInRange("maxPenaltyPoints", 5.0, 0.0, 100.0);
        // Default true, stored as itemPrices.criteria.learnedCriteria.
        LEARNED_CRITERIA = b.comment("Every mod also gets criteria of its own, learned from the pack: its tags, the words in its item names",
                        "(its tiers, materials, series), its item types, components and stats — what each is worth is learned from every",
                        "item priced a real way, all mods and vanilla together. Prices items nothing else explains, and pulls prices that",
                        "are far out of line with everything similar back toward balance.")
                .define("learnedCriteria", true);
        // Range 0.1 to 100, default 1.5.
        LEARNING_SHRINK = b.comment("How much evidence a learned criterion needs before it moves prices (higher = mods stay closer to the",
                        "pack's shared scale; lower = each mod's own criteria count sooner).")
                .defineInRange("learningShrink", 1.5, 0.1, 100.0);
        // Weight 0.0-1.0, default 0.3.
        BALANCE_WEIGHT = b.comment("How far a price more than 4x out of line with similar items is pulled back toward them (0 = never, 1 = all the way).")
                .defineInRange("balanceWeight", 0.3, 0.0, 1.0);
        // Rounds range 0-10, default 3.
        CHECK_ROUNDS = b.comment("Check every price this many times (13.3.0): against what its learned criteria, stats and tags say, tier",
                        "order within each mod, and recipes. A price that looks off is repriced by another path (unless it was found a",
                        "solid way, then it's only listed by /torletra review). 0 = no checks.")
                .defineInRange("checkRounds", 3, 0, 10);
        // Default MEDIUM, one of the ItemValuation.Confidence constants.
        LOOT_MIN_CONFIDENCE = b.comment("Loot bags only hold items priced at least this surely: LOW (anything), MEDIUM, HIGH.")
                .defineEnum("lootMinimumConfidence", ItemValuation.Confidence.MEDIUM);
        // Each entry must contain "=", and an empty list is the default.
        CRITERION_OVERRIDES = b.comment("Change what one criterion is worth, by the name /torletra explain shows, e.g. [\"enchantment glint=3\",",
                        "\"building block=0\"]. Applies at every level of that criterion.")
                .defineListAllowEmpty("criterionPoints", List.of(), () -> "enchantment glint=1.5", o -> o instanceof String str && str.contains("="));
        // Closes criteria, then opens the balance subsection of itemPrices.
        b.pop();
        b.comment("Accuracy and balance (14.0.0).").push("balance");
        // The default comes from REFERENCE_DEFAULTS, which is why that field must be initialized
        // before this block. Each entry must contain "=".
        REFERENCE_PRICES = b.comment("The overall price level (\"item=dollars\"): every price (except ones set by hand) is scaled so these items",
                        "cost about this much, balanced with quest pay (see priceLevelFrom). Netherite ingot is one of them, next to",
                        "everyday things (logs, cobblestone, bread, iron). The level moves at most 4x. Empty = leave the level as worked out.")
                .defineListAllowEmpty("referencePrices", REFERENCE_DEFAULTS, () -> "minecraft:diamond=13.6", o -> o instanceof String str && str.contains("="));
        // Default QUESTS, one of the LevelFrom constants.
        LEVEL_FROM = b.comment("QUESTS (14.8.0): the middle of every reference sets the level, and the references follow quest pay: they're",
                        "for a level-1 quest paying $22.50 on average (the middle of coinsMin and coinsMax for level 1), so if quests",
                        "pay twice that, prices are twice as high. FIRST_REFERENCE: netherite ingot alone sets the level (before 14.8.0).")
                .defineEnum("priceLevelFrom", LevelFrom.QUESTS);
        // Default true, stored as itemPrices.balance.accuracyTest.
        ACCURACY_TEST = b.comment("At each pricing, hide 1 in 5 of the prices known for sure, predict them the other ways, and write how close",
                        "they came to torletra/accuracy.txt (selftest shows it). Costs a few seconds at startup.")
                .define("accuracyTest", true);
        // Stored as timeToGetCheck, default true.
        TIME_PATH = b.comment("Also check every price against how long the item takes to get (mining, killing, travelling, crafting time),",
                        "turned into money at the pack's own rate.")
                .define("timeToGetCheck", true);
        // Weight 0.0-1.0, default 0.5.
        PROCESSING_WEIGHT = b.comment("Ore processing (Create crushing, Mekanism, ...): the most ingots any machine chain in the pack gets from one",
                        "raw ore sets every ingot of that metal to (raw ore price / that many ^ this). 0 = ignore machines, 1 = assume",
                        "everyone has the best machines, 0.5 = halfway.")
                .defineInRange("processingWeight", 0.5, 0.0, 1.0);
        // Default true.
        MACHINE_COSTS = b.comment("Machine recipes also cost the energy and machine time they state (energy priced from coal).")
                .define("machineCosts", true);
        // Energy per coal ranges 100 to 1e7.
        ENERGY_PER_COAL = b.comment("How much energy (FE/RF) one coal is worth, for pricing energy.")
                .defineInRange("energyPerCoal", 16000.0, 100.0, 1e7);
        // Dollars per machine second, range 0 to 10, default 0.0005.
        MACHINE_SECOND_COST = b.comment("Dollars per second a machine runs (wear and the machine's own cost).")
                .defineInRange("machineSecondCost", 0.0005, 0.0, 10.0);
        // Each entry must contain both "=" and "..", as in "minecraft:diamond=2..30". The
        // multiples are relative to an iron ingot's price.
        ANCHORS = b.comment("Well-known items and the range their price must stay in, as multiples of an iron ingot's price",
                        "(\"item=low..high\"). Items of mods that aren't installed are skipped. One outside its range is moved to the",
                        "nearest end and listed by /torletra review; what's made from it follows.")
                .defineListAllowEmpty("anchors", List.of(
                        "minecraft:gold_ingot=0.8..6", "minecraft:diamond=2..30", "minecraft:emerald=1..30",
                        "minecraft:netherite_ingot=60..600", "minecraft:ender_pearl=0.3..10", "minecraft:blaze_rod=0.3..10",
                        "minecraft:nether_star=150..5000", "minecraft:elytra=150..5000", "minecraft:totem_of_undying=10..500",
                        "minecraft:beacon=200..6000", "create:andesite_alloy=0.1..2", "create:zinc_ingot=0.3..4",
                        "create:brass_ingot=0.5..6", "create:precision_mechanism=3..60", "mekanism:ingot_osmium=0.3..4",
                        "mekanism:ingot_steel=1..8", "mekanism:alloy_infused=1..15", "mekanism:alloy_reinforced=4..60",
                        "mekanism:alloy_atomic=15..300", "mekanism:basic_control_circuit=1..20", "mekanism:ultimate_control_circuit=20..500",
                        "ae2:certus_quartz_crystal=0.2..4", "ae2:fluix_crystal=0.3..8", "ae2:logic_processor=1..30",
                        "ae2:calculation_processor=1..30", "ae2:engineering_processor=2..60", "immersiveengineering:ingot_steel=1..8",
                        "thermal:invar_ingot=0.8..6", "thermal:enderium_ingot=5..120", "botania:manasteel_ingot=1..10",
                        "botania:terrasteel_ingot=15..400", "botania:gaia_ingot=100..3000"),
                        () -> "somemod:item=1..10", o -> o instanceof String str && str.contains("=") && str.contains(".."));
        // Only the String type is checked. The default has one entry, and new entries start as
        // "mod:type".
        UNSURE_RECIPE_TYPES = b.comment("Recipe types (\"mod:type\") that cost something prices can't see (XP levels, mana, a ritual...), 14.8.0.",
                        "They're only used for items nothing else makes and can't undercut a price. An entry only counts when its mod",
                        "is installed. Recipes that state flux, mana, essence, souls or blood as a number are found by themselves.")
                .defineListAllowEmpty("unsureRecipeTypes", List.of("apothic_enchanting:infusion"), () -> "mod:type", o -> o instanceof String);
        // Fraction 0.0-2.0 per machine step.
        MACHINE_OVERHEAD = b.comment("When looking for ways to buy, make and sell back at a profit (15.1.0), each machine step costs this much extra",
                        "(0.1 = 10%): power, setup and time aren't free, so a long machine chain only counts if it beats them. Without it a",
                        "pack's ore processing can make ores sell for almost nothing.")
                .defineInRange("machineOverhead", 0.10, 0.0, 2.0);
        // The range floor of 0.95 is the lowest margin that can be set; the ceiling is 100.
        EXPLOIT_MARGIN = b.comment("A way to buy things in the shop, make something and sell it back only counts as an exploit when it pays at",
                        "least this many times what was spent (16.0.1; 2 = doubles the money). Then that item sells for less than 1/8 of its",
                        "price. Smaller gains need machines, power and time, and the daily selling limit bounds them. 0.95 = close every gain.")
                .defineInRange("exploitMargin", 2.0, 0.95, 100.0);
        // Default true.
        PRICE_CACHE = b.comment("Reuse the prices worked out last time when the mods, datapacks and price settings are the same (15.1.0).",
                        "Restarts are almost instant on big packs. Any change works prices out again.")
                .define("priceCache", true);
        // Default true.
        LOOP_HUNT = b.comment("Search the whole recipe network (every mod, machines, trades, multi-step chains) for ways to buy, make and sell",
                        "back at a profit, and lower prices until none is left.")
                .define("loopHunt", true);
        // Range 0.2-1.0. The shared floor with priceCurveHigh stops either curve from flattening
        // completely.
        PRICE_CURVE = b.comment("How steeply prices rise from the commonest things to an iron ingot (14.7.0). 1 = in straight proportion to the",
                        "effort, where a log is 1/40 of an iron ingot and most blocks and food sit at the $0.50 minimum. Lower lifts the",
                        "cheap end: at 0.4 a log is about $2, cobblestone $1.60, a flower about $1, and only splits like sticks and",
                        "planks stay near the minimum. Applied to what's taken from the world; crafted items still cost their",
                        "ingredients, and netherite stays at its reference price.")
                .defineInRange("priceCurve", 0.4, 0.2, 1.0);
        PRICE_CURVE_HIGH = b.comment("The same above an iron ingot's worth of effort: below 1, rare things are a little closer to common ones.")
                .defineInRange("priceCurveHigh", 0.85, 0.2, 1.0);
        // Exponent 0.0-0.5, default 0.3.
        DEMAND_WEIGHT = b.comment("How much more raw materials that go into many things cost (14.7.0): x(1 + things it's used in)^this, at most x4.",
                        "Logs and cobblestone go into hundreds of things, a flower into a dye: so flowers are among the cheapest. 0 = off.")
                .defineInRange("demandWeight", 0.3, 0.0, 0.5);
        // Dollars per food point, range 0 to 100.
        FOOD_POINT_VALUE = b.comment("Food is worth at least (hunger + saturation it gives) x this many dollars (14.7.0); half for food with a bad",
                        "effect. Bread (5 + 6) = $1.32 at 0.12, steak (8 + 12.8) = $2.50. 0 = off.")
                .defineInRange("foodPointValue", 0.12, 0.0, 100.0);
        // Default true.
        INCOME_TARGET = b.comment("Measure how much money players earn per hour of play, and nudge every price a little at each restart so the",
                        "milestones below take about that long to afford. Needs minPlayerHours of play first; selling income is",
                        "accounted for (it grows with prices).")
                .define("incomeTarget", true);
        // Each entry must contain "=". Six defaults, each in hours.
        MILESTONE_HOURS = b.comment("Hours of play each item should take to afford (\"item=hours\").")
                .defineListAllowEmpty("milestoneHours", List.of(
                        "minecraft:iron_pickaxe=0.3", "minecraft:diamond_pickaxe=2", "minecraft:diamond_chestplate=3",
                        "minecraft:netherite_ingot=6", "minecraft:elytra=15", "minecraft:beacon=20"),
                        () -> "minecraft:diamond=0.5", o -> o instanceof String str && str.contains("="));
        // Range 1 to 100000 player-hours, default 20.
        MIN_PLAYER_HOURS = b.comment("Player-hours of play (last 30 days) needed before the income target moves prices.")
                .defineInRange("minPlayerHours", 20.0, 1.0, 100000.0);
        // Default true.
        MOD_PARITY = b.comment("Compare each mod's prices with what similar items say across the pack; a mod whose prices run more than",
                        "modParityLimit times high or low is brought halfway back (prices found a solid way are only reported).")
                .define("modParity", true);
        // Has no comment() call of its own, so the generated file describes it only through the
        // modParity comment above. Range 1.2-100, default 3.0.
        MOD_PARITY_LIMIT = b.defineInRange("modParityLimit", 3.0, 1.2, 100.0);
        // Default 1.0 / 16 = 0.0625, stored as farmableSellRatio.
        FARM_SELL_FACTOR = b.comment("Sell tiers (17.0.0). Farmable things (crops, trees, common mob drops, fishing, and what's made only",
                        "from those) sell for this share of their shop price (0.0625 = 1/16).")
                .defineInRange("farmableSellRatio", 1.0 / 16, 0.0, 1.0);
        // Default 1.0 / 32 = 0.03125.
        SELL_RATIO_ENDLESS = b.comment("Extremely farmable blocks (stone, cobblestone, dirt, sand, gravel, netherrack and other common blocks",
                        "dug with a pickaxe or shovel, and what's made only from those) sell for this share (0.03125 = 1/32).")
                .defineInRange("endlessSellRatio", 1.0 / 32, 0.0, 1.0);
        // Default 1.0 / 4, within a range capped at 0.5.
        SELL_RATIO_RARE = b.comment("Rare things (only from rare mobs or bosses, or rare drops: a totem, a trident, a wither skull) sell for this",
                        "share (0.25 = 1/4).")
                .defineInRange("rareSellRatio", 1.0 / 4, 0.0, 0.5);
        // Default 1.0 / 2, which equals the range ceiling of 0.5.
        SELL_RATIO_VERY_RARE = b.comment("Very rare things (only found, never made or farmed: an enchanted golden apple, a heart of the sea,",
                        "an elytra, a dragon egg) sell for this share (0.5 = 1/2). Always kept below the cheapest a deal or bulk",
                        "buy could make them.")
                .defineInRange("veryRareSellRatio", 1.0 / 2, 0.0, 0.5);
        // Items per day, range 0-1000000, default 1024.
        SELL_FATIGUE_ITEMS = b.comment("After a player sells this many of one item in a day, each further one pays less (it recovers the next",
                        "day). 0 = off.")
                .defineInRange("sellFatigueItems", 1024, 0, 1000000);
        // Default true.
        PLAYER_FEEDBACK = b.comment("Learn from what players do with their own money (nobody reports anything): items several players keep",
                        "selling but never buy get a little cheaper, items they keep buying but never sell a little dearer. Each",
                        "player's trading of an item counts at most 4 stacks a day, creative players don't count, and a price only",
                        "moves toward what the other checks say (at most -40% / +50%, a few percent per restart).")
                .define("playerFeedback", true);
        // The range floor of 2 means no setting lets a single player move a price alone.
        FEEDBACK_MIN_PLAYERS = b.comment("Different players who must lean the same way on an item (and outnumber the other way 3 to 1) before",
                        "its price moves. Raise it on big servers; one player can never move a price on their own.")
                .defineInRange("feedbackMinPlayers", 3, 2, 1000);

        // Closes balance; the special section that follows is still nested inside itemPrices.
        b.pop();

        // Opens itemPrices.special; closed after the three block prices.
        b.comment("Things survival can't make or find are still sold, at these prices (never below what they'd cost otherwise).").push("special");
        SPAWN_EGG_KILLS = b.comment("A spawn egg costs this many kills of its mob (each kill + what it drops). On a spawner an egg is a",
                        "mob farm forever, so it's priced like many kills.")
                .defineInRange("spawnEggKills", 64.0, 1.0, 100000.0);
        SPAWNER_PRICE = b.comment("Spawners, trial spawners and vaults (can't be picked up in survival), in dollars.")
                .defineInRange("spawnerPrice", 5000.0, 0.0, 1e6);
        UNBREAKABLE_PRICE = b.comment("Blocks nothing can break (bedrock, barriers, end portal frames, command blocks), in dollars.")
                .defineInRange("unbreakableBlockPrice", 10000.0, 0.0, 1e6);
        UNOBTAINABLE_PRICE = b.comment("Other blocks survival can't get at all (no recipe, no drop, not generated: budding amethyst...), in dollars.")
                .defineInRange("unobtainableBlockPrice", 1000.0, 0.0, 1e6);
        // Closes special, so exploitGuard and writePriceReport land directly in itemPrices.
        b.pop();
        EXPLOIT_GUARD = b.comment("No item is ever priced so that crafting it from shop-bought ingredients and selling it back pays more than",
                        "the ingredients cost (deal discounts included). Leave on.")
                .define("exploitGuard", true);
        // Default true, stored as itemPrices.writePriceReport.
        WRITE_PRICE_REPORT = b.comment("Write <world>/torletra/prices.csv with every item's price and how it was worked out.")
                .define("writePriceReport", true);
        // Closes itemPrices; shop starts at the top level.
        b.pop();

        // shop stays open through the selling and economyRealism subsections and is closed by the
        // second pop after REALISM.
        b.comment("The shop: buy anything at its price x the markup, sell anything back for a fraction.").push("shop");
        // Markup range 0.1-100, default 1.25.
        SHOP_MARKUP = b.comment("Shop price = item price x this.").defineInRange("markup", 1.25, 0.1, 100.0);
        // The ceiling of the range equals the default, 1e6, so this can be lowered but not raised.
        MAX_ITEM_PRICE = b.comment("Items whose shop price would be above this (dollars) aren't sold or bought back. Nothing in the shop is ever above $1,000,000. (Since 14.7.0 an item worth more isn't sold at $1,000,000: highly compressed blocks would be a bulk discount.)")
                .defineInRange("maxListedPrice", 1e6, 0.01, 1e6);
        // Stored as shop.sellGuessedItems, default true.
        SELL_ESTIMATED_ITEMS = b.comment("Also sell items priced only by a rough guess (no recipe, never found as loot or in the world).")
                .define("sellGuessedItems", true);
        // Range 0 to 1e6 dollars, default 0.5.
        MIN_SHOP_PRICE = b.comment("Nothing in the shop costs less than this to buy, in dollars. Selling back still pays from the item's",
                        "real value (so a 2-cent crop isn't bought back for more than it's worth).")
                .defineInRange("minimumPrice", 0.5, 0.0, 1e6);
        // The deal count ranges 0-200; the discount ranges 0.0-0.95, so an item on deal is never
        // free.
        DEALS_PER_DAY = b.comment("Items on sale each day (the same for everyone; changes at midnight UTC).").defineInRange("dealsPerDay", 8, 0, 200);
        DEALS_DISCOUNT = b.comment("Discount on those (0.2 = 20% off). Never changes sell prices.").defineInRange("dealsDiscount", 0.2, 0.0, 0.95);
        // Entries are "quantity=percent" strings, but only the String type is checked. The four
        // defaults rise in both quantity and percent.
        BULK_DISCOUNTS = b.comment("Buying many at once is a little cheaper, like real wholesale (15.0.0): \"quantity=percent off\".",
                        "The biggest tier reached counts. Not added on top of a daily deal (the better of the two counts). Kept",
                        "no higher than the daily deals discount, so buying in bulk can never be resold at a profit.")
                .defineListAllowEmpty("bulkDiscounts", List.of("16=2", "64=5", "256=8", "1024=10"),
                        () -> "64=5", o -> o instanceof String);
        // Minutes 0-1440, so at most one day between rewrites.
        DASHBOARD_MINUTES = b.comment("Rewrite world/torletra/dashboard.html this often, in minutes, so it stays current (15.1.0). 0 = only with /torletra dashboard.")
                .defineInRange("dashboardMinutes", 10, 0, 1440);
        // Multiplier 0-1000, default 8.0.
        EARNING_ALERT = b.comment("Tell online operators when a player earns more in an hour than this many times what players usually earn",
                        "in an hour on this server (15.1.0): a farm or an exploit worth a look. 0 = off.")
                .defineInRange("earningAlert", 8.0, 0.0, 1000.0);
        // Default false, stored as shop.pricesFrozen.
        PRICES_FROZEN = b.comment("Freeze prices (15.0.0, /torletra freeze): the living market and player feedback stop moving them.")
                .define("pricesFrozen", false);

        // Besides the sale settings, this section holds the stock, shared-quest and estate keys,
        // because its pop only comes after STOCK_SHOP_LINK.
        b.comment("Selling to the shop.").push("selling");
        // Stored as shop.selling.enabled, distinct from the other "enabled" keys only through its
        // path.
        SELLING_ENABLED = b.comment("Players can sell items to the shop.").define("enabled", true);
        // Seconds 0-600, default 30.
        UNDO_SECONDS = b.comment("How long after selling a player can take the sale back (/sell undo, the shop's Undo button): the exact",
                        "items come back and the payment is returned. The market and challenges only count a sale after this. 0 = off.")
                .defineInRange("undoSeconds", 30, 0, 600);
        // Daily summary, login prices and watchlist alerts are all on by default.
        DAILY_SUMMARY = b.comment("At login, show each player what they earned and spent on their last day of play.")
                .define("dailySummary", true);
        SEND_PRICES_ON_LOGIN = b.comment("Send shop prices to players when they join, so item tooltips show them before the shop is opened.",
                        "Turn off on a very big pack if joining feels slow.")
                .define("sendPricesOnLogin", true);
        WATCHLIST_ALERTS = b.comment("Tell players when one of their shop favorites goes on deal or gets 10%+ cheaper (once per item a day;",
                        "each player can turn it off in their own settings).")
                .define("watchlistAlerts", true);
        // Default 0.125, range 0.0-1.0.
        SELL_RATIO = b.comment("Selling pays the shop price x this (0.125 = 1/8) for most things; see the sell tiers for farmable and rare ones.")
                .defineInRange("sellRatio", 0.125, 0.0, 1.0);
        // Default true.
        BUY_BACK_ESTIMATED = b.comment("Also buy items priced only by a rough guess. Turn off if mob farms make too much money.")
                .define("buyGuessedItems", true);
        // Dollars per day, range 0 to 1e12, default 2500.
        SELL_DAILY_CAP = b.comment("Most one player can earn selling to the shop per real-world day, in dollars. 0 = no limit.")
                .defineInRange("dailyLimit", 2500.0, 0.0, 1e12);
        // Hour range 0-23, default 18.
        SELL_BIN_HOUR = b.comment("The hour on the Minecraft clock when sell bins sell what's in them, once a day (0-23; 6 = sunrise,",
                        "18 = sunset). Sleeping past it still counts. A bin sells when its owner is online, or as soon as they're back.")
                .defineInRange("sellBinHour", 18, 0, 23);
        // Range 0-100 items, default 5.
        WANTED_PER_DAY = b.comment("Things on the shop's wanted list each day (the same for everyone; new at midnight UTC): they sell for",
                        "wantedBonus times more. 0 = no wanted list.")
                .defineInRange("wantedPerDay", 5, 0, 100);
        WANTED_BONUS = b.comment("How much more the wanted list pays (1.5 = 50% more).").defineInRange("wantedBonus", 1.5, 1.0, 3.0);
        // Share 0.0-1.0 of the quest's cash value; radius 0-1024 blocks.
        SHARED_QUEST_SHARE = b.comment("Teammates near a player who finishes a quest (same team, or sharing an account) get this share of the",
                        "quest's cash value as coins (17.4.0). 0 = off. Not paid if their quest mod gave them the quest too.")
                .defineInRange("sharedQuestShare", 0.5, 0.0, 1.0);
        SHARED_QUEST_RADIUS = b.comment("How near (blocks) a teammate has to be to share in a quest.")
                .defineInRange("sharedQuestRadius", 32, 0, 1024);
        // Notice and grace days both range 0-60.
        ESTATE_NOTICE_DAYS = b.comment("Estates (17.5.0): days of notice a landlord gives before a lease ends.")
                .defineInRange("estateNoticeDays", 3, 0, 60);
        ESTATE_GRACE_DAYS = b.comment("Days a tenant has to catch up on unpaid estate rent before the lease ends.")
                .defineInRange("estateGraceDays", 2, 0, 60);
        // Default true; the stock values below all sit under shop.selling.
        STOCKS_ENABLED = b.comment("The stock market (17.3.0): sixteen resource companies modeled on real assets (/stocks).")
                .define("stocksEnabled", true);
        // Minutes between steps, range 1-120.
        STOCK_STEP_MINUTES = b.comment("Real minutes between price moves.").defineInRange("stockStepMinutes", 5, 1, 120);
        // Hours per market year, range 1 to 100000, default 84.
        STOCK_YEAR_HOURS = b.comment("Real hours that count as one market year (84 = 252 trading days of 20 minutes, one Minecraft day each).",
                        "Lower = wilder markets, higher = calmer.")
                .defineInRange("stockYearHours", 84.0, 1.0, 100000.0);
        // Spread fraction 0.0-0.2.
        STOCK_SPREAD = b.comment("Buying pays this much over the price and selling this much under it (0.005 = 0.5%).")
                .defineInRange("stockSpread", 0.005, 0.0, 0.2);
        // Yearly interest fraction 0.0-2.0.
        STOCK_MARGIN_INTEREST = b.comment("Yearly interest on money borrowed on margin (0.08 = 8% a market year).")
                .defineInRange("stockMarginInterest", 0.08, 0.0, 2.0);
        // Link strength 0.0-1.0, default 0.6.
        STOCK_SHOP_LINK = b.comment("How strongly the shop's supply and demand for a company's items moves its fair value (0 = not at all, 1 = fully).")
                .defineInRange("stockShopLink", 0.6, 0.0, 1.0);
        // Closes selling; economyRealism opens as its sibling inside shop.
        b.pop();

        b.comment("Economy realism (14.1.0): how much the shop behaves like a real-world market.").push("economyRealism");
        // Each string passed to comment() becomes a separate comment line in the file, so the
        // leading spaces indent the continuation lines under each level name.
        REALISM = b.comment("NONE: prices never move.",
                "SMALL: gentle supply and demand (selling lots of something makes it a little cheaper, buying lots a little",
                "  dearer, back to normal in days), and prices wobble about 2% from day to day.",
                "MEDIUM: stronger supply and demand; items of the same material move together; 5% daily wobble; occasional",
                "  market news (a shortage or glut of one kind of goods for a few days); mild inflation when far more money",
                "  is made than spent.",
                "LARGE: big swings, 10% wobble that trends for days, frequent and bigger market news, inflation and",
                "  deflation up to 25%.",
                "At every level, buying and reselling never makes money.")
                .defineEnum("level", Realism.SMALL);
        // The first pop closes economyRealism and the second closes shop.
        b.pop();
        b.pop();

        // Opens playerTrading; closed after minBidRaisePercent.
        b.comment("Money between players: payments, Shop Stalls, buy orders and auctions.").push("playerTrading");
        PAY_FEE_PERCENT = b.comment("Percent taken from player-to-player payments (removed from the economy). 0 = none.")
                .defineInRange("paymentFeePercent", 0.0, 0.0, 50.0);
        STALL_TAX_PERCENT = b.comment("Percent of each Shop Stall sale removed as tax. 0 = none.")
                .defineInRange("stallTaxPercent", 0.0, 0.0, 50.0);

        // Per-player caps on buy orders and auctions, each 0-1000. Auction length ranges 1-720
        // hours.
        MAX_BUY_ORDERS = b.comment("Open buy orders one player may have.").defineInRange("maxBuyOrders", 10, 0, 1000);
        MAX_AUCTIONS = b.comment("Running auctions one player may have.").defineInRange("maxAuctions", 5, 0, 1000);
        MAX_AUCTION_HOURS = b.comment("Longest an auction may run, in hours.").defineInRange("maxAuctionHours", 72, 1, 720);
        // Percent 0-50, default 5.0.
        AUCTION_FEE_PERCENT = b.comment("Percent of the winning bid kept by the auction house (removed from the economy).")
                .defineInRange("auctionFeePercent", 5.0, 0.0, 50.0);
        // Percent 0-100, default 5.0.
        MIN_BID_RAISE_PERCENT = b.comment("Each bid must beat the last by at least this percent (and at least $1).")
                .defineInRange("minBidRaisePercent", 5.0, 0.0, 100.0);
        b.pop();

        // Opens accounts; closed after maxScheduledPayments.
        b.comment("Shared accounts (a guild or team bank) and their scheduled payments.").push("accounts");
        // Accounts owned per player range 0-1000.
        MAX_ACCOUNTS_OWNED = b.comment("Shared accounts one player may own (they can be a member of any number).")
                .defineInRange("maxOwned", 5, 0, 1000);
        // Members per account range 1-1000, so an account always has room for its owner.
        MAX_ACCOUNT_MEMBERS = b.comment("Most members per account, including the owner.").defineInRange("maxMembers", 16, 1, 1000);
        // Accepted only when AccountData.Perm.byName returns non-null for the string. The default
        // "full" must pass the same check.
        DEFAULT_MEMBER_PERM = b.comment("Access new members get: deposit (put money in only), spend (also pay for things with it),",
                        "or full (also take money out). The owner can change it per member.")
                .define("defaultMemberAccess", "full", o -> o instanceof String str && AccountData.Perm.byName(str) != null);
        // Scheduled payments per account range 0-100, default 10.
        MAX_SCHEDULES = b.comment("Scheduled payments (salaries, allowances) per account.").defineInRange("maxScheduledPayments", 10, 0, 100);
        b.pop();

        // Opens land, which holds four subsections: claims, rent, market and debtCollector.
        b.comment("Land: buying chunks, daily rent, the land market and the Debt Collector.").push("land");

        b.comment("Buying land.").push("claims");
        // Dollars, range 0 to 1e12, default 100.
        CLAIM_BASE_PRICE = b.comment("Price of your first chunk, in dollars (before what's underground). No $1,000,000 ceiling.")
                .defineInRange("firstChunkPrice", 100.0, 0.0, 1e12);
        // Factor 1.0-10.0, so each owned chunk never lowers the next price.
        CLAIM_PRICE_MULTIPLIER = b.comment("Each chunk you already own multiplies the next price by this (1.12 = +12% each, compounding).")
                .defineInRange("priceMultiplier", 1.12, 1.0, 10.0);
        // Fraction 0-100 of the first price, default 0.0.
        CLAIM_PRICE_GROWTH = b.comment("Each chunk you already own also adds this fraction of the first price (linear). 0 = off.")
                .defineInRange("priceGrowth", 0.0, 0.0, 100.0);
        // Share 0.0-10.0, default 0.25.
        CLAIM_RESOURCE_SHARE = b.comment("Share of the value of the ores in the chunk added to its price (0.25 = a quarter). 0 = ignore.")
                .defineInRange("oreShare", 0.25, 0.0, 10.0);
        // Chunks per player, range 0-100000, default 64.
        MAX_CLAIMS = b.comment("Most chunks one player may claim with Quest Bridge's own claims.")
                .defineInRange("maxChunksPerPlayer", 64, 0, 100000);
        // Claim protection switches: explosions blocked and fake players allowed by default.
        CLAIMS_BLOCK_EXPLOSIONS = b.comment("Explosions don't break blocks in claimed chunks.").define("blockExplosions", true);
        ALLOW_FAKE_PLAYERS = b.comment("Let mod machines (deployers, block breakers...) work inside claims. true = most compatible.")
                .define("allowFakePlayers", true);
        // Default true.
        CHARGE_OTHER_CLAIM_MODS = b.comment("Charge for claims made with FTB Chunks or Open Parties and Claims too.")
                .define("chargeOtherClaimMods", true);
        // Default false, stored as land.claims.operatorsClaimFree.
        OPS_CLAIM_FREE = b.comment("Operators claim for free. Off by default: with cheats on in single-player you count as one.")
                .define("operatorsClaimFree", false);
        b.pop();

        // Opens land.rent.
        b.comment("Daily rent, paid from each player's Land account.").push("rent");
        // Dollars per chunk per day, range 0 to 1e9, default 5.0.
        RENT_PER_CHUNK = b.comment("Rent per chunk per real-world day, in dollars.").defineInRange("perChunkPerDay", 5.0, 0.0, 1e9);
        // Reminder and grace days each range 0-365.
        RENT_REMINDER_DAYS = b.comment("Warn when the Land account covers fewer than this many days. 0 = no warnings.")
                .defineInRange("reminderDays", 3, 0, 365);
        RENT_GRACE_DAYS = b.comment("Days land (or a loan) may stay in debt before the Debt Collector comes.")
                .defineInRange("graceDays", 3, 0, 365);
        // The range floor of 1 means at least one missed day is always charged after downtime.
        RENT_MAX_CATCH_UP_DAYS = b.comment("After the server was down, charge at most this many missed days.")
                .defineInRange("maxCatchUpDays", 7, 1, 365);
        b.pop();

        // Opens land.market.
        b.comment("Selling and renting chunks to other players.").push("market");
        LAND_MARKET_ENABLED = b.comment("Players may sell and rent out their Quest Bridge chunks.").define("enabled", true);
        // Lease days range 1-365, default 30.
        MAX_LEASE_DAYS = b.comment("Longest a chunk may be rented out for, in days.").defineInRange("maxRentDays", 30, 1, 365);
        b.pop();

        // Opens land.debtCollector; closed before the final land pop.
        b.comment("The Debt Collector: comes for land and loans left in debt past the grace days.").push("debtCollector");
        // Stored as land.debtCollector.enabled.
        COLLECTOR_ENABLED = b.comment("Send him. false = land in debt is simply released (foreclosed) instead.").define("enabled", true);
        // Seconds 5-3600, default 60.
        COLLECTOR_WARNING_SECONDS = b.comment("Seconds he waits for payment before turning hostile.").defineInRange("warningSeconds", 60, 5, 3600);
        // Every element must be a Number of at least 1.0. The six defaults rise from 1.0 to 4.0.
        COLLECTOR_DEBT_LEVELS = b.comment("Debt levels he comes at, as multiples of the debt when he first came: his 1st visit, 2nd visit",
                        "(after you kill him once), 3rd... The last number is used for any later visit. Each visit is a new tier.")
                .defineList("debtLevels", List.of(1.0, 1.5, 2.0, 2.5, 3.0, 4.0), o -> o instanceof Number n && n.doubleValue() >= 1.0);
        // Kills 1-100, default 5.
        COLLECTOR_FINAL_AFTER = b.comment("Kill him this many times and the next visit is his Final Notice: he can't be hurt, comes hostile",
                        "and chasing, any hit kills you outright (totems don't help), and he takes all your money. Before then,",
                        "each kill brings a warning that gets worse every time.")
                .defineInRange("killsBeforeFinalNotice", 5, 1, 100);
        // Share 0.0-10.0 of the debt, default 0.5.
        COLLECTOR_PURSE_SHARE = b.comment("Kill him and you get his purse: this share of the debt (0.5 = half). 0 = nothing.")
                .defineInRange("purseShare", 0.5, 0.0, 10.0);
        // Multiplier 1.0-100, default 1.5.
        COLLECTOR_BOSS_MULTIPLIER = b.comment("His health and damage = the strongest boss in the pack x this.")
                .defineInRange("strengthVsBosses", 1.5, 1.0, 100.0);
        // Growth per tier, range 0-100, default 0.25.
        COLLECTOR_GROWTH = b.comment("Each tier adds this share of his first visit's health (0.25 = +1/4 per tier: 100%, 125%, 150%...).")
                .defineInRange("growth", 0.25, 0.0, 100.0);
        // Health 20 to 1e6, default 1000.
        COLLECTOR_MIN_HEALTH = b.comment("Never less health than this (1000 = 500 hearts).").defineInRange("minHealth", 1000.0, 20.0, 1e6);
        // Damage 1 to 100000, default 50.
        COLLECTOR_MIN_DAMAGE = b.comment("Never less cane damage than this (50 = 25 hearts before armor).")
                .defineInRange("minDamage", 50.0, 1.0, 100000.0);
        // Seconds 0-600, default 5.
        COLLECTOR_SPECIAL_SECONDS = b.comment("Seconds between his special coin attacks. 0 = cane only.")
                .defineInRange("specialAttackSeconds", 5, 0, 600);
        // Default true.
        COLLECTOR_GARNISH = b.comment("Coins he hits you with take their value from your wallet toward the debt.").define("garnishWallet", true);
        b.pop();
        // The first pop closes debtCollector and the second closes land.
        b.pop();

        // Opens loans at the top level.
        b.comment("Bank loans. Unpaid loans get the Debt Collector, like land debt.").push("loans");
        LOANS_ENABLED = b.comment("Players may borrow from the Bank.").define("enabled", true);
        // Dollars, range 1 to 1e6.
        MAX_LOAN = b.comment("Most one player may borrow at a time, in dollars.").defineInRange("maxLoan", 10000.0, 1.0, 1e6);
        // Fraction 0.0-10.0, default 0.1.
        LOAN_INTEREST = b.comment("One-time interest (0.1 = repay 110%).").defineInRange("interest", 0.1, 0.0, 10.0);
        // Days 1-365, default 7.
        LOAN_DAYS = b.comment("Days to repay before the grace days start.").defineInRange("daysToRepay", 7, 1, 365);
        // Days 0-3650, default 14.
        LOAN_BAN_DAYS = b.comment("After losing to the Debt Collector over a loan, days before that player may borrow again.")
                .defineInRange("banDaysAfterDefault", 14, 0, 3650);
        b.pop();

        // Opens weeklyChallenges.
        b.comment("Weekly challenges: three server-wide goals each week (Monday, UTC).").push("weeklyChallenges");
        CHALLENGES_ENABLED = b.comment("Run weekly challenges.").define("enabled", true);
        // Reward and top bonus are dollars, each 0 to 1e6.
        CHALLENGE_REWARD = b.comment("Dollars per finished challenge, split between everyone who helped by share of the work.")
                .defineInRange("reward", 5000.0, 0.0, 1e6);
        CHALLENGE_TOP_BONUS = b.comment("Extra dollars for the biggest contributor.").defineInRange("topBonus", 1000.0, 0.0, 1e6);
        b.pop();

        // Opens itemProtection.
        b.comment("Item protection: pay to make an item or block yours, so only you can use it.").push("itemProtection");
        // Fraction 0.0-10.0, default 0.10.
        OWNERSHIP_COST_FRACTION = b.comment("Cost = the item's price x count x this.").defineInRange("costFraction", 0.10, 0.0, 10.0);
        // Dollars, range 0 to 1e12, default 25.
        OWNERSHIP_MIN_COST = b.comment("Never less than this, in dollars.").defineInRange("minCost", 25.0, 0.0, 1e12);
        // Default true.
        BLOCK_ADJACENT_TO_OWNED = b.comment("Stop others placing blocks (hoppers, pipes...) next to someone's protected block.")
                .define("blockAdjacentPlacement", true);
        b.pop();

        // Opens testing, the last section.
        b.comment("For pack makers.").push("testing");
        TEST_MENU = b.comment("Test menu: a key (Controls → Quest Bridge → Test menu) to complete any quest at any level and try the",
                        "rewards. Off by default; even when on it only works in CREATIVE mode with cheats (operator).")
                .define("testMenu", false);
        b.pop();

        // Every push is closed by now, so the built spec's paths are final.
        SPEC = b.build();
    }

    /**
     * Reads the handle's current value on each call, so later config changes show through, and
     * converts dollars to cents with Money.toCents.
     */
    public static long cents(ModConfigSpec.DoubleValue v) {
        return Money.toCents(v.get());
    }

    /**
     * Wallet ceiling in cents, from MAX_BALANCE via cents().
     */
    public static long maxBalanceCents() {
        return cents(MAX_BALANCE);
    }

    /**
     * level0 is a zero-based index. levelCashMinCents(2) reads coinsMin's third entry, 150.0 by
     * default, while levelCashMinCents(9) clamps to the last entry, 1500.0.
     */
    public static long levelCashMinCents(int level0) {
        return listCents(LEVEL_CASH_MIN.get(), level0);
    }

    /**
     * Same indexing on coinsMax: levelCashMaxCents(0) reads 40.0 with the defaults.
     */
    public static long levelCashMaxCents(int level0) {
        return listCents(LEVEL_CASH_MAX.get(), level0);
    }

    /**
     * Clamps i into 0..size-1 before reading, so an index below zero reads the first entry and one
     * past the end reads the last.
     */
    private static long listCents(List<? extends Number> l, int i) {
        return Money.toCents(l.get(Math.max(0, Math.min(i, l.size() - 1))).doubleValue());
    }

    /**
     * Returns {fewest, most} kinds of item for a zero-based quest level, read from kindsMin and
     * kindsMax.
     */
    public static int[] lootTypes(int level0) {
        List<? extends Integer> lo = LOOT_TYPES_MIN.get();
        List<? extends Integer> hi = LOOT_TYPES_MAX.get();
        // The index is capped at the last entry only. An empty kindsMin falls back to 3 kinds.
        int a = lo.isEmpty() ? 3 : lo.get(Math.min(level0, lo.size() - 1));
        // An empty kindsMax reuses a, so the range collapses to a single count.
        int b = hi.isEmpty() ? a : hi.get(Math.min(level0, hi.size() - 1));
        // Orders the pair and floors both at 1. With the defaults, level0 = 2 gives a = 5 and b =
        // 7, so {5, 7}; kindsMin 8 with kindsMax 6 gives {6, 8}.
        return new int[]{Math.max(1, Math.min(a, b)), Math.max(1, Math.max(a, b))};
    }

    /**
     * Unlike listInt and listCents, an out-of-range index returns the fallback instead of
     * clamping. With [10, 75, 500, 3000], i = 1 gives 75.0, but i = 4 or i = -1 gives the
     * fallback.
     */
    public static double listDouble(List<? extends Number> l, int i, double fallback) {
        return l.isEmpty() || i < 0 || i >= l.size() ? fallback : l.get(i).doubleValue();
    }

    /**
     * Clamps the index into the list like listCents, and only an empty list yields the fallback.
     * With gearEnchantChance's defaults, i = 7 reads the last entry, 100.
     */
    public static int listInt(List<? extends Integer> l, int i, int fallback) {
        return l.isEmpty() ? fallback : l.get(Math.max(0, Math.min(i, l.size() - 1)));
    }

    /**
     * Returns five percentages in rarity order, Common to Legendary, for a zero-based quest level,
     * parsed from rarityOdds.
     */
    public static double[] rarityOdds(int level0) {
        List<? extends String> l = LOOT_RARITY_ODDS.get();
        double[] out = new double[5];
        // An empty list leaves all five slots at zero, which the all-zero rule below then handles.
        if (!l.isEmpty()) {
            // Levels past the last row reuse the last row; a default row such as
            // "45,35,16,3.5,0.5" splits into five parts.
            String[] parts = l.get(Math.min(level0, l.size() - 1)).split(",");
            // Parts past the fifth are ignored, and missing parts leave zeros: "70,24" yields {70,
            // 24, 0, 0, 0}.
            for (int i = 0; i < 5 && i < parts.length; i++) {
                try {
                    // A part that isn't a number, such as the empty piece in "70,,5", throws
                    // NumberFormatException; the empty catch skips it and its slot stays 0.
                    double v = Double.parseDouble(parts[i].trim());
                    // Negative values become 0, and NaN or infinite values become 0.
                    out[i] = Double.isFinite(v) ? Math.max(0, v) : 0;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // If nothing positive was parsed, all the weight goes to the level's own rarity, with the
        // index clamped to 0..4. For example, "0,0,0,0,0" at level0 = 2 returns Rare = 100.
        // Positive rows are not rescaled, so a row summing to 50 comes back as written.
        if (Arrays.stream(out).sum() <= 0) out[Math.max(0, Math.min(4, level0))] = 100;
        return out;
    }

    /**
     * The private constructor keeps the class from being instantiated, since everything in it is
     * static.
     */
    private TorleTraConfig() {
    }
}
