/*
 * Builds the loot info screen contents for one player and sends them in a single LootInfoPayload.
 * The payload holds the item catalogue from ItemValuation, and pity-adjusted drop odds and
 * item-type ranges for each of the five levels. It also carries the player's recent bags, lifetime
 * counters and best drop.
 */
package net.torletra.reward;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.LootInfoPayload;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.LootBags;

/** 루트 정보 화면 데이터를 만들어 플레이어에게 보낸다. */
public final class LootInfo {

    private LootInfo() {
    }

    public static void send(ServerPlayer player) {
        List<LootInfoPayload.Entry> entries = new ArrayList<>();
        for (ItemValuation.LootEntry e : ItemValuation.lootEntries()) {
            LootBags.Book b = e.book();
            ItemStack book = ItemStack.EMPTY;
            Component name = Component.empty();
            if (b != null) {
                // Book entries show the enchantment at its maximum level, and never below level 1.
                book = LootBags.bookStack(b, Math.max(1, b.enchantment().value().getMaxLevel()));
                name = b.enchantment().value().description();
            }
            // The namespace is sent only for book entries; other items get an empty string.
            entries.add(new LootInfoPayload.Entry(e.item(), book, name, b != null ? e.namespace() : "",
                    e.rarity(), e.themes()));
        }
        int[][] odds = new int[5][];
        int[] kMin = new int[5];
        int[] kMax = new int[5];
        for (int l = 0; l < 5; l++) {
            // 드롭표는 이 플레이어의 천장을 반영한 확률.
            odds[l] = RewardService.permille(LootHistory.get(player.server).odds(player.getUUID(), l));
            // k[0] and k[1] are this level's minimum and maximum.
            int[] k = TorleTraConfig.lootTypes(l);
            kMin[l] = k[0];
            kMax[l] = k[1];
        }
        LootHistory.Player h = LootHistory.get(player.server).of(player.getUUID());
        List<LootInfoPayload.Bag> bags = new ArrayList<>();
        for (LootHistory.Bag b : h.bags) {
            // The deque can hold more bags than are shown, because record keeps the larger of two
            // config sizes, so the list stops at the display size.
            if (bags.size() >= TorleTraConfig.LOOT_HISTORY_SIZE.get()) break;
            bags.add(new LootInfoPayload.Bag(b.time(), b.level(), b.theme(), b.items(), b.rarities()));
        }
        // Counters are cloned and the best stack is copied, so the payload holds no live player
        // state. The theme fraction is sent as a whole percent, for example 0.375 becomes 38.
        PacketDistributor.sendToPlayer(player, new LootInfoPayload(entries, odds, kMin, kMax,
                TorleTraConfig.LOOT_GUARANTEE_TIER.get(), TorleTraConfig.LOOT_PICK_MOD_FIRST.get(),
                (int) Math.round(LootBags.THEME_CHANCE * 100), bags, h.counts.clone(), h.opened,
                h.best.copy(), h.bestRarity));
    }
}
