// Stand-in for JustQuests: com.erikedits.justquests.progress.QuestProgressService.
package com.erikedits.justquests.progress;

import com.erikedits.justquests.data.PlayerQuestData;
import com.erikedits.justquests.data.Quest;
import com.erikedits.justquests.data.QuestManager;
import com.erikedits.justquests.data.reward.ChoiceReward;
import com.erikedits.justquests.data.reward.QuestReward;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Quest progress, completion and reward claiming. grant and finish call {@link #injector} at HEAD and
 * RETURN, so mixins aimed at them (run by the game through that hook) take effect.
 */
public final class QuestProgressService {
    public static final String GRANT = "grant(Lnet/minecraft/server/level/ServerPlayer;Lcom/erikedits/justquests/data/Quest;I)V";
    public static final String FINISH = "finish(Lnet/minecraft/server/level/ServerPlayer;Lcom/erikedits/justquests/data/PlayerQuestData;"
            + "Lnet/minecraft/resources/ResourceLocation;Lcom/erikedits/justquests/data/Quest;)Z";

    /** Runs the injections for one method descriptor and point ("HEAD" or "RETURN"). */
    public interface Injector {
        void inject(String method, String at, CallbackInfo ci, Object... args);
    }

    public static volatile Injector injector;

    private QuestProgressService() {
    }

    private static void inject(String method, String at, CallbackInfo ci, Object... args) {
        Injector i = injector;
        if (i != null) i.inject(method, at, ci, args);
    }

    /** Adds progress to a quest; when it reaches the quest's total the quest finishes. Returns true if it finished now. */
    public static boolean addProgress(ServerPlayer player, ResourceLocation id, int amount) {
        Quest quest = QuestManager.INSTANCE.getQuests().get(id);
        if (quest == null) throw new IllegalArgumentException("Unknown quest " + id);
        PlayerQuestData data = PlayerQuestData.get(player);
        if (data.isCompleted(id) && !quest.repeatable()) return false;
        for (ResourceLocation req : quest.requires()) if (!data.isCompleted(req)) return false;
        if (data.addProgress(id, amount) < quest.totalRequired()) return false;
        return finish(player, data, id, quest);
    }

    /** Marks the quest done; true means its rewards now wait to be claimed. */
    public static boolean finish(ServerPlayer player, PlayerQuestData data, ResourceLocation id, Quest quest) {
        boolean result;
        if (data.isCompleted(id) && !quest.repeatable()) {
            result = false;
        } else {
            data.complete(id);
            player.sendSystemMessage(Component.literal("Quest complete: " + quest.title().get("en_us")));
            result = true;
        }
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("finish", true, result);
        inject(FINISH, "RETURN", cir, player, data, id, quest);
        return cir.getReturnValueZ();
    }

    /** Pays a finished quest's rewards once; false if nothing was waiting. */
    public static boolean claim(ServerPlayer player, PlayerQuestData data, ResourceLocation id) {
        Quest quest = QuestManager.INSTANCE.getQuests().get(id);
        if (quest == null || !data.takeClaim(id)) return false;
        grant(player, quest, -1);
        if (quest.repeatable()) data.reopen(id);
        return true;
    }

    /** Gives a quest's rewards; pick chooses the option of a choice reward (-1 for the first). */
    public static void grant(ServerPlayer player, Quest quest, int pick) {
        CallbackInfo ci = new CallbackInfo("grant", true);
        inject(GRANT, "HEAD", ci, player, quest, pick);
        if (ci.isCancelled()) return;
        for (QuestReward r : quest.rewards()) {
            if (r instanceof ChoiceReward c) c.grant(player, Math.max(0, pick));
            else r.grant(player);
        }
    }
}
