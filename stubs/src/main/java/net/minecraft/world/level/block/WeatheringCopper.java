// Stand-in for Minecraft: copper blocks that age one stage at a time.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

public interface WeatheringCopper {
    /** Each copper block to the next stage it weathers into. */
    Supplier<BiMap<Block, Block>> NEXT_BY_BLOCK = Suppliers.memoize(() -> ImmutableBiMap.<Block, Block>builder()
            .put(Blocks.COPPER_BLOCK, Blocks.EXPOSED_COPPER)
            .put(Blocks.EXPOSED_COPPER, Blocks.WEATHERED_COPPER)
            .put(Blocks.WEATHERED_COPPER, Blocks.OXIDIZED_COPPER)
            .build());

    enum WeatherState { UNAFFECTED, EXPOSED, WEATHERED, OXIDIZED }

    WeatherState getAge();
}
