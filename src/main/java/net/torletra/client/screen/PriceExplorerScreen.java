package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.ClientShopData;
import net.torletra.client.ShopPrefs;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.ExplorerPayload;
import net.torletra.network.payload.PurchasePayload;

/**
 * Price explorer: an item's buy and sell prices, its price history, the recipe it is made from and
 * the recipes it is used in. The server sends the data; this screen only draws it.
 */
public class PriceExplorerScreen extends SafeScreen {
  private static final int W = 300, PAD = 10, CELL = 22;
  // Base height; widened for op-only editors like the set-price row.
  private int H = 258;
  private static final int ROWS = 2; // "Used in" rows shown

  /**
   * Static because every navigation builds a new screen instance, and this chain state must
   * outlive each one.
   */
  private static Screen returnTo;
  /** Items viewed before the current one -- Backspace, mouse-back and the Back button step through this. */
  private static final java.util.Deque<net.minecraft.world.item.Item> HISTORY = new java.util.ArrayDeque<>();
  /** Item about to be fetched; cleared once its explorer payload arrives. */
  private static net.minecraft.world.item.Item pending;
  /** True while a back-navigation fetch is in flight -- it must not re-push itself. */
  private static boolean goingBack;

  private final ExplorerPayload data;
  private final ItemStack stack;

  private int left, top;

  private List<FormattedCharSequence> wrapped = List.of();
  private int scroll;

