/*
 * Client screen that shows one BankInfoPayload snapshot sent by the server and turns each button
 * press into a BankActionPayload, or a MarketActionPayload for the Market button, sent back to the
 * server; no balance is changed locally. init lays out the shared header (tabs, Shop, account
 * switcher, HUD mode) and then only the widgets of the current tab, while renderBackground and
 * renderSafe draw the matching panels and text at the same y offsets. A fresh payload arrives
 * through update, which first copies every live text box into its String field so the rebuilt
 * boxes come back with what was typed. The tab, the selected account or invite and the list scroll
 * are static, so they outlive both rebuilds and reopening the screen. The account list has no
 * widget of its own: it is drawn in renderAccounts and hit-tested in accountRowAt, and clickedSafe
 * and scrolledSafe use that hit test to change the selection and scroll.
 */
package net.torletra.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.ClaimModScreens;
import net.torletra.client.ShopPrefs;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.BankInfoPayload;
import net.torletra.network.payload.MarketActionPayload;
import net.torletra.util.Money;

/**
 * The Bank: a tabbed money screen over the player's bank account.
 *
 * <p>Tabs: MONEY (withdraw and pay other players), ACCOUNTS (the wallet and
 * shared accounts, plus pending invites), LAND (the current chunk's claim and
 * the land account) and ITEMS (protecting, selling and recovering the held
 * item). A Shop button sits beside the tabs; the account switcher and the HUD
 * account mode sit under the tab row on every tab. The current tab is
 * remembered across reopens.
 */
public class BankScreen extends SafeScreen {

    /**
     * Tab buttons are laid out in the order set in init, not in this declaration order.
     */
    private enum Tab { MONEY, LAND, ITEMS, ACCOUNTS }

    /**
     * Fixed panel size; every widget and drawn line is placed at an absolute offset from left/top
     * inside it.
     */
    private static final int PANEL_W = 280;
    /**
     * Tall enough for the header, the biggest tab body and the bottom button row at top + PANEL_H
     * - 26.
     */
    private static final int PANEL_H = 264;
    /**
     * Inset of the content from the panel edge; content width is PANEL_W - PAD * 2 = 256
     * throughout.
     */
    private static final int PAD = 12;
    /**
     * Tab bodies in init, renderBackground and renderSafe all start from this value, so changing
     * it moves all three together.
     */
    private static final int CONTENT = 76;      // y-offset where tab content starts

    /** Static, so it is remembered across reopens. */
    private static Tab tab = Tab.MONEY;

    /**
     * Replaced wholesale by update; every label, enabled state and list row is read from it during
     * init and rendering.
     */
    private BankInfoPayload info;
    /**
     * Panel origin, recomputed in init from the window size, e.g. width 480 gives left = (480 -
     * 280) / 2 = 100.
     */
    private int left;
    private int top;

    /**
     * Only the boxes of the current tab are non-null after init; rememberText skips the null ones,
     * so text typed on other tabs stays in the String fields.
     */
    private EditBox withdrawBox;
    private EditBox payNameBox;
    private EditBox payAmountBox;
    private EditBox landBox;
    private EditBox accAmountBox;
    private EditBox memberBox;
    private EditBox newNameBox;

    /**
     * Saved copies of the box contents, written by rememberText and fed back into the boxes when
     * init recreates them.
     */
    private String withdrawText = "";
    private String payNameText = "";
    private String payAmountText = "";
    private String landText = "";
    private String accAmountText = "";
    private String memberText = "";
    private String newNameText = "";

    /** Remembered so the list survives packet-reply rebuilds. */
    private static String selected = "";      // "" = personal wallet
    /**
     * Key of the selected invite, the part before the first tab character of its invite string;
     * while non-empty it overrides the account selection in the editor and the highlight.
     */
    private static String selectedInvite = ""; // the clicked invite, "" = none
    /**
     * Index of the first visible list row; init, the arrow buttons and the wheel handler clamp it
     * to 0..rows - LIST_ROWS.
     */
    private static int scroll;
    /**
     * List height is LIST_ROWS * ROW_H = 60 pixels; the arrows, the action row and the hit test
     * are all placed from that height.
     */
    private static final int LIST_ROWS = 5;   // visible account rows
    private static final int ROW_H = 12;
    /** Whether this screen has already opened the guide by itself. */
    private boolean guideShown;

    /**
     * Only stores the payload; widgets are built later in init once the screen has a size.
     */
    public BankScreen(BankInfoPayload info) {
        super(Component.translatable("torletra.screen.bank.title"));
        this.info = info;
    }

    /**
     * Called with each new payload while the screen is open; the text is saved before
     * rebuildWidgets because the rebuild recreates every box from the String fields.
     */
    public void update(BankInfoPayload info) {
        this.info = info;
        rememberText();
        rebuildWidgets();
    }

    /** Keeps the text inputs intact across the rebuild a fresh payload causes. */
    private void rememberText() {
        if (withdrawBox != null) withdrawText = withdrawBox.getValue();
        if (payNameBox != null) payNameText = payNameBox.getValue();
        if (payAmountBox != null) payAmountText = payAmountBox.getValue();
        if (landBox != null) landText = landBox.getValue();
        if (accAmountBox != null) accAmountText = accAmountBox.getValue();
        if (memberBox != null) memberText = memberBox.getValue();
        if (newNameBox != null) newNameText = newNameBox.getValue();
    }

