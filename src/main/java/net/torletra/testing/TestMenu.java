/*
 * Serves a creative-mode test menu on the server. Each incoming action passes a two-step
 * permission gate first, then is dispatched. Opening the menu sends the client every loaded quest
 * with its grade, sub-level and theme, sorted by title. Completing queues one or more rewards as
 * if a quest had been finished. The other two actions reset the player's pity history or wallet
 * streak.
 */
package net.torletra.testing;

import com.erikedits.justquests.data.Quest;
import com.erikedits.justquests.data.QuestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.TorleTra;
import net.torletra.compat.JustQuestsBridge;
import net.torletra.compat.QuestLabels;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.TestActionPayload;
import net.torletra.network.payload.TestMenuPayload;
import net.torletra.reward.LootHistory;
import net.torletra.reward.QuestGrade;
import net.torletra.reward.QuestLevel;
import net.torletra.reward.RewardService;
import net.torletra.valuation.LootTheme;
import net.torletra.wallet.WalletManager;

/**
 * Server handling of the test menu. Guarded twice: by the {@code testMenu}
 * config and by the sender being in creative with permission level 2.
 */
public final class TestMenu {

    private TestMenu() {}

    /**
     * The config flag is tested first, so a player who also lacks creative or permission level 2
     * sees only the "off" message. Each refusal sends a red chat line and returns false, and the
     * caller then drops the action silently.
     */
    private static boolean allowed(ServerPlayer p) {
        if (!TorleTraConfig.TEST_MENU.get()) {
            p.displayClientMessage(Component.translatable("torletra.test.off")
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }
        if (!p.isCreative() || !p.hasPermissions(2)) {
            p.displayClientMessage(Component.translatable("torletra.test.needs_creative")
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }
        return true;
    }

    /** Dispatch one test menu action. */
    public static void handle(ServerPlayer p, TestActionPayload payload) {
        // Every action kind goes through this gate, including merely opening the menu.
        if (!allowed(p)) return;
        switch (payload.action()) {
            case OPEN -> open(p);
            case COMPLETE -> complete(p, payload.quest(), payload.level(), payload.sub(), payload.count());
            case RESET_PITY -> {
                LootHistory.get(p.server).resetPity(p.getUUID());
                p.displayClientMessage(Component.translatable("torletra.test.pity_reset")
                        .withStyle(ChatFormatting.GREEN), true);
            }
            case RESET_STREAK -> {
                // Writes the economy back with both streak values passed to withStreak set to
                // zero.
                WalletManager.setEconomy(p, WalletManager.economy(p).withStreak(0L, 0));
                p.displayClientMessage(Component.translatable("torletra.test.streak_reset")
                        .withStyle(ChatFormatting.GREEN), true);
            }
        }
    }

    private static void open(ServerPlayer p) {
        List<TestMenuPayload.Quest> out = new ArrayList<>();
        // One try covers the whole loop, so a failure on any quest stops the listing there. Quests
        // already added are kept, and the possibly partial or empty list is still sent.
        try {
            // Render titles in the player's own language, so the picker search
            // matches what the player actually sees.
            String lang = p.clientInformation().language();
            for (Map.Entry<ResourceLocation, Quest> e : QuestManager.INSTANCE.getQuests().entrySet()) {
                Quest q = e.getValue();
                QuestGrade g = JustQuestsBridge.gradeOf(e.getKey(), q);
                // A category with no theme gives null, which is sent as an empty string.
                LootTheme theme = LootTheme.fromCategory(q.category());
                String title = QuestLabels.raw(() -> q.title().get(lang));
                // Titles are cut to 200 characters.
                out.add(new TestMenuPayload.Quest(e.getKey().toString(),
                        title.length() > 200 ? title.substring(0, 200) : title,
                        g.level().level(), g.sub(),
                        theme == null ? "" : theme.name()));
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge test menu: could not list quests: {}", t.toString());
        }
        // Sorting happens after the catch, so a partial list is ordered too; ignoring case puts
        // "apple" before "Banana".
        out.sort((x, y) -> x.title().compareToIgnoreCase(y.title()));
        PacketDistributor.sendToPlayer(p, new TestMenuPayload(out));
    }

    private static void complete(ServerPlayer p, String questId, int level, int sub, int count) {
        QuestLevel l = QuestLevel.byLevel(level);
        // An unknown level number falls back to COMMON instead of rejecting the request.
        if (l == null) l = QuestLevel.COMMON;
        sub = QuestLevel.clampSub(sub);
        // Count is clamped to 1..20: 0 becomes 1, and 50 becomes 20.
        count = Math.max(1, Math.min(20, count));

        Component title = Component.translatable("torletra.test.quest_title");
        LootTheme theme = null;
        // An empty or unparsable id keeps the generic translated title and a null theme.
        ResourceLocation id = questId.isEmpty() ? null : ResourceLocation.tryParse(questId);
        if (id != null) {
            // Any failure while looking up the quest is swallowed, leaving the generic title and
            // no theme.
            try {
                // A simulated completion of a real quest uses that quest's
                // title and theme.
                Quest q = QuestManager.INSTANCE.getQuests().get(id);
                if (q != null) {
                    String lang = p.clientInformation().language();
                    title = Component.literal(QuestLabels.raw(() -> q.title().get(lang)));
                    theme = LootTheme.fromCategory(q.category());
                }
            } catch (Throwable ignored) {}
        }

        // Each pass queues a separate reward, so count 3 queues three rewards.
        for (int i = 0; i < count; i++) {
            RewardService.queue(p, title, l, sub, theme);
        }
        // The confirmation reports the clamped count and resolved level, not the values the client
        // sent.
        p.sendSystemMessage(Component.translatable("torletra.test.completed", count, title, l.level(), sub)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
