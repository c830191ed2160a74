package net.torletra.mixin;

import com.erikedits.justquests.data.PlayerQuestData;
import com.erikedits.justquests.data.Quest;
import com.erikedits.justquests.progress.QuestProgressService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.torletra.compat.JustQuestsBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks JustQuests' reward flow so Quest Bridge can take over quest rewards.
 * {@link JustQuestsBridge} decides whether the original grant runs, and while it
 * is overriding, a finished quest is claimed right away.
 */
@Mixin(value = QuestProgressService.class, remap = false)
public abstract class QuestProgressServiceMixin {

    /** Skips JustQuests' own grant whenever the bridge handles it. */
    @Inject(method = "grant(Lnet/minecraft/server/level/ServerPlayer;Lcom/erikedits/justquests/data/Quest;I)V",
            at = @At("HEAD"), cancellable = true)
    private static void torletra$replaceRewards(ServerPlayer player, Quest quest, int pick, CallbackInfo ci) {
        // A true result from onGrant cancels at HEAD, so none of the original grant body runs and
        // the pick argument is never used.
        if (JustQuestsBridge.onGrant(player, quest)) ci.cancel();
    }

    /** When finish returned true and the bridge is overriding rewards, claims the
     *  quest immediately and reports false instead. */
    @Inject(method = "finish(Lnet/minecraft/server/level/ServerPlayer;Lcom/erikedits/justquests/data/PlayerQuestData;Lnet/minecraft/resources/ResourceLocation;Lcom/erikedits/justquests/data/Quest;)Z",
            at = @At("RETURN"), cancellable = true)
    private static void torletra$rewardOnCompletion(ServerPlayer player, PlayerQuestData data, ResourceLocation questId,
                                                       Quest quest, CallbackInfoReturnable<Boolean> cir) {
        // This runs at every return of finish and acts only when the original result was true and
        // the bridge is overriding.
        if (cir.getReturnValueZ() && JustQuestsBridge.overriding()) {
            // The quest is claimed here, inside the same finish call, before the result is
            // replaced.
            QuestProgressService.claim(player, data, questId);
            // The caller sees false even though the quest finished and was claimed just above.
            cir.setReturnValue(false);
        }
    }
}
