/*
 * Routes money and items to a player, paying into the wallet or inventory at once when the player
 * is online and otherwise storing a MailData letter. Money paid at once is limited by the
 * configured balance cap, and any part that doesn't fit is mailed. deliver empties a box, either
 * on request or from onLogin. It pays each letter's money as far as the cap allows, hands over
 * every item, reports each letter, and then saves only the unpaid money back as money-only
 * letters.
 */
package net.torletra.mail;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.ItemStack;
import net.torletra.config.TorleTraConfig;
import net.torletra.fx.CoinFx;
import net.torletra.util.InventoryUtil;
import net.torletra.util.Money;
import net.torletra.wallet.WalletManager;

import org.jetbrains.annotations.Nullable;

public final class MailService {

    private MailService() { }

    /** Resolved addressee, online or not. */
    public record Who(UUID id, String name) { }

    /** Find a player by name — online first, otherwise via the profile cache. */
    @Nullable
    public static Who find(MinecraftServer server, String name) {
        // The online lookup wins, and the returned name comes from the profile rather than the
        // typed text. The profile cache may be null, and null is returned when neither source
        // knows the name.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name.trim());
        if (online != null) return new Who(online.getUUID(), online.getGameProfile().getName());
        GameProfileCache cache = server.getProfileCache();
        Optional<GameProfile> p = cache == null ? Optional.empty() : cache.get(name.trim());
        return p.map(g -> new Who(g.getId(), g.getName())).orElse(null);
    }

    /** Send money: credited instantly when online, held in mail when not or when past the balance cap. */
    public static void sendMoney(MinecraftServer server, UUID to, long cents,
            String from, String note) {
        // Zero or negative amounts do nothing: no credit and no letter.
        if (cents <= 0) return;
        ServerPlayer p = server.getPlayerList().getPlayer(to);
        if (p != null) {
            // room is clamped at 0 when the balance is already at or above the cap. Example: cap
            // 10000, balance 9500, sending 800 credits 500 now and mails 300.
            long room = Math.max(0, TorleTraConfig.maxBalanceCents() - WalletManager.getPersonal(p));
            long now = Math.min(room, cents);
            if (now > 0) {
                // The reason is set right before the balance change it labels, so keep the two
                // calls adjacent.
                WalletManager.reason("mail");
                WalletManager.setPersonal(p, WalletManager.getPersonal(p) + now);
                p.sendSystemMessage(Component.translatable("torletra.mail.money_now",
                        Money.format(now), from, note).withStyle(ChatFormatting.GREEN));
                CoinFx.chime(p);
            }
            // When the whole amount fits, no letter is written. For offline recipients p is null,
            // so the full amount is mailed.
            if (now == cents) return;
            cents -= now;
        }
        MailData.get(server).send(to, new MailData.Mail(System.currentTimeMillis(),
                from, note, cents, ItemStack.EMPTY));
        // Only an online recipient who hit the cap is told; offline recipients learn of the letter
        // at login.
        if (p != null) p.sendSystemMessage(Component.translatable("torletra.mail.waiting_full")
                .withStyle(ChatFormatting.YELLOW));
    }

    /** Send an item: handed over when online, boxed when not. */
    public static void sendItem(MinecraftServer server, UUID to, ItemStack item,
            String from, String note) {
        if (item.isEmpty()) return;
        ServerPlayer p = server.getPlayerList().getPlayer(to);
        if (p != null) {
            p.sendSystemMessage(Component.translatable("torletra.mail.item_now",
                    item.getCount(), item.getHoverName(), from, note).withStyle(ChatFormatting.GREEN));
            // A copy is given, so the caller's stack is not handed over; the mailed branch copies
            // as well.
            InventoryUtil.giveOrDrop(p, item.copy());
            return;
        }
        MailData.get(server).send(to, new MailData.Mail(System.currentTimeMillis(),
                from, note, 0, item.copy()));
    }

    public static int waiting(ServerPlayer player) {
        // Counts letters, not items or cents.
        return MailData.get(player.server).of(player.getUUID()).size();
    }

    /** Collect everything in the player's box into their money and inventory. */
    public static void deliver(ServerPlayer player) {
        MailData data = MailData.get(player.server);
        // of returns a snapshot, so the loop reads the old box while left builds the new one.
        List<MailData.Mail> mail = data.of(player.getUUID());
        if (mail.isEmpty()) {
            player.displayClientMessage(Component.translatable("torletra.mail.empty")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        List<MailData.Mail> left = new ArrayList<>();
        long money = 0;
        int items = 0;
        for (MailData.Mail m : mail) {
            long cents = m.cents();
            if (cents > 0) {
                // room is recomputed for each letter because earlier letters raise the balance.
                // Example: cap 10000, balance 9000, letters of 600 and 700: the first is paid in
                // full, the second pays 400 and keeps 300.
                long room = Math.max(0,
                        TorleTraConfig.maxBalanceCents() - WalletManager.getPersonal(player));
                long take = Math.min(room, cents);
                if (take > 0) {
                    WalletManager.reason("mail");
                    WalletManager.setPersonal(player, WalletManager.getPersonal(player) + take);
                    money += take;
                }
                cents -= take;
            }
            // Items are handed over even when money stays behind, so the kept letter carries
            // ItemStack.EMPTY and the item cannot be delivered twice.
            if (!m.item().isEmpty()) {
                InventoryUtil.giveOrDrop(player, m.item().copy());
                items++;
            }
            if (cents > 0) left.add(new MailData.Mail(m.time(), m.from(), m.note(), cents, ItemStack.EMPTY));
            if (m.cents() > 0 || !m.item().isEmpty()) {
                // The line shows the letter's full original amount, not the part that was paid.
                player.sendSystemMessage(Component.translatable("torletra.mail.line",
                        m.from(), m.note(),
                        m.cents() > 0 ? Money.format(m.cents()) : "",
                        m.item().isEmpty() ? Component.empty()
                                : Component.literal(m.item().getCount() + "× ")
                                        .append(m.item().getHoverName()))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // Must come after the loop. It replaces the box with only the unpaid remainders, and an
        // empty list deletes the box.
        data.set(player.getUUID(), left);
        player.sendSystemMessage(Component.translatable("torletra.mail.delivered",
                Money.format(money), items).withStyle(ChatFormatting.GOLD));
        if (!left.isEmpty()) player.sendSystemMessage(Component.translatable("torletra.mail.waiting_full")
                .withStyle(ChatFormatting.YELLOW));
        CoinFx.chime(player);
    }

    /** Tell a player, on login, that they have deliveries and deliver them. */
    public static void onLogin(ServerPlayer player) {
        if (waiting(player) > 0) {
            player.sendSystemMessage(Component.translatable("torletra.mail.you_have",
                    waiting(player)).withStyle(ChatFormatting.GOLD));
            deliver(player);
        }
    }
}
