package net.torletra.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client-side settings.
 */
public final class ClientConfig {
    private ClientConfig() {}

    /**
     * Built last in the static block, after every value is defined.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue INVENTORY_BUTTONS;
    public static final ModConfigSpec.BooleanValue JEI_SHOP_BUTTON;
    public static final ModConfigSpec.EnumValue<Placement> BUTTON_PLACEMENT;
    public static final ModConfigSpec.IntValue BUTTON_OFFSET_X;
    public static final ModConfigSpec.IntValue BUTTON_OFFSET_Y;
    /** Volume of the shop's click sounds; 0 mutes them. */
    public static final ModConfigSpec.IntValue SHOP_SOUNDS;
    /** Open a bag's contents all at once instead of one by one. */
    public static final ModConfigSpec.BooleanValue SKIP_LOOT_ANIMATION;
    /** When the shop's price appears in an item's tooltip. */
    public static final ModConfigSpec.EnumValue<TooltipPrices> TOOLTIP_PRICES;
    /** Abbreviated numbers on the balance and in the shop. */
    public static final ModConfigSpec.BooleanValue SHORT_NUMBERS;
    /** Change amounts under the balance. */
    public static final ModConfigSpec.BooleanValue MONEY_POPUPS;
    /** Chat alerts when a favorite's price drops or it goes on deal. */
    public static final ModConfigSpec.BooleanValue WATCHLIST_ALERTS;
    /** One short tip per screen, shown once each. */
    public static final ModConfigSpec.BooleanValue TIPS;

    static {
        var b = new ModConfigSpec.Builder();
        // Values defined between push and pop are saved under this section, e.g.
        // buttons.inventoryButtons. Renaming a section or key drops the player's saved value.
        b.comment("Buttons Quest Bridge adds to other screens.").push("buttons");
        INVENTORY_BUTTONS = b.comment("Bank, Shop, Market and Loot buttons on your inventory.")
                .define("inventoryButtons", true);
        BUTTON_PLACEMENT = b.comment(
                "Where they go: BOTTOM (a row under the inventory), TOP (a row above it), LEFT or RIGHT (a column",
                "beside it). Pick another side if they overlap another mod's buttons.")
                .defineEnum("inventoryButtonPlacement", Placement.BOTTOM);
        BUTTON_OFFSET_X = b.comment("Nudge them right (+) or left (-), in pixels.")
                .defineInRange("inventoryButtonOffsetX", 0, -1000, 1000);
        BUTTON_OFFSET_Y = b.comment("Nudge them down (+) or up (-), in pixels.")
                .defineInRange("inventoryButtonOffsetY", 0, -1000, 1000);
        JEI_SHOP_BUTTON = b.comment("A \"Shop\" button on JEI's recipe pages that opens the shop on the item you last pointed at.")
                .define("jeiShopButton", true);
        b.pop();
        b.comment("Comfort (14.4.0): how Quest Bridge looks, sounds and talks to you.").push("comfort");
        SHOP_SOUNDS = b.comment("Volume of the shop's click sounds, 0-100 (0 = silent).")
                .defineInRange("shopSoundVolume", 100, 0, 100);
        SKIP_LOOT_ANIMATION = b.comment("Show everything in a loot bag at once instead of turning the items over one by one.")
                .define("skipLootAnimation", false);
        TOOLTIP_PRICES = b.comment("Show an item's shop price in its tooltip: ALWAYS, SHIFT (only while holding Shift), or OFF.")
                .defineEnum("tooltipPrices", TooltipPrices.ALWAYS);
        SHORT_NUMBERS = b.comment("Short money ($1.2k, $3.4M) on the balance HUD and in the shop, instead of $1,234.56.")
                .define("shortNumbers", false);
        MONEY_POPUPS = b.comment("Show \"+$12.40\" under your balance when money comes in or goes out (several at once add up).")
                .define("moneyPopups", true);
        WATCHLIST_ALERTS = b.comment("Tell me in chat when one of my shop favorites goes on deal or gets 10%+ cheaper.")
                .define("watchlistAlerts", true);
        TIPS = b.comment("Show a short tip the first time you open each Quest Bridge screen (each tip only once).")
                .define("tips", true);
        b.pop();
        // Must follow the last pop, since nothing can be defined after build.
        SPEC = b.build();
    }

    /** TOOLTIP_PRICES values. */
    public enum TooltipPrices { ALWAYS, SHIFT, OFF }

    /** BUTTON_PLACEMENT values: the side of the inventory the buttons go on. */
    public enum Placement { BOTTOM, TOP, LEFT, RIGHT }
}
