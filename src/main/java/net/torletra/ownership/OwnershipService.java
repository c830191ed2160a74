/*
 * Manages ownership of item stacks through the OWNER data component and looks up block owners.
 * protectHeld prices the main-hand stack with protectCost, charges the wallet, records the charge
 * in EconomyStats, and then stamps the player's UUID and profile name on the stack. releaseHeld
 * lets only that owner remove the stamp. confiscate moves stacks stamped with another player's
 * UUID out of an inventory into RecoveryData, keyed by that owner, and recover drains the owner's
 * entry back to them. Feedback goes to the action bar, with fail used for red translated keys.
 */
package net.torletra.ownership;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.registry.ModDataComponents;
import net.torletra.registry.ModTags;
import net.torletra.reward.RewardService;
import net.torletra.util.InventoryUtil;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.WalletManager;

/**
 * Item + block ownership: paid protection of held items, release, confiscation
 * of items owned by someone else, and recovery of confiscated items.
 */
public final class OwnershipService {

    private OwnershipService() {}

    @Nullable
    public static OwnerData owner(ItemStack stack) {
        // Empty stacks count as unowned whatever components they carry, so callers can pass air
        // slots without a separate check.
        return stack.isEmpty() ? null : stack.get(ModDataComponents.OWNER.get());
    }

    /* ------------------------------------------------------------- protect */

    /**
     * Cost of claiming {@code stack}, or {@code -1} when it cannot be owned.
     * Base value × count × the config fraction, floored so cheap items still cost.
     */
    public static long protectCost(ItemStack stack) {
        // A negative result means refusal: empty stacks, stacks that are already owned, and items
        // tagged CANNOT_OWN. protectHeld treats any negative value the same way.
        if (stack.isEmpty() || owner(stack) != null || stack.is(ModTags.CANNOT_OWN)) return -1L;
        // A negative valuation is clamped to zero so it cannot lower the cost; such items then
        // fall through to the minimum below.
        double unit = Math.max(0, ItemValuation.value(stack.getItem()));
        // A unit value of 2.5 with a stack of 16 and a fraction of 0.1 gives 4.0 before the
        // conversion to cents.
        long cost = Money.toCentsCeil(unit * stack.getCount()
                * TorleTraConfig.OWNERSHIP_COST_FRACTION.get());
        // The configured minimum, converted to cents, floors the result, so zero-valued items
        // still cost at least that amount.
        return Math.max(TorleTraConfig.cents(TorleTraConfig.OWNERSHIP_MIN_COST), cost);
    }

    public static void protectHeld(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        OwnerData existing = owner(stack);
        // Ownership is checked before protectCost so the message can tell the player's own stack
        // apart from someone else's, since protectCost would return -1 for both.
        if (existing != null) {
            fail(player, existing.isOwner(player.getUUID())
                    ? "torletra.msg.own.already_yours" : "torletra.msg.own.someone_elses");
            return;
        }
        long cost = protectCost(stack);
        if (cost < 0) { fail(player, "torletra.msg.own.cannot"); return; }

        // Called just before trySpend, so no other wallet call runs between setting the label and
        // the charge.
        WalletManager.reason("item protection");
        // If the spend fails nothing has changed yet: the stack stays unowned and the message
        // shows the cost next to the current balance.
        if (!WalletManager.trySpend(player, cost)) {
            player.displayClientMessage(Component.translatable("torletra.msg.insufficient_funds",
                    RewardService.money(cost), RewardService.money(WalletManager.getBalance(player)))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Counted as money removed from the economy only after the spend has succeeded.
        EconomyStats.get(player.server).destroyed("item protection", cost);
        // The component is set on the live main-hand stack, so no slot write is needed, and
        // broadcastChanges pushes the change to the client.
        stack.set(ModDataComponents.OWNER.get(), new OwnerData(player.getUUID(), player.getGameProfile().getName()));
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.translatable("torletra.msg.own.protected",
                stack.getHoverName(), RewardService.money(cost)).withStyle(ChatFormatting.GREEN), true);
        player.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.4f, 1.6f);
    }

    public static void releaseHeld(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        OwnerData owner = owner(stack);
        // Unowned stacks and other players' stacks get the same key. Releasing pays nothing back,
        // so the protection cost stays spent.
        if (owner == null || !owner.isOwner(player.getUUID())) {
            fail(player, "torletra.msg.own.not_yours");
            return;
        }
        stack.remove(ModDataComponents.OWNER.get());
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.translatable("torletra.msg.own.released",
                stack.getHoverName()).withStyle(ChatFormatting.YELLOW), true);
    }

    /* --------------------------------------------------------- confiscation */

    /**
     * Remove every item in {@code player}'s inventory whose ownership record
     * names someone else, stash it in crate-recovery, and notify both parties.
     */
    public static void confiscate(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // RecoveryData is fetched only once a foreign stack turns up, so an inventory with nothing
        // to take never touches saved data.
        RecoveryData recovery = null;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            OwnerData owner = owner(stack);
            // Unowned stacks and the player's own stacks stay; only stacks stamped with another
            // UUID are taken.
            if (owner == null || owner.isOwner(player.getUUID())) continue;

            if (recovery == null) recovery = RecoveryData.get(player.server);
            // The slot is cleared and that same stack instance goes into the owner's recovery
            // list. It is still read afterwards for the message names.
            inv.setItem(i, ItemStack.EMPTY);
            recovery.add(owner.id(), stack);

            player.sendSystemMessage(Component.translatable("torletra.msg.own.confiscated",
                    stack.getHoverName(), owner.name()).withStyle(ChatFormatting.RED));
            // Offline owners get no message here; their items wait in recovery until recover is
            // called.
            ServerPlayer realOwner = player.server.getPlayerList().getPlayer(owner.id());
            if (realOwner != null) {
                realOwner.sendSystemMessage(Component.translatable("torletra.msg.own.returned",
                        stack.getHoverName(), player.getDisplayName()).withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Hand back everything in the pending recovery crate. Returns the stack count. */
    public static int recover(ServerPlayer player) {
        // takeAll removes the owner's whole entry, so each stack is handed out once, and none is
        // put back into the crate after giveOrDrop.
        List<ItemStack> items = RecoveryData.get(player.server).takeAll(player.getUUID());
        for (ItemStack stack : items) InventoryUtil.giveOrDrop(player, stack);
        if (items.isEmpty()) {
            fail(player, "torletra.msg.own.nothing_to_recover");
        } else {
            player.displayClientMessage(Component.translatable("torletra.msg.own.recovered", items.size())
                    .withStyle(ChatFormatting.GREEN), true);
        }
        // Counts stacks, not items: two stacks of 64 give 2.
        return items.size();
    }

    /* --------------------------------------------------------------- blocks */

    @Nullable
    public static OwnerData blockOwner(ServerLevel level, BlockPos pos) {
        // The lookup is per level, so the same position in another dimension has its own record.
        return ProtectedBlocksData.get(level).owner(pos);
    }

    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }
}
