/*
 * Shows one quest reward offer and sends the player's pick to the server: a loot bag of the
 * offer's grade or coins from its cash range. All offer data comes from the RewardOfferPayload.
 * The coins tooltip also reads client shop prices, and the footer shows the client wallet balance.
 * When the offer allows a theme choice, a cycling button moves themePick and rebuilds the widgets,
 * so the loot label shows the pick. choose() then turns the same pick into the theme string it
 * sends with the offer id before closing. Layout is a fixed 280x184 panel centred in the space
 * that SafeScreen.fit() scales.
 */
package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.ClientShopData;
import net.torletra.client.ClientWalletData;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.RewardChoicePayload;
import net.torletra.network.payload.RewardOfferPayload;
import net.torletra.registry.ModItems;
import net.torletra.reward.QuestLevel;
import net.torletra.valuation.LootTheme;

/**
 * The reward decision for a quest offer: a loot bag of the offer's grade (with an
 * optional theme pick) or coins from the offer's range. "Later" closes without choosing.
 */
public class RewardChoiceScreen extends SafeScreen {

    private final RewardOfferPayload offer;
    private final QuestLevel level;

    public RewardChoiceScreen(RewardOfferPayload offer) {
        super(Component.translatable("torletra.screen.reward.title"));
        this.offer = offer;
        // An unknown level number, where byLevel returns null, falls back to COMMON, so later uses
        // of level.ordinal(), id and color never meet null.
        level = QuestLevel.byLevel(offer.level()) == null ? QuestLevel.COMMON : QuestLevel.byLevel(offer.level());
    }

    private static final int PANEL_W = 280;
    private static final int PANEL_H = 184;
    private int left;
    private int top;

