/*
 * Shows the server's shop catalogue in a paged grid of 12 by 5 cells, in one of two modes: buying
 * from the catalogue or selling items the player carries. The constructor turns the catalogue
 * entries into Listing records indexed by key. refilter rebuilds the visible Cell list from the
 * search text, category tab, mod, extra filter and sort, and it runs after each of those changes
 * and every few ticks in sell mode. Clicks, keys and the mouse wheel are checked first against the
 * amount steppers, then the tabs, then the item cells, and act then picks the payload to send to
 * the server. Some sell paths first open one or two confirmation screens that return here, and the
 * static tab, lastSaleMs and AMOUNTS fields carry over from one instance of the screen to the
 * next.
 */
package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.ClientConfig;
import net.torletra.client.ClientShopData;
import net.torletra.client.ClientWalletData;
import net.torletra.client.ShopPrefs;
import net.torletra.client.ShoppingList;
import net.torletra.component.OwnerData;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.PurchasePayload;
import net.torletra.network.payload.SellPayload;
import net.torletra.network.payload.ShopCatalogPayload;
import net.torletra.valuation.EnchantedBooks;
import net.torletra.valuation.ItemClass;
import net.torletra.wallet.BankService;
import net.torletra.wallet.StackValue;
import org.lwjgl.glfw.GLFW;

/**
 * init lays out every widget again on each call, including calls from rebuildWidgets. State that
 * must survive a rebuild therefore lives in fields (search, qtyText, mode, page, sel), and init
 * copies it back into the new widgets.
 */
public class ShopScreen extends SafeScreen {
    /**
     * BUY lists every catalogue listing with a positive buy price. SELL lists only the keys found
     * in the player's inventory that have a positive sell price.
     */
    private enum Mode {BUY, SELL}

    /**
     * The sort button cycles through these in ordinal order and wraps from MOD back to NAME.
     */
    private enum Sort {NAME, PRICE_ASC, PRICE_DESC, MOD}

    /**
     * Only the buy branch of refilter applies this. The filter button cycles through the values in
     * ordinal order, and in sell mode the chosen value is kept but ignored.
     */
    private enum Filter {ALL, DEALS, FAVORITES, RECENT, CHANGED}

    /**
     * Category tabs above the grid, each covering a set of item classes.
     */
    private enum Tab {
        /**
         * ALL has no classes of its own, because has() accepts every category for it before
         * looking at the set.
         */
        ALL(Items.COMPASS),
        BLOCKS(Items.BRICKS, ItemClass.BUILDING_BLOCK, ItemClass.DECORATION, ItemClass.LIGHT),
        TOOLS(Items.IRON_PICKAXE, ItemClass.TOOL),
        COMBAT(Items.IRON_SWORD, ItemClass.WEAPON, ItemClass.RANGED_WEAPON, ItemClass.ARMOR, ItemClass.SHIELD, ItemClass.AMMO),
        FOOD(Items.BREAD, ItemClass.FOOD, ItemClass.CONSUMABLE),
        MATERIALS(Items.IRON_INGOT, ItemClass.MATERIAL, ItemClass.DYE, ItemClass.CURRENCY),
        TECH(Items.REDSTONE, ItemClass.MACHINE, ItemClass.POWERED_ITEM, ItemClass.REDSTONE, ItemClass.STORAGE, ItemClass.VEHICLE),
        RARE(Items.NETHER_STAR, ItemClass.ACCESSORY, ItemClass.COLLECTIBLE, ItemClass.KEY_ITEM, ItemClass.SPAWN_EGG),
        MISC(Items.BUNDLE, ItemClass.MISC);
        final ItemStack icon;
        /**
         * The item classes this tab accepts, filled once from the constructor arguments.
         */
        final EnumSet<ItemClass> classes = EnumSet.noneOf(ItemClass.class);
        Tab(Item icon, ItemClass... cls) {
            this.icon = new ItemStack(icon);
            classes.addAll(List.of(cls));
        }
        /**
         * Maps a listing's category number to an ItemClass by ordinal. A negative or too-large
         * number counts as MISC, so category 999 would show only under ALL and MISC.
         */
        boolean has(int ordinal) {
            if (this == ALL) return true;
            ItemClass[] all = ItemClass.values();
            return classes.contains(ordinal >= 0 && ordinal < all.length ? all[ordinal] : ItemClass.MISC);
        }
    }
    /**
     * PER_PAGE is 60, so page p shows the filtered indices p*60 through p*60+59.
     */
    private static final int COLS = 12, ROWS = 5, PER_PAGE = COLS * ROWS;
    /**
     * CELL and CELL_H are the column and row pitch in pixels, and each cell is drawn 2 pixels
     * smaller than its pitch. The stepper strip (STEP_H high, plus a 1 pixel gap) sits at the
     * bottom of the cell, so its top is cellY + 35 - 2 - 9 - 1 = cellY + 23.
     */
    private static final int CELL = 26, CELL_H = 35, STEP_H = 9;
    private static final float ITEM_SCALE = 0.75f;
    /**
     * GRID_TOP is the grid's offset from the panel top. The panel is PANEL_W by PANEL_H, and the
     * tab band of TAB_H sits above it.
     */
    private static final int PAD = 12, GRID_TOP = 46, PANEL_W = 336, PANEL_H = 255;
    private static final int TAB_W = 24, TAB_H = 20;
    /**
     * Static, so the chosen category survives closing and reopening the shop. Only clearFilters, a
     * tab click and Ctrl+Tab change it.
     */
    private static Tab tab = Tab.ALL;
    /**
     * Time of the last sale request. It is static so a new instance still shows Undo within the 30
     * second window, and 0 hides the button.
     */
    private static long lastSaleMs;
    private static final long UNDO_SHOWN_MS = 30_000L;
    /**
     * Recreated on every init. junkButton stays null in buy mode, which is what tick checks.
     */
    private Button undoButton, listButton, junkButton;

    /**
     * One catalogue row. name and modName are stored lower-cased for search and sorting. market
     * and changed are percentages shown in the tooltip, and sellNote is a bit field read by the
     * cell drawing and the tooltip.
     */
    private record Listing(Item item, long buy, long sell, boolean deal, ItemStack display,
                           String name, String id, String namespace, String modName, String variant,
                           int market, int category, long parts, int changed, int sellNote) {
        String key() {
            return variant.isEmpty() ? id : variant.startsWith("@") ? id + variant : variant;
        }
    }
    /**
     * Listing key of a stack: enchanted-book variant, item variant, or the plain item id.
     */
    private String keyOf(ItemStack s) {
        // An enchanted-book variant takes priority over everything else.
        String v = EnchantedBooks.variantOf(s);
        if (!v.isEmpty()) return v;
        String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        String k = net.torletra.valuation.Variants.keyOf(s);
        // The item-variant key is used only when the catalogue has a listing under it; otherwise
        // the stack falls back to the plain listing for its item.
        if (!k.isEmpty() && byKey.containsKey(id + "@" + k)) return id + "@" + k;
        return id;
    }

    /**
     * A listing plus per-inventory figures for sell mode: have is the carried count, guarded the
     * custom-named units that are not own stall stock, total the summed sell value, special the
     * enchanted, damaged or filled units, and owned the own stall stock. Buy mode uses the
     * three-argument form, which leaves total, special and owned at zero.
     */
    private record Cell(Listing listing, int have, int guarded, long total, int special, int owned) {
        Cell(Listing listing, int have, int guarded) {
            this(listing, have, guarded, 0, 0, 0);
        }
    }