    /** Current list row → account; null = personal wallet, and the stale
     *  selection name (no longer in the payload) falls back to the wallet. */
    private BankInfoPayload.AccountLine selectedAccount() {
        // Names match case-insensitively. A miss leaves the saved selection in place, so a name
        // that the next payload lists is still selected then; initAccounts drops a stale one.
        for (BankInfoPayload.AccountLine a : info.accounts()) {
            // The first case-insensitive match wins, and the wallet row never matches because it
            // is not in accounts().
            if (a.name().equalsIgnoreCase(selected)) return a;
        }
        return null;
    }

    /** Switches tabs without closing the screen, keeping the inputs. */
    private void switchTab(Tab t) {
        // Saving first keeps typed amounts when the user returns to this tab later, even though
        // its boxes are not rebuilt now.
        rememberText();
        tab = t;
        rebuildWidgets();
    }

    /**
     * Rebuilds the whole widget list from info and the static state; runs on first open, on resize
     * and after every rebuildWidgets call from this class.
     */
    @Override
    protected void init() {
        fit(PANEL_W, PANEL_H);
        // Unconditional call on every init, so it also runs on each payload-driven rebuild.
        ShopPrefs.tip("bank");
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        // Clearing all box references means rememberText only reads boxes the new layout actually
        // creates.
        newNameBox = null;
        memberBox = null;
        accAmountBox = null;
        landBox = null;
        payAmountBox = null;
        payNameBox = null;
        withdrawBox = null;

        int x = left + PAD;
        int inner = PANEL_W - PAD * 2;
        // Four tabs plus Shop share the 256-pixel row with four 3-pixel gaps: (256 - 12) / 5 = 48,
        // so tabs sit at x, x+51, x+102, x+153.
        int tw = (inner - 12) / 5;
        tabButton(Tab.MONEY, "torletra.screen.bank.tab.money", x, tw);
        tabButton(Tab.ACCOUNTS, "torletra.screen.bank.tab.accounts", x + tw + 3, tw);
        tabButton(Tab.LAND, "torletra.screen.bank.tab.land", x + (tw + 3) * 2, tw);
        tabButton(Tab.ITEMS, "torletra.screen.bank.tab.items", x + (tw + 3) * 3, tw);
        // The Shop button takes what is left after four tabs: it starts at x + 204 and is 256 -
        // 204 = 52 wide, absorbing the rounding from tw.
        addRenderableWidget(Button.builder(
                        Component.translatable("torletra.screen.bank.tab.shop"),
                        b -> send(BankActionPayload.Action.OPEN_SHOP, "", 0))
                .bounds(x + (tw + 3) * 4, top + 24, inner - (tw + 3) * 4, 18)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.tab.shop.tooltip")))
                .build());

        // The active per-action account and which accounts the HUD shows
        // (cycles active → all → picked): shown up top, at every tab.
        Component acct = info.account().isEmpty()
                ? Component.translatable("torletra.screen.bank.account_personal")
                : Component.translatable("torletra.screen.bank.account_shared", info.account());
        // Labelled with info.account(), where an empty name means the personal wallet; the button
        // only asks the server to cycle, and the new label comes with the next payload.
        addRenderableWidget(Button.builder(acct,
                        b -> send(BankActionPayload.Action.CYCLE_ACCOUNT, "", 0))
                .bounds(x, top + 48, inner - 78, 16)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.account.tooltip")))
                .build());
        // floorMod keeps a negative hudAccounts inside the mode list.
        String[] hudModes = {"active", "all", "picked"};
        // For example hudAccounts 4 gives floorMod(4, 3) = 1, "all", and -1 gives 2, "picked".
        String hudMode = hudModes[Math.floorMod(info.hudAccounts(), hudModes.length)];
        addRenderableWidget(Button.builder(
                        Component.translatable("torletra.screen.bank.hud." + hudMode),
                        b -> send(BankActionPayload.Action.CYCLE_HUD_ACCOUNTS, "", 0))
                .bounds(x + inner - 74, top + 48, 74, 16)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.hud.tooltip")))
                .build());

        // All tab bodies below are positioned relative to this y, which renderSafe and
        // renderBackground derive the same way.
        int y = top + CONTENT;
        switch (tab) {
            case MONEY -> {
                // The Withdraw lambda reads withdrawBox when clicked, so it always sends the
                // current text parsed to a non-negative amount.
                withdrawBox = numberBox(x, y + 24, 110, withdrawText, "torletra.screen.bank.amount");
                addRenderableWidget(Button.builder(
                                Component.translatable("torletra.screen.bank.withdraw"),
                                b -> send(BankActionPayload.Action.WITHDRAW, "", parse(withdrawBox)))
                        .bounds(x + 114, y + 24, inner - 114, 18)
                        .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.withdraw.tooltip")))
                        .build());

                // Built directly rather than through numberBox because a player name must accept
                // letters, which the number filter rejects.
                payNameBox = new EditBox(font, x, y + 82, 100, 18,
                        Component.translatable("torletra.screen.bank.player"));
                payNameBox.setMaxLength(16);
                payNameBox.setValue(payNameText);
                payNameBox.setHint(Component.translatable("torletra.screen.bank.player"));
                addRenderableWidget(payNameBox);
                payAmountBox = numberBox(x + 104, y + 82, 80, payAmountText, "torletra.screen.bank.amount");
                // The name is sent exactly as typed, with no trimming or check here; the amount
                // goes through parse.
                addRenderableWidget(Button.builder(
                                Component.translatable("torletra.screen.bank.pay"),
                                b -> send(BankActionPayload.Action.PAY, payNameBox.getValue(), parse(payAmountBox)))
                        .bounds(x + 188, y + 82, inner - 188, 18)
                        .build());
            }
            case LAND -> {
                // With a claim mod installed the claim button opens its screen,
                // otherwise the chunk is claimed straight from the bank.
                ClaimModScreens.ClaimMod claimMod = ClaimModScreens.installed();
                // Exactly one of four branches below builds this button, and all of them are sized
                // and added after the if chain.
                Button claim;
                // Unclaiming goes through a ConfirmScreen first, and the packet is sent only if
                // the player confirms.
                if (info.claimMine()) {
                    claim = Button.builder(
                                    Component.translatable("torletra.screen.bank.unclaim"),
                                    b -> confirm(
                                            Component.translatable("torletra.confirm.unclaim.title"),
                                            Component.translatable("torletra.confirm.unclaim", info.chunkX(), info.chunkZ()),
                                            () -> send(BankActionPayload.Action.UNCLAIM_CHUNK, "", 0)))
                            .build();
                    claim.setTooltip(Tooltip.create(Component.translatable("torletra.screen.bank.unclaim.tooltip")));
                } else if (claimMod != null) {
                    // In this branch no CLAIM_CHUNK packet is sent; the click opens the claim
                    // mod's screen through ClaimModScreens.
                    claim = Button.builder(Component.translatable("torletra.screen.bank.claim_with",
                                    claimMod.displayName()),
                            b -> {
                                // Tell the player when the claim mod's screen could not be opened.
                                if (!ClaimModScreens.open(minecraft) && minecraft.player != null) {
                                    minecraft.player.displayClientMessage(Component.translatable(
                                            "torletra.screen.bank.claim_with.failed",
                                            claimMod.displayName()).withStyle(ChatFormatting.YELLOW), false);
                                }
                            }).build();
                    // The price is clamped to 0 for the tooltip, so a negative claimPrice shows as
                    // a zero price.
                    claim.setTooltip(Tooltip.create(Component.translatable(
                            "torletra.screen.bank.claim_with.tooltip", claimMod.displayName(),
                            Money.format(Math.max(0, info.claimPrice())))));
                } else if (info.claimOwner().isEmpty() && info.claimPrice() >= 0) {
                    // Reached only when no claim mod is installed, the chunk has no owner and the
                    // price is non-negative.
                    claim = Button.builder(
                                    Component.translatable("torletra.screen.bank.claim", Money.format(info.claimPrice())),
                                    b -> send(BankActionPayload.Action.CLAIM_CHUNK, "", 0))
                            .build();
                    // Enabled when either the land account or the balance covers the price.
                    claim.active = info.landBalance() >= info.claimPrice()
                            || info.balance() >= info.claimPrice();
                    claim.setTooltip(Tooltip.create(Component.translatable("torletra.screen.bank.claim.tooltip")));
                } else {
                    // A negative price on an unowned chunk picks claim_limit; every other case
                    // here, such as an owned chunk, picks claim_taken, e.g. owner "" and price -1
                    // gives claim_limit.
                    String reason = info.claimPrice() < 0 && info.claimOwner().isEmpty()
                            ? "claim_limit" : "claim_taken";
                    // The no-op handler and active = false leave a label-only button.
                    claim = Button.builder(
                                    Component.translatable("torletra.screen.bank." + reason), b -> {})
                            .build();
                    claim.active = false;
                }
                // Bounds are set once here so the four branches differ only in label, action and
                // state.
                claim.setRectangle(inner, 18, x, y + 14);
                addRenderableWidget(claim);

                // Moves the land-account controls below the claim group; renderSafe and
                // renderBackground use the same +46 offset for this group.
                y += 46;
                landBox = numberBox(x, y + 36, 100, landText, "torletra.screen.bank.amount");
                addRenderableWidget(Button.builder(
                                Component.translatable("torletra.screen.bank.land_add"),
                                b -> send(BankActionPayload.Action.LAND_DEPOSIT, "", parse(landBox)))
                        .bounds(x + 104, y + 36, inner - 104, 18)
                        .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.land_fund.tooltip")))
                        .build());
                // LAND_PAY carries amount 0, so no amount from landBox is sent with it.
                Button payDebt = Button.builder(
                                Component.translatable("torletra.screen.bank.land_pay"),
                                b -> send(BankActionPayload.Action.LAND_PAY, "", 0))
                        .bounds(x, y + 58, inner, 18)
                        .build();
                // Enabled only while the land account is below zero, which renderSafe shows as a
                // debt line.
                payDebt.active = info.landBalance() < 0;
                addRenderableWidget(payDebt);
            }
            case ITEMS -> {
                Button own;
                // An item the player already protects offers release instead of protect.
                if (info.heldMine()) {
                    own = Button.builder(
                                    Component.translatable("torletra.screen.bank.release"),
                                    b -> send(BankActionPayload.Action.RELEASE_HELD, "", 0))
                            .bounds(x, y + 26, inner, 18)
                            .build();
                } else {
                    // A negative protectCost means protection is not offered for the held item,
                    // and the label says it is unavailable.
                    boolean can = info.protectCost() >= 0;
                    own = Button.builder(can
                                    ? Component.translatable("torletra.screen.bank.protect", Money.format(info.protectCost()))
                                    : Component.translatable("torletra.screen.bank.protect_unavailable"),
                                    b -> send(BankActionPayload.Action.PROTECT_HELD, "", 0))
                            .bounds(x, y + 26, inner, 18)
                            .build();
                    // Also disabled when the balance is below the cost, e.g. cost 50 with balance
                    // 30.
                    own.active = can && info.balance() >= info.protectCost();
                    own.setTooltip(Tooltip.create(Component.translatable("torletra.screen.bank.protect.tooltip")));
                }
                addRenderableWidget(own);

                // The label shows the sell value only when it is positive; a value of 0 or less
                // disables the button.
                Button sell = Button.builder(info.heldSellValue() > 0
                                ? Component.translatable("torletra.screen.bank.sell_held", Money.format(info.heldSellValue()))
                                : Component.translatable("torletra.screen.bank.sell_unavailable"),
                                b -> send(BankActionPayload.Action.SELL_HELD, "", 0))
                        .bounds(x, y + 48, inner, 18)
                        .build();
                sell.active = info.heldSellValue() > 0;
                sell.setTooltip(Tooltip.create(Component.translatable("torletra.screen.bank.sell_held.tooltip")));
                addRenderableWidget(sell);

                // The recover button exists only with items to recover; renderBackground makes the
                // items panel 112 tall instead of 80 in that case, to fit it.
                if (info.recoveryCount() > 0) {
                    addRenderableWidget(Button.builder(
                                    Component.translatable("torletra.screen.bank.recover", info.recoveryCount()),
                                    b -> send(BankActionPayload.Action.RECOVER_ITEMS, "", 0))
                            .bounds(x, y + 80, inner, 18)
                            .build());
                }
            }
            case ACCOUNTS -> initAccounts(x, y, inner);
        }

        // The bottom row holds Market, Done, the guide button and Loot, at the same y.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + PANEL_W / 2 - 40, top + PANEL_H - 26, 80, 20)
                .build());

