/*
 * Decodes its level, sublevel and source key from loot modifier json through CODEC. On each loot
 * roll it checks the context's entity: a server player gets a queued reward and the roll's items
 * are discarded, while any other entity, or none, keeps the loot unchanged.
 */
package net.torletra.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.torletra.reward.QuestLevel;
import net.torletra.reward.RewardService;

/**
 * Global loot modifier: when the loot context's entity is a server player, the generated loot
 * is dropped and a leveled quest reward is queued for that player instead.
 */
public class QuestRewardLootModifier extends LootModifier {
    /**
     * Level must be 1 to 5 and sublevel 1 to 10, or decoding fails; when omitted, sublevel is 5
     * and the source is the key torletra.source.quest.
     */
    public static final MapCodec<QuestRewardLootModifier> CODEC = RecordCodecBuilder.mapCodec(
            inst -> codecStart(inst)
                    .and(Codec.intRange(1, 5).fieldOf("level").forGetter(m -> m.level))
                    .and(Codec.intRange(1, 10).optionalFieldOf("sublevel", 5).forGetter(m -> m.sub))
                    .and(Codec.STRING.optionalFieldOf("source", "torletra.source.quest").forGetter(m -> m.sourceKey))
                    .apply(inst, QuestRewardLootModifier::new)
    );

    private final int level;
    private final int sub;
    private final String sourceKey;

    public QuestRewardLootModifier(LootItemCondition[] conditions, int level, int sub, String sourceKey) {
        super(conditions);
        this.level = level;
        this.sub = sub;
        this.sourceKey = sourceKey;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // A context without this entity yields null, which fails the player check below.
        final Entity entity = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        if (entity instanceof ServerPlayer player) {
            // An unknown level number falls back to COMMON rather than failing.
            final QuestLevel l = QuestLevel.byLevel(this.level);
            RewardService.queue(player, Component.translatable(this.sourceKey), l == null ? QuestLevel.COMMON : l, this.sub);
            // The same list is emptied and returned, so the player gets the queued reward and none
            // of the rolled items.
            generatedLoot.clear();
            return generatedLoot;
        }

        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
