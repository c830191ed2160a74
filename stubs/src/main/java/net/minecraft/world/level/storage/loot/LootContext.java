// Stand-in for Minecraft: the context a loot roll and its conditions see.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final ResourceLocation queriedLootTableId;

    public LootContext(LootParams params, RandomSource random, ResourceLocation queriedLootTableId) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel getLevel() { return params.getLevel(); }
    public RandomSource getRandom() { return random; }
    public float getLuck() { return params.getLuck(); }
    public boolean hasParam(LootContextParam<?> p) { return params.hasParam(p); }
    public <T> T getParamOrNull(LootContextParam<T> p) { return params.getParamOrNull(p); }
    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
}