        // Sent directly as a MarketActionPayload rather than through send, which only builds
        // BankActionPayloads.
        addRenderableWidget(Button.builder(
                        Component.translatable("torletra.screen.bank.market"),
                        b -> PacketDistributor.sendToServer(new MarketActionPayload(MarketActionPayload.Action.OPEN, -1, 0, 0)))
                .bounds(left + PAD, top + PANEL_H - 26, 76, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.market.tooltip")))
                .build());
        // Opens the guide from a button beside Done.
        addRenderableWidget(Button.builder(Component.literal("?"), b -> { rememberText(); minecraft.setScreen(new GuideScreen(this)); })
                .bounds(left + PANEL_W / 2 + 44, top + PANEL_H - 26, 20, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.guide.title")))
                .build());
        // Loot sits to the right of the guide button: panel centre + 68, 60 wide.
        addRenderableWidget(Button.builder(
                        Component.translatable("torletra.screen.bank.loot"),
                        b -> send(BankActionPayload.Action.OPEN_LOOT, "", 0))
                .bounds(left + PANEL_W / 2 + 68, top + PANEL_H - 26, 60, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.loot.tooltip")))
                .build());
        // When the server asks for it, open the guide once for this screen.
        if (info.showGuide() && !guideShown) {
            // Set before scheduling so later rebuilds of this same instance, which re-run init, do
            // not open the guide again; a newly opened screen starts with it false.
            guideShown = true;
            // minecraft.tell defers the screen switch until init has returned.
            minecraft.tell(() -> minecraft.setScreen(new GuideScreen(this)));
        }
    }

    /** Rows in the account list: the wallet, the accounts, then the invites. */
    private int accountRows() {
        // Row 0 is the wallet, rows 1..n the accounts, and the rest the invites, e.g. 3 accounts
        // and 2 invites give 6 rows.
        return 1 + info.accounts().size() + info.invites().size();
    }

    /** The shared accounts: a scrollable list you CLICK a row of to select it,
     *  with the actions for the selection underneath. Invite rows ride the same
     *  list; selecting one swaps the editor into accept/decline. */
    private void initAccounts(int x, int y, int inner) {
        // An invite that is no longer in the payload is deselected.
        if (!selectedInvite.isEmpty()
                && info.invites().stream().noneMatch(i -> i.split("\t")[0].equalsIgnoreCase(selectedInvite))) {
            selectedInvite = "";
        }
        // Builds the list arrows and the editor for the current selection; an invite selection
        // swaps the editor for accept/decline, and the create row is added in both cases.
        BankInfoPayload.AccountLine sel = selectedInvite.isEmpty() ? selectedAccount() : null;
        // An account that is no longer in the payload is deselected.
        if (sel == null && selectedInvite.isEmpty()) selected = "";
        int total = accountRows();
        // With fewer rows than LIST_ROWS the upper bound is negative, e.g. 3 rows gives
        // min(scroll, -2) and then max(0, -2) = 0; with 6 rows scroll can be 0 or 1.
        scroll = Math.max(0, Math.min(scroll, total - LIST_ROWS));
        // Arrow buttons when the list overflows.
        if (total > LIST_ROWS) {
            // Arrow handlers change scroll and then rebuild, which clamps it again in this method.
            Button up = Button.builder(Component.literal("▲"), b -> { scroll--; rememberText(); rebuildWidgets(); })
                    .bounds(x + inner - 12, y + 22, 12, 12).build();
            up.active = scroll > 0;
            addRenderableWidget(up);
            // The down arrow sits against the bottom of the 60-pixel list: 22 + 60 - 12 pixels
            // below y.
            Button down = Button.builder(Component.literal("▼"), b -> { scroll++; rememberText(); rebuildWidgets(); })
                    .bounds(x + inner - 12, y + 22 + LIST_ROWS * ROW_H - 12, 12, 12).build();
            down.active = scroll < total - LIST_ROWS;
            addRenderableWidget(down);
        }
        // Editor row starts 12 pixels under the list: y + 22 + 60 + 12 = y + 94.
        int ay = y + 22 + LIST_ROWS * ROW_H + 12;
        if (!selectedInvite.isEmpty()) {
            // Accept or decline the selected invite.
            String inv = selectedInvite;
            // Accepting also selects the account under the invite's name, so it is highlighted
            // once a payload lists it; no rebuild happens here, so the view changes with the next
            // payload.
            addRenderableWidget(Button.builder(
                            Component.translatable("torletra.account.accept_button").withStyle(ChatFormatting.GREEN),
                            b -> { send(BankActionPayload.Action.ACC_ACCEPT, inv, 0); selected = inv; selectedInvite = ""; })
                    .bounds(x, ay, (inner - 4) / 2, 18).build());
            // Declining clears only the invite selection; the previously selected account is kept.
            addRenderableWidget(Button.builder(
                            Component.translatable("torletra.account.decline_button"),
                            b -> { send(BankActionPayload.Action.ACC_DECLINE, inv, 0); selectedInvite = ""; })
                    .bounds(x + (inner - 4) / 2 + 4, ay, inner - (inner - 4) / 2 - 4, 18).build());
            // Returns after the create row, so the Use, deposit, withdraw and details controls are
            // not built while an invite is selected.
            initCreateRow(x, ay + 48, inner);
            return;
        }
        // The wallet is addressed by the literal "personal" in ACC_USE; a shared account is
        // addressed by its name.
        String name = sel == null ? "personal" : sel.name();
        boolean isActive = sel == null ? info.account().isEmpty()
                : sel.name().equalsIgnoreCase(info.account());
        // Use is disabled when the selection is already the active account, and its label says so.
        Button use = Button.builder(
                        Component.translatable(isActive ? "torletra.screen.bank.acc.in_use" : "torletra.screen.bank.acc.use"),
                        b -> send(BankActionPayload.Action.ACC_USE, name, 0))
                .bounds(x, ay, 62, 18)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.acc.use.tooltip")))
                .build();
        use.active = !isActive;
        addRenderableWidget(use);

        // Deposit, withdraw and details apply to shared accounts only; the wallet row gets Use
        // alone.
        if (sel != null) {
            accAmountBox = numberBox(x + 66, ay, 64, accAmountText, "torletra.screen.bank.amount");
            // sel is captured when init runs, so the packet names the account that was selected
            // when the buttons were built.
            addRenderableWidget(Button.builder(
                            Component.translatable("torletra.screen.bank.acc.deposit"),
                            b -> send(BankActionPayload.Action.ACC_DEPOSIT, sel.name(), parse(accAmountBox)))
                    .bounds(x + 134, ay, 60, 18)
                    .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.acc.deposit.tooltip")))
                    .build());
            addRenderableWidget(Button.builder(
                            Component.translatable("torletra.screen.bank.acc.withdraw"),
                            b -> send(BankActionPayload.Action.ACC_WITHDRAW, sel.name(), parse(accAmountBox)))
                    .bounds(x + 198, ay, inner - 198, 18)
                    .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.acc.withdraw.tooltip")))
                    .build());
            // Owners get the manage label, everyone else the details label.
            addRenderableWidget(Button.builder(
                            Component.translatable(sel.owner() ? "torletra.screen.bank.acc.manage" : "torletra.screen.bank.acc.details"),
                            b -> send(BankActionPayload.Action.ACC_DETAILS, sel.name(), 0))
                    .bounds(x, ay + 22, inner, 18)
                    .build());
        }
        // The create row sits 48 pixels under the editor row for both selection kinds, matching
        // the third panel in renderBackground.
        initCreateRow(x, ay + 48, inner);
    }

    /** The "found a new account" box + button. */
    private void initCreateRow(int x, int cy, int inner) {
        // Account names may be up to 24 characters and are not filtered here.
        newNameBox = new EditBox(font, x, cy, 120, 18,
                Component.translatable("torletra.screen.bank.acc.new_name"));
        newNameBox.setMaxLength(24);
        newNameBox.setValue(newNameText);
        newNameBox.setHint(Component.translatable("torletra.screen.bank.acc.new_name"));
        addRenderableWidget(newNameBox);
        addRenderableWidget(Button.builder(
                        Component.translatable("torletra.screen.bank.acc.create"),
                        b -> { send(BankActionPayload.Action.ACC_CREATE, newNameBox.getValue(), 0);
                            // The trimmed name is pre-selected so the new account is highlighted
                            // once the server's reply lists it; the box and its saved text are
                            // cleared so a rebuild does not restore the old name.
                            selected = newNameBox.getValue().trim(); selectedInvite = ""; newNameText = "";
                            newNameBox.setValue(""); })
                .bounds(x + 124, cy, inner - 124, 18)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.bank.acc.create.tooltip")))
                .build());
    }

    /** The account-list row under {@code (mx, my)} in current-scroll indices, or -1. */
    private int accountRowAt(double mx, double my) {
        // The list exists only on the Accounts tab, so clicks and scrolling elsewhere skip the
        // list handling.
        if (tab != Tab.ACCOUNTS) return -1;
        int x = left + PAD;
        int y = top + CONTENT + 22;
        // The right 16 pixels are excluded even when no arrows are shown, so clicks on the arrow
        // strip never count as row clicks.
        int w = PANEL_W - PAD * 2 - 16;
        if (mx < x || mx >= x + w || my < y || my >= y + LIST_ROWS * ROW_H) return -1;
        // For example my = top + 125 gives (125 - 98) / 12 = 2, so row scroll + 2.
        int i = scroll + (int) ((my - y) / ROW_H);
        // Empty slots below the last row return -1, so clicking them selects nothing.
        return i < accountRows() ? i : -1;
    }

    /**
     * Row clicks are handled here and return true without reaching super; any other click falls
     * through to super.
     */
    @Override
    protected boolean clickedSafe(double mx, double my, int button) {
        int row = accountRowAt(mx, my);
        if (row >= 0) {
            rememberText();
            // For example with 3 accounts, row 4 gives invite 0, while row 2 gives -2 and selects
            // account index 1.
            int inviteRow = row - 1 - info.accounts().size();
            if (inviteRow >= 0) {
                // Select the invite: the editor swaps into accept/decline.
                selectedInvite = info.invites().get(inviteRow).split("\t")[0];
            } else {
                selectedInvite = "";
                // Row 0 clears the name, which is how the wallet is selected.
                selected = row == 0 ? "" : info.accounts().get(row - 1).name();
            }
            rebuildWidgets();
            return true;
        }
        return super.clickedSafe(mx, my, button);
    }

    /**
     * Wheel-up gives positive dy, so signum subtracts 1 and the list moves toward the top; a dy of
     * 0 leaves scroll unchanged but is still consumed.
     */
    @Override
    protected boolean scrolledSafe(double mx, double my, double dx, double dy) {
        // Over the list, or on an overflowing Accounts tab, the wheel scrolls
        // the list and is consumed even at either end; elsewhere the default
        // handling applies.
        if (accountRowAt(mx, my) >= 0 || (tab == Tab.ACCOUNTS && accountRows() > LIST_ROWS)) {
            int total = accountRows();
            int before = scroll;
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(dy), total - LIST_ROWS));
            // Rebuilding only on an actual change avoids recreating widgets when the wheel hits
            // either end.
            if (scroll != before) {
                rememberText();
                rebuildWidgets();
            }
            return true;
        }
        return super.scrolledSafe(mx, my, dx, dy);
    }

