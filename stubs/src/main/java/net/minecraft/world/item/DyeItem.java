// Stand-in for Minecraft: net.minecraft.world.item.DyeItem.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

/**
 * Using it on a sheep dyes nothing here, unlike Minecraft.
 */
public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor color;

    public DyeItem(DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
        BY_COLOR.put(color, this);
    }

    public DyeColor getDyeColor() { return color; }

    public static DyeItem byColor(DyeColor color) {
        Items.AIR.getClass(); // makes sure the vanilla dyes exist
        return BY_COLOR.get(color);
    }
}