  public static void request(net.minecraft.world.item.Item item, String kind, Screen from) {
    // When a kind is given it is appended to the item id of the request.
    if (kind == null || kind.isEmpty()) { request(item, from); return; }
    // Opening from any non-explorer screen starts a new chain: remember where to return, and drop
    // the old history. From inside the explorer the history is kept, and show() pushes to it.
    if (!(from instanceof PriceExplorerScreen)) { returnTo = from; HISTORY.clear(); } // fresh open
    pending = item;
    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
        new BankActionPayload(BankActionPayload.Action.EXPLORE,
            BuiltInRegistries.ITEM.getKey(item) + "@" + kind, 0));
  }

  /** Open for an item (back navigation keeps the history). */
  public static void request(net.minecraft.world.item.Item item, Screen from) {
    if (!(from instanceof PriceExplorerScreen)) { returnTo = from; HISTORY.clear(); } // fresh open
    pending = item;
    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
        new BankActionPayload(BankActionPayload.Action.EXPLORE, BuiltInRegistries.ITEM.getKey(item).toString(), 0));
  }

  /** Payload arrival: push the previous item onto the history unless we are navigating back. */
  public static void show(ExplorerPayload payload) {
    Minecraft mc = Minecraft.getInstance();
    // Push only when another explorer screen is being replaced, this is not a back step, and the
    // item really changes. A payload for the item already shown adds no duplicate history entry.
    if (mc.screen instanceof PriceExplorerScreen cur
        && !goingBack && cur.data.item() != payload.item()) HISTORY.push(cur.data.item());
    // Reset on every arrival, so only the first payload after back() skips the push.
    goingBack = false;
    // Closing returns to whatever was open before the explorer chain.
    if (mc.screen != null && !(mc.screen instanceof PriceExplorerScreen) && returnTo == null) returnTo = mc.screen;
    pending = null;
    mc.setScreen(new PriceExplorerScreen(payload));
  }

  private PriceExplorerScreen(ExplorerPayload data) {
    super(Component.translatable("torletra.screen.explorer.title"));
    this.data = data;
    // Falls back to a plain stack of the item when the payload carries none or an empty one.
    this.stack = (data.stack() != null && !data.stack().isEmpty()) ? data.stack().copy() : new ItemStack(data.item());
  }

  @Override
  protected void init() {
    boolean op = minecraft.player != null && minecraft.player.hasPermissions(2);
    // Recomputed on every init, so a change in op status resizes the panel. The 22 extra pixels
    // hold the editor row, which sits 22 above the alert row (68 vs 46).
    H = op ? 280 : 258;
    fit(W, H); // keep the panel -- and its bottom row of buttons -- inside a small window
    left = (width - W) / 2;
    top = (height - H) / 2;
    // Bottom control row (never scrolls): Back, Buy-1, Buy parts, Shop.
    int by = top + H - 24;
    Button back = addRenderableWidget(Button.builder(
        Component.translatable("torletra.screen.explorer.back"), b -> back())
        .bounds(left + PAD, by, 50, 18).build());
    back.active = !HISTORY.isEmpty(); // disabled (greyed) until there is somewhere to go back to
    Button buy1 = addRenderableWidget(Button.builder(
        Component.translatable("torletra.screen.explorer.buy_one"),
        b -> PacketDistributor.sendToServer(new PurchasePayload(data.item(), 1, "")))
        .bounds(left + PAD + 54, by, 60, 18).build());
    buy1.active = data.buy() > 0;
    // Ask the server to buy the ingredients of this item's recipe.
    Button parts = addRenderableWidget(Button.builder(
        Component.translatable("torletra.screen.explorer.buy_parts"),
        b -> PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.BUY_INGREDIENTS,
            BuiltInRegistries.ITEM.getKey(data.item()).toString(), 0)))
        .bounds(left + PAD + 118, by, 70, 18).build());
    parts.active = !data.parts().isEmpty();
    addRenderableWidget(Button.builder(Component.translatable("torletra.screen.explorer.shop"), b -> onClose())
        .bounds(left + W - PAD - 50, by, 50, 18).build());

    // Price alert row: a target price for this item, stored locally in ShopPrefs.
    int ay = top + H - 46;
    alertBox = new EditBox(font, left + PAD + 118, ay, 60, 16,
        Component.translatable("torletra.screen.explorer.alert"));
    alertBox.setMaxLength(12);
    // Up to 9 whole digits and 2 decimals, and partial input like "12." is allowed while typing.
    // The largest value, 999999999.99, is 99,999,999,999 cents, which fits a long.
    alertBox.setFilter(s -> s.matches("\\d{0,9}(\\.\\d{0,2})?"));
    final long target = ShopPrefs.target(data.item());
    // Targets are stored in cents: 1250 shows as "12.50". Locale.ROOT keeps the '.' separator, so
    // the text always passes the filter.
    if (target > 0) alertBox.setValue(String.format(java.util.Locale.ROOT, "%.2f", target / 100.0));
    // Hint: 90% of the current buy price; blank when the item has no buy price.
    double dp = data.buy() > 0
        ? (data.buy() * 0.9) / 100.0 : 0.0;
    alertBox.setHint(Component.literal(dp > 0 ? String.format(java.util.Locale.ROOT, "%.2f", dp) : "")
        .withStyle(ChatFormatting.DARK_GRAY));
    addRenderableWidget(alertBox);
    addRenderableWidget(Button.builder(Component.translatable(target > 0
            ? "torletra.screen.explorer.alert_change" : "torletra.screen.explorer.alert_set"), b -> {
          String raw = alertBox.getValue().isEmpty() ? "" : alertBox.getValue();
          long v = 0;
          // Rounding absorbs double error: "0.29" * 100 is 28.999999999999996, which rounds to 29
          // cents. Blank or unparseable input stores 0, which this screen treats as no alert, just
          // as the clear button does.
          try { if (!raw.isEmpty()) v = Math.round(Double.parseDouble(raw) * 100.0); } catch (NumberFormatException ignored) {}
          ShopPrefs.setTarget(data.item(), v);
          // rebuildWidgets re-runs init, so the new box is refilled from the stored target.
          rebuildWidgets(); // flip between set / change, and show or hide the clear button
        }).bounds(left + PAD + 182, ay - 1, 50, 18).build());
    // Clear -- only shown once there is an alert to remove.
    if (target > 0) addRenderableWidget(Button.builder(Component.literal("\u2715"), b -> {
          ShopPrefs.setTarget(data.item(), 0);
          alertBox.setValue("");
          rebuildWidgets();
        }).bounds(left + PAD + 236, ay - 1, 18, 18)
        .tooltip(net.minecraft.client.gui.components.Tooltip.create(
            Component.translatable("torletra.screen.explorer.alert_clear"))).build());

    // OPS ONLY: set this item's price, or reset it. The hint shows the current price so
    // an empty box reads as "leave it", not "type something".
    if (op) {
      int ey = top + H - 68;
      priceBox = new EditBox(font, left + PAD + 118, ey, 60, 16,
          Component.translatable("torletra.screen.explorer.editor"));
      priceBox.setMaxLength(12);
      priceBox.setFilter(s -> s.matches("\\d{0,9}(\\.\\d{0,2})?")); // money, no negatives
      priceBox.setHint(Component.literal(data.buy() > 0
          ? String.format(java.util.Locale.ROOT, "%.2f", data.buy() / 100.0) : "")
          .withStyle(ChatFormatting.DARK_GRAY));
      addRenderableWidget(priceBox);

      addRenderableWidget(Button.builder(Component.translatable("torletra.screen.explorer.editor_set"), b -> {
            String raw = priceBox.getValue().isEmpty() ? "" : priceBox.getValue();
            long v = 0;
            try { if (!raw.isEmpty()) v = Math.round(Double.parseDouble(raw) * 100.0); } catch (NumberFormatException ignored) {}
            if (v <= 0) return; // nothing valid typed -- don't pin to $0
            PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.SET_PRICE,
                BuiltInRegistries.ITEM.getKey(data.item()).toString(), v));
          }).bounds(left + PAD + 182, ey - 1, 50, 18)
          .tooltip(net.minecraft.client.gui.components.Tooltip.create(
              Component.translatable("torletra.screen.explorer.editor.tooltip"))).build());

      // Reset sends 0. The set button never sends 0, so a zero price only ever comes from here.
      addRenderableWidget(Button.builder(Component.translatable("torletra.screen.explorer.editor_reset"), b ->
          PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.SET_PRICE,
              BuiltInRegistries.ITEM.getKey(data.item()).toString(), 0)))
          .bounds(left + PAD + 236, ey - 1, 44, 18).build());
    }
    List<net.minecraft.util.FormattedCharSequence> out = new ArrayList<>();
    // Wrapped to the panel width minus both PAD margins (300 - 20 = 280). This runs in init, so a
    // resize rewraps the text.
    for (String l : data.lines()) out.addAll(font.split(Component.literal(l), W - 20));
    this.wrapped = out;
  }

  /** Step to the previous viewed item; does nothing if there is none. */
  private void back() {
    if (HISTORY.isEmpty()) return;
    // Tells show() not to push the current item. Otherwise stepping back would push it again and
    // Back would bounce between two items.
    goingBack = true;
    net.minecraft.world.item.Item prev = HISTORY.pop();
    pending = prev;
    PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.EXPLORE,
        BuiltInRegistries.ITEM.getKey(prev).toString(), 0));
  }

  @Override
  public void onClose() {
    Screen to = returnTo;
    // Static state is cleared so the next open starts fresh. With no return target,
    // setScreen(null) closes straight back to the game.
    returnTo = null;
    HISTORY.clear();
    minecraft.setScreen(to);
  }

  @Override
  public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    super.renderBackground(g, mouseX, mouseY, partialTick);
    ScreenStyle.drawPanel(g, left, top, W, H);
  }

  // Catalogue values; "—" (not a fabricated number) for anything without a price.
  private static String money(long cents) { return cents > 0 ? ClientShopData.money(cents) : "—"; }

  /** Text input for the price alert target. */
  private EditBox alertBox;
  /** OPS-only text input that sets the current item's price. */
  private EditBox priceBox;

  // Shared layout helpers
  private int partsY() { return top + 44; }
  /** Where the "Used in" gallery starts -- one row below "Made from". */
  private int usedY() { return partsY() + 22 + 12; }
  /** Where the text lines start -- pushed down so it never draws over a "Used in" row. */
  private int linesY() { return usedY() + 12 + 22 * usedRows() + 6; }
  /** Rows the "Used in" icons actually occupy, at most ROWS. */
  private int usedRows() { return Math.min(ROWS, (data.usedIn().size() + perRow() - 1) / perRow()); }

  /** Icons that fit in one row, from the panel width -- so they never run off the right edge. */
  private int perRow() { return (W - PAD * 2 - SLOT) / CELL + 1; }

  private static final int SLOT = 22;

  @Override
  protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    super.renderSafe(g, mouseX, mouseY, partialTick);
    int x = left + PAD, y = top + PAD;
    g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(1.5f, 1.5f, 1f);
    ScreenStyle.renderItem(g, stack, 0, 0); g.pose().popPose();
    g.drawString(font, font.plainSubstrByWidth(ScreenStyle.name(stack), 150), x + 32, y, 0xFFF2E3B8, false);
    // Buy and Sell together.
    g.drawString(font, Component.translatable("torletra.screen.explorer.prices",
        money(data.buy()), money(data.sell())), x + 32, y + 12, 0xFF7EE08A, false);

    // Price history graph with its min/max on hover. Hidden when fewer than two days have a price.
    Object hover = null;
    long[] days = ClientShopData.history(data.item());
    long[] range = ClientShopData.range(days);
    int knownDays = 0;
    if (days != null) for (long d : days) if (d > 0) knownDays++;
    // Needs a positive maximum and at least two priced days. One bar alone would show no shape.
    if (days != null && range != null && range[1] > 0 && knownDays >= 2) {
      final int gw = 90, gh = 22;
      int gx = left + W - PAD - gw, gy = top + PAD;
      g.fill(gx, gy, gx + gw, gy + gh, 0x40000000);
      // Bars are scaled across the history's own range, so you read the shape, not an absolute --
      // the min/max tooltip gives the absolutes.
      double lo = range[0], hi = Math.max(range[1], range[0] + 1);
      // Example: 30 days give 3 px per bar. Bars wider than 2 px lose 1 px on the right to leave a
      // gap.
      float bw = gw / (float) days.length;
      for (int i = 0; i < days.length; i++) {
        if (days[i] <= 0) continue; // a day without a price draws nothing, not a zero-height sliver
        // Height runs from 2 px at the lowest price to 2 + 19 = 21 px at the highest, one below
        // the 22 px box. Because hi is at least lo + 1, a flat history draws all bars at 2 px
        // instead of dividing by zero.
        int bh = 2 + (int) Math.round((gh - 3) * (days[i] - lo) / (hi - lo));
        g.fill(gx + Math.round(i * bw), gy + gh - bh,
            gx + Math.round((i + 1) * bw) - (bw > 2 ? 1 : 0), gy + gh, 0xFF5FB0FF);
      }
      if (mouseX >= gx && mouseX < gx + gw && mouseY >= gy && mouseY < gy + gh)
        hover = Component.translatable("torletra.screen.shop.history", money(range[0]), money(range[1]));
    }

    // "Made from" -- the recipe's ingredients and how many it makes.
    y = partsY();
    Component made = data.parts().isEmpty()
        ? Component.translatable("torletra.screen.explorer.not_made").withStyle(ChatFormatting.GRAY)
        : Component.translatable("torletra.screen.explorer.made_from", data.makes(), data.kind());
    g.drawString(font, made, left + PAD, y - 10, 0xFFA4ACBA, false);
    int x0 = left + PAD, x2 = x0;
    // Cost floats in the band to the RIGHT of the icons, per item made -- so a 2-per recipe reads as
    // half of what the summed ingredients cost, not the whole of it.
    long costEach = 0; boolean priced = true;
    for (ExplorerPayload.Part p : data.parts()) {
      // Leaves the right 70 px for the cost text. itemAt uses the same bound, so clicks land on
      // exactly the icons that are drawn.
      if (x2 + SLOT > left + W - PAD - 70) break;
      boolean hov = mouseX >= x2 && mouseX < x2 + SLOT - 2 && mouseY >= y && mouseY < y + SLOT - 2;
      g.fill(x2, y, x2 + SLOT - 2, y + SLOT - 2, hov ? 0xFF3C4352 : 0xFF262A33);
      // The count is clamped to 1..99 for the icon only. The cost below uses the raw count.
      ItemStack s = new ItemStack(p.item(), Math.max(1, Math.min(99, p.count())));
      ScreenStyle.renderItem(g, s, x2 + 2, y + 2); ScreenStyle.renderDecorations(g, font, s, x2 + 2, y + 2);
      if (hov) hover = p;
      // One unpriced ingredient switches the label to the "some" variant. The sum then covers only
      // the priced parts.
      if (p.buy() > 0) costEach += p.buy() * p.count(); else priced = false;
      x2 += SLOT;
    }
    if (!data.parts().isEmpty()) {
      Component cost = Component.translatable(priced ? "torletra.screen.explorer.parts_cost"
          : "torletra.screen.explorer.parts_cost_some", money(data.makes() > 0 ? costEach / data.makes() : costEach));
      g.drawString(font, cost, left + W - PAD - font.width(cost), y + 6, 0xFFF0C060, false);
    }

    // "Used in (x N)" -- the recipes it goes into, shown as icons.
    y = usedY();
    g.drawString(font, data.usedIn().isEmpty()
        ? Component.translatable("torletra.screen.explorer.not_used")
        : Component.translatable("torletra.screen.explorer.used_in", data.usedIn().size()),
        left + PAD, y, 0xFFA4ACBA, false);
    int per = perRow();
    // At most per * ROWS (24) icons are drawn, while the header still shows the full count.
    for (int i = 0; i < data.usedIn().size() && i < per * ROWS; i++) {
      ExplorerPayload.Part p = data.usedIn().get(i);
      int cx = left + PAD + (i % per) * CELL, cy = y + 11 + (i / per) * CELL;
      boolean hov = mouseX >= cx && mouseX < cx + CELL - 2 && mouseY >= cy && mouseY < cy + CELL - 2;
      g.fill(cx, cy, cx + CELL - 2, cy + CELL - 2, hov ? 0xFF3C4352 : 0xFF262A33);
      ScreenStyle.renderItem(g, new ItemStack(p.item()), cx + 2, cy + 2);
      if (hov) hover = p;
    }

    // Lines fill what remains between here and the bottom button rows, then scroll.
    int ly = linesY();
    boolean hasEditor = priceBox != null;
    // Lines stop above the alert row (52 px from the bottom), or above the editor row (74) when it
    // exists. There is always at least one line.
    int maxLines = Math.max(1, ((top + H - (hasEditor ? 74 : 52)) - ly) / 10);
    // Ops-only price editor label, then the price-alert label.
    if (hasEditor) g.drawString(font, Component.translatable("torletra.screen.explorer.editor"),
        left + PAD, top + H - 64, 0xFFF0C060, false);
    g.drawString(font, Component.translatable("torletra.screen.explorer.alert"),
        left + PAD, top + H - 42, 0xFFA4ACBA, false);
    // Scroll is bounded here, not in the wheel handler, because maxLines is only known during
    // render.
    scroll = Math.max(0, Math.min(scroll, Math.max(0, wrapped.size() - maxLines)));
    for (int i = 0; i < maxLines && scroll + i < wrapped.size(); i++)
      g.drawString(font, wrapped.get(scroll + i), left + PAD, ly + i * 10, 0xFFE4E7EE, false);
    if (wrapped.size() > maxLines) {
      String more = (scroll + maxLines < wrapped.size() ? "▼ " : "") + (scroll > 0 ? "▲" : "");
      g.drawString(font, more, left + W - PAD - font.width(more), ly - 10, 0xFFA4ACBA, false);
    }
    // Tooltips last, over the top.
    if (hover instanceof Component hc) {
      g.renderTooltip(font, hc, mouseX, mouseY);
    } else if (hover instanceof ExplorerPayload.Part hp) {
      List<Component> tip = new ArrayList<>();
      ItemStack s = new ItemStack(hp.item());
      tip.add(s.getHoverName());
      if (hp.count() > 0) tip.add(Component.translatable("torletra.screen.explorer.needs", hp.count()).withStyle(ChatFormatting.GRAY));
      tip.add(Component.translatable("torletra.screen.explorer.prices", money(hp.buy()), money(hp.sell())).withStyle(ChatFormatting.GOLD));
      tip.add(Component.translatable("torletra.screen.explorer.click_open").withStyle(ChatFormatting.DARK_GRAY));
      g.renderComponentTooltip(font, tip, mouseX, mouseY);
    } else if (mouseX >= left + PAD && mouseX < left + PAD + 24 && mouseY >= top + PAD && mouseY < top + PAD + 24) {
      g.renderComponentTooltip(font, ScreenStyle.tooltip(minecraft, stack), mouseX, mouseY);
    }
  }

  /** The ingredient or "Used in" item under the cursor, or null. */
  private net.minecraft.world.item.Item itemAt(double mx, double my) {
    int y = partsY(), x0 = left + PAD, x2 = x0;
    for (ExplorerPayload.Part p : data.parts()) {
      if (x2 + SLOT > left + W - PAD - 70) break;
      if (mx >= x2 && mx < x2 + SLOT - 2 && my >= y && my < y + SLOT - 2) return p.item();
      x2 += SLOT;
    }
    y = usedY(); int per = perRow();
    for (int i = 0; i < data.usedIn().size() && i < per * ROWS; i++) {
      int cx = left + PAD + (i % per) * CELL, cy = y + 11 + (i / per) * CELL;
      if (mx >= cx && mx < cx + CELL - 2 && my >= cy && my < cy + CELL - 2) return data.usedIn().get(i).item();
    }
    return null;
  }

  /** Click an item to explore it; the mouse-back button goes back. */
  @Override
  protected boolean clickedSafe(double mx, double my, int button) {
    net.minecraft.world.item.Item it = itemAt(mx, my);
    // The icon check runs before the button check, so any mouse button on an icon opens it. The
    // current item is ignored, so it never pushes itself onto the history.
    if (it != null && it != data.item()) { request(it, this); return true; }
    if (button == 3) { back(); return true; } // mouse4 = the mouse's "back" side button
    return super.clickedSafe(mx, my, button);
  }

  @Override
  protected boolean scrolledSafe(double mx, double my, double sx, double sy) {
    // Wheel up (sy > 0) moves toward the top. The bound is applied in render.
    if (sy != 0) { scroll += sy > 0 ? -1 : 1; return true; }
    return super.scrolledSafe(mx, my, sx, sy);
  }

  @Override
  public boolean keyPressed(int key, int scan, int mods) {
    // While typing in a text box, only Escape is special -- otherwise typed keys (and
    // Backspace below) would navigate away from the item.
    if (getFocused() instanceof EditBox eb && eb.isFocused() && key != 256)
      return super.keyPressed(key, scan, mods);
    if (key == 259) { back(); return true; } // Backspace = go back
    if (key == 82) { // R = explore the item under the cursor
      net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
      // keyPressed gets no mouse position, so raw window pixels are scaled to GUI units. For
      // example, x 960 in a 1920-wide window with a GUI width of 480 gives 240.
      double mx = mc.mouseHandler.xpos() * width / mc.getWindow().getScreenWidth();
      double my = mc.mouseHandler.ypos() * height / mc.getWindow().getScreenHeight();
      net.minecraft.world.item.Item it = itemAt(mx, my);
      if (it != null) { request(it, this); return true; }
    }
    // Escape falls through to the default handling, which closes the explorer.
    return super.keyPressed(key, scan, mods);
  }

  @Override
  public boolean isPauseScreen() { return false; }
}
