/*
 * Handles client events for the mod. Each client tick first advances the smoke test, the waiting
 * offer and, when JustQuests is present, its client; it then drains every key binding's queued
 * presses. Logging out clears the cached wallet, shop, offer, JustQuests and search state, so the
 * next server starts empty, and logging in sends the shop watchlist. Two tooltip handlers add
 * lines: price lines run at low priority and append near the end, while the owner line is inserted
 * right under the item name.
 */
package net.torletra.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.screen.PriceExplorerScreen;
import net.torletra.client.screen.ShopScreen;
import net.torletra.compat.QuestCompat;
import net.torletra.component.OwnerData;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.TestActionPayload;
import net.torletra.registry.ModDataComponents;
import net.torletra.util.Money;

/**
 * Client-side game event handlers: key bindings handled on the client tick, session resets on
 * logout, the watchlist on login, and the price and owner tooltip lines.
 */
@EventBusSubscriber(modid = "torletra", value = Dist.CLIENT)
public final class ClientGameEvents {
    private ClientGameEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientSmokeTest.tick(mc);
        ClientPayloadHandler.tickWaitingOffer(mc);
        if (QuestCompat.justQuests()) JustQuestsClient.tick(mc);

        // The while loop drains every press queued since the last tick, and each press sends one
        // request. Presses made with no player or with a screen open are still consumed and
        // dropped, so they never fire later.
        while (ClientModEvents.OPEN_BANK.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                PacketDistributor.sendToServer(BankActionPayload.of(BankActionPayload.Action.REFRESH));
            }
        }
        while (ClientModEvents.FIND_IN_SHOP.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                HoverTracker.openShopFor(mc.player.getMainHandItem());
            }
        }
        // The price explorer for the held item.
        while (ClientModEvents.PRICE_EXPLORER.consumeClick()) {
            // An empty main hand opens nothing, since there is no item to explore.
            if (mc.player != null && mc.screen == null && !mc.player.getMainHandItem().isEmpty()) {
                PriceExplorerScreen.request(
                        mc.player.getMainHandItem().getItem(), null);
            }
        }
        while (ClientModEvents.OPEN_TEST.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                PacketDistributor.sendToServer(TestActionPayload.of(TestActionPayload.Action.OPEN));
            }
        }
        while (ClientModEvents.OPEN_SHOP.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                PacketDistributor.sendToServer(BankActionPayload.of(BankActionPayload.Action.OPEN_SHOP));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each cache is cleared here, so balances, prices and search results from one server never
        // show on the next.
        ClientWalletData.reset();
        ClientShopData.reset();
        ClientPayloadHandler.clearWaitingOffer();
        if (QuestCompat.justQuests()) JustQuestsClient.reset();
        ShopSearch.clearCache();
    }

    /** Sends the shop watchlist on join. */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // The watchlist is sent on every join, because the server does not keep it between
        // sessions.
        ClientShopData.sendWatchlist();
    }

    /** The item's shop price in its tooltip (per TOOLTIP_PRICES): buy/sell, the market trend past
     *  ±3% (red ▲ / green ▼), the stack's sell value, and the value of a container's contents.
     *  Low priority so it runs after other mods' lines; any error is swallowed. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPriceTooltip(ItemTooltipEvent event) {
        try {
            if (event.getEntity() == null) return;
            // The setting is read on each tooltip, so a config change takes effect on the next
            // hover.
            var setting = ClientConfig.TOOLTIP_PRICES.get();
            if (setting == ClientConfig.TooltipPrices.OFF) return;
            if (setting == ClientConfig.TooltipPrices.SHIFT
                    && !Screen.hasShiftDown()) return;
            // No price lines inside the shop screen itself.
            if (Minecraft.getInstance().screen instanceof ShopScreen) return;
            var price = ClientShopData.priceOf(event.getItemStack());
            // With no price, or with neither a buy nor a sell price above zero, nothing is added.
            // When only one side is priced, the other side shows as "-".
            if (price == null || (price.buy() <= 0 && price.sell() <= 0)) return;
            int count = event.getItemStack().getCount();
            var priceLine = Component.translatable("torletra.tooltip.price",
                    price.buy() > 0 ? ClientShopData.money(price.buy()) : "-",
                    price.sell() > 0 ? ClientShopData.money(price.sell()) : "-")
                    .withStyle(ChatFormatting.DARK_GRAY);
            // Only a move of three or more in either direction is shown. For example, a market of
            // 5 appends a red "▲5%", -4 appends a green "▼4%", and 2 appends nothing.
            if (price.market() >= 3 || price.market() <= -3) {
                priceLine = priceLine.copy().append(Component.literal(price.market() > 0
                        ? "  ▲" + price.market() + "%" : "  ▼" + (-price.market()) + "%")
                        .withStyle(price.market() > 0 ? ChatFormatting.RED : ChatFormatting.GREEN));
            }
            event.getToolTip().add(priceLine);
            // The stack line appears only for more than one item with a sell price, and its value
            // is the unit sell price times the count, computed with Money.times.
            if (count > 1 && price.sell() > 0) {
                event.getToolTip().add(Component.translatable(
                        "torletra.tooltip.price_stack", count,
                        ClientShopData.money(Money.times(price.sell(), count)))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // Containers: a red line when some contents are blocked, else the contents' value
            // and the total with the container itself.
            var contents = ClientShopData.contentsValue(event.getItemStack());
            // This is reached only when the item has a price of its own, so an unpriced container
            // gets no contents line.
            if (contents != null) {
                // Index 2 of contents is the blocked count, and when it is above zero only the red
                // line is shown. Otherwise index 1 and index 0 fill the line, and the total adds
                // the container's sell price, clamped at zero: contents worth 1200 with sell -1
                // give a total of 1200.
                event.getToolTip().add(contents[2] > 0
                        ? Component.translatable("torletra.tooltip.contents_blocked", contents[2])
                                .withStyle(ChatFormatting.RED)
                        : Component.translatable("torletra.tooltip.contents",
                                contents[1], ClientShopData.money(contents[0]),
                                ClientShopData.money(
                                        contents[0] + Math.max(0, price.sell())))
                                .withStyle(ChatFormatting.GOLD));
            }
        } catch (Throwable ignored) {}
    }

    /** The owner line on owned items; any error is swallowed. */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        try {
            OwnerData owner = event.getItemStack().get(ModDataComponents.OWNER.get());
            if (owner == null) return;
            var player = Minecraft.getInstance().player;
            // When no local player exists, the item is treated as owned by someone else.
            boolean mine = player != null && owner.isOwner(player.getUUID());
            // Position 1: right under the item's name.
            event.getToolTip().add(1, Component.translatable(
                    mine ? "torletra.tooltip.owned_by_you" : "torletra.tooltip.owned_by",
                    owner.name()).withStyle(mine ? ChatFormatting.GOLD : ChatFormatting.RED));
        } catch (Throwable ignored) {}
    }
}
