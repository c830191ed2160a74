/*
 * Defines a banknote item whose face value in cents is stored on each stack, plus the deposit
 * routine that notes and coins share. On the server, use reads the stack's value and passes it to
 * CashDeposit.deposit. That routine limits the item count to what the wallet has room for,
 * deposits the total through WalletManager, shrinks the stack and sends a message and chime. The
 * client side only returns a sided success and never touches the wallet.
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
import net.torletra.fx.CoinFx;
import net.torletra.registry.ModDataComponents;
import net.torletra.registry.ModItems;
import net.torletra.util.Money;
import net.torletra.wallet.WalletManager;

/**
 * Denominated banknote — carries its own value in NOTE_VALUE, so a single item id
 * serves every face value. Right-click deposits it into the player's wallet.
 */
public class BankNoteItem extends Item {

    public BankNoteItem(Properties properties) {
        super(properties.stacksTo(64));
    }

    /**
     * A stack without NOTE_VALUE reads as 0, and deposit refuses 0, so a note without a value
     * deposits nothing.
     */
    public static long valueOf(ItemStack stack) {
        Long v = stack.get(ModDataComponents.NOTE_VALUE.get());
        return v == null ? 0L : v;
    }

    /**
     * The value is stored as given, with no check; a zero or negative note can be created but is
     * refused on use.
     */
    public static ItemStack create(long cents) {
        ItemStack stack = new ItemStack(ModItems.BANK_NOTE.get());
        stack.set(ModDataComponents.NOTE_VALUE.get(), cents);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Money moves only on the server, and only for a ServerPlayer, since CashDeposit needs
        // one.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        // Consume on success and fail otherwise; the stack has already been shrunk by deposit when
        // it succeeds.
        return CashDeposit.deposit(sp, stack, valueOf(stack))
                ? InteractionResultHolder.consume(stack)
                : InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.torletra.bank_note.value", Money.format(valueOf(stack)))
                .withStyle(ChatFormatting.GREEN));
        tooltip.add(Component.translatable("item.torletra.cash.tooltip").withStyle(ChatFormatting.GRAY));
    }

    /** Shared deposit logic for notes and loose coins. */
    static final class CashDeposit {
        private CashDeposit() {}

        /**
         * Deposits {@code unitCents} per item; consumes up to the wallet's remaining room.
         *
         * @return true if at least one was deposited
         */
        static boolean deposit(ServerPlayer player, ItemStack stack, long unitCents) {
            // Also keeps the division by unitCents below from dividing by zero.
            if (unitCents <= 0) return false;
            // Shift deposits the whole stack; otherwise one item.
            int wanted = player.isShiftKeyDown() ? stack.getCount() : 1;
            long room = WalletManager.roomLeft(player);
            // Example: unitCents 500, room 1200, shift on a stack of 5 gives min(5, 2) = 2. The
            // result never exceeds wanted, an int, so the cast cannot overflow.
            int count = (int) Math.min(wanted, room / unitCents);
            if (count <= 0) {
                player.displayClientMessage(Component.translatable("torletra.msg.wallet_full").withStyle(ChatFormatting.RED), true);
                return false;
            }
            long total = unitCents * count;
            // The label is set just before the deposit call; coins pass through here too and get
            // the same label.
            WalletManager.reason("bank note");
            // The stack is shrunk only after the wallet accepts the money, so a refused deposit
            // keeps every item and shows no message.
            if (!WalletManager.deposit(player, total)) return false;
            stack.shrink(count);
            // The balance is read after the deposit, so the message shows the new total.
            player.displayClientMessage(Component.translatable("torletra.msg.note_deposited",
                    Money.format(total), Money.format(WalletManager.getBalance(player)))
                    .withStyle(ChatFormatting.GREEN), true);
            CoinFx.chime(player);
            return true;
        }
    }
}