    @Override
    protected void init() {
        // fit() must run first because it replaces width/height with the scaled size; left/top are
        // then centred in that scaled space.
        fit(PANEL_W, PANEL_H);
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        int rowW = 250;
        String theme = currentTheme();
        boolean wide = offer.chooseTheme();
        // With a theme choice the loot button narrows to 166 so that 166 + 4 gap + 80 theme button
        // equals the 250 row width.
        int lootW = wide ? 166 : rowW;
        addRenderableWidget(Button.builder(
                        theme.isEmpty()
                                ? Component.translatable("torletra.screen.reward.loot", level.level(), kinds())
                                : Component.translatable("torletra.screen.reward.loot_themed",
                                level.level(), Component.translatable("torletra.theme." + theme.toLowerCase(Locale.ROOT)), kinds()),
                        b -> choose(RewardChoicePayload.Choice.LOOT_BAG))
                .bounds(left + 15, top + 78, lootW, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.reward.loot.tooltip", kinds())))
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("torletra.screen.reward.coins",
                                ScreenStyle.formatMoney(offer.cashMin()), ScreenStyle.formatMoney(offer.cashMax())),
                        b -> choose(RewardChoicePayload.Choice.COINS))
                .bounds(left + 15, top + 126, rowW, 20)
                .tooltip(Tooltip.create(coinsTooltip()))
                .build());
        if (wide) {
            addRenderableWidget(Button.builder(
                            Component.translatable("torletra.screen.reward.theme",
                                    theme.isEmpty() ? Component.translatable("torletra.theme.any")
                                            : Component.translatable("torletra.theme." + theme.toLowerCase(Locale.ROOT))),
                            b -> {
                                // Cycles 0 (server's roll), 1 (any), then each LootTheme, wrapping
                                // back to 0. rebuildWidgets re-runs init so both button labels
                                // show the new pick.
                                themePick = (themePick + 1) % (THEMES.length + 2);
                                rebuildWidgets();
                            })
                    .bounds(left + 15 + lootW + 4, top + 78, 80, 20)
                    .tooltip(Tooltip.create(Component.translatable("torletra.screen.reward.theme.tooltip")))
                    .build());
        }
        //Asks the server to open the list of loot bag contents.
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.reward.loot_list"),
                        b -> PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.OPEN_LOOT, "", 0L)))
                .bounds(left + PANEL_W - 15 - 60 - 4 - 76, top + PANEL_H - 22, 76, 16)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.reward.loot_list.tooltip")))
                .build());
        // Closes without sending any choice.
        addRenderableWidget(Button.builder(
                Component.translatable("torletra.screen.reward.later"), b -> onClose())
                .bounds(left + PANEL_W - 15 - 60, top + PANEL_H - 22, 60, 16).build());
    }

    private static final LootTheme[] THEMES = LootTheme.values();
    private int themePick; //0 = the server's roll, 1 = ANY, then THEMES in order

    private String currentTheme() {
        // Display theme: the offer's own theme when no choice is allowed or pick is 0; empty (the
        // unthemed label) for pick 1; otherwise the enum name, offset by the two fixed picks.
        if (!offer.chooseTheme() || themePick == 0) return offer.theme();
        if (themePick == 1) return "";
        return THEMES[themePick - 2].name();
    }

    /** The offer's kinds range as text, e.g. "3–6", or a single number. */
    private String kinds() {
        return offer.kindsMin() == offer.kindsMax()
                ? String.valueOf(offer.kindsMin())
                : offer.kindsMin() + "–" + offer.kindsMax();
    }

    /**
     * Input is in tenths of a percent: 300 gives "30%", 125 gives "12.5%". Zero or negative gives
     * "<0.1%", though oddsLine only passes positive values.
     */
    private static String percent(int permille) {
        if (permille <= 0) return "<0.1%";
        return permille % 10 == 0 ? (permille / 10) + "%" : (permille / 10) + "." + (permille % 10) + "%";
    }

    /** The bag's grade odds as a coloured line; with shortNames each grade is shown
     *  by its first letter only. */
    private Component oddsLine(boolean shortNames) {
        MutableComponent line = Component.empty();
        boolean first = true;
        // At most five grades, also bounded by the odds array length. Zero-odds grades are
        // skipped, and the "first" flag puts separators only between shown entries.
        for (int i = 0; i < 5 && i < offer.odds().length; i++) {
            if (offer.odds()[i] <= 0) continue;
            QuestLevel r = QuestLevel.byIndex(i);
            if (!first) line.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
            Component name = Component.translatable("torletra.tier." + r.id);
            // The short form keeps only the first character of the translated grade name, keeping
            // the grade colour.
            line.append((shortNames ? Component.literal(name.getString().substring(0, 1)) : name.copy())
                            .withStyle(r.color))
                    .append(Component.literal(" " + percent(offer.odds()[i])).withStyle(ChatFormatting.GRAY));
            // Bit i of pityMask marks grade i with a green arrow; for example, a mask of 0b100
            // marks index 2.
            if ((offer.pityMask() & (1 << i)) != 0) {
                line.append(Component.literal("↑").withStyle(ChatFormatting.GREEN));
            }
            first = false;
        }
        return line;
    }

    private void choose(RewardChoicePayload.Choice choice) {
        // Unlike currentTheme, this sends "" for the server's roll (or when no choice is allowed)
        // and "ANY" for pick 1, so the server can tell those apart.
        String t = (!offer.chooseTheme() || themePick == 0) ? "" : themePick == 1 ? "ANY" : THEMES[themePick - 2].name();
        PacketDistributor.sendToServer(new RewardChoicePayload(offer.id(), choice, t));
        onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick); //menu blur
        // The panel's top accent takes the grade's tier colour.
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H, ScreenStyle.tierColor(level));
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        g.drawCenteredString(font, title, cx, top + 9, ScreenStyle.TITLE);
        // The offer title is clipped to 260 px so it stays inside the 280 px panel.
        g.drawCenteredString(font, Component.literal(font.plainSubstrByWidth(offer.title().getString(), 260)),
                cx, top + 22, ScreenStyle.TEXT);
        g.drawCenteredString(font,
                Component.translatable("torletra.screen.reward.grade", level.level(), Component.translatable("torletra.tier." + level.id)),
                cx, top + 35, ScreenStyle.tierColor(level));
        g.drawCenteredString(font, Component.translatable("torletra.screen.reward.possible"),
                cx, top + 50, ScreenStyle.TITLE);
        //The grade's loot bag, drawn at double size in both top corners.
        ItemStack bag = new ItemStack(ModItems.LOOT_BAGS.get(level.ordinal()).get());
        // A 16 px item drawn at 2x is 32 px wide, so the right copy sits 10 + 32 in from the right
        // edge.
        for (int x : new int[]{left + 10, left + PANEL_W - 10 - 32}) {
            g.pose().pushPose();
            g.pose().translate(x, top + 8, 0);
            g.pose().scale(2f, 2f, 1f);
            g.renderItem(bag, 0, 0);
            g.pose().popPose();
        }
        //Grade odds, shortened when too wide; hovering the line shows it in full.
        Component odds = oddsLine(false);
        // The full-name line is used when it fits in 264 px, otherwise the first-letter form.
        if (font.width(odds) > 264) odds = oddsLine(true);
        g.drawCenteredString(font, odds, cx, top + 64, ScreenStyle.MUTED);
        // The hover band (top+62 to top+74, full panel width) is tested in scaled coordinates, as
        // SafeScreen passes them. The tooltip repeats the full line and adds the pity note when
        // any mask bit is set.
        if (mouseY >= top + 62 && mouseY < top + 74 && mouseX >= left && mouseX < left + PANEL_W) {
            List<Component> tip = new ArrayList<>();
            tip.add(oddsLine(false));
            if (offer.pityMask() != 0) {
                tip.add(Component.translatable("torletra.screen.reward.pity").withStyle(ChatFormatting.GREEN));
            }
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
        g.drawCenteredString(font, Component.translatable("torletra.screen.reward.or"),
                cx, top + 104, ScreenStyle.MUTED);
        g.drawCenteredString(font, Component.translatable("torletra.screen.reward.coins.note"),
                cx, top + 114, ScreenStyle.MUTED);
        g.drawString(font, Component.translatable("torletra.screen.balance",
                        ScreenStyle.formatMoney(ClientWalletData.getBalance())),
                left + 15, top + PANEL_H - 18, ScreenStyle.MONEY, false);
        // A streak of 1 or less is hidden; the text is right-aligned to the panel's inner edge.
        if (offer.streak() > 1) {
            Component streak = Component.translatable("torletra.screen.reward.streak", offer.streak());
            g.drawString(font, streak, left + PANEL_W - 15 - font.width(streak), top + PANEL_H - 30,
                    0xFFF0A040, false);
        }
        // Shows waiting minus one, so waiting 3 reads as 2 more.
        if (offer.waiting() > 1) {
            g.drawString(font, Component.translatable("torletra.screen.reward.more", offer.waiting() - 1),
                    left + 15, top + PANEL_H - 30, ScreenStyle.MUTED, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private Component coinsTooltip() {
        MutableComponent tip = Component.translatable("torletra.screen.reward.coins.tooltip").copy();
        // Midpoint by integer division: a range of 100 to 301 cents gives 200.
        long mid = (offer.cashMin() + offer.cashMax()) / 2;
        StringBuilder b = new StringBuilder();
        for (Item item : new Item[]{
                Items.BREAD, Items.OAK_LOG,
                Items.IRON_INGOT, Items.DIAMOND}) {
            ClientShopData.Price p = ClientShopData.price(item);
            // Items without a price or with a non-positive buy price are skipped, which also
            // avoids dividing by zero.
            if (p == null || p.buy() <= 0) continue;
            double n = (double) mid / p.buy();
            if (b.length() > 0) b.append(", ");
            // Counts of 10 or more are rounded to whole numbers, smaller ones shown to one
            // decimal. With a mid of 200 and a buy price of 30, that gives "6.7"; with 2000 and
            // 30, "67".
            b.append(n >= 10 ? String.valueOf(Math.round(n)) : String.format(Locale.ROOT, "%.1f", n))
                    .append(' ').append(new ItemStack(item).getHoverName().getString());
        }
        // The "buys" line is added only when at least one item had a usable price.
        if (b.length() > 0) {
            tip.append("\n").append(Component.translatable("torletra.screen.reward.coins.buys",
                            ScreenStyle.formatMoney(mid), b.toString())
                    .withStyle(ChatFormatting.GOLD));
        }
        return tip;
    }
}
