package net.torletra.entity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Debt omens: escalating titles, chat lines, sounds and effects as the kill
 * count approaches finalAfter, split into stages 1 to 5.
 *
 * Also holds the debt-collected damage type used when the collector collects.
 */
public final class DebtOmen {

    private DebtOmen() {}

    /** Damage type for a collection by the debt collector. */
    public static final ResourceKey<DamageType> DEBT_COLLECTED =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("torletra", "debt_collected"));

    /**
     * Resolves the holder from the level's registry access on every call and passes the collector
     * as the source entity.
     */
    public static DamageSource collectedDamage(DebtCollector collector) {
        try {
            return new DamageSource(collector.level().registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(DEBT_COLLECTED), collector);
        } catch (Throwable t) {
            return collector.damageSources().fellOutOfWorld(); // fallback when the type isn't available
        }
    }

    // Vanilla font ids.
    private static final ResourceLocation UNIFORM =
            ResourceLocation.withDefaultNamespace("uniform");
    private static final ResourceLocation ILLAGER =
            ResourceLocation.withDefaultNamespace("illageralt");
    private static final ResourceLocation RUNES =
            ResourceLocation.withDefaultNamespace("alt");

    /** Title text styled per stage: plain red at stage 1, then dark red with
     *  mixed fonts, obfuscated letters and underline as the stage rises. */
    private static Component styled(String s, int stage) {
        // Any stage of 1 or below, including zero or negative values, gives one red bold literal.
        if (stage <= 1) return Component.literal(s)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        MutableComponent out = Component.empty();
        Style base = Style.EMPTY
                .withColor(ChatFormatting.DARK_RED).withBold(true);
        // Stage 2 keeps the whole string as one italic component in the uniform font.
        if (stage == 2) return Component.literal(s)
                .withStyle(base.withFont(UNIFORM).withItalic(true));
        int n = 0;
        // Walks the string by code point rather than by char, so a surrogate pair becomes one
        // styled piece instead of two broken halves.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += Character.charCount(cp);
            Style st = base;
            boolean letter = Character.isLetter(cp);
            if (letter) n++;
            switch (stage) {
                case 3 -> st = st.withFont(UNIFORM).withObfuscated(letter && n % 4 == 0);
                // Here n%3==0 selects uniform, which includes n=0 before the first letter. In "Pay
                // up", y and the space after it (both n=3) are uniform, and the rest is illager.
                case 4 -> st = st.withFont(n % 3 == 0 ? UNIFORM : ILLAGER)
                        .withObfuscated(letter && n % 5 == 0);
                default -> st = st.withFont(n % 2 == 0 ? RUNES : ILLAGER)
                        .withObfuscated(letter && n % 3 == 0).withUnderlined(true);
            }
            out.append(Component.literal(ch).withStyle(st));
        }
        return out;
    }

    public static void show(ServerPlayer player, int kills, int finalAfter) {
        if (kills <= 0) return;
        // The stage is ceil(kills*5/finalAfter) clamped to the range 1 to 5, with finalAfter below
        // 1 treated as 1. Example: finalAfter 7 and kills 3 give ceil(2.14) = 3.
        int stage = Math.max(1, Math.min(5,
                (int) Math.ceil(kills * 5.0 / Math.max(1, finalAfter))));
        if (kills >= finalAfter) stage = 5;
        String key = "torletra.omen." + stage;
        // The translation is resolved to a plain string here, because styled rebuilds the text one
        // character at a time.
        Component title = styled(Component.translatable(key + ".title").getString(), stage);
        MutableComponent subtitle = Component.translatable(key + ".subtitle")
                .withStyle(stage >= 4 ? ChatFormatting.DARK_RED : ChatFormatting.RED);
        if (stage >= 2) subtitle = subtitle.withStyle(ChatFormatting.ITALIC);
        if (stage == 5) subtitle = subtitle.withStyle(ChatFormatting.BOLD);
        // The title holds for 65 ticks at stage 1, rising to 125 at stage 5. Fade-in shortens from
        // 10 to 2 ticks from stage 4 on, and fade-out stays at 30.
        int stay = 50 + stage * 15;
        player.connection.send(new ClientboundSetTitlesAnimationPacket(stage >= 4 ? 2 : 10, stay, 30));
        // Timing and subtitle go out before the title packet, because the title packet is what
        // makes the client display them.
        player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
        // Chat copy of the title, which stays after the title fades.
        player.sendSystemMessage(Component.literal("☠ ").append(Component.translatable(key + ".title"))
                .append(" ").append(Component.translatable(key + ".subtitle"))
                .append(Component.literal(" (" + kills + "/" + finalAfter + ")"))
                .withStyle(stage >= 3 ? ChatFormatting.DARK_RED : ChatFormatting.RED, ChatFormatting.BOLD));
        // Sounds and effects grow with the stage. Darkness lasts 100, 200 and 300 ticks at stages
        // 3, 4 and 5, and the default branch adds 60 ticks of blindness.
        switch (stage) {
            case 1 -> sound(player, SoundEvents.AMBIENT_CAVE.value(), 1.0f, 0.7f);
            case 2 -> sound(player, SoundEvents.ELDER_GUARDIAN_CURSE, 0.8f, 0.6f);
            case 3 -> {
                sound(player, SoundEvents.WARDEN_HEARTBEAT, 1.5f, 0.6f);
                sound(player, SoundEvents.ELDER_GUARDIAN_CURSE, 0.8f, 0.4f);
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0));
            }
            case 4 -> {
                sound(player, SoundEvents.WARDEN_ROAR, 1.0f, 0.5f);
                sound(player, SoundEvents.WITHER_SPAWN, 0.6f, 0.4f);
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0));
            }
            default -> {
                sound(player, SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 0.4f);
                sound(player, SoundEvents.WITHER_DEATH, 0.7f, 0.3f);
                sound(player, SoundEvents.WARDEN_HEARTBEAT, 2.0f, 0.5f);
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 300, 0));
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
            }
        }
    }

    /** The final notice: title, subtitle, sounds and darkness. */
    static void finalNotice(ServerPlayer player) {
        // Zero fade-in makes the final notice appear at once, and it holds for 80 ticks.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 80, 20));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(
                "torletra.collector.final.subtitle").withStyle(
                ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.ITALIC)));
        player.connection.send(new ClientboundSetTitleTextPacket(styled(Component.translatable(
                "torletra.collector.final.title").getString(), 5)));
        sound(player, SoundEvents.WITHER_SPAWN, 1.0f, 0.3f);
        sound(player, SoundEvents.WARDEN_EMERGE, 1.0f, 0.5f);
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0));
    }

    /**
     * Plays the sound to this player alone, in the hostile category.
     */
    private static void sound(ServerPlayer p, SoundEvent s, float volume, float pitch) {
        p.playNotifySound(s, SoundSource.HOSTILE, volume, pitch);
    }
}