    /**
     * Saves the text first because returning with setScreen(this) reinitialises the screen and
     * rebuilds every widget from the saved fields.
     */
    private void confirm(Component title, Component message, Runnable yes) {
        rememberText();
        minecraft.setScreen(new ConfirmScreen(ok -> {
            minecraft.setScreen(this);
            // The screen is restored before yes runs, for both answers.
            if (ok) yes.run();
        }, title, message));
    }

    /**
     * The current tab's button is underlined and disabled, so clicking it again does nothing.
     */
    private void tabButton(Tab t, String key, int x, int w) {
        Component label = Component.translatable(key);
        Button b = Button.builder(tab == t ? label.copy().withStyle(ChatFormatting.UNDERLINE) : label,
                        btn -> switchTab(t))
                .bounds(x, top + 24, w, 18).build();
        b.active = tab != t;
        addRenderableWidget(b);
    }

    /**
     * Creates the box, adds it to the screen itself and returns it so the caller can read it in
     * button handlers.
     */
    private EditBox numberBox(int x, int y, int w, String value, String hintKey) {
        EditBox box = new EditBox(font, x, y, w, 18, Component.translatable(hintKey));
        // 16 leaves room for the longest value the filter allows: 12 digits, a dot and 2 decimals
        // make 15 characters.
        box.setMaxLength(16);
        // Up to 12 digits, then at most one dot with up to two digits after it.
        box.setFilter(s -> s.matches("\\d{0,12}(\\.\\d{0,2})?"));
        box.setValue(value);
        box.setHint(Component.translatable(hintKey));
        addRenderableWidget(box);
        return box;
    }

