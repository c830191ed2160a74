package net.torletra.mixin;

import com.erikedits.justquests.data.LocalizedText;

import net.torletra.compat.QuestLabels;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows a quest's level label in front of its title wherever JustQuests resolves the title text.
 * {@link QuestLabels} knows the quest titles and gives no label inside {@link QuestLabels#raw}.
 */
@Mixin(value = LocalizedText.class, remap = false)
public abstract class LocalizedTextMixin {

    /** Puts the label (which carries its own format and trailing space) before a quest title. */
    @Inject(method = "get(Ljava/lang/String;)Ljava/lang/String;", at = @At("RETURN"), cancellable = true)
    private void torletra$levelLabel(String lang, CallbackInfoReturnable<String> cir) {
        final String label = QuestLabels.labelFor((Object) this);
        if (label != null) cir.setReturnValue(label + cir.getReturnValue());
    }
}
