/*
 * Shows the items from a loot-bag payload one at a time, colouring each by a rarity from 0 to 4
 * and ending with a per-rarity summary and total value. The count of revealed items in `shown`
 * drives everything: `tick` raises it on a timer, while the button, a click or the skip setting
 * call `revealAll` to finish at once. Once every item is out, `rebuildWidgets` re-runs `init`,
 * which relabels the button from skip to close. A golden overlay fades over about 25 ticks after a
 * top-rarity item appears.
 */
package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.torletra.client.ClientConfig;
import net.torletra.network.payload.LootRevealPayload;
import net.torletra.registry.ModItems;
import net.torletra.reward.QuestLevel;

/** Animated loot-bag reveal: the drawn items appear one by one, colored by rarity,
 *  accompanied by rarity-dependent sounds and a golden flash for the highest rarity. */
public class LootRevealScreen extends SafeScreen {
    private static final int CELL = 26;
    private static final int PANEL_W = 290;
    private static final int COLS = 9;
    /**
     * FIRST and STEP are tick delays: item i appears once ticks reach 8 + i * 9, so items 0, 1 and
     * 2 appear at ticks 8, 17 and 26.
     */
    private static final int FIRST = 8;
    private static final int STEP = 9;

    private final List<ItemStack> items;
    private final List<Integer> rarities;
    private final long totalValue;
    private final QuestLevel tier;

    private int left;
    private int top;
    private int panelH;
    private int ticks;
    private int shown;
    private float flash;
    private Button closeButton;

    public LootRevealScreen(LootRevealPayload payload) {
        super(Component.translatable("torletra.screen.loot.title"));
        this.items = payload.items();
        this.rarities = payload.rarities();
        this.totalValue = payload.totalValue();
        this.tier = QuestLevel.byIndex(payload.tier());
    }

    /**
     * Clamps the payload rarity into 0..4, the range the summary array and sounds handle; a value
     * of 7 reads as 4, -2 as 0, and an index past the rarity list reads as 0.
     */
    private int rarity(int index) {
        return index < this.rarities.size() ? Math.max(0, Math.min(4, this.rarities.get(index))) : 0;
    }

    /**
     * At least one column even for an empty list, so the grid width and centring stay positive; 12
     * items give 9 columns.
     */
    private int cols() {
        return Math.max(1, Math.min(this.items.size(), COLS));
    }

    /**
     * Ceiling division with a minimum of one: 12 items give (12 + 8) / 9 = 2 rows, and 0 items
     * still reserve one row.
     */
    private int rows() {
        return Math.max(1, (this.items.size() + COLS - 1) / COLS);
    }

    @Override
    protected void init() {
        // 84 pixels cover the title, summary lines and button around the grid; two rows give 84 +
        // 52 = 136.
        this.panelH = 84 + rows() * CELL;
        fit(PANEL_W, this.panelH);
        this.left = (this.width - PANEL_W) / 2;
        this.top = (this.height - this.panelH) / 2;

        // The label is fixed when `init` runs, so it only changes through `rebuildWidgets`, which
        // calls `init` again once `done()` becomes true.
        this.closeButton = addRenderableWidget(Button
                .builder(Component.translatable(done()
                        ? "torletra.screen.loot.close" : "torletra.screen.loot.skip"),
                        b -> {
                            if (done()) {
                                onClose();
                            } else {
                                revealAll();
                            }
                        })
                .bounds(this.left + PANEL_W / 2 - 40, this.top + this.panelH - 26, 80, 20)
                .build());

        // Optional fast forward: reveal everything immediately.
        boolean skip;
        // Any failure reading the setting, such as config not being loaded, falls back to the
        // normal animation.
        try {
            skip = ClientConfig.SKIP_LOOT_ANIMATION.get();
        } catch (Throwable t) {
            skip = false;
        }
        if (skip && !done()) {
            revealAll();
        }
    }

    private boolean done() {
        return this.shown >= this.items.size();
    }

    /**
     * When fast-forwarding, only items of rarity 3 or higher and the final item play a sound, so
     * skipping does not fire a burst of low-rarity sounds.
     */
    private void revealAll() {
        while (!done()) {
            revealNext(this.shown == this.items.size() - 1);
        }
        rebuildWidgets();
    }

    private void revealNext(boolean force) {
        // Rarity is read before `shown` advances, because `shown` is also the index of the next
        // hidden item.
        int r = rarity(this.shown);
        this.shown++;
        if (force || r >= 3) {
            playFor(r);
        }
        if (r >= 4) {
            this.flash = 1.0F;
        }
        if (done()) {
            rebuildWidgets(); // swap the "Skip" button for "Close"
        }
    }