    /** The typed amount, never negative; a missing box reads 0. */
    private static long parse(EditBox box) {
        // Any negative result from Money.parse is clamped to 0 before sending.
        return box == null ? 0 : Math.max(0, Money.parse(box.getValue()));
    }

    /**
     * All bank actions go through this single packet shape: an action, a text argument (account or
     * player name, or ""), and an amount.
     */
    private void send(BankActionPayload.Action action, String text, long amount) {
        PacketDistributor.sendToServer(new BankActionPayload(action, text, amount));
    }

    /**
     * Draws the panel and then the tinted group panels for the current tab before the widgets are
     * drawn over them.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H);

        // One tinted panel per control group, fenced by the gaps the
        // absolute y values below leave between groups.
        int y = top + CONTENT - 4;
        switch (tab) {
            case MONEY -> {
                section(g, y, 54);        // withdraw: amount box + button
                section(g, y + 58, 54);   // pay: name + amount + button
            }
            case LAND -> {
                section(g, y, 42);        // chunk claim: status line + button
                section(g, y + 46, 84);   // land account: status + deposit + payoff
            }
            // The taller 112 panel covers the recover button at y + 80 and its note when there are
            // items to recover.
            case ITEMS -> section(g, y,
                    info.recoveryCount() > 0 ? 112 : 80); // whole held-item block
            case ACCOUNTS -> {
                // The three Accounts panels stack at 0, 90 and 140 relative to y, with a 2-pixel
                // gap before the create row.
                section(g, y, 90);        // heading + the list
                section(g, y + 90, 48);   // actions for the selection
                section(g, y + 140, 26);  // new-account row
            }
        }
    }

    /**
     * Every panel spans the panel width less half of PAD on each side, at the given y and height.
     */
    private void section(GuiGraphics g, int y, int h) {
        g.fill(left + PAD / 2, y, left + PANEL_W - PAD / 2, y + h, 0xFF2A2F3A);
    }

