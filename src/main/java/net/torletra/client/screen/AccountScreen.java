/*
 * Shows one shared account from an AccountDetailPayload snapshot and turns clicks into
 * BankActionPayload requests to the server. init lays out the widgets from the current snapshot
 * and scroll positions; renderBackground and renderSafe draw the panels and text at the same
 * offsets. Every scroll, a new snapshot from update and a return from a confirm dialog rebuild the
 * widgets. remember copies the two text fields into inviteText and limitText first, so typed text
 * survives each rebuild. The screen never changes the account itself; it only sends actions, and
 * it asks for a REFRESH on close.
 */
package net.torletra.client.screen;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.network.payload.AccountDetailPayload;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.AccountService;

import org.jetbrains.annotations.Nullable;

/**
 * One shared account: balance, your access and today's spend against the daily limit, the member
 * list with pending invites, and the transaction history. Members can leave; the owner can also
 * invite, change access, set the limit and delete the account.
 */
public class AccountScreen extends SafeScreen {

    /**
     * Panel size and list geometry; init, scrolledSafe, renderBackground and renderSafe all derive
     * their y positions from these, so changing one moves every list in step.
     */
    private static final int PANEL_W = 320;
    private static final int PANEL_H = 262;
    private static final int PAD = 12;
    private static final int MEMBER_ROWS = 6;
    private static final int ROW_H = 13;
    private static final int HISTORY_ROWS = 7;
    private static final int LINE_H = 10;

    /**
     * Screen to return to on close; null closes the GUI entirely.
     */
    @Nullable
    private final Screen parent;
    /**
     * Replaced as a whole by update whenever a new snapshot arrives.
     */
    private AccountDetailPayload data;

    private int left, top;
    /**
     * Index of the first visible row in each list; init and scrolledSafe clamp each one to its
     * list's range.
     */
    private int memberScroll, historyScroll;
    /** Rows in the member list: members followed by pending invites. */
    private int rowCount() {
        // Example: 3 members and 2 invites give 5 rows; member rows come first, so index 3 is the
        // first invite (3 - 3 = 0).
        return data.members().size() + data.invites().size();
    }

    /**
     * Created only for an owner and nulled at the start of every init, so a null box means the
     * current layout has no such field.
     */
    private EditBox inviteBox;
    private EditBox limitBox;
    /** Field contents carried across scroll/set rebuilds (they would otherwise reset each time). */
    private String inviteText = "";
    private String limitText = "";

    public AccountScreen(@Nullable Screen parent, AccountDetailPayload data) {
        super(Component.literal(data.name()));
        this.parent = parent;
        this.data = data;
    }

    public String accountName() {
        return data.name();
    }

    /** A fresh snapshot arrived; rebuild in place, keeping field edits. */
    public void update(AccountDetailPayload p) {
        // Fields are saved before the snapshot is swapped, because rebuildWidgets creates new
        // boxes that start from the saved text.
        remember();
        data = p;
        rebuildWidgets();
    }

    /** Keep live edits across member/history scroll rebuilds. */
    private void remember() {
        // The null checks cover non-owners and any call made before init, when no box exists.
        if (inviteBox != null) inviteText = inviteBox.getValue();
        if (limitBox != null) limitText = limitBox.getValue();
    }

