package net.torletra.fx;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.torletra.item.CoinItem;
import net.torletra.item.CoinPouchItem;
import net.torletra.util.Money;

/** Picked-up coins go straight into a carried coin pouch, and coin pickups clink. */
@EventBusSubscriber(modid = "torletra")
public final class CoinPickupEvents {

    private CoinPickupEvents() {
    }

    /** Low priority, and skipped when another listener already refused the pickup. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void intoPouch(ItemEntityPickupEvent.Pre event) {
        // Respect a refusal from an earlier listener. The low priority lets such listeners run
        // first.
        if (event.canPickup() == TriState.FALSE) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player) || player instanceof FakePlayer) {
            return;
        }
        ItemEntity entity = event.getItemEntity();
        // Coins that cannot be picked up yet, are already gone, or are reserved for another player
        // are left to vanilla.
        if (entity.hasPickUpDelay() || entity.isRemoved()) {
            return;
        }
        if (entity.getTarget() != null && !entity.getTarget().equals(player.getUUID())) {
            return;
        }
        ItemStack stack = entity.getItem();
        if (!(stack.getItem() instanceof CoinItem coin)) {
            return;
        }

        ItemStack pouch = CoinPouchItem.findPouch(player);
        if (pouch == null) {
            return; // no pouch carried: leave the entity alone (and the clink for vanilla pickup)
        }

        // Whole coins that fit in the pouch's room. For example, room 250 and a 100-cent coin give
        // 2. With a stack of 5, 2 go into the pouch and 3 stay on the ground.
        int fit = (int) Math.min(stack.getCount(), CoinPouchItem.room(pouch) / coin.cents());
        if (fit <= 0) {
            return;
        }
        // The product is computed as a long so a large stack of high-value coins cannot overflow
        // int.
        long value = (long) fit * coin.cents();
        CoinPouchItem.setContents(pouch, CoinPouchItem.contents(pouch) + value);

        // Consume the coins ourselves and veto vanilla's pickup, so they are not inserted twice.
        player.take(entity, fit);
        // Any remainder stays on the ground as the same entity. An emptied entity is removed.
        stack.shrink(fit);
        if (stack.isEmpty()) {
            entity.discard();
        } else {
            entity.setItem(stack);
        }
        // The veto comes only after the coins are consumed; any earlier exit leaves vanilla's
        // pickup untouched.
        event.setCanPickup(TriState.FALSE);

        // Push the changed pouch to the client right away.
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(
                Component.translatable("torletra.pouch.picked_up",
                                Money.format(value), Money.format(CoinPouchItem.contents(pouch)))
                        .withStyle(ChatFormatting.GOLD),
                true);
        // This path handled the pickup itself, so it plays its own clink.
        CoinFx.clink(player);
    }

    /** Clink when a coin is picked up the normal way. */
    @SubscribeEvent
    public static void clink(ItemEntityPickupEvent.Post event) {
        // The original stack is checked because the entity's stack may already be empty after the
        // pickup.
        if (event.getPlayer() instanceof ServerPlayer player
                && !(player instanceof FakePlayer)
                && event.getOriginalStack().getItem() instanceof CoinItem) {
            CoinFx.clink(player);
        }
    }

}