    /**
     * A stack counts as valuable when it has a custom name. Any exception counts as not valuable.
     */
    private static boolean valuable(ItemStack s) {
        try { return s.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME); } catch (Throwable t) { return false; }
    }

    /**
     * A stack is special if it is enchanted, more damaged than a fresh stack of the same item, or
     * holding contents. Any exception counts as not special.
     */
    private static boolean special(ItemStack s) {
        try {
            return s.isEnchanted()
                || (s.isDamageableItem() && s.getDamageValue() > new ItemStack(s.getItem()).getDamageValue())
                || hasContents(s);
        } catch (Throwable t) { return false; }
    }

    /**
     * Needs a loaded level for registry access, and returns false without one.
     */
    private static boolean hasContents(ItemStack s) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && !StackValue.contents(s, mc.level.registryAccess()).isEmpty();
    }
    // Shopping list button label with the current item count.
    private Component listLabel() {
        return Component.translatable("torletra.screen.shop.list", ShoppingList.size());
    }

    /**
     * The configured volume is a percentage: 50 plays at 0.5, and 0 or less plays nothing. If the
     * config cannot be read, it falls back to 100.
     */
    private void click(float pitch) {
        int vol;
        try { vol = ClientConfig.SHOP_SOUNDS.get(); } catch (Throwable t) { vol = 100; }
        if (vol <= 0) return;
        minecraft.getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, vol / 100f));
    }

    private static String money(long cents) { return ClientShopData.money(cents); }

    /**
     * all keeps the listings in catalogue order. byKey maps each key() to its listing, so a later
     * duplicate key replaces the earlier one in the map while both stay in all.
     */
    private final List<Listing> all = new ArrayList<>();
    private final java.util.Map<String, Listing> byKey = new java.util.HashMap<>();
    /**
     * The namespaces, sorted by display name. modIndex points into this list, and -1 means every
     * mod.
     */
    private final List<String> mods = new ArrayList<>();
    /**
     * Maps each namespace to its display name, resolved only once per namespace.
     */
    private final java.util.Map<String, String> modNames = new java.util.LinkedHashMap<>();
    /**
     * The cells currently visible after refilter, in display order. sel is an index into this
     * whole list, not into the page.
     */
    private List<Cell> filtered = List.of();
    private Mode mode = Mode.BUY;
    private Filter filter = Filter.ALL;
    private EditBox qtyBox;
    /**
     * Kept apart from qtyBox so a typed quantity survives init rebuilding the widgets.
     */
    private String qtyText = "";
    private int modIndex = -1;
    private Sort sort = Sort.NAME;
    private int page;
    private String search = "";
    /**
     * tick refreshes sell mode when refreshTicks reaches 5. Setting it to 3 after a sale makes the
     * refresh happen on the second following tick. sel of -1 means nothing is selected.
     */
    private int refreshTicks, sel = -1;
    /**
     * True while the arrow keys drive the selection. Hover is then ignored until the mouse really
     * moves.
     */
    private boolean keyboard;
    /**
     * Stays at -1 until the first render, so that render only records the position.
     */
    private int lastMouseX = -1, lastMouseY = -1;
    /**
     * -1 marks the junk tooltip as not built for this layout. tick rebuilds it whenever junkValue
     * differs from this value.
     */
    private long junkTotal = -1;
    private int left, top;
    private EditBox searchBox;
    private Button modButton, sortButton, modeButton, dealsButton, prevButton, nextButton;
    /**
     * The number of carried sellable keys that the last sell-mode refilter hid because of the tab,
     * mod or search.
     */
    private int hiddenSell;

    public ShopScreen(List<ShopCatalogPayload.Entry> entries) {
        super(Component.translatable("torletra.screen.shop.title"));
        // Without a loaded level this is null, and enchanted-book entries are then skipped.
        net.minecraft.core.RegistryAccess access = Minecraft.getInstance().level == null ? null
            : Minecraft.getInstance().level.registryAccess();
        for (ShopCatalogPayload.Entry e : entries) {
            String variant = e.variant() == null ? "" : e.variant();
            ItemStack stack = new ItemStack(e.item());
            String ns = BuiltInRegistries.ITEM.getKey(e.item()).getNamespace();
            String id = BuiltInRegistries.ITEM.getKey(e.item()).toString();
            // An "@" variant needs the stack sent with the entry; entries without one are dropped.
            if (variant.startsWith("@")) {
                if (e.stack() == null || e.stack().isEmpty()) continue;
                stack = e.stack().copy();
            } else if (!variant.isEmpty()) {
                if (access == null) continue;
                stack = EnchantedBooks.stack(access, variant);
                if (stack.isEmpty()) continue;
                id = variant.substring(0, variant.lastIndexOf('#'));
                ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : ns;
            }
            // computeIfAbsent resolves each namespace's display name only once.
            String modName = modNames.computeIfAbsent(ns, ShopScreen::displayNameOf);
            String name = ScreenStyle.name(stack);
            // Stored enchantment names and levels are added to the name so search can find them.
            // If that fails, the plain name is kept.
            if (!variant.isEmpty()) {
                try {
                    net.minecraft.world.item.enchantment.ItemEnchantments stored =
                        stack.get(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS);
                    if (stored != null) for (var en : stored.entrySet()) name += " "
                        + net.minecraft.world.item.enchantment.Enchantment
                            .getFullname(en.getKey(), en.getIntValue()).getString();
                } catch (Throwable ignored) {}
            }
            Listing l = new Listing(e.item(), e.buy(), e.sell(), e.deal(), stack,
                name.toLowerCase(Locale.ROOT), id, ns, modName.toLowerCase(Locale.ROOT),
                variant, e.market(), e.category(), e.parts(), e.changed(), e.sellNote());
            all.add(l);
            byKey.put(l.key(), l);
        }
        // The mod list is sorted by lower-cased display name, which is also the order cycleMod
        // steps through.
        mods.addAll(modNames.keySet());
        mods.sort(Comparator.comparing(k -> modNames.get(k).toLowerCase(Locale.ROOT)));
        // A search queued before the screen opened.
        String pending = net.torletra.client.ShopSearch.takePending();
        if (pending != null) search = pending;
        // filtered is ready before init, and updatePaging returns early because no buttons exist
        // yet.
        refilter();
    }

    /**
     * Falls back to the namespace itself when no loaded mod has that id.
     */
    private static String displayNameOf(String namespace) {
        return net.neoforged.fml.ModList.get().getModContainerById(namespace)
            .map(c -> c.getModInfo().getDisplayName())
            .orElse(namespace);
    }

    /**
     * The unit price for the current mode, used by sorting and by the cell price label.
     */
    private long price(Listing l) { return mode == Mode.BUY ? l.buy : l.sell; }

    /**
     * Runs on open and again on each rebuildWidgets call from the mode button, so the footer and
     * the title row follow the mode.
     */
    @Override
    protected void init() {
        fit(PANEL_W, PANEL_H + TAB_H);
        left = (width - PANEL_W) / 2;
        // Centered with the tab band included.
        top = (height - PANEL_H + TAB_H) / 2;
        int y = top + PAD + 10;
        int x = left + PAD;
        searchBox = new EditBox(font, x, y, 90, 18, Component.translatable("torletra.screen.shop.search"));
        searchBox.setMaxLength(128);
        searchBox.setTooltip(Tooltip.create(Component.translatable("torletra.screen.shop.search.tooltip")));
        searchBox.setHint(Component.translatable("torletra.screen.shop.search").withStyle(ChatFormatting.DARK_GRAY));
        searchBox.setValue(search);
        // Each keystroke goes back to the first page and drops the selection before refiltering.
        searchBox.setResponder(s -> { search = s; page = 0; sel = -1; refilter(); });
        addRenderableWidget(searchBox);
        // Shift-click cycles through the mods backwards.
        modButton = addRenderableWidget(Button.builder(modLabel(), b -> cycleMod(hasShiftDown() ? -1 : 1))
            .bounds(x + 94, y, 90, 18).build());
        sortButton = addRenderableWidget(Button.builder(sortLabel(), b -> {
            // Steps to the next sort and refilters right away.
            sort = Sort.values()[(sort.ordinal() + 1) % Sort.values().length];
            refilter();
            sortButton.setMessage(sortLabel());
        }).bounds(x + 188, y, 54, 18).build());
        dealsButton = addRenderableWidget(Button.builder(dealsLabel(), b -> {
            // A new filter also resets the page, because the result count can change.
            filter = Filter.values()[(filter.ordinal() + 1) % Filter.values().length];
            page = 0;
            refilter();
            dealsButton.setMessage(dealsLabel());
        }).bounds(x + 246, y, 30, 18)
            .tooltip(Tooltip.create(Component.translatable("torletra.screen.shop.filter.tooltip"))).build());
        qtyBox = new EditBox(font, x + 280, y, 32, 18, Component.translatable("torletra.screen.shop.qty"));
        qtyBox.setMaxLength(4);
        // At most four digits, so typedQty never exceeds 9999.
        qtyBox.setFilter(t -> t.matches("\\d{0,4}"));
        qtyBox.setValue(qtyText);
        qtyBox.setHint(Component.translatable("torletra.screen.shop.qty").withStyle(ChatFormatting.DARK_GRAY));
        qtyBox.setResponder(t -> qtyText = t);
        qtyBox.setTooltip(Tooltip.create(Component.translatable("torletra.screen.shop.qty.tooltip")));
        addRenderableWidget(qtyBox);
        // One row for the whole footer.
        int footerY = top + PANEL_H - PAD - 14;
        prevButton = addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1))
            .bounds(x, footerY, 20, 20).build());
        // Asks the server for a bank refresh; nothing changes on screen here.
        addRenderableWidget(Button.builder(
            Component.translatable("torletra.screen.shop.bank"),
            b -> PacketDistributor.sendToServer(BankActionPayload.of(BankActionPayload.Action.REFRESH)))
            .bounds(x + 24, footerY, 44, 20).build());
        // Reset so tick skips the junk logic in buy mode, where no junk button is made.
        junkButton = null;
        // Switching to sell clears the search, tab and mod. rebuildWidgets then reruns init to
        // swap the footer buttons, the title and the shopping list button.
        modeButton = addRenderableWidget(Button.builder(modeLabel(), b -> {
            mode = mode == Mode.BUY ? Mode.SELL : Mode.BUY;
            if (mode == Mode.SELL) clearFilters();
            page = 0;
            refilter();
            rebuildWidgets();
        }).bounds(x + 72, footerY, 70, 20).build());
        if (mode == Mode.BUY) {
            addRenderableWidget(Button.builder(Component.translatable("torletra.screen.shop.stalls"),
                    b -> PacketDistributor.sendToServer(BankActionPayload.of(BankActionPayload.Action.OPEN_STALLS)))
                .bounds(x + 146, footerY, 56, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.shop.stalls.tooltip"))).build());
        } else {
            junkButton = addRenderableWidget(Button.builder(Component.translatable("torletra.screen.shop.sell_junk"), b -> {
                click(1.0f);
                PacketDistributor.sendToServer(BankActionPayload.of(BankActionPayload.Action.SELL_JUNK));
                // Records the sale time so Undo appears, and sets refreshTicks so the list reloads
                // soon.
                lastSaleMs = net.minecraft.Util.getMillis();
                refreshTicks = 3;
            }).bounds(x + 146, footerY, 56, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.shop.sell_junk.tooltip"))).build());
            // Greyed out when there is no junk. tick keeps this up to date afterwards.
            junkButton.active = ClientShopData.anyJunk();
            addRenderableWidget(Button.builder(Component.translatable("torletra.screen.shop.sell_all_button"), b -> {
                click(1.0f);
                openSellAll();
            }).bounds(x + 204, footerY, 54, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.shop.sell_all_button.tooltip"))).build());
        }
        // Undo sits in the title row, right after the title.
        Component title = Component.translatable(mode == Mode.BUY ? "torletra.screen.shop.title"
            : "torletra.screen.shop.title_sell");
        // Clearing lastSaleMs hides the button on the next tick.
        undoButton = addRenderableWidget(Button.builder(Component.translatable("torletra.screen.shop.undo"), b -> {
            click(0.8f);
            PacketDistributor.sendToServer(BankActionPayload.of(BankActionPayload.Action.UNDO_SALE));
            lastSaleMs = 0;
            refreshTicks = 3;
        }).bounds(left + PAD + font.width(title) + 8, top + 4, 50, 14)
            .tooltip(Tooltip.create(Component.translatable("torletra.screen.shop.undo.tooltip"))).build());
        // Undo shows only within 30 seconds of a recorded sale.
        undoButton.visible = undoVisible();
        // The shopping list button follows Undo in the title row.
        listButton = addRenderableWidget(Button.builder(listLabel(), b -> minecraft.setScreen(new ShoppingListScreen(this)))
            .bounds(left + PAD + font.width(title) + 62, top + 4, 62, 14)
            .tooltip(Tooltip.create(Component.translatable("torletra.screen.shop.list.tooltip"))).build());
        // The button is still created in sell mode but stays hidden there.
        listButton.visible = mode == Mode.BUY;
        nextButton = addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1))
            .bounds(left + PANEL_W - PAD - 20, footerY, 20, 20).build());
        // Forces the junk tooltip to be rebuilt on the next tick for the new button.
        junkTotal = -1;
        // Clamps the page and sets the arrow buttons now that they exist.
        updatePaging();
        setInitialFocus(searchBox);
        ShopPrefs.tip(mode == Mode.BUY ? "shop_buy" : "shop_sell");
    }

    private Component modeLabel() {
        return Component.translatable(mode == Mode.BUY ? "torletra.screen.shop.mode_buy"
            : "torletra.screen.shop.mode_sell").withStyle(mode == Mode.BUY ? ChatFormatting.GREEN : ChatFormatting.GOLD);
    }
    // Filter button label: a colored glyph per filter, text for "all".
    private Component dealsLabel() {
        return switch (filter) {
            case ALL -> Component.translatable("torletra.screen.shop.filter.all").withStyle(ChatFormatting.GRAY);
            case DEALS -> Component.literal("\u2605").withStyle(ChatFormatting.GOLD);
            case FAVORITES -> Component.literal("\u2665").withStyle(ChatFormatting.LIGHT_PURPLE);
            case RECENT -> Component.literal("\u27F2").withStyle(ChatFormatting.AQUA);
            case CHANGED -> Component.literal("\u0394").withStyle(ChatFormatting.YELLOW);
        };
    }

    /**
     * An empty or unparsable box gives 0, and 0 means no typed quantity, so the actions fall back
     * to their button and modifier rules.
     */
    private int typedQty() {
        try { return qtyText.isEmpty() ? 0 : Math.max(0, Integer.parseInt(qtyText)); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * -1 shows the "all mods" text; otherwise the display name is cut to 100 pixels.
     */
    private Component modLabel() {
        if (modIndex < 0) return Component.translatable("torletra.screen.shop.all_mods");
        // Readable: the display name, never the namespace slug.
        return Component.literal(font.plainSubstrByWidth(modNames.get(mods.get(modIndex)), 100));
    }

    /**
     * The key comes from the enum name, so PRICE_ASC uses "...sort.price_asc".
     */
    private Component sortLabel() {
        return Component.translatable("torletra.screen.shop.sort." + sort.name().toLowerCase(Locale.ROOT));
    }
    /**
     * Clears the search, tab and mod filters.
     */
    private void clearFilters() {
        search = "";
        // The null checks let this run even when the widgets have not been created.
        if (searchBox != null) searchBox.setValue("");
        // The extra filter and the sort order are left as they are.
        tab = Tab.ALL;
        modIndex = -1;
        if (modButton != null) modButton.setMessage(modLabel());
    }

    /**
     * Positions -1 to size-1 are shifted to 0 to n-1, stepped, and wrapped with floorMod. With 3
     * mods, n is 4: going back from -1 gives floorMod(-1,4) - 1 = 2, the last mod, and going
     * forward from 2 gives floorMod(4,4) - 1 = -1, all mods.
     */
    private void cycleMod(int delta) {
        int n = mods.size() + 1;
        modIndex = Math.floorMod(modIndex + 1 + delta, n) - 1;
        page = 0;
        refilter();
        modButton.setMessage(modLabel());
    }

    private void turn(int delta) {
        // The page is clamped, so turning past either end does nothing.
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
        // Selection follows the page, so typed actions affect what is shown.
        if (sel >= 0) sel = Math.min(filtered.size() - 1, page * PER_PAGE + sel % PER_PAGE);
        updatePaging();
    }
    // Cursor math shared by the arrow keys and Enter.
    private void move(int delta) {
        if (filtered.isEmpty()) return;
        keyboard = true;
        // The first move lands on the first cell of the current page whatever the delta, so
        // Enter's move(0) simply selects.
        if (sel < 0) sel = Math.min(filtered.size() - 1, page * PER_PAGE);
        else sel = Math.max(0, Math.min(filtered.size() - 1, sel + delta));
        // The page follows the cursor, so moving onto index 60 shows page 1.
        page = sel / PER_PAGE;
        updatePaging();
    }

    /**
     * Ceiling division with a minimum of 1: 61 cells give 2 pages, and 0 cells give 1.
     */
    private int pageCount() { return Math.max(1, (filtered.size() + PER_PAGE - 1) / PER_PAGE); }

    private void updatePaging() {
        // Returns before init has made the buttons, for example during the constructor's refilter.
        if (prevButton == null) return;
        page = Math.min(page, pageCount() - 1);
        prevButton.active = page > 0;
        nextButton.active = page < pageCount() - 1;
    }

    /**
     * True only within UNDO_SHOWN_MS of a recorded sale; 0 means none.
     */
    private boolean undoVisible() {
        return lastSaleMs > 0 && net.minecraft.Util.getMillis() - lastSaleMs < UNDO_SHOWN_MS;
    }

    @Override
    public void tick() {
        super.tick();
        if (undoButton != null) undoButton.visible = undoVisible();
        if (junkButton != null) {
            // Active only in sell mode and while any junk is carried.
            junkButton.active = mode == Mode.SELL && ClientShopData.anyJunk();
            // The tooltip is rebuilt only when the estimate changes.
            long total = junkValue();
            if (total != junkTotal) {
                junkTotal = total;
                Component tip = Component.translatable("torletra.screen.shop.sell_junk.tooltip");
                if (total > 0)
                    tip = tip.copy().append("\n").append(Component.translatable(
                        "torletra.screen.shop.sell_junk.total", money(total)).withStyle(ChatFormatting.GOLD));
                junkButton.setTooltip(Tooltip.create(tip));
            }
        }
        // Sell mode rebuilds the list from the inventory every few ticks.
        if (mode == Mode.SELL && ++refreshTicks >= 5) {
            refreshTicks = 0;
            refilter();
        }
    }
    /** What one "sell junk" click would do, so the button can say so up front. */
    private long junkValue() {
        if (minecraft == null || minecraft.player == null) return 0L;
        var inv = minecraft.player.getInventory();
        java.util.List<ItemStack> stacks = new java.util.ArrayList<>(inv.items);
        stacks.addAll(inv.offhand);
        long total = 0;
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            // Unlike sellableInventory, every stack with an owner component is skipped, and so are
            // custom-named, non-junk and locked stacks.
            if (s.has(net.torletra.registry.ModDataComponents.OWNER.get())) continue;
            if (valuable(s)) continue;
            if (!ClientShopData.junk(s.getItem()) || ClientShopData.locked(s.getItem())) continue;
            Listing l = byKey.get(keyOf(s));
            // Uses the plain unit sell price times the count, not the per-stack value that
            // sellableInventory sums.
            if (l != null && l.sell > 0) total += net.torletra.util.Money.times(l.sell, s.getCount());
        }
        return total;
    }
    // Per-key sell value of the carried stacks, filled by sellableInventory().
    private final java.util.Map<String, Long> totals = new java.util.HashMap<>();
    /**
     * Sellable carried items as key -> {count, custom-named, special, own stall stock}.
     */
    private java.util.Map<String, int[]> sellableInventory() {
        // Keeps inventory order, which refilter then replaces by sorting.
        java.util.Map<String, int[]> counts = new java.util.LinkedHashMap<>();
        // Cleared on every call, so totals always matches the counts this call returns. refilter
        // and openSellAll both read it right after calling.
        totals.clear();
        if (minecraft == null || minecraft.player == null) return counts;
        var inv = minecraft.player.getInventory();
        List<ItemStack> stacks = new ArrayList<>(inv.items);
        stacks.addAll(inv.offhand);
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            OwnerData own = s.get(net.torletra.registry.ModDataComponents.OWNER.get());
            boolean mine = own != null && own.isOwner(minecraft.player.getUUID());
            // Stacks owned by another player are never offered for sale.
            if (own != null && !mine) continue;
            String key = keyOf(s);
            Listing l = byKey.get(key);
            if (l == null || l.sell <= 0) continue;
            // The array holds count, custom-named, special and own stall stock, in that order.
            int[] c = counts.computeIfAbsent(key, k -> new int[4]);
            c[0] += s.getCount();
            // Own stall stock goes to slot 3 and never to slot 1, even when it is named, so
            // guarded and owned do not overlap; special may overlap with both.
            if (mine) c[3] += s.getCount();
            else if (valuable(s)) c[1] += s.getCount();
            if (special(s)) c[2] += s.getCount();
            // Per-stack value from ClientShopData, summed per key.
            long one = ClientShopData.stackSellValue(s, l.sell);
            // Only positive values are stored, and refilter falls back to sell times count for
            // keys without an entry.
            if (one > 0) totals.merge(key, net.torletra.util.Money.times(one, s.getCount()), Long::sum);
        }
        return counts;
    }

    private boolean matches(Listing l, net.torletra.client.ShopSearch.Query q, String onlyMod) {
        // The mod filter compares namespaces exactly before the search query is tried.
        if (onlyMod != null && !l.namespace.equals(onlyMod)) return false;
        return q.matches(new net.torletra.client.ShopSearch.Target(
            l.display, l.name, l.id, l.namespace, l.modName));
    }

    private void refilter() {
        // The query is parsed from the trimmed search text on each refilter.
        var query = net.torletra.client.ShopSearch.parse(search.trim());
        String onlyMod = modIndex >= 0 ? mods.get(modIndex) : null;
        List<Cell> out = new ArrayList<>();
        if (mode == Mode.BUY) {
            for (Listing l : all) {
                // Unpriced listings and listings outside the tab never appear in buy mode.
                if (l.buy <= 0 || !tab.has(l.category)) continue;
                if (!matches(l, query, onlyMod)) continue;
                boolean keep = switch (filter) {
                    case ALL -> true;
                    case DEALS -> l.deal;
                    // Favorites and recents are tracked per item, so every variant of an item
                    // shares them.
                    case FAVORITES -> ShopPrefs.isFavorite(l.item);
                    case RECENT -> ShopPrefs.recentIndex(l.item) >= 0;
                    case CHANGED -> l.changed != 0;
                };
                if (keep) out.add(new Cell(l, 0, 0));
            }
        } else {
            // Counted only in sell mode; renderSafe and the hidden-line click read it only in sell
            // mode too.
            hiddenSell = 0;
            for (var e : sellableInventory().entrySet()) {
                Listing l = byKey.get(e.getKey());
                // Every carried key hidden by the tab or search adds one to the count shown below
                // the grid.
                if (!tab.has(l.category) || !matches(l, query, onlyMod)) { hiddenSell++; continue; }
                out.add(new Cell(l, e.getValue()[0], e.getValue()[1],
                    totals.getOrDefault(e.getKey(), net.torletra.util.Money.times(l.sell, e.getValue()[0])),
                    e.getValue()[2], e.getValue()[3]));
            }
        }
        // Name order is also the tie-break for every other sort.
        Comparator<Cell> byName = Comparator.comparing(c -> c.listing.name);
        Comparator<Cell> cmp = switch (sort) {
            case NAME -> byName;
            case PRICE_ASC -> Comparator.<Cell>comparingLong(c -> price(c.listing)).thenComparing(byName);
            // Descending order comes from negating the price.
            case PRICE_DESC -> Comparator.<Cell>comparingLong(c -> -price(c.listing)).thenComparing(byName);
            case MOD -> Comparator.<Cell, String>comparing(c -> c.listing.modName).thenComparing(byName);
        };
        out.sort(cmp);
        String plain = search.trim().toLowerCase(Locale.ROOT);
        // The relevance sort runs only when the search is plain words (letters, digits, spaces,
        // underscores or apostrophes). It is stable, so equal relevance keeps the order from the
        // chosen sort.
        if (!plain.isEmpty() && plain.chars().allMatch(ch -> Character.isLetterOrDigit(ch) || ch == ' ' || ch == '_' || ch == '\''))
            out.sort(Comparator.comparingInt(c -> relevance(c.listing, plain)));
        // The recent filter always orders by recency last, replacing the other orders.
        if (mode == Mode.BUY && filter == Filter.RECENT)
            out.sort(Comparator.comparingInt(c -> ShopPrefs.recentIndex(c.listing.item)));
        filtered = out;
        // Keeps the selection inside the new list; an empty list gives -1.
        if (sel >= filtered.size()) sel = filtered.size() - 1;
        updatePaging();
    }
    // Best first; identical quality falls back to the vanilla < modded tie-break.
    private static int relevance(Listing l, String q) {
        String name = l.name.toLowerCase(Locale.ROOT);
        // The id without its namespace, for example "iron_ingot".
        String path = l.id.contains(":") ? l.id.substring(l.id.indexOf(':') + 1) : l.id;
        // Rank 0 is an exact name, or a path equal to the query with spaces made underscores
        // ("iron ingot" matches "iron_ingot"). Rank 1 is a name starting with the query, 2 a word
        // inside the name starting with it, and 3 anything else.
        int r = name.equals(q) || path.equals(q.replace(' ', '_')) ? 0
            : name.startsWith(q) ? 1
            : name.contains(" " + q) ? 2 : 3;
        // For example, a modded prefix match scores 1*2+1 = 3. It ranks after a vanilla prefix
        // match at 2 but before a vanilla word match at 4.
        return r * 2 + ("minecraft".equals(l.namespace) ? 0 : 1);
    }

    /* ---------- hit-testing ---------- */

    private int cellX(int slot) { return left + PAD + (slot % COLS) * CELL; }
    private int cellY(int slot) { return top + GRID_TOP + (slot / COLS) * CELL_H; }

    // Per-listing stepper amounts; the default of 1 is not stored.
    private static final java.util.Map<String, Integer> AMOUNTS = new java.util.HashMap<>();
    // Key being typed into, and the text so far.
    private String editingKey;
    private String editing = "";

    /**
     * Never below 1, even if a smaller value were stored.
     */
    private int amountOf(Cell c) {
        return Math.max(1, AMOUNTS.getOrDefault(c.listing.key(), 1));
    }

    /**
     * Sell mode is capped at the carried count (at least 1), and buy mode at one million.
     */
    private int maxAmount(Cell c) {
        return mode == Mode.SELL ? Math.max(1, c.have) : 1_000_000;
    }

    /**
     * Clamps into range. A result of 1 removes the entry, keeping the map to amounts other than
     * the default.
     */
    private void setAmount(Cell c, int n) {
        n = Math.max(1, Math.min(maxAmount(c), n));
        if (n == 1) AMOUNTS.remove(c.listing.key());
        else AMOUNTS.put(c.listing.key(), n);
    }

    /**
     * The hover flags here only change the shading. stepperAt does the real hit test with the same
     * 6 pixel end zones.
     */
    private void renderStepper(GuiGraphics g, Cell c, int x, int y, int mouseX, int mouseY) {
        int w = CELL - 2;
        boolean editingThis = c.listing.key().equals(editingKey);
        int amt = amountOf(c);
        // Three zones: -, the count (click to type), +.
        boolean overL = mouseX >= x && mouseX < x + 6 && mouseY >= y && mouseY < y + 9;
        boolean overR = mouseX >= x + w - 6 && mouseX < x + w && mouseY >= y && mouseY < y + 9;
        boolean overF = mouseX >= x + 6 && mouseX < x + w - 6 && mouseY >= y && mouseY < y + 9;
        g.fill(x, y, x + 6, y + 9, overL ? 0xFF6A6A78 : 0xFF3A3A46);
        g.fill(x + w - 6, y, x + w, y + 9, overR ? 0xFF6A6A78 : 0xFF3A3A46);
        // 1-px highlight along the top of each button.
        g.fill(x, y, x + 6, y + 1, 0x40FFFFFF);
        g.fill(x + w - 6, y, x + w, y + 1, 0x40FFFFFF);
        // The vertical middle row of the 9 pixel strip.
        int mid = y + 4;
        // Chevrons built from stacked pixel rows.
        for (int i = 0; i < 3; i++) {
            g.fill(x + 1 + i, mid - i, x + 2 + i, mid + i + 1, overL ? 0xFFFFFFFF : 0xFFD8D8D8); // <
            g.fill(x + w - 2 - i, mid - i, x + w - 1 - i, mid + i + 1, overR ? 0xFFFFFFFF : 0xFFD8D8D8); // >
        }
        g.fill(x + 6, y, x + w - 6, y + 9, 0xFF000000);
        // The outline shows editing or hover.
        g.renderOutline(x + 6, y, w - 12, 9, editingThis ? 0xFFFFFFFF : overF ? 0xFFA0A0A0 : 0xFF505058);
        g.pose().pushPose();
        // Lifted to z 260 so the count draws above the item icons drawn earlier.
        g.pose().translate(0, 0, 260);
        g.pose().scale(0.6f, 0.6f, 1f);
        // While typing, an underscore blinks every 400 ms; otherwise the compact count is shown.
        String shown = editingThis ? editing + (net.minecraft.Util.getMillis() / 400 % 2 == 0 ? "_" : "") : countText(amt);
        // Center the scaled text on x + w/2.
        float tx = ((x + w / 2f) / 0.6f) - font.width(shown) / 2f;
        g.drawString(font, shown, (int) tx, (int) ((y + 2) / 0.6f), editingThis ? 0xFFFFFF80 : amt > 1 ? 0xFFFFFFFF : 0xFFA0A0A0, false);
        g.pose().popPose();
    }

    // Drives the stepper the way a click does. The real loop needs a mouse position, so tests
    // reach the hit-testing and the arithmetic through here.
    public void testStepper(int slot, int part) {
        int x = cellX(slot);
        // Aims inside the stepper strip: 2 pixels into the minus zone, 2 pixels short of the right
        // edge for plus, or the middle for typing.
        int y = cellY(slot) + CELL_H - 2 - STEP_H - 1;
        int w = CELL - 2;
        clickedSafe(part < 0 ? x + 2 : part > 0 ? x + w - 2 : x + w / 2.0, y + 3, 0);
    }

    /**
     * Returns -1 for an empty slot on the current page.
     */
    public int testAmount(int slot) {
        int index = page * PER_PAGE + slot;
        return index < filtered.size() ? amountOf(filtered.get(index)) : -1;
    }

    /**
     * For example, 12,345 shows "12k", 2,500,000 shows "2M", and 9,999 stays as is.
     */
    private static String countText(int n) {
        if (n >= 1_000_000) return (n / 1_000_000) + "M";
        if (n >= 10_000) return (n / 1_000) + "k";
        return Integer.toString(n);
    }

    @Override
    public boolean charTyped(char ch, int mods) {
        if (editingKey != null) {
            // Digits only, at most 7 and no leading zero, so the value always fits in an int.
            // Every character is consumed so none reaches the search box.
            if (Character.isDigit(ch) && editing.length() < 7 && !(editing.isEmpty() && ch == '0'))
                editing += ch;
            return true;
        }
        return super.charTyped(ch, mods);
    }

    // The stepper row a point lies on, or null: [cell, -1 | 0 | +1] for -/type/+.
    private Object[] stepperAt(double mx, double my) {
        for (int slot = 0; slot < PER_PAGE; slot++) {
            int index = page * PER_PAGE + slot;
            if (index >= filtered.size()) break;
            int x = cellX(slot);
            int y = cellY(slot) + CELL_H - 2 - STEP_H - 1;
            int w = CELL - 2;
            // Skips cells whose stepper strip does not contain the point.
            if (my < y || my >= y + STEP_H || mx < x || mx >= x + w) continue;
            // The 6 pixel end zones are minus and plus; the rest of the strip is the typing field.
            int part = mx < x + 6 ? -1 : mx >= x + w - 6 ? 1 : 0;
            return new Object[]{filtered.get(index), part};
        }
        return null;
    }

    /**
     * Looks up the cell by key, since a refilter may have dropped it. Empty text or a missing cell
     * leaves the amount unchanged, and focus then returns to the search box.
     */
    private void commitEditing() {
        if (editingKey == null) return;
        Cell c = null;
        for (Cell x : filtered) if (x.listing.key().equals(editingKey)) c = x;
        if (c != null && !editing.isEmpty()) {
            try { setAmount(c, Integer.parseInt(editing)); } catch (NumberFormatException ignored) {}
        }
        editingKey = null;
        editing = "";
        if (searchBox != null) setFocused(searchBox);
    }

    /**
     * Only the area above the stepper counts, and the 2 pixel gaps between cells return null.
     */
    private Cell cellAt(double mx, double my) {
        for (int slot = 0; slot < PER_PAGE; slot++) {
            int index = page * PER_PAGE + slot;
            if (index >= filtered.size()) break;
            int x = cellX(slot), y = cellY(slot);
            // The count strip below belongs to the stepper, not to the item.
            if (mx >= x && mx < x + CELL - 2 && my >= y && my < y + CELL_H - 2 - STEP_H - 1)
                return filtered.get(index);
        }
        return null;
    }

    /* ---------- rendering ---------- */

    /**
     * Background plus the category tabs above the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        for (Tab t : Tab.values()) {
            // Tab i sits at left + 6 + i*26 and 18 pixels above the panel. tabAt repeats this
            // geometry, so the two must change together.
            int tx = left + PAD / 2 + t.ordinal() * (TAB_W + 2), ty = top - TAB_H + 2;
            boolean on = t == tab, over = mouseX >= tx && mouseX < tx + TAB_W && mouseY >= ty && mouseY < ty + TAB_H;
            g.fill(tx, ty, tx + TAB_W, ty + TAB_H, on ? 0xF0303848 : over ? 0xE0282C36 : 0xC0181A20);
            // The selected tab gets a top stripe coloured by mode.
            if (on) g.fill(tx, ty, tx + TAB_W, ty + 2, mode == Mode.BUY ? 0xFFE0A93B : 0xFF4FB3A5);
            ScreenStyle.renderItem(g, t.icon, tx + 4, ty + 3);
        }
    }

    /**
     * The keys shown on the current page, in display order.
     */
    public List<String> pageKeys() {
        List<String> out = new ArrayList<>();
        for (int i = page * PER_PAGE; i < Math.min(filtered.size(), (page + 1) * PER_PAGE); i++) out.add(filtered.get(i).listing.key());
        return out;
    }

    private Tab tabAt(double mx, double my) {
        for (Tab t : Tab.values()) {
            int tx = left + PAD / 2 + t.ordinal() * (TAB_W + 2), ty = top - TAB_H + 2;
            if (mx >= tx && mx < tx + TAB_W && my >= ty && my < ty + TAB_H) return t;
        }
        return null;
    }

    /**
     * Draws shop prices, affordability, and action hints.
     */
    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);
        long balance = ClientWalletData.getBalance();
        Component heading = Component.translatable(mode == Mode.BUY ? "torletra.screen.shop.title"
            : "torletra.screen.shop.title_sell");
        g.drawString(font, heading, left + PAD, top + PAD - 4, 0xFFF2E3B8, false);
        Component bal = Component.translatable("torletra.screen.balance", money(balance));
        g.drawString(font, bal, left + PANEL_W - PAD - font.width(bal), top + PAD - 4, 0xFF7EE08A, false);
        // Daily sell limit, shown in sell mode.
        long[] lim = ClientShopData.sellLimit();
        if (mode == Mode.SELL && lim[1] > 0) {
            // Small, after the heading.
            Component limText = Component.translatable("torletra.screen.shop.sell_left_today",
                money(Math.max(0, lim[0])), money(lim[1]));
            int x0 = left + PAD + font.width(heading) + 6;
            int x1 = left + PANEL_W - PAD - font.width(bal) - 6;
            // Only drawn when it fits between the heading and the balance.
            float scale = 0.75f;
            // The text is scaled by 0.75, so its width is scaled too before checking the space.
            if (x0 + font.width(limText) * scale <= x1) {
                g.pose().pushPose();
                g.pose().translate(x0, top + PAD - 4f + 5.5f, 0);
                g.pose().scale(scale, scale, 1f);
                g.drawString(font, limText, 0, 0, lim[0] <= 0 ? 0xFFFF5555 : 0xFFA4ACBA, false);
                g.pose().popPose();
            }
        }
        // Real mouse motion hands control back from the keyboard cursor.
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            // The first render only records the position; later motion ends keyboard mode.
            if (lastMouseX >= 0) keyboard = false;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
        }
        // While the keyboard drives, hover is ignored so the tooltip follows the selection.
        Cell hovered = keyboard ? null : cellAt(mouseX, mouseY);
        Cell selected = sel >= 0 && sel < filtered.size() ? filtered.get(sel) : null;

        for (int slot = 0; slot < PER_PAGE; slot++) {
            int index = page * PER_PAGE + slot;
            if (index >= filtered.size()) break;
            Cell c = filtered.get(index);
            Listing l = c.listing;
            int x = cellX(slot), y = cellY(slot);
            g.fill(x, y, x + CELL - 2, y + CELL_H - 2, c == hovered ? 0xFF3C4352 : 0xFF262A33);
            if (index == sel) g.renderOutline(x - 1, y - 1, CELL, CELL_H, 0xFFFFFFFF);

            // Icons drawn at 12px, centred in the cell.
            float itemSize = 12f;
            g.pose().pushPose();
            // 16 pixel icons scaled by 0.75 are 12 pixels wide, centred with (24 - 12) / 2 = 6
            // pixels either side.
            g.pose().translate(x + (CELL - 2 - itemSize) / 2f, y + 2, 0);
            g.pose().scale(ITEM_SCALE, ITEM_SCALE, 1f);
            ScreenStyle.renderItem(g, l.display, 0, 0);
            // Sell mode shows the held amount as the stack count.
            if (mode == Mode.SELL)
                ScreenStyle.renderDecorations(g, font, l.display, 0, 0,
                    c.have > 999 ? "999+" : Integer.toString(c.have));
            g.pose().popPose();
            long p = price(l);
            String label = net.torletra.util.Money.compact(p);
            // Deals in buy mode, wanted items in sell mode.
            boolean dealCell = (mode == Mode.BUY && l.deal) || (mode == Mode.SELL && (l.sellNote & 0x10) != 0);
            // Sell prices are gold. Buy prices are green when affordable and red otherwise, and a
            // deal overrides both.
            int color = mode == Mode.SELL ? (dealCell ? 0xFFFFD84A : 0xFFF0C060)
                : dealCell ? 0xFFFFD84A : balance >= p ? 0xFF7EE08A : 0xFFE07A7A;
            if (dealCell) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 250);
                g.drawString(font, "\u2605", x + 1, y, 0xFFFFD84A, true);
                g.pose().popPose();
            }
            // Junk and lock marks.
            if (mode == Mode.SELL && (ClientShopData.junk(l.item) || ClientShopData.locked(l.item))) {
                boolean locked = ClientShopData.locked(l.item);
                g.pose().pushPose();
                g.pose().translate(0, 0, 250);
                g.drawString(font, locked ? "\u2298" : "\u2716", x + 1, y,
                    locked ? 0xFFFF6060 : 0xFFB0B0B0, true);
                g.pose().popPose();
            }
            // Market trend arrow once the market moved by 3 or more.
            if (mode == Mode.BUY && Math.abs(l.market) >= 3) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 250);
                g.pose().scale(0.6f, 0.6f, 1f);
                g.drawString(font, l.market > 0 ? "\u25B2" : "\u25BC", (int)((x + 1) / 0.6f),
                    (int)((y + 9) / 0.6f), l.market > 0 ? 0xFFFF7070 : 0xFF70E070, true);
                g.pose().popPose();
            }
            if (mode == Mode.BUY && worthCrafting(l)) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 250);
                g.pose().scale(0.6f, 0.6f, 1f);
                g.drawString(font, "\u2692", (int)((x + CELL - 9) / 0.6f), (int)((y + 9) / 0.6f), 0xFF7FE07F, true);
                g.pose().popPose();
            }
            if (ShopPrefs.isFavorite(l.item)) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 250);
                g.drawString(font, "\u2665", x + CELL - 2 - font.width("\u2665"), y, 0xFFFF7FD0, true);
                g.pose().popPose();
            }
            // Price just above the stepper, drawn in front of the icon.
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            g.pose().scale(0.7f, 0.7f, 1f);
            float px = (x + (CELL - 2) / 2f) / 0.7f - font.width(label) / 2f;
            // The price baseline sits 7 pixels above the stepper top.
            float py = (y + CELL_H - 2 - STEP_H - 1 - 7) / 0.7f;
            g.drawString(font, label, (int) px, (int) py, color, false);
            g.pose().popPose();

            renderStepper(g, c, x, y + CELL_H - 2 - STEP_H - 1, mouseX, mouseY);
        }

        // In sell mode, the hidden-items line takes the place of the empty message.
        if (mode == Mode.SELL && hiddenSell > 0)
            g.drawCenteredString(font, Component.translatable("torletra.screen.shop.sell_hidden", hiddenSell),
                width / 2, hiddenLineY(), 0xFFF0C060);
        else if (filtered.isEmpty()) {
            String key = mode == Mode.SELL ? "torletra.screen.shop.nothing_sellable"
                : all.isEmpty() ? "torletra.screen.shop.empty" : "torletra.screen.shop.no_results";
            g.drawCenteredString(font, Component.translatable(key), width / 2, top + GRID_TOP + ROWS * CELL_H / 2, 0xFFA4ACBA);
        }

        // This footer row differs from the one init uses for buttons.
        int footerY = top + PANEL_H - 20;
        Component pageLabel = Component.translatable("torletra.screen.shop.page", page + 1, pageCount(), filtered.size());
        if (mode == Mode.SELL) {
            g.pose().pushPose();
            // In sell mode the label is scaled by 0.75 and right-aligned to end one cell width
            // inside the right padding.
            g.pose().translate(left + PANEL_W - PAD - CELL - font.width(pageLabel) * 0.75f, footerY + 1, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, pageLabel, 0, 0, 0xFFA4ACBA, false);
            g.pose().popPose();
        } else {
            g.drawString(font, pageLabel, left + PANEL_W - PAD - CELL + 2 - font.width(pageLabel), footerY, 0xFFA4ACBA, false);
        }

        /* Tooltips are intentionally last. */
        Tab overTab = tabAt(mouseX, mouseY);
        if (overTab != null) g.renderTooltip(font, Component.translatable("torletra.screen.shop.tab." + overTab.name().toLowerCase(Locale.ROOT)), mouseX, mouseY);
        else if (hovered != null) renderCellTooltip(g, hovered, balance, mouseX, mouseY);
        else if (keyboard && selected != null)
            renderCellTooltip(g, selected, balance, cellX(sel % PER_PAGE) + CELL - 2 - 4, cellY(sel % PER_PAGE) + 4);
    }

    private void renderCellTooltip(GuiGraphics g, Cell c, long balance, int mx, int my) {
        Listing l = c.listing;
        List<Component> lines = new ArrayList<>(ScreenStyle.tooltip(minecraft, l.display));
        lines.add(Component.literal(modNames.get(l.namespace)).withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC));
        lines.add(Component.empty());
        // The item's max stack size decides which shortcut lines appear.
        int stack = l.display.getMaxStackSize();
        if (mode == Mode.BUY) {
            lines.add(Component.translatable("torletra.screen.shop.price", money(l.buy)).withStyle(ChatFormatting.GOLD));
            if (l.deal) lines.add(Component.translatable("torletra.screen.shop.deal").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
            if (l.market != 0)
                lines.add(Component.translatable("torletra.screen.shop.market",
                    (l.market > 0 ? "▲ +" : "▼ ") + l.market + "%")
                    .withStyle(l.market > 0 ? ChatFormatting.RED : ChatFormatting.GREEN));
            if (l.changed != 0)
                lines.add(Component.translatable("torletra.screen.shop.changed",
                    (l.changed > 0 ? "▲ +" : "▼ ") + l.changed + "%")
                    .withStyle(ChatFormatting.YELLOW));
            if (l.sell > 0) {
                // The low nibble of sellNote selects a note line.
                lines.add(Component.translatable("torletra.screen.shop.resale", money(l.sell)).withStyle(ChatFormatting.DARK_GRAY));
                if ((l.sellNote & 0xF) > 0)
                    lines.add(Component.translatable("torletra.screen.shop.sell_note." + (l.sellNote & 0xF)).withStyle(ChatFormatting.DARK_GRAY));
            } else lines.add(Component.translatable("torletra.screen.shop.no_resale").withStyle(ChatFormatting.DARK_GRAY));
            long alert = ShopPrefs.target(l.item);
            if (alert > 0) lines.add(Component.translatable("torletra.screen.shop.alert", money(alert))
                .withStyle(l.buy <= alert ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            if (worthCrafting(l)) lines.add(Component.translatable("torletra.screen.shop.worth_crafting",
                money(l.parts), money(l.buy - l.parts)).withStyle(ChatFormatting.GREEN));
            // Integer division: a balance of 1000 with a price of 300 gives 3. At 0, the shortfall
            // price minus balance is shown instead.
            long afford = l.buy > 0 ? balance / l.buy : 0;
            // When not even one is affordable, show the shortfall.
            lines.add(afford > 0
                ? Component.translatable("torletra.screen.shop.afford", afford > 9999 ? "9999+" : Long.toString(afford)).withStyle(ChatFormatting.GRAY)
                : Component.translatable("torletra.screen.shop.afford_none", money(l.buy - balance)).withStyle(ChatFormatting.DARK_GRAY));
            // History is fetched only for plain listings; variants pass null to range and
            // sparkline.
            long[] days = l.variant.isEmpty() ? ClientShopData.history(l.item) : null;
            long[] range = ClientShopData.range(days);
            String graph = ClientShopData.sparkline(days);
            // A graph with a range adds the range and the graph. A range alone shows the steady
            // line.
            if (graph != null && range != null) {
                lines.add(Component.translatable("torletra.screen.shop.history", money(range[0]), money(range[1]))
                    .withStyle(ChatFormatting.GRAY));
                lines.add(Component.literal(graph).withStyle(ChatFormatting.AQUA));
            } else if (range != null)
                lines.add(Component.translatable("torletra.screen.shop.history_steady").withStyle(ChatFormatting.DARK_GRAY));
            lines.add(Component.translatable("torletra.screen.shop.amount_hint").withStyle(ChatFormatting.DARK_GRAY));
            // Left is the amount you pick; right and shift are the fixed shortcuts.
            int amt = amountOf(c);
            if (amt > 1) bulkLine(lines, "torletra.screen.shop.buy_left", l, amt, balance);
            else lines.add(actionLine("torletra.screen.shop.buy_left", 1, l.buy, balance >= l.buy));
            // The right-click line shows only for stacks of 16 or more, and the shift line only
            // for stackable items.
            if (stack >= 16) bulkLine(lines, "torletra.screen.shop.buy_right", l, 16, balance);
            if (stack > 1) bulkLine(lines, "torletra.screen.shop.buy_shift", l, stack, balance);
            // The max line appears only when more than one is affordable.
            int max = maxAffordable(l, balance);
            if (max > 1) bulkLine(lines, "torletra.screen.shop.buy_max", l, max, balance);
            if (l.variant.isEmpty()) lines.add(Component.translatable("torletra.screen.shop.ingredients_hint").withStyle(ChatFormatting.DARK_GRAY));
            // Bulk tiers are advertised for non-deal listings.
            String bulk = ClientShopData.bulkTiers();
            if (!l.deal && !bulk.isEmpty())
                lines.add(Component.translatable("torletra.screen.shop.bulk_hint", bulkSummary(bulk))
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.translatable("torletra.screen.shop.sell_price", money(l.sell)).withStyle(ChatFormatting.GOLD));
            // Bit 0x10 of sellNote marks a wanted item.
            if ((l.sellNote & 0x10) != 0)
                lines.add(Component.translatable("torletra.screen.shop.wanted").withStyle(ChatFormatting.YELLOW));
            if ((l.sellNote & 0xF) > 0)
                lines.add(Component.translatable("torletra.screen.shop.sell_note." + (l.sellNote & 0xF)).withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("torletra.screen.shop.you_have", c.have).withStyle(ChatFormatting.GRAY));
            boolean locked = ClientShopData.locked(l.item);
            if (locked) lines.add(Component.translatable("torletra.screen.shop.locked").withStyle(ChatFormatting.RED));
            else if (ClientShopData.junk(l.item)) lines.add(Component.translatable("torletra.screen.shop.is_junk").withStyle(ChatFormatting.GRAY));
            // Shift sells everything; say out loud what it refuses to touch.
            if (c.guarded > 0 && !locked) lines.add(Component.translatable("torletra.screen.shop.protected", c.guarded).withStyle(ChatFormatting.LIGHT_PURPLE));
            // Left/right may sell it, but only behind an explicit second confirm.
            if (c.owned > 0 && !locked) lines.add(Component.translatable("torletra.screen.shop.owned_sell", c.owned).withStyle(ChatFormatting.RED));
            if (c.special > 0 && !locked) {
                lines.add(Component.translatable("torletra.screen.shop.special", c.special).withStyle(ChatFormatting.GRAY));
                if (holdsItems(l)) lines.add(Component.translatable("torletra.screen.shop.sell_contents_hint").withStyle(ChatFormatting.DARK_GRAY));
                // What the contents of held containers bring.
                long[] inside = heldContents(l);
                if (inside != null) lines.add(inside[2] > 0
                    ? Component.translatable("torletra.tooltip.contents_blocked", inside[2]).withStyle(ChatFormatting.RED)
                    : Component.translatable("torletra.tooltip.contents", inside[1], money(inside[0]), money(inside[0] + l.sell)).withStyle(ChatFormatting.GOLD));
            }
            lines.add(Component.translatable("torletra.screen.shop.amount_hint").withStyle(ChatFormatting.DARK_GRAY));
            // The picked amount, limited to the carried count.
            int samt = Math.min(amountOf(c), Math.max(1, c.have));
            lines.add(actionLine("torletra.screen.shop.sell_left", samt, net.torletra.util.Money.times(l.sell, samt), true));
            if (c.have >= 16) lines.add(actionLine("torletra.screen.shop.sell_right", 16, net.torletra.util.Money.times(l.sell, 16), true));
            // Selling everything uses the summed per-stack total from sellableInventory.
            lines.add(actionLine("torletra.screen.shop.sell_shift", c.have, c.total, true));
            if (l.display.isDamageableItem()) lines.add(Component.translatable("torletra.screen.shop.worn_note").withStyle(ChatFormatting.DARK_GRAY));
            lines.add(Component.translatable("torletra.screen.shop.mark_hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        // A typed quantity adds its own action line.
        int typed = typedQty();
        if (typed > 0) {
            long unit = mode == Mode.BUY ? l.buy : l.sell;
            if (mode == Mode.BUY) bulkLine(lines, "torletra.screen.shop.buy_typed", l, typed, balance);
            else lines.add(actionLine("torletra.screen.shop.sell_typed", typed,
                net.torletra.util.Money.times(unit, typed), true));
        }
        // The explore hint shows for plain listings, or for any listing in buy mode.
        if (l.variant.isEmpty() || mode == Mode.BUY) {
            lines.add(Component.translatable("torletra.screen.shop.explore_hint").withStyle(ChatFormatting.DARK_GRAY));
            // The shopping list takes plain items only.
            if (mode == Mode.BUY && l.variant.isEmpty())
                lines.add(Component.translatable("torletra.screen.shop.list_hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.add(Component.translatable(ShopPrefs.isFavorite(l.item)
            ? "torletra.screen.shop.unfavorite" : "torletra.screen.shop.favorite").withStyle(ChatFormatting.DARK_GRAY));
        g.renderComponentTooltip(font, lines, mx, my);
    }

    private void openSellAll() {
        // One row per sellable key with its plain stacks; locked items are left out.
        List<SellAllScreen.Row> rows = new ArrayList<>();
        for (var e : sellableInventory().entrySet()) {
            Listing l = byKey.get(e.getKey());
            if (l == null || ClientShopData.locked(l.item)) continue;
            int[] v = e.getValue();
            // The plain units are the count minus named units minus own stall stock. Keys with
            // none of those are left out.
            int plain = v[0] - v[1] - v[3];
            if (plain <= 0) continue;
            // Per-stack totals apply only when no named or own stall stock is mixed in.
            long pays = (v[1] != 0 || v[3] != 0)
                ? net.torletra.util.Money.times(l.sell, plain)
                : totals.getOrDefault(e.getKey(), net.torletra.util.Money.times(l.sell, plain));
            rows.add(new SellAllScreen.Row(l.item, l.variant, l.display, plain, pays));
        }
        // Highest payout first.
        rows.sort(Comparator.<SellAllScreen.Row>comparingLong(r -> -r.pays));
        // Recorded when the list opens, so Undo shows on return.
        lastSaleMs = net.minecraft.Util.getMillis();
        minecraft.setScreen(new SellAllScreen(this, rows));
    }

    /**
     * Whether a carried stack of this item holds editable contents.
     */
    private boolean holdsItems(Listing l) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return false;
        // Only the main inventory is searched here, not the offhand.
        for (ItemStack s : minecraft.player.getInventory().items) {
            if (!s.is(l.item)) continue;
            List<ItemStack> inside = StackValue.editableContents(s, minecraft.level.registryAccess());
            if (inside != null && !inside.isEmpty()) return true;
        }
        return false;
    }

    // {resale, items, blocked} across your held containers of this item, or null.
    private long[] heldContents(Listing l) {
        if (minecraft == null || minecraft.player == null) return null;
        long[] sum = null;
        List<ItemStack> stacks = new ArrayList<>(minecraft.player.getInventory().items);
        stacks.addAll(minecraft.player.getInventory().offhand);
        for (ItemStack s : stacks) {
            if (s.isEmpty() || !keyOf(s).equals(l.key())) continue;
            long[] v = ClientShopData.contentsValue(s);
            if (v == null) continue;
            if (sum == null) sum = new long[3];
            // The resale value is multiplied by the stack count, while the item and blocked counts
            // are added once per stack. Two stacks of 3 with {50, 2, 0} give {300, 4, 0}. The
            // result is null when no matching stack has a contents value.
            for (int i = 0; i < 3; i++) sum[i] += v[i] * (i == 0 ? s.getCount() : 1);
        }
        return sum;
    }

    // Parts cost under 70% of the buy price and crafting saves at least 100.
    private static boolean worthCrafting(Listing l) {
        // For example, buy 1000 with parts 600 qualifies (600 < 700, saving 400). Buy 150 with
        // parts 60 does not, because it saves only 90.
        return l.parts > 0 && l.buy > 0 && l.variant.isEmpty()
            && l.parts < l.buy * 0.7 && (l.buy - l.parts) >= 100;
    }

    // Volume discount; deals and variants get none.
    private static double bulkOff(Listing l, int qty) {
        return l.deal || !l.variant.isEmpty() ? 0
            : net.torletra.wallet.BulkDiscount.fraction(ClientShopData.bulkTiers(), qty);
    }

    private static long bulkTotal(Listing l, int qty) {
        return net.torletra.wallet.BulkDiscount.total(l.buy, qty, bulkOff(l, qty));
    }

    // An action line with the bulk discount appended when there is one.
    private void bulkLine(List<Component> lines, String key, Listing l, int qty, long balance) {
        long total = bulkTotal(l, qty);
        double off = bulkOff(l, qty);
        MutableComponent c = actionLine(key, qty, total, balance >= total).copy();
        // For example, a fraction of 0.125 appends "-12.5%", and 0.10 appends "-10%".
        if (off > 0) c.append(Component.literal(String.format(Locale.ROOT, "  -%s%%", trim(off * 100)))
            .withStyle(ChatFormatting.AQUA));
        lines.add(c);
    }

    private static String trim(double v) {
        // One decimal place, with a trailing ".0" dropped.
        String s = String.format(Locale.ROOT, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static String bulkSummary(String encoded) {
        StringBuilder b = new StringBuilder();
        // The input is comma-separated "quantity=tenths" pairs, so "64=25,256=50" becomes "64:
        // -2.5%, 256: -5%". Pairs without exactly one "=" are skipped.
        for (String t : encoded.split(",")) {
            String[] p = t.split("=");
            if (p.length != 2) continue;
            if (b.length() > 0) b.append(", ");
            try { b.append(p[0]).append(": -").append(trim(Integer.parseInt(p[1]) / 10.0)).append('%'); }
            catch (NumberFormatException ignored) {}
        }
        return b.toString();
    }

    // Largest stack you can buy `l` of within `balance` - total is monotone in
    // qty, so a binary search over the exact discounted pricing finds it.
    private static int maxAffordable(Listing l, long balance) {
        if (l.buy <= 0) return 0;
        // The search stays within a full inventory of stacks.
        int cap = l.display.getMaxStackSize() * BankService.MAX_PURCHASE_STACKS; // at most a full inventory of stacks
        int lo = 0, hi = cap;
        while (lo < hi) {
            // The upper midpoint makes the range shrink even when hi = lo + 1. For example, a
            // price of 10 with no discount and a balance of 35 ends at 3.
            int mid = (lo + hi + 1) >>> 1;
            if (bulkTotal(l, mid) <= balance) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    // Opens the price explorer for this listing.
    private void explore(Listing l) {
        click(1.3f);
        // The "@" is stripped from item variants, and enchanted-book variants pass an empty
        // string.
        PriceExplorerScreen.request(l.item, l.variant.startsWith("@") ? l.variant.substring(1) : "", this);
    }

    // "Buy 16: 32.4k" / "Sell: 1.6k" — the amount and total are what the choice
    // actually costs, not a bare price the player has to multiply out.
    private static Component actionLine(String key, int qty, long total, boolean ok) {
        return Component.translatable(key, qty, money(total))
            .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
    }

    // Where the hidden-items line goes; clicking it clears the filters.
    private int hiddenLineY() { return filtered.isEmpty() ? top + GRID_TOP + ROWS * CELL_H / 2 : top + GRID_TOP + ROWS * CELL_H + 1; }

    /**
     * Handles a click inside the shop UI.
     */
    @Override
    protected boolean clickedSafe(double mouseX, double mouseY, int button) {
        // The stepper takes its clicks before anything else.
        Object[] st = stepperAt(mouseX, mouseY);
        if (st != null) {
            Cell c = (Cell) st[0];
            int part = (int) st[1];
            // The middle zone starts typing for this cell after committing any other edit.
            // Clearing focus sends keys to charTyped and keyPressed instead of a text box.
            if (part == 0) {
                commitEditing();
                editingKey = c.listing.key();
                editing = "";
                setFocused(null);
            } else {
                commitEditing();
                // Shift steps by 16 and Ctrl by 64; Shift wins if both are held.
                int step = hasShiftDown() ? 16 : hasControlDown() ? 64 : 1;
                int now = amountOf(c);
                // In sell mode stepping past either end wraps around.
                boolean wrap = mode == Mode.SELL;
                // In sell mode with 10 carried, minus from 1 wraps to 10 and plus from 10 wraps to
                // 1. In buy mode, minus from 1 gives 0, which setAmount clamps back to 1.
                setAmount(c, part < 0
                    ? ((now - step < 1 && wrap) ? maxAmount(c) : now - step)
                    : (now >= maxAmount(c) && wrap ? 1 : now + step));
                click(part < 0 ? 0.9f : 1.1f);
            }
            return true;
        }
        // Any other click ends typing and keeps the typed amount.
        if (editingKey != null) commitEditing();
        // One line below the grid: the count, and, when search/filter is hiding
        // items, a link that empties the fields.
        if (mode == Mode.SELL && hiddenSell > 0 && button == 0
                && Math.abs(mouseY - (hiddenLineY() + 4)) <= 5 && cellAt(mouseX, mouseY) == null) {
            clearFilters();
            page = 0;
            click(1.1f);
            refilter();
            return true;
        }
        Tab t = tabAt(mouseX, mouseY);
        if (t != null && button == 0) {
            // Clicking the current tab is consumed without refiltering.
            if (t != tab) { tab = t; page = 0; sel = -1; click(1.1f); refilter(); }
            return true;
        }
        Cell c = cellAt(mouseX, mouseY);
        if (c != null) {
            // A click also selects the cell, so Enter and the key shortcuts act on it afterwards.
            sel = filtered.indexOf(c);
            keyboard = false;
            if (act(c, button)) return true;
        }
        return super.clickedSafe(mouseX, mouseY, button);
    }

    /**
     * The checks run in priority order: Ctrl-click ingredients, Alt-click explore, middle-click
     * favorite, Alt-click junk mark, locked refusal, own-stock confirm, named confirm, then the
     * plain buy or sell. Anything else returns false so the caller passes the click on.
     */
    private boolean act(Cell c, int button) {
        if (c != null && mode == Mode.BUY && button == 0 && hasControlDown() && c.listing.variant.isEmpty()) {
            click(1.2f);
            PacketDistributor.sendToServer(new BankActionPayload(
                BankActionPayload.Action.BUY_INGREDIENTS,
                BuiltInRegistries.ITEM.getKey(c.listing.item).toString(), 0));
            return true;
        }
        // Alt-click in buy mode opens the price explorer.
        if (c != null && button == 0 && hasAltDown() && mode == Mode.BUY) {
            explore(c.listing);
            return true;
        }
        if (c != null && button == 2) {
            // The list is refiltered only under the favorites filter, the one view that depends on
            // it.
            boolean fav = ShopPrefs.toggleFavorite(c.listing.item);
            click(fav ? 1.4f : 0.8f);
            if (filter == Filter.FAVORITES) refilter();
            return true;
        }
        // Alt-click in sell mode cycles the junk/lock mark.
        if (c != null && mode == Mode.SELL && button == 0 && hasAltDown()) {
            int mark = ClientShopData.cycleMark(c.listing.item);
            // The pitch tells the three mark states apart.
            click(mark == 0 ? 0.8f : mark == 1 ? 1.1f : 1.4f);
            return true;
        }
        // Locked items never sell from this screen.
        if (c != null && mode == Mode.SELL && (button == 0 || button == 1) && ClientShopData.locked(c.listing.item)) {
            minecraft.player.displayClientMessage(
                Component.translatable("torletra.screen.shop.locked").withStyle(ChatFormatting.RED), true);
            click(0.6f);
            return true;
        }
        // Selling into your own stall stock takes two confirmations.
        if (c != null && mode == Mode.SELL && (button == 0 || button == 1) && c.owned > 0) {
            int typed = typedQty();
            // A typed amount wins on a left click; otherwise Shift or Ctrl means everything,
            // right-click 16, and left-click the picked amount.
            int qty = typed > 0 && button == 0 ? typed
                : hasShiftDown() || hasControlDown() ? c.have : button == 1 ? 16 : amountOf(c);
            qty = Math.min(qty, c.have);
            int before = c.have - c.owned;
            // Confirms only when the sale reaches into own stall stock. With 20 carried, 5 of them
            // own, 16 needs confirming (1 claimed), while 10 falls through.
            if (qty > before) {
                Listing l = c.listing;
                final int n = qty, claimed = qty - before;
                // Selling everything pays the per-stack total; less pays the plain unit price.
                final long pays = n >= c.have ? c.total : net.torletra.util.Money.times(l.sell, n);
                minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(first -> {
                    // Cancelling at either step returns here without sending anything.
                    if (!first) { minecraft.setScreen(this); return; }
                    minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(second -> {
                        minecraft.setScreen(this);
                        if (second) {
                            PacketDistributor.sendToServer(new SellPayload(l.item, n, l.variant, true, true));
                            lastSaleMs = net.minecraft.Util.getMillis();
                            refreshTicks = 3;
                        }
                    }, Component.translatable("torletra.confirm.sell_owned2.title").withStyle(ChatFormatting.RED),
                        Component.translatable("torletra.confirm.sell_owned2", claimed, l.display.getHoverName())));
                }, Component.translatable("torletra.confirm.sell_owned.title"),
                    Component.translatable("torletra.confirm.sell_owned", n, l.display.getHoverName(), claimed,
                        money(pays))));
                return true;
            }
        }
        // A click that would sell custom-named stacks asks first.
        if (c != null && mode == Mode.SELL && (button == 0 || button == 1) && c.guarded > 0) {
            int typed = typedQty();
            int qty = typed > 0 && button == 0 ? typed
                : hasShiftDown() || hasControlDown() ? c.have : button == 1 ? 16 : amountOf(c);
            qty = Math.min(qty, c.have);
            // Own stall stock is left out too, since the check above handled it.
            int plain = c.have - c.guarded - c.owned; // sellable without touching the named
            // Only a sale that would reach named stacks asks first.
            if (qty > plain) {
                Listing l = c.listing;
                final int n = qty, valuables = qty - plain;
                minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(ok -> {
                    minecraft.setScreen(this);
                    if (ok) {
                        PacketDistributor.sendToServer(new SellPayload(l.item, n, l.variant, true));
                        lastSaleMs = net.minecraft.Util.getMillis();
                        refreshTicks = 3;
                    }
                }, Component.translatable("torletra.confirm.sell_protected.title"),
                    Component.translatable("torletra.confirm.sell_protected", n, l.display.getHoverName(), valuables,
                        money(n >= c.have ? c.total : net.torletra.util.Money.times(l.sell, n)))));
                return true;
            }
        }
        if (c != null && (button == 0 || button == 1)) {
            click(1.0f);
            // A typed amount wins on a left click.
            int typed = typedQty();
            // Buy: shift+right what the balance reaches, shift a stack, right 16,
            // left the picked amount. Sell: shift everything, right 16, left the picked amount.
            if (mode == Mode.BUY) {
                int max = c.listing.display.getMaxStackSize();
                // A typed left click wins. Then Shift plus right-click buys the most the balance
                // covers (at least 1), Shift buys a full stack, right-click 16 capped at the stack
                // size, and left-click the picked amount.
                int qty = typed > 0 && button == 0 ? typed
                    : hasShiftDown() && button == 1
                    ? Math.max(1, maxAffordable(c.listing, ClientWalletData.getBalance()))
                    : hasShiftDown() ? max
                    : button == 1 ? Math.min(16, max)
                    : amountOf(c);
                PacketDistributor.sendToServer(new PurchasePayload(c.listing.item, qty, c.listing.variant));
                net.torletra.client.ShopPrefs.bought(c.listing.item);
            } else {
                // Shift without a typed amount asks to sell everything and sends Integer.MAX_VALUE
                // as the count. The dialog's count and payout leave out the named units.
                if (hasShiftDown() && typed == 0) {
                    Listing l = c.listing;
                    int have = c.have;
                    minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(ok -> {
                        minecraft.setScreen(this);
                        if (ok) {
                            PacketDistributor.sendToServer(new SellPayload(l.item, Integer.MAX_VALUE, l.variant));
                            lastSaleMs = net.minecraft.Util.getMillis();
                            refreshTicks = 3;
                        }
                    }, Component.translatable("torletra.confirm.sell_all.title"),
                        Component.translatable("torletra.confirm.sell_all", have - c.guarded, c.listing.display.getHoverName(), money(
                            c.guarded == 0 ? c.total : net.torletra.util.Money.times(c.listing.sell, have - c.guarded)))));
                } else {
                    // Right-click asks for 16 without checking the carried count, while the picked
                    // amount is capped by it.
                    int qty = typed > 0 && button == 0 ? typed
                        : button == 1 ? 16
                        : Math.min(amountOf(c), c.have);
                    PacketDistributor.sendToServer(new SellPayload(c.listing.item, qty, c.listing.variant));
                    lastSaleMs = net.minecraft.Util.getMillis();
                    refreshTicks = 3;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While a stepper amount is being typed, keys go to it.
        if (editingKey != null) {
            switch (key) {
                // Escape (GLFW 256) drops the typed text without changing the amount.
                case 256 -> { editingKey = null; editing = ""; return true; }
                // Enter, keypad Enter and Tab all commit the typed amount.
                case 257, 335, 258 -> { commitEditing(); return true; }
                // Backspace removes the last digit.
                case 259 -> { if (!editing.isEmpty()) editing = editing.substring(0, editing.length() - 1); return true; }
                // Every other key is swallowed while typing, so no shortcut fires mid-edit.
                default -> { if (key >= 48 && key <= 57 || (key >= 320 && key <= 329)) return true; return true; }
            }
        }
        // True when a focused text box would take the key.
        boolean typing = getFocused() instanceof EditBox box && box.isFocused();
        switch (key) {
            case 67 -> { // C - sell the contents of held containers
                if (!typing && mode == Mode.SELL) {
                    // Targets the keyboard selection in keyboard mode, or else the cell under the
                    // last known mouse position.
                    Cell c = keyboard ? (sel >= 0 && sel < filtered.size() ? filtered.get(sel) : null)
                        : cellAt(lastMouseX, lastMouseY);
                    // Only items with editable contents are sent. Otherwise the key goes on to the
                    // default handling.
                    if (c != null && holdsItems(c.listing)) {
                        click(1.2f);
                        PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.SELL_CONTENTS,
                            BuiltInRegistries.ITEM.getKey(c.listing.item) + "\t" + c.listing.variant, 0));
                        lastSaleMs = net.minecraft.Util.getMillis();
                        refreshTicks = 3;
                        return true;
                    }
                }
            }
            case 76 -> { // L - add the item to the shopping list
                if (!typing && mode == Mode.BUY) {
                    Cell c = keyboard ? (sel >= 0 && sel < filtered.size() ? filtered.get(sel) : null)
                        : cellAt(lastMouseX, lastMouseY);
                    // Only plain listings can go on the shopping list. Shift adds a full stack.
                    if (c != null && c.listing.variant.isEmpty()) {
                        int typed = typedQty();
                        int qty = typed > 0 ? typed : hasShiftDown() ? c.listing.display.getMaxStackSize() : amountOf(c);
                        ShoppingList.add(c.listing.item, qty);
                        click(1.5f);
                        if (listButton != null) listButton.setMessage(listLabel());
                        return true;
                    }
                }
            }
            case 82 -> { // R - price explorer
                if (!typing) {
                    Cell c = keyboard ? (sel >= 0 && sel < filtered.size() ? filtered.get(sel) : null)
                        : cellAt(lastMouseX, lastMouseY);
                    // Unlike C and L, R falls back to the selection even in mouse mode.
                    if (c == null && sel >= 0 && sel < filtered.size()) c = filtered.get(sel);
                    if (c != null) { explore(c.listing); return true; }
                }
            }
            case 257, 335 -> {
                // From a field with no selection, Enter moves onto the grid; otherwise it acts on the selection.
                if (typing && sel < 0) { setFocused(null); move(0); return true; }
                if (sel >= 0 && sel < filtered.size()) {
                    if (typing) setFocused(null);
                    keyboard = true;
                    act(filtered.get(sel), 0);
                    return true;
                }
            }
            case 258 -> { // Ctrl+Tab - next category, Ctrl+Shift+Tab - previous
                // A plain Tab goes to the default handling for focus cycling.
                if ((mods & GLFW.GLFW_MOD_CONTROL) != 0) {
                    boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
                    tab = Tab.values()[Math.floorMod(tab.ordinal() + (shift ? -1 : 1), Tab.values().length)];
                    page = 0;
                    sel = -1;
                    refilter();
                    return true;
                }
            }
            case 262, 263 -> { // left/right - move the cursor unless a field is being typed in
                // In a text field, left and right stay with the field to move its text cursor.
                if (!typing) { move(key == 263 ? -1 : 1); return true; }
            }
            case 264, 265 -> { // down/up - one grid row, also from the field
                if (typing) setFocused(null);
                // Up and down leave the field and move the cursor by one row of 12.
                move(key == 265 ? -COLS : COLS);
                return true;
            }
            case 266, 267 -> { turn(key == 266 ? -1 : 1); return true; } // PgUp/PgDn
            default -> {}
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    protected boolean scrolledSafe(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over a stepper the wheel steps the amount, not the page.
        Object[] st = stepperAt(mouseX, mouseY);
        if (st != null && scrollY != 0) {
            Cell c = (Cell) st[0];
            // Shift steps by 16. For example, amount 5 with Shift and a scroll down gives -11,
            // which setAmount clamps to 1.
            setAmount(c, amountOf(c) + (scrollY > 0 ? 1 : -1) * (hasShiftDown() ? 16 : 1));
            return true;
        }
        if (scrollY != 0) {
            // Scrolling up goes to the previous page.
            turn(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.scrolledSafe(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
