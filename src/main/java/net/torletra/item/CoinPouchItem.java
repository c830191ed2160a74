/*
 * A single-stack pouch that stores a cent total in its POUCH_CENTS component, clamped to
 * MAX_CENTS. contents, setContents and room are the only readers and writers of that component,
 * and every other method goes through them. On the server, use pours the total out as coins via
 * CoinMath when shift is held; otherwise it sweeps CoinItem stacks from the inventory into the
 * pouch. findPouch and drain scan the whole inventory for other callers, to find a pouch with room
 * or to take cents out across several pouches.
 */
package net.torletra.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.torletra.fx.CoinFx;
import net.torletra.registry.ModDataComponents;
import net.torletra.util.CoinMath;
import net.torletra.util.Money;

import org.jetbrains.annotations.Nullable;

/**
 * Coin pouch — a bank-in-a-bag stored as a single ItemStack component, so your
 * savings are part of your inventory.
 *
 * Right-click: gather every coin in your inventory into the pouch (up to
 * {@link #MAX_CENTS}). Shift + right-click: pour the entire pouch back out as coins.
 */
public class CoinPouchItem extends Item {
    /** Hard cap, in cents. */
    public static final long MAX_CENTS = 1_000_000_000L;

    public CoinPouchItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    /**
     * A missing component reads as 0, and a stored negative value is clamped to 0.
     */
    public static long contents(ItemStack stack) {
        Long v = stack.get(ModDataComponents.POUCH_CENTS.get());
        return v == null ? 0L : Math.max(0L, v);
    }

    /**
     * Zero or negative removes the component, so an empty pouch carries none. Amounts above the
     * cap are cut to MAX_CENTS and the excess is dropped.
     */
    public static void setContents(ItemStack stack, long cents) {
        if (cents <= 0) {
            stack.remove(ModDataComponents.POUCH_CENTS.get());
        } else {
            stack.set(ModDataComponents.POUCH_CENTS.get(), Math.min(MAX_CENTS, cents));
        }
    }

    public static long room(ItemStack stack) {
        return MAX_CENTS - contents(stack);
    }

    /** First empty-or-non-full pouch found in the inventory, or null. */
    @Nullable
    public static ItemStack findPouch(Player player) {
        Inventory inv = player.getInventory();
        // Slots are scanned in index order and the live stack is returned, so callers change the
        // pouch in place.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof CoinPouchItem && room(s) > 0) return s;
        }
        return null;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack pouch = player.getItemInHand(hand);
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.sidedSuccess(pouch, level.isClientSide());
        }
        // Shift empties the pouch; a plain use fills it.
        boolean ok = sp.isShiftKeyDown() ? pourOut(sp, pouch) : gather(sp, pouch);
        return ok ? InteractionResultHolder.consume(pouch) : InteractionResultHolder.fail(pouch);
    }

    /** Sweeps coins into the pouch, up to its cap. */
    private static boolean gather(ServerPlayer player, ItemStack pouch) {
        Inventory inv = player.getInventory();
        long added = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof CoinItem coin) {
                long c = coin.cents();
                // Room is recomputed for each slot because contents grow as coins are taken.
                // Example: room 250, 100-cent coins, stack of 5 gives min(5, 2) = 2. fit never
                // exceeds the stack count, so the int cast is safe.
                long fit = Math.min(s.getCount(), room(pouch) / c);
                if (fit > 0) {
                    setContents(pouch, contents(pouch) + fit * c);
                    s.shrink((int) fit);
                    added += fit * c;
                }
            }
        }
        // When nothing moved, the method fails without syncing the inventory.
        if (added == 0) {
            player.displayClientMessage(Component.translatable("torletra.pouch.no_coins").withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // Pushes the shrunk coin stacks and the updated pouch to the client's open menu.
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.translatable("torletra.pouch.gathered", Money.format(added), Money.format(contents(pouch)))
                .withStyle(ChatFormatting.GOLD), true);
        CoinFx.chime(player);
        return true;
    }

    /** Dumps the pouch back out as coins. */
    private static boolean pourOut(ServerPlayer player, ItemStack pouch) {
        long cents = contents(pouch);
        if (cents <= 0) {
            player.displayClientMessage(Component.translatable("torletra.pouch.empty").withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // The pouch is emptied before the coins are handed out.
        setContents(pouch, 0);
        CoinMath.give(player, CoinMath.toCoins(cents));
        player.displayClientMessage(Component.translatable("torletra.pouch.poured", Money.format(cents))
                .withStyle(ChatFormatting.GOLD), true);
        CoinFx.clink(player);
        return true;
    }

    /** Drains up to {@code cents} out of the player's pouches; returns what was taken. */
    public static long drain(Player player, long cents) {
        Inventory inv = player.getInventory();
        long taken = 0;
        // Pouches are drained in slot order, stopping once the request is met. Example: pouches of
        // 300 and 500 with a request of 600 take 300, then 300, leaving 200 in the second.
        for (int i = 0; i < inv.getContainerSize() && taken < cents; i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof CoinPouchItem) {
                // take never exceeds the pouch's contents, so the new value is never negative, and
                // a pouch drained to 0 loses its component.
                long take = Math.min(contents(s), cents - taken);
                setContents(s, contents(s) - take);
                taken += take;
            }
        }
        return taken;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The pouch never shows the enchantment glint.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // Green when the pouch holds money, dark gray when it is empty.
        long c = contents(stack);
        tooltip.add(Component.translatable("item.torletra.coin_pouch.holds", Money.format(c))
                .withStyle(c > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.torletra.coin_pouch.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
