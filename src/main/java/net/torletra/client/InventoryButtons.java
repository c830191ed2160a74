/*
 * Adds shortcut buttons to inventory and JEI recipe screens, keeps them positioned, and handles
 * the find-in-shop and price-explorer keys. Each screen init clears the shared button state, then
 * adds four buttons on the survival or creative inventory, or one shop button on a JEI recipe
 * screen, each gated by client config. The render-pre handler re-lays out the inventory buttons
 * every frame and relabels the JEI button, the render-post handler records the hovered item, and
 * the key handler acts on the item under the mouse. The static fields always describe the screen
 * that was initialised most recently.
 */
package net.torletra.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.TorleTra;
import net.torletra.client.screen.PriceExplorerScreen;
import net.torletra.client.screen.SafeScreen;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.MarketActionPayload;

/**
 * Shortcut buttons (bank, shop, market, loot) on the player inventory screens, a shop button on
 * JEI recipe screens, and the find-in-shop / price-explorer keys over any container screen.
 */
@EventBusSubscriber(modid = "torletra", value = Dist.CLIENT)
public final class InventoryButtons {
    private InventoryButtons() {}

    /**
     * Inventory buttons of the current screen, in layout order; place reads its size to compute
     * the row or column extent.
     */
    private static final List<Button> INV = new ArrayList<>();
    /**
     * Null unless the current screen is a JEI recipe screen; onRender only relabels it when set.
     */
    private static Button jeiButton;