    @Override
    protected void init() {
        // Centres the panel; left and top are the origin for every later offset.
        fit(PANEL_W, PANEL_H);
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;

        // The boxes exist only for the owner; drop the old ones before rebuilding.
        limitBox = null;
        inviteBox = null;

        int x = left + PAD;
        int inner = PANEL_W - PAD * 2;

        // ===== Members ===========================================================================
        memberScroll = Math.max(0, Math.min(memberScroll, rowCount() - MEMBER_ROWS));
        int my = top + 44;
        // floorMod keeps the member's perm index inside the enum range even when the payload
        // carries an index outside it.
        AccountData.Perm[] perms = AccountData.Perm.values();
        for (int r = 0; r < MEMBER_ROWS; r++) {
            int i = memberScroll + r;
            if (i >= rowCount()) break;
            int ry = my + r * ROW_H;
            if (i < data.members().size()) {
                AccountDetailPayload.Member m = data.members().get(i);
                // The owner row gets no buttons; it still uses its slot, so the rows below keep
                // their positions.
                if (m.owner()) continue; // "★ Owner" is drawn in render
                AccountData.Perm perm = perms[Math.floorMod(m.perm(), perms.length)];
                // Clicking asks for the next access level; (ordinal + 1) % length wraps the last
                // level back to the first. The request text is "account<TAB>member".
                Button permB = Button.builder(
                        Component.translatable("torletra.perm." + perm.name().toLowerCase(Locale.ROOT)),
                        b -> send(BankActionPayload.Action.ACC_PERM, data.name() + "\t" + m.name(),
                                (perm.ordinal() + 1) % perms.length))
                        .bounds(x + inner - 92, ry, 74, 12)
                        .tooltip(Tooltip.create(Component.translatable("torletra.screen.account.perm.tooltip")))
                        .build();
                // Non-owners still see each member's access level as a disabled button.
                permB.active = data.owner();
                addRenderableWidget(permB);
                if (data.owner()) {
                    addRenderableWidget(Button.builder(
                            Component.literal("\u2715").withStyle(ChatFormatting.RED),
                            b -> send(BankActionPayload.Action.ACC_REMOVE_MEMBER,
                                    data.name() + "\t" + m.name(), 0))
                            .bounds(x + inner - 14, ry, 14, 12)
                            .tooltip(Tooltip.create(
                                    Component.translatable("torletra.screen.account.remove.tooltip", m.name())))
                            .build());
                }
            } else if (data.owner()) {
                // a pending invite: "Invited: name" + cancel
                String invited = data.invites().get(i - data.members().size());
                addRenderableWidget(Button.builder(
                        Component.literal("\u2715"),
                        b -> send(BankActionPayload.Action.ACC_UNINVITE, data.name() + "\t" + invited, 0))
                        .bounds(x + inner - 14, ry, 14, 12)
                        .tooltip(Tooltip.create(
                                Component.translatable("torletra.screen.account.uninvite.tooltip", invited)))
                        .build());
            }
        }
        // Arrow buttons appear only when the rows overflow the 6 visible slots; each click saves
        // the field text and then rebuilds.
        if (rowCount() > MEMBER_ROWS) {
            Button up = Button.builder(Component.literal("\u25B2"), b -> {
                memberScroll--;
                remember();
                rebuildWidgets();
            }).bounds(x + inner + 2, my, 10, 12).build();
            up.active = memberScroll > 0;
            addRenderableWidget(up);
            Button down = Button.builder(Component.literal("\u25BC"), b -> {
                memberScroll++;
                remember();
                rebuildWidgets();
            }).bounds(x + inner + 2, my + (MEMBER_ROWS - 1) * ROW_H, 10, 12).build();
            down.active = memberScroll < rowCount() - MEMBER_ROWS;
            addRenderableWidget(down);
        }

        // ===== Owner controls — invite and daily limit on one row ===============================
        int oy = my + MEMBER_ROWS * ROW_H + 4;
        if (data.owner()) {
            inviteBox = new EditBox(font, x, oy, 96, 16, Component.translatable("torletra.screen.bank.player"));
            inviteBox.setMaxLength(16);
            inviteBox.setValue(inviteText);
            inviteBox.setHint(Component.translatable("torletra.screen.bank.player"));
            addRenderableWidget(inviteBox);
            addRenderableWidget(Button.builder(Component.translatable("torletra.screen.account.invite"), b -> {
                        // The box is cleared along with inviteText, so a later rebuild does not
                        // bring back a name that was already sent.
                        send(BankActionPayload.Action.ACC_INVITE, data.name() + "\t" + inviteBox.getValue(), 0);
                        inviteBox.setValue("");
                        inviteText = "";
                    })
                    .bounds(x + 100, oy, 56, 16)
                    .tooltip(Tooltip.create(Component.translatable("torletra.screen.account.invite.tooltip")))
                    .build());

            limitBox = new EditBox(font, x + 164, oy, 64, 16, Component.translatable("torletra.screen.account.limit_hint"));
            limitBox.setMaxLength(16);
            // Accepts up to 12 digits with an optional point and at most 2 decimals, e.g. "1500"
            // or "12.5". It rejects letters, signs and a third decimal.
            limitBox.setFilter(s -> s.matches("\\d{0,12}(\\.\\d{0,2})?"));
            limitBox.setValue(limitText);
            limitBox.setHint(Component.translatable("torletra.screen.account.limit_hint"));
            addRenderableWidget(limitBox);
            // An empty box is parsed as "0", and Math.max keeps the amount at zero or above. The
            // text carries only the account name.
            addRenderableWidget(Button.builder(Component.translatable("torletra.screen.account.set_limit"),
                            b -> send(BankActionPayload.Action.ACC_LIMIT, data.name(),
                                    Math.max(0L, Money.parse(limitBox.getValue().isEmpty() ? "0" : limitBox.getValue()))))
                    .bounds(x + 164 + 68, oy, inner - 232, 16)
                    .tooltip(Tooltip.create(Component.translatable("torletra.screen.account.set_limit.tooltip")))
                    .build());
        }

        // ===== History ============================================================================
        int hy = oy + 24;
        // Example: 10 entries with 7 visible give maxScroll 3; 5 entries give 0, and no arrows are
        // shown.
        int maxScroll = Math.max(0, data.history().size() - HISTORY_ROWS);
        // Only the upper bound is clamped here; the arrow and wheel handlers keep the value from
        // going below 0.
        historyScroll = Math.min(historyScroll, maxScroll);
        if (data.history().size() > HISTORY_ROWS) {
            Button up = Button.builder(Component.literal("\u25B2"), b -> {
                historyScroll--;
                remember();
                rebuildWidgets();
            }).bounds(x + inner + 2, hy + 12, 10, 12).build();
            up.active = historyScroll > 0;
            addRenderableWidget(up);
            Button down = Button.builder(Component.literal("\u25BC"), b -> {
                historyScroll++;
                remember();
                rebuildWidgets();
            }).bounds(x + inner + 2, hy + 12 + (HISTORY_ROWS - 1) * LINE_H - 2, 10, 12).build();
            down.active = historyScroll < maxScroll;
            addRenderableWidget(down);
        }

        // ===== Footer ============================================================================
        int by = top + PANEL_H - 26;
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.account.back"), b -> onClose())
                .bounds(x, by, 80, 20).build());
        // The owner can delete the account; any other member can only leave it. Both go through a
        // confirm dialog first.
        if (data.owner()) {
            addRenderableWidget(Button.builder(
                            Component.translatable("torletra.screen.bank.acc.delete").withStyle(ChatFormatting.RED),
                            b -> confirm(Component.translatable("torletra.confirm.delete.title", data.name()),
                                    Component.translatable("torletra.confirm.delete", data.name(), Money.format(data.balance())),
                                    () -> send(BankActionPayload.Action.ACC_DELETE, data.name(), 0)))
                    .bounds(left + PANEL_W - PAD - 90, by, 90, 20).build());
        } else {
            addRenderableWidget(Button.builder(
                            Component.translatable("torletra.screen.bank.acc.leave").withStyle(ChatFormatting.RED),
                            b -> confirm(Component.translatable("torletra.confirm.leave.title", data.name()),
                                    Component.translatable("torletra.confirm.leave", data.name()),
                                    () -> send(BankActionPayload.Action.ACC_LEAVE, data.name(), 0)))
                    .bounds(left + PANEL_W - PAD - 110, by, 110, 20).build());
        }
    }

    private void confirm(Component title, Component message, Runnable yes) {
        // Field text is saved first, because returning to this screen runs init again and builds
        // new, empty boxes.
        remember();
        minecraft.setScreen(new ConfirmScreen(ok -> {
            // This screen is restored before the action runs, whether or not it was confirmed.
            minecraft.setScreen(this);
            if (ok) yes.run();
        }, title, message));
    }

    /**
     * Fire-and-forget: the screen changes only when the server sends back a new snapshot through
     * update.
     */
    private void send(BankActionPayload.Action action, String text, long amount) {
        PacketDistributor.sendToServer(new BankActionPayload(action, text, amount));
    }

    @Override
    protected boolean scrolledSafe(double mx, double my, double dx, double dy) {
        // the two lists scroll independently — hovering over either scrolls that one;
        // the panels are laid out in BOTH render() and init() from these same two constants
        int hy = top + 44 + MEMBER_ROWS * ROW_H + 4 + 24;
        // Wheel up (positive dy) gives step -1 and moves toward the top of the list; wheel down
        // gives +1.
        int step = (int) -Math.signum(dy);
        if (my >= hy) {
            int max = Math.max(0, data.history().size() - HISTORY_ROWS);
            int n = Math.max(0, Math.min(max, historyScroll + step));
            // Rebuilds only when the clamped index really changed, so scrolling past either end
            // does nothing.
            if (n != historyScroll) {
                historyScroll = n;
                remember();
                rebuildWidgets();
            }
        } else {
            int max = Math.max(0, rowCount() - MEMBER_ROWS);
            int n = Math.max(0, Math.min(max, memberScroll + step));
            if (n != memberScroll) {
                memberScroll = n;
                remember();
                rebuildWidgets();
            }
        }
        // The event counts as handled even when nothing moved.
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H);
        // Sunken panels behind the member and history lists.
        int my = top + 44;
        // The member backdrop runs 22 px past the last slot for an owner, to cover the 16 px
        // invite and limit row at +4, and only 2 px otherwise.
        g.fill(left + PAD - 6, my - 14, left + PANEL_W - PAD + 6, my + MEMBER_ROWS * ROW_H + (data.owner() ? 22 : 2), 0xFF2A2F3A);
        int hy = my + MEMBER_ROWS * ROW_H + 28;
        // Sized for the history heading plus 7 lines of 10 px.
        g.fill(left + PAD - 6, hy - 4, left + PANEL_W - PAD + 6, hy + 12 + HISTORY_ROWS * LINE_H + 2, 0xFF2A2F3A);
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);

        int x = left + PAD;
        int inner = PANEL_W - PAD * 2;
        g.drawString(font, title, x, top + 9, 0xFFF2E3B8, false);
        String bal = Money.format(data.balance());
        g.drawString(font, bal, left + PANEL_W - PAD - font.width(bal), top + 9, 0xFF7EE08A, false);

        // your standing on one line: what you can do + today's spend vs the limit.
        AccountData.Perm[] perms = AccountData.Perm.values();
        // floorMod guards the index, as for each member's perm in init.
        AccountData.Perm mine = perms[Math.floorMod(data.myPerm(), perms.length)];
        Component access = Component.translatable("torletra.screen.account.your_access",
                Component.translatable("torletra.perm." + mine.name().toLowerCase(Locale.ROOT)));
        // A limit of zero or below shows the no-limit text rather than limit and spend.
        Component limit = data.dailyLimit() > 0
                ? Component.translatable("torletra.screen.account.limit_line",
                Money.format(data.dailyLimit()), Money.format(data.myUsedToday()))
                : Component.translatable("torletra.screen.account.no_limit");
        // Goes through fit so a long access and limit line shrinks rather than running past the
        // panel.
        fit(g, Component.empty().append(access).append(" \u00B7 ").append(limit), x, top + 20, 0xFFA4ACBA);

        // members
        int my = top + 44;
        g.drawString(font, Component.translatable("torletra.screen.account.members"), x, my - 11, 0xFFE0A93B, false);
        for (int r = 0; r < MEMBER_ROWS; r++) {
            int i = memberScroll + r;
            if (i >= rowCount()) break;
            // Text sits 2 px lower than the buttons in the same row so it lines up with them
            // vertically.
            int ry = my + r * ROW_H + 2;
            if (i < data.members().size()) {
                AccountDetailPayload.Member m = data.members().get(i);
                String label = (m.owner() ? "\u2605 " : "") + m.name();
                g.drawString(font, label, x, ry, m.owner() ? 0xFFE0A93B : 0xFFE4E7EE, false);
                if (m.owner()) {
                    String o = Component.translatable("torletra.screen.account.owner").getString();
                    g.drawString(font, o, x + inner - 92, ry, 0xFFA4ACBA, false);
                } else if (data.dailyLimit() > 0 && m.usedToday() > 0) {
                    String used = Component.translatable("torletra.screen.account.used",
                            Money.format(m.usedToday())).getString();
                    // The text ends 96 px before the inner right edge, 4 px short of the access
                    // button that starts 92 px before it.
                    g.drawString(font, used, x + inner - 96 - font.width(used), ry, 0xFFA4ACBA, false);
                }
            } else {
                // a pending invite
                String invited = data.invites().get(i - data.members().size());
                g.drawString(font, Component.translatable("torletra.screen.account.invited", invited),
                        x, ry, 0xFFA4ACBA, false);
            }
        }

        // history
        int hy = my + MEMBER_ROWS * ROW_H + 28;
        g.drawString(font, Component.translatable("torletra.screen.account.history"), x, hy, 0xFFE0A93B, false);
        // The empty text shares the first line slot; the loop below draws nothing in that case.
        if (data.history().isEmpty()) {
            g.drawString(font, Component.translatable("torletra.screen.account.history_empty"), x, hy + 13, 0xFFA4ACBA, false);
        }
        for (int r = 0; r < HISTORY_ROWS; r++) {
            int i = historyScroll + r;
            if (i >= data.history().size()) break;
            fit(g, AccountService.describe(data.history().get(i)), x, hy + 13 + r * LINE_H, 0xFFE4E7EE);
        }
    }

    /** Draw at most {@code max} px wide — long names/owners squeeze instead of overflowing. */
    private void fit(GuiGraphics g, Component text, int x, int y, int color) {
        // 320 - 24 - 12 = 284 px available. Example: a 568 px line gets k = 0.5, is drawn at half
        // size and is moved down (1 - 0.5) × 4 = 2 px to stay close to its row.
        int max = PANEL_W - PAD * 2 - 12;
        int w = font.width(text);
        if (w <= max) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        float k = max / (float) w;
        // The pose is pushed and popped so the scale applies only to this string.
        g.pose().pushPose();
        g.pose().translate(x, y + (1 - k) * 4, 0);
        g.pose().scale(k, k, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    @Override
    public void onClose() {
        // Asks the server for fresh data before going back, so the parent screen gets an
        // up-to-date view.
        PacketDistributor.sendToServer(BankActionPayload.of(BankActionPayload.Action.REFRESH));
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