    /**
     * Draws the title, the balance and the tab-specific text; the widgets themselves are drawn by
     * the super call.
     */
    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);

        int x = left + PAD;
        g.drawString(font, title, x, top + 10, 0xFFF2E3B8, false);

        Component bal = Component.translatable("torletra.screen.balance", Money.format(info.balance()));
        // The balance is right-aligned by subtracting its measured width from the right content
        // edge.
        g.drawString(font, bal, left + PANEL_W - PAD - font.width(bal), top + 10, 0xFF7EE08A, false);

        int y = top + CONTENT;
        switch (tab) {
            case MONEY -> {
                heading(g, "torletra.screen.bank.section.withdraw", "torletra.screen.bank.desc.withdraw", y);
                heading(g, "torletra.screen.bank.section.pay", "torletra.screen.bank.desc.pay", y + 58);
            }
            case LAND -> {
                g.drawString(font, Component.translatable("torletra.screen.bank.section.chunk"), x, y, ScreenStyle.ACCENT, false);
                // Own claim first, then another owner's name, else the free-chunk text, always
                // with the chunk coordinates.
                Component status = info.claimMine()
                        ? Component.translatable("torletra.screen.bank.land_yours", info.chunkX(), info.chunkZ())
                        : !info.claimOwner().isEmpty()
                                ? Component.translatable("torletra.screen.bank.land_other", info.chunkX(), info.chunkZ(), info.claimOwner())
                                : Component.translatable("torletra.screen.bank.land_free", info.chunkX(), info.chunkZ());
                rightAligned(g, status, y, 0xFFA4ACBA);

                int ly = y + 46;
                heading(g, "torletra.screen.bank.section.land_account", "torletra.screen.bank.desc.land", ly);
                // A negative land balance is shown negated and formatted as a debt, together with
                // the grace days.
                Component landLine = info.landBalance() < 0
                        ? Component.translatable("torletra.screen.bank.land_debt",
                                Money.format(-info.landBalance()), Money.format(info.landRent()),
                                info.landChunks(), info.graceDays())
                        : Component.translatable("torletra.screen.bank.land_balance",
                                Money.format(info.landBalance()), Money.format(info.landRent()), info.landChunks());
                fit(g, landLine, x, ly + 23, info.landBalance() < 0 ? -2065798 : 0xFF7EE08A);
            }
            case ITEMS -> {
                g.drawString(font, Component.translatable("torletra.screen.bank.section.held"), x, y, ScreenStyle.ACCENT, false);
                // The held-item text is chosen in order: protected by the player, owned by
                // another, unowned but protectable, then held_none when protectCost is negative.
                Component held = info.heldMine() ? Component.translatable("torletra.screen.bank.held_yours")
                        : !info.heldOwner().isEmpty()
                                ? Component.translatable("torletra.screen.bank.held_other", info.heldOwner())
                                : info.protectCost() >= 0 ? Component.translatable("torletra.screen.bank.held_unowned")
                                : Component.translatable("torletra.screen.bank.held_none");
                fit(g, held, x, y + 12, info.heldMine() ? 0xFF7EE08A : 0xFFE4E7EE);
                if (info.recoveryCount() > 0) {
                    fit(g, Component.translatable("torletra.screen.bank.desc.recover"), x, y + 70, 0xFFA4ACBA);
                }
            }
            case ACCOUNTS -> renderAccounts(g, x, y, mouseX, mouseY);
        }
    }

    /** The account list (wallet, accounts, then pending invites) + the selection's detail. */
    private void renderAccounts(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // Rows are drawn from scroll onward using the same row order and row height as
        // accountRowAt, so the highlight lines up with what a click selects.
        heading(g, "torletra.screen.bank.section.accounts", "torletra.screen.bank.desc.accounts", y);
        // The row width shrinks by the 16-pixel arrow strip only when the list overflows, so
        // balances never run under the arrows.
        int listW = PANEL_W - PAD * 2 - (accountRows() > LIST_ROWS ? 16 : 0);
        int hovered = accountRowAt(mouseX, mouseY);
        for (int r = 0; r < LIST_ROWS; r++) {
            int i = scroll + r;
            if (i >= accountRows()) break;
            int ry = y + 22 + r * ROW_H;
            // Same split as in clickedSafe: a non-negative value indexes the invite list.
            int inviteRow = i - 1 - info.accounts().size();
            if (inviteRow >= 0) {
                // A pending invite row: clicking it selects it.
                String[] inv = info.invites().get(inviteRow).split("\t", 2);
                boolean isSel = inv[0].equalsIgnoreCase(selectedInvite);
                if (isSel) g.fill(x - 2, ry - 1, x + listW, ry + ROW_H - 1, 0xFF3C4352);
                else if (i == hovered) g.fill(x - 2, ry - 1, x + listW, ry + ROW_H - 1, 0xFF30353F);
                g.drawString(font, Component.translatable("torletra.screen.bank.acc.invite_row",
                                inv[0], inv.length > 1 ? inv[1] : "?"), x, ry + 1, 0xFFF0C060, false);
                continue;
            }
            BankInfoPayload.AccountLine a = i == 0 ? null
                    : info.accounts().get(i - 1);
            // An account row is highlighted only when no invite is selected, so the invite
            // highlight and an account highlight never show at once.
            boolean isSel = selectedInvite.isEmpty() && (a == null ? selected.isEmpty()
                    : a.name().equalsIgnoreCase(selected));
            boolean isActive = a == null ? info.account().isEmpty()
                    : a.name().equalsIgnoreCase(info.account());
            if (isSel) g.fill(x - 2, ry - 1, x + listW, ry + ROW_H - 1, 0xFF3C4352);
            else if (i == hovered) g.fill(x - 2, ry - 1, x + listW, ry + ROW_H - 1, 0xFF30353F);
            // The active account gets a marker, the others three spaces; non-owned accounts also
            // show their owner's name.
            String label = (isActive ? "▶ " : "   ") + (a == null
                    ? Component.translatable("torletra.hud.wallet").getString()
                    : a.name() + (a.owner() ? "" : "  · " + a.ownerName()));
            g.drawString(font, label, x, ry + 1, isActive ? 0xFF7EE08A : 0xFFE4E7EE, false);
            // The wallet row shows walletBalance() while shared rows show their own balance,
            // right-aligned 4 pixels inside the row.
            String bal = Money.format(a == null ? walletBalance() : a.balance());
            g.drawString(font, bal, x + listW - 4 - font.width(bal), ry + 1, 0xFF7EE08A, false);
        }

        // One-line detail of the selection.
        int ly = y + 23 + LIST_ROWS * ROW_H;
        // The detail line follows the same precedence as the editor: invite, then shared account,
        // then the wallet note.
        BankInfoPayload.AccountLine sel = selectedInvite.isEmpty() ? selectedAccount() : null;
        if (!selectedInvite.isEmpty()) {
            fit(g, Component.translatable("torletra.screen.bank.acc.invite_note", selectedInvite),
                    x, ly, 0xFFA4ACBA);
        } else if (sel != null) {
            fit(g, Component.translatable("torletra.screen.bank.acc.members",
                            String.join(", ", sel.members())), x, ly, 0xFFA4ACBA);
        } else {
            fit(g, Component.translatable("torletra.screen.bank.acc.wallet_note"), x, ly, 0xFFA4ACBA);
        }
        // Hover tooltips cover shared account rows only; row 0 (the wallet) and invite rows get
        // none.
        if (hovered > 0 && hovered <= info.accounts().size()) {
            BankInfoPayload.AccountLine h = info.accounts().get(hovered - 1);
            setTooltipForNextRenderPass(Component.translatable("torletra.screen.bank.acc.row.tooltip",
                    h.ownerName(), String.join(", ", h.members())));
        }
    }

    /**
     * Used only by the wallet row in the account list.
     */
    private long walletBalance() { return info.walletBalance(); }

    /**
     * Title at y, description 11 pixels below, shrunk by fit if too wide.
     */
    private void heading(GuiGraphics g, String titleKey, String descKey, int y) {
        g.drawString(font, Component.translatable(titleKey), left + PAD, y, ScreenStyle.ACCENT, false);
        fit(g, Component.translatable(descKey), left + PAD, y + 11, 0xFFA4ACBA);
    }

    /** Shrinks too-long text to the content width; never wraps (keeps the fixed layout). */
    private void fit(GuiGraphics g, Component text, int x, int y, int color) {
        // For example a 320-pixel line gives k = 256 / 320 = 0.8 and a downward shift of (1 - 0.8)
        // * 4 = 0.8 pixels.
        int max = PANEL_W - PAD * 2;
        int w = font.width(text);
        if (w <= max) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        float k = max / (float) w;
        // Shift the shrunk text down so it stays vertically centred on its line.
        g.pose().pushPose();
        g.pose().translate(x, y + (1f - k) * 4f, 0);
        g.pose().scale(k, k, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Aligns the text's right edge to the content's right edge at PANEL_W - PAD.
     */
    private void rightAligned(GuiGraphics g, Component text, int y, int color) {
        g.drawString(font, text, left + PANEL_W - PAD - font.width(text), y, color, false);
    }

    /**
     * Returning false keeps the game running while the bank is open in single-player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
