/*
 * Keeps, in memory only, a set of watched items and optional target prices for each player, and on
 * each tick call compares current buy prices and sends chat alerts to online players. set replaces
 * a player's list, logout drops it, and tick reads both maps. TOLD holds the alert keys already
 * sent today so that an alert is not repeated. Every entry point is synchronized on the class, so
 * all three maps share one lock.
 */
package net.torletra.wallet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.PriceDynamics;

/**
 * Список игрока «куплю дёшево»: сам выкладывает предметы, и когда любой из них на сервере
 * продаётся дешевле обычного или дешевле заданной цели — приходит сообщение.
 * <p>
 * Хранится только в памяти и забывается при выходе игрока.
 */
public final class Watchlist {

    private Watchlist() {
    }

    /**
     * Watched items per player UUID. An entry exists only while alerts are on and the list is
     * non-empty.
     */
    private static final Map<UUID, Set<Item>> WATCHING = new HashMap<>();
    /** Уже отправленные уведомления — каждое не чаще раза в сутки. */
    private static final Map<UUID, Set<String>> TOLD = new HashMap<>();
    /** Целевая цена за предмет — уведомить, когда станет не дороже X. Нет записи = без цели. */
    private static final Map<UUID, Map<Item, Long>> TARGETS = new HashMap<>();
    /**
     * Day for which TOLD was last filled. The starting value of -1 forces a clear on the first
     * tick.
     */
    private static long toldDay = -1;

    public static synchronized void set(ServerPlayer player, List<Item> items, boolean alerts,
            List<Long> targets) {
        // Old targets are dropped first, so a call with alerts off or an empty list leaves no
        // stale targets.
        TARGETS.remove(player.getUUID());
        if (alerts && !items.isEmpty()) {
            WATCHING.put(player.getUUID(), new HashSet<>(items));
            Map<Item, Long> map = new HashMap<>();
            // Items and targets are paired by index, and extra entries in the longer list are
            // ignored. A target of 0 or less means no target. For example, items [A, B, C] with
            // targets [5, 0] give {A=5}. If an item appears twice, the later index wins.
            for (int i = 0; i < items.size() && i < targets.size(); i++) {
                if (targets.get(i) > 0) {
                    map.put(items.get(i), targets.get(i));
                }
            }
            if (!map.isEmpty()) {
                TARGETS.put(player.getUUID(), map);
            }
        } else {
            WATCHING.remove(player.getUUID());
        }
    }

    /** При выходе список и цели игрока забываются. */
    public static synchronized void logout(ServerPlayer player) {
        WATCHING.remove(player.getUUID());
        TARGETS.remove(player.getUUID());
    }

    /** Проверка цен по спискам игроков в сети и рассылка уведомлений. */
    public static synchronized void tick(MinecraftServer server) {
        if (!TorleTraConfig.WATCHLIST_ALERTS.get() || WATCHING.isEmpty()) {
            return;
        }
        // When the day changes, TOLD is cleared, so each alert key can fire again once per day.
        long day = PlayerEconomy.today();
        if (day != toldDay) {
            TOLD.clear();
            toldDay = day;
        }
        for (var watching : WATCHING.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(watching.getKey());
            // Watchers who are offline keep their lists and are simply skipped.
            if (player == null) {
                continue;
            }
            Set<String> told = TOLD.computeIfAbsent(watching.getKey(), k -> new HashSet<>());
            for (Item item : watching.getValue()) {
                long price = ItemValuation.buyPrice(item);
                if (price <= 0) {
                    continue;
                }
                // Each alert key joins a kind prefix with the item's string, so target, deal and
                // cheap alerts for one item are tracked separately.
                String key = item.toString();
                long target = TARGETS.getOrDefault(watching.getKey(), Map.of()).getOrDefault(item, 0L);
                // Цель достигнута
                if (target > 0 && price <= target && told.add("target|" + key)) {
                    tell(player, Component.translatable("torletra.msg.watch_target",
                            new ItemStack(item).getHoverName(), Money.format(price), Money.format(target)), item);
                }
                // Подняли цену обратно — можно известить снова
                if (target > 0 && price > target) {
                    // Dropping the key lets the target alert fire again on the same day once the
                    // price falls back to the target.
                    told.remove("target|" + key);
                }
                if (ItemValuation.isDeal(item) && told.add("deal|" + key)) {
                    tell(player, Component.translatable("torletra.msg.watch_deal",
                            new ItemStack(item).getHoverName(), Money.format(price)), item);
                }
                double factor = PriceDynamics.factor(item);
                // With a factor of 0.85, the message shows round(0.15 * 100) = 15 percent cheaper.
                if (factor <= 0.9 && told.add("cheap|" + key)) {
                    tell(player, Component.translatable("torletra.msg.watch_cheaper",
                            new ItemStack(item).getHoverName(), Math.round((1 - factor) * 100),
                            Money.format(price)), item);
                }
            }
        }
    }

    /** Уведомление — с кликом, открывающим магазин. */
    private static void tell(ServerPlayer player, Component msg, Item item) {
        // The text after the heart is yellow, and clicking it runs /shop.
        player.sendSystemMessage(Component.literal("♥ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(msg.copy().withStyle(style -> style.withColor(ChatFormatting.YELLOW)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/shop")))));
    }
}
