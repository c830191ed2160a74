/*
 * Describes one queued, unopened reward and how it is stored. CODEC writes all five fields, with
 * theme optional and defaulting to an empty string, so stored data that lacks it still decodes.
 */
package net.torletra.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * A queued reward that has not been opened yet.
 * {@code level}/{@code sub} are its grade.
 */
public record PendingReward(long id, Component title, int level, int sub, String theme) {

    public static final Codec<PendingReward> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("id").forGetter(PendingReward::id),
            ComponentSerialization.CODEC.fieldOf("title").forGetter(PendingReward::title),
            Codec.INT.fieldOf("level").forGetter(PendingReward::level),
            Codec.INT.fieldOf("sub").forGetter(PendingReward::sub),
            Codec.STRING.optionalFieldOf("theme", "").forGetter(PendingReward::theme)
    ).apply(i, PendingReward::new));

    public QuestLevel questLevel() {
        // An unknown level number falls back to COMMON instead of returning null.
        return QuestLevel.byLevel(level) != null ? QuestLevel.byLevel(level) : QuestLevel.COMMON;
    }
}
