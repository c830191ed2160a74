/*
 * A coin item whose face value is fixed per item instance at construction, unlike banknotes, which
 * store a value on each stack. On the server, use sends the held stack to the shared
 * CashDeposit.deposit with that value, so shift deposits the whole stack and wallet room limits
 * the count. The tooltip shows the value, a per-coin face line and the shared cash hint.
 */
package net.torletra.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.torletra.util.Money;

/**
 * Physical coin — a stackable token carrying its own value in {@link #cents()}.
 * Right-click deposits one (or a whole stack with shift).
 */
public class CoinItem extends Item {
    /**
     * Every stack of this item has the same value; no per-stack component is read.
     */
    private final long cents;

    public CoinItem(long cents, Properties properties) {
        super(properties.stacksTo(64));
        this.cents = cents;
    }

    /** Face value in cents. */
    public long cents() {
        return cents;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Money moves only on the server, for a ServerPlayer.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        // A coin built with 0 cents is always refused by deposit.
        return BankNoteItem.CashDeposit.deposit(sp, stack, cents)
                ? InteractionResultHolder.consume(stack)
                : InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.torletra.bank_note.value", Money.format(cents))
                .withStyle(ChatFormatting.GREEN));
        // The face text key is built from this item's description id plus ".face", so each coin
        // item needs its own translation entry.
        tooltip.add(Component.translatable(getDescriptionId() + ".face")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.translatable("item.torletra.cash.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
