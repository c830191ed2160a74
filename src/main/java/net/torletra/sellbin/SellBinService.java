/*
 * Prices and sells a sell bin's contents for one player, and renders the configured sell hour.
 * estimate sums the sell value of every unowned stack with no limits applied. sell walks the slots
 * in order and takes from each stack only as many items as the remaining sell cap and wallet room
 * allow, leaving the rest in place. Taken items are merged per item type, run through per-item
 * fatigue, deposited as one payment, and recorded both as a sale and as an undo record that holds
 * the taken copies.
 */
package net.torletra.sellbin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.torletra.config.TorleTraConfig;
import net.torletra.ownership.OwnershipService;
import net.torletra.util.Money;
import net.torletra.wallet.BankService;
import net.torletra.wallet.SaleUndo;
import net.torletra.wallet.SellMarks;
import net.torletra.wallet.WalletManager;

public final class SellBinService {
    private SellBinService() {}

    public static Component timeText() {
        // Converts the configured hour to 12-hour form: 0 gives 12:00 AM, 12 gives 12:00 PM and 13
        // gives 1:00 PM.
        int h = TorleTraConfig.SELL_BIN_HOUR.get();
        return Component.literal(String.format(Locale.ROOT, "%d:00 %s",
                h % 12 == 0 ? 12 : h % 12, h < 12 ? "AM" : "PM"));
    }

    /** Sell value of the bin's unowned contents right now, ignoring caps and fatigue. */
    public static long estimate(SellBinBlockEntity bin) {
        long total = 0;
        for (int i = 0; i < bin.getContainerSize(); i++) {
            ItemStack s = bin.getItem(i);
            if (s.isEmpty() || OwnershipService.owner(s) != null) continue;
            long one = BankService.sellValueOfOne(s);
            // The running total is held at a fixed ceiling by Math.min after each stack is added.
            if (one > 0) total = Math.min(2305843009213693951L, total + Money.times(one, s.getCount()));
        }
        return total;
    }

    /** Sells what it can and leaves the rest in the bin. */
    public static void sell(ServerPlayer player, SellBinBlockEntity bin) {
        if (!TorleTraConfig.SELLING_ENABLED.get()) return;
        // Both limits are read once up front. payout, the raw value taken so far, is subtracted
        // from each as slots are processed.
        long capLeft = BankService.sellCapLeft(player);
        long walletRoom = WalletManager.roomLeft(player);
        long payout = 0;
        boolean limited = false;
        int kept = 0;
        // consolidate what we actually take so fatigue (and the undo) sees one
        // lump per item, not one per stack in the bin
        Map<Item, Integer> counts = new LinkedHashMap<>();
        Map<Item, Long> paid = new LinkedHashMap<>();
        List<ItemStack> taken = new ArrayList<>();

        for (int i = 0; i < bin.getContainerSize(); i++) {
            ItemStack s = bin.getItem(i);
            if (s.isEmpty()) continue;
            // Owned items and item types the player has locked are never sold; they count toward
            // kept.
            if (OwnershipService.owner(s) != null
                    || SellMarks.locked(player, s.getItem())) {
                kept += s.getCount();
                continue;
            }
            long one = BankService.sellValueOfOne(s);
            if (one <= 0) { kept += s.getCount(); continue; }
            // how many fit the remaining sell cap (rounded up) and the wallet room
            long capRoom = capLeft - payout;
            if (capRoom <= 0) { limited = true; kept += s.getCount(); continue; }
            int n = s.getCount();
            // With 250 of cap left and a price of 100, byCap is 3, so 300 is taken before fatigue.
            long byCap = (capRoom + one - 1) / one;
            if (byCap < n) { n = (int) byCap; limited = true; }
            // Floor division here keeps the raw payout within walletRoom: with 950 of room and a
            // price of 100, at most 9 items are taken.
            long byWallet = (walletRoom - payout) / one;
            if (byWallet < n) { n = (int) byWallet; limited = true; }
            if (n <= 0) { kept += s.getCount(); continue; }

            // The copy carries the taken count n and is made before shrink; these copies are what
            // SaleUndo receives.
            taken.add(s.copyWithCount(n));
            s.shrink(n); // pull exactly n out of the stack, not the whole stack
            kept += s.getCount();
            long got = one * n;
            payout += got;
            counts.merge(taken.get(taken.size() - 1).getItem(), n, Integer::sum);
            paid.merge(taken.get(taken.size() - 1).getItem(), got, Long::sum);
        }
        bin.setChanged();

        // Nothing was taken, so the player only hears how many items stayed, with the limit
        // wording if the cap or wallet stopped the sale.
        if (payout <= 0) {
            if (kept > 0) player.sendSystemMessage(Component.translatable(limited
                    ? "torletra.msg.sell_bin.limit_only"
                    : "torletra.msg.sell_bin.none", kept)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // apply sale fatigue per item
        long total = 0;
        for (var e : paid.entrySet()) {
            long after = BankService.fatigue(
                    player, e.getKey(), counts.get(e.getKey()), e.getValue());
            // The fatigue result overwrites the raw value in paid, so the deposit, recordSale and
            // the undo record all use post-fatigue amounts.
            e.setValue(after);
            total += after;
        }
        WalletManager.reason("sell bin");
        WalletManager.deposit(player, total);
        BankService.recordSale(player, total);
        SaleUndo.recordFinal(player, counts, paid, taken, total);
        // sold counts items across all types, while kept counts what stays in the bin, including
        // leftovers from partly taken stacks.
        int sold = counts.values().stream().mapToInt(Integer::intValue).sum();
        player.sendSystemMessage(Component.translatable("torletra.msg.sell_bin.sold",
                sold, Money.format(total)).withStyle(ChatFormatting.GREEN));
        if (kept > 0) player.sendSystemMessage(Component.translatable(limited
                ? "torletra.msg.sell_bin.kept_limit"
                : "torletra.msg.sell_bin.kept", kept)
                .withStyle(ChatFormatting.GRAY));
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.2f);
    }
}
