package net.torletra.valuation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;
import net.torletra.wallet.BankService;

/**
 * Sets or clears a price override, re-runs the valuation pass and reports
 * which other items' prices moved as a result.
 */
public final class PriceEditor {
    private PriceEditor() {
    }

    /** Set an override taking the item's buy price to {@code cents} (capped),
     *  or clear the existing one when {@code cents} is zero or less. */
    public static void set(ServerPlayer op, ResourceLocation id, long cents) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (cents > Money.MAX_PRICE_CENTS) cents = Money.MAX_PRICE_CENTS;

        // Snapshot current values to compare against after the recompute.
        Map<Item, Double> before = new HashMap<>();
        // Only items that had a positive value are compared, so an item that gains its first price
        // is not reported as moved.
        for (Item i : BuiltInRegistries.ITEM) {
            double v = ItemValuation.value(i);
            if (v > 0) before.put(i, v);
        }

        PriceOverrides overrides = PriceOverrides.get(op.server);
        if (cents <= 0) {
            // clear() returning false means there was no override, so nothing is recomputed.
            if (!overrides.clear(id)) {
                op.sendSystemMessage(Component.translatable("torletra.cmd.no_override",
                        id.toString()).withStyle(ChatFormatting.RED));
                return;
            }
        } else {
            // The typed price includes the shop markup; the override stores
            // the value without it, so divide the markup out.
            overrides.set(id, (cents / 100.0) / Math.max(0.0001, TorleTraConfig.SHOP_MARKUP.get()));
        }

        op.sendSystemMessage(Component.translatable("torletra.msg.editor_working")
                .withStyle(ChatFormatting.GRAY));
        // Must run after the override is stored, or the comparison below sees old values.
        ItemValuation.recompute(op.server);

        // The blast radius: only items whose price moved by more than 1% are
        // interesting, largest movers first (ratios straddle 1.0 both ways,
        // hence abs-log ordering), and only the first six are listed.
        List<Map.Entry<Item, Double>> moved = new ArrayList<>();
        for (var e : before.entrySet()) {
            if (e.getKey() == item) continue; // the target is reported above
            double now = ItemValuation.value(e.getKey());
            // An item whose value fell to zero is skipped; its ratio would be 0 and its log
            // infinite.
            if (now <= 0) continue;
            double r = now / e.getValue();
            // The same 1% threshold in both directions: above 1.01 or below about 0.990.
            if (r > 1.01 || r < 1 / 1.01) moved.add(Map.entry(e.getKey(), r));
        }
        // Sorting by the size of the log ranks x2 and x0.5 as equal movers.
        moved.sort((a, b) -> Double.compare(
                Math.abs(Math.log(b.getValue())), Math.abs(Math.log(a.getValue()))));
        StringBuilder top = new StringBuilder();
        for (int i = 0; i < Math.min(6, moved.size()); i++) {
            if (top.length() > 0) top.append(", ");
            top.append(new ItemStack(moved.get(i).getKey()).getHoverName().getString())
                    .append(String.format(Locale.ROOT, " x%.2f", moved.get(i).getValue()));
        }

        String shown = new ItemStack(item).getHoverName().getString();
        // The count covers every mover, not just the six listed.
        op.sendSystemMessage((cents > 0
                ? Component.translatable("torletra.msg.editor_set",
                        shown, Money.format(ItemValuation.buyPrice(item)), moved.size())
                : Component.translatable("torletra.msg.editor_cleared",
                        shown, Money.format(ItemValuation.buyPrice(item)), moved.size()))
                .withStyle(ChatFormatting.GREEN));
        if (!moved.isEmpty())
            op.sendSystemMessage(Component.translatable("torletra.msg.editor_moved", top.toString())
                    .withStyle(ChatFormatting.GRAY));

        // Send the new prices to the player.
        BankService.sendPrices(op);
        BankService.sendExplorer(op, item); // show the edited item in the explorer
    }

    /** Whether the item has a price override. */
    public static boolean overridden(MinecraftServer server, Item item) {
        return PriceOverrides.get(server).all().containsKey(BuiltInRegistries.ITEM.getKey(item));
    }
}