    private void playFor(int rarityIndex) {
        SoundEvent sound;
        float pitch;
        switch (rarityIndex) {
            case 1 -> {
                sound = SoundEvents.NOTE_BLOCK_PLING.value();
                pitch = 1.4F;
            }
            case 2 -> {
                sound = SoundEvents.AMETHYST_BLOCK_CHIME;
                pitch = 1.2F;
            }
            case 3 -> {
                sound = SoundEvents.PLAYER_LEVELUP;
                pitch = 1.3F;
            }
            case 4 -> {
                sound = SoundEvents.TOTEM_USE;
                pitch = 1.0F;
            }
            default -> {
                sound = SoundEvents.ITEM_PICKUP;
                pitch = 1.0F;
            }
        }
        // The top rarity plays at volume 0.6 and the rest at 0.8.
        this.minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(sound, pitch, rarityIndex >= 4 ? 0.6F : 0.8F));
    }

    @Override
    public void tick() {
        super.tick();
        this.ticks++;
        // Only one item is revealed per tick. Because the threshold grows with `shown`, a
        // fast-forward followed by later ticks changes nothing, since `done()` is already true.
        if (!done() && this.ticks >= FIRST + this.shown * STEP) {
            revealNext(true);
        }
        if (this.flash > 0.0F) {
            // Drops by 0.04 per tick, so a full flash of 1.0 fades out in 25 ticks.
            this.flash = Math.max(0.0F, this.flash - 0.04F);
        }
    }

    @Override
    protected boolean clickedSafe(double mx, double my, int button) {
        // Widgets get the click first, so pressing the button is not also handled as a
        // fast-forward click.
        if (super.clickedSafe(mx, my, button)) return true;
        // A click before the reveal is finished fast-forwards it.
        if (!done()) {
            revealAll();
            return true;
        }
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The border follows the rarity of the most recently revealed item, not the highest so
        // far, and never drops below the bag's own tier. If the tier is 1 and the last item has
        // rarity 3, tier 3's colour is used.
        int best = this.shown > 0 ? rarity(this.shown - 1) : this.tier.ordinal();
        ScreenStyle.drawPanel(g, this.left, this.top, PANEL_W, this.panelH,
                ScreenStyle.tierColor(QuestLevel.byIndex(Math.max(best, this.tier.ordinal()))));
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(this.font, this.title, this.width / 2, this.top + 10,
                ScreenStyle.tierColor(this.tier));

        // LOOT_BAGS is indexed by tier ordinal, and the bag is drawn on both sides of the title.
        // The 22-pixel offset allows for the 16-pixel item plus a gap.
        ItemStack bag = new ItemStack(ModItems.LOOT_BAGS.get(this.tier.ordinal()).get());
        int bx = this.width / 2 - this.font.width(this.title) / 2 - 22;
        g.renderItem(bag, bx, this.top + 6);
        g.renderItem(bag, this.width / 2 + this.font.width(this.title) / 2 + 6, this.top + 6);

        int gridW = cols() * CELL;
        int gx = this.left + (PANEL_W - gridW) / 2;
        int gy = this.top + 30;

        int hovered = -1;
        for (int i = 0; i < this.items.size(); i++) {
            // Items fill rows left to right, 9 per row. Each 26-pixel cell draws a 24-pixel box,
            // leaving a 2-pixel gap, and hovering is tested against that inner box.
            int x = gx + (i % COLS) * CELL;
            int y = gy + (i / COLS) * CELL;
            boolean over = mouseX >= x && mouseX < x + CELL - 2 && mouseY >= y && mouseY < y + CELL - 2;
            if (i >= this.shown) {
                // Hidden slots show a placeholder and never set `hovered`, so unrevealed items
                // give no tooltip.
                g.fill(x, y, x + CELL - 2, y + CELL - 2, 0xFF30343E);
                g.drawCenteredString(this.font, "?", x + 12, y + 8, 0xFFA4ACBA);
            } else {
                QuestLevel rarity = QuestLevel.byIndex(rarity(i));
                // The rarity colour is a one-pixel frame drawn under the slot background.
                g.fill(x - 1, y - 1, x + CELL - 1, y + CELL - 1, ScreenStyle.tierColor(rarity));
                g.fill(x, y, x + CELL - 2, y + CELL - 2, over ? 0xFF3C4352 : 0xFF262A33);
                ScreenStyle.renderItem(g, this.items.get(i), x + 4, y + 4);
                ScreenStyle.renderDecorations(g, this.font, this.items.get(i), x + 4, y + 4);
                if (over) {
                    hovered = i;
                }
            }
        }

        int below = gy + rows() * CELL + 6;
        if (done()) {
            // Summary line: counts per rarity, highest first.
            int[] per = new int[5];
            for (int i = 0; i < this.items.size(); i++) {
                per[rarity(i)]++;
            }
            MutableComponent line = Component.empty();
            boolean first = true;
            for (int r = 4; r >= 0; r--) {
                if (per[r] == 0) continue;
                QuestLevel q = QuestLevel.byIndex(r);
                if (!first) line.append(Component.literal("  "));
                line.append(Component.literal(per[r] + " ")
                        .append(Component.translatable("torletra.tier." + q.id)).withStyle(q.color));
                first = false;
            }
            g.drawCenteredString(this.font, line, this.width / 2, below, 0xFFFFFFFF);
            g.drawCenteredString(this.font, Component.translatable("torletra.screen.loot.value",
                    ScreenStyle.formatMoney(this.totalValue)), this.width / 2, below + 12, 0xFF7EE08A);
        }

        if (this.flash > 0.0F) {
            // The alpha is flash * 120 moved into the top byte: a flash of 1.0 gives alpha 120,
            // and 0.5 gives 60. It is ORed with a fixed RGB value.
            int a = (int) (this.flash * 120.0F) << 24;
            g.fill(0, 0, this.width, this.height, a | 0x00F0C040);
        }

        if (hovered >= 0) {
            QuestLevel rarity = QuestLevel.byIndex(rarity(hovered));
            // The item tooltip is copied into a new list so the rarity line can be appended.
            List<Component> lines = new ArrayList<>(ScreenStyle.tooltip(this.minecraft, this.items.get(hovered)));
            lines.add(Component.translatable("torletra.tier." + rarity.id).withStyle(rarity.color));
            g.renderComponentTooltip(this.font, lines, mouseX, mouseY);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the reveal is open, so ticks keep advancing in singleplayer
        // too.
        return false;
    }
}
