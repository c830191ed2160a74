// Stand-in for Minecraft: the inputs of one loot roll (the level and named parameters).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.luck = luck;
    }

    public ServerLevel getLevel() { return level; }
    public float getLuck() { return luck; }
    public boolean hasParam(LootContextParam<?> p) { return params.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> p) { return (T) params.get(p); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        public <T> Builder withParameter(LootContextParam<T> p, T value) { params.put(p, value); return this; }
        public <T> Builder withOptionalParameter(LootContextParam<T> p, T value) {
            if (value == null) params.remove(p); else params.put(p, value);
            return this;
        }
        public Builder withLuck(float luck) { this.luck = luck; return this; }
        /**
         * The paramSet argument is ignored; Minecraft checks the parameters against the set and
         * throws IllegalArgumentException when a required one is missing or a disallowed one is
         * present.
         */
        public LootParams create(Object paramSet) { return new LootParams(level, params, luck); }
    }
}