    /**
     * Matched by class name, so JEI classes are never referenced directly: any class under
     * mezz.jei whose name contains "Recipe" counts.
     */
    private static boolean isJeiRecipes(Screen screen) {
        String n = screen.getClass().getName();
        return n.startsWith("mezz.jei") && n.contains("Recipe");
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post e) {
        // Any failure leaves the screen without buttons and is only logged at debug level.
        try {
        Screen screen = e.getScreen();
        // Reset before deciding, or place and onRender would keep acting on buttons from the
        // previous screen.
        INV.clear();
        jeiButton = null;
        boolean invScreen = screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
        if (invScreen && ClientConfig.INVENTORY_BUTTONS.get()) {
            add(e, "torletra.inv.bank", () -> send(BankActionPayload.of(BankActionPayload.Action.REFRESH)));
            add(e, "torletra.inv.shop", () -> HoverTracker.openShopFor(net.minecraft.world.item.ItemStack.EMPTY));
            add(e, "torletra.inv.market", () -> PacketDistributor.sendToServer(
                    new MarketActionPayload(MarketActionPayload.Action.OPEN, -1, 0, 0)));
            add(e, "torletra.inv.loot", () -> send(BankActionPayload.of(BankActionPayload.Action.OPEN_LOOT)));
            // Laid out only after all four are added, because the row width depends on the button
            // count.
            place(screen);
        } else if (isJeiRecipes(screen) && ClientConfig.JEI_SHOP_BUTTON.get()) {
            // Fixed 110x16 button in the top-left corner; a click opens the shop for the last
            // hovered item, which may be empty.
            jeiButton = Button.builder(Component.translatable("torletra.jei.shop"),
                            b -> HoverTracker.openShopFor(HoverTracker.last()))
                    .bounds(4, 4, 110, 16)
                    .tooltip(Tooltip.create(Component.translatable("torletra.jei.shop.tooltip")))
                    .build();
            e.addListener(jeiButton);
        }
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Quest Bridge: no buttons on {}: {}",
                    e.getScreen().getClass().getName(), t.toString());
        }
    }

    /**
     * Buttons start at the origin with a fixed 42x14 size; place sets the real position, and the
     * tooltip key is the label key plus ".tooltip".
     */
    private static void add(ScreenEvent.Init.Post e, String key, Runnable action) {
        Button b = Button.builder(Component.translatable(key), x -> action.run())
                .bounds(0, 0, 42, 14)
                .tooltip(Tooltip.create(Component.translatable(key + ".tooltip")))
                .build();
        INV.add(b);
        e.addListener(b);
    }

    private static void place(Screen screen) {
        // Nothing to lay out on non-container screens or when no inventory buttons were added.
        if (!(screen instanceof AbstractContainerScreen<?> sc) || INV.isEmpty()) return;
        boolean creative = screen instanceof CreativeModeInventoryScreen;
        int left = sc.getGuiLeft(), top = sc.getGuiTop();
        int w = sc.getXSize(), h = sc.getYSize();
        int bw = 42, bh = 14, sep = 2;
        int n = INV.size();
        // With four buttons: rowW = 4*42 + 3*2 = 174 and colH = 4*14 + 3*2 = 62.
        int rowW = n * bw + (n - 1) * sep;
        int colH = n * bh + (n - 1) * sep;
        int x;
        int y;
        boolean vertical = false;
        switch (ClientConfig.BUTTON_PLACEMENT.get()) {
            // Centred above the container; the creative screen uses a larger gap of 46 instead of
            // 16.
            case TOP -> { x = left + (w - rowW) / 2; y = top - (creative ? 46 : 16); }
            case LEFT -> { x = left - bw - 4; y = top + (creative ? 4 : 2); vertical = true; }
            case RIGHT -> { x = left + w + 4; y = top + (creative ? 4 : 2); vertical = true; }
            // Bottom placement, also the fallback: centred below the container.
            default -> { x = left + (w - rowW) / 2; y = top + h + (creative ? 32 : 4); }
        }
        x += ClientConfig.BUTTON_OFFSET_X.get();
        y += ClientConfig.BUTTON_OFFSET_Y.get();
        // Clamp so the whole block stays on screen; if the screen is narrower than the block, max
        // wins and it sits at 0.
        x = Math.max(0, Math.min(x, screen.width - (vertical ? bw : rowW)));
        y = Math.max(0, Math.min(y, screen.height - (vertical ? colH : bh)));
        // Vertical steps by bh + sep = 16 pixels, horizontal by bw + sep = 44.
        for (int i = 0; i < n; i++) {
            if (vertical) INV.get(i).setPosition(x, y + i * (bh + sep));
            else INV.get(i).setPosition(x + i * (bw + sep), y);
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre e) {
        try {
            // Re-placed every frame, so the buttons follow changes to the container position or
            // placement config after init.
            place(e.getScreen());
            if (jeiButton != null) {
                var last = HoverTracker.last();
                // Name the item the button will open, when there is one.
                jeiButton.setMessage(last.isEmpty()
                        ? Component.translatable("torletra.jei.shop")
                        : Component.translatable("torletra.jei.shop_item", last.getHoverName()));
            }
        } catch (Throwable ignored) {}
    }

    /** Records the item under the cursor after the screen has drawn; the mod's own safe screens are skipped. */
    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.Post e) {
        var screen = e.getScreen();
        if (screen instanceof SafeScreen) return;
        HoverTracker.track(screen);
    }

    /**
     * Find-in-shop and price-explorer keys over the hovered item. Ignored on safe screens and while
     * a text field has focus; a handled key is cancelled.
     */
    @SubscribeEvent
    public static void onKey(ScreenEvent.KeyPressed.Pre e) {
        try {
            var key = com.mojang.blaze3d.platform.InputConstants.getKey(e.getKeyCode(), e.getScanCode());
            boolean shop = ClientModEvents.FIND_IN_SHOP.isActiveAndMatches(key);
            boolean explorer = ClientModEvents.PRICE_EXPLORER.isActiveAndMatches(key);
            // Other keys pass through untouched.
            if (!shop && !explorer) return;
            var screen = e.getScreen();
            if (screen instanceof SafeScreen) return;
            // Keys typed into a focused text field are left to the field.
            if (screen instanceof AbstractContainerScreen<?> sc && sc.getFocused() instanceof EditBox) return;
            var under = HoverTracker.underMouse(screen);
            // With no item under the mouse the event is not cancelled, so the screen still
            // receives the key.
            if (under.isEmpty()) return;
            if (explorer) {
                PriceExplorerScreen.request(under.getItem(), screen);
            } else {
                HoverTracker.openShopFor(under);
            }
            // Cancelled only after acting, so the screen does not also handle the key.
            e.setCanceled(true);
        } catch (Throwable ignored) {}
    }

    /** Sends a bank action only while a player is in the world. */
    private static void send(BankActionPayload payload) {
        if (Minecraft.getInstance().player != null) {
            PacketDistributor.sendToServer(payload);
        }
    }
}
