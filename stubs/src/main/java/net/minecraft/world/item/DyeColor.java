// Stand-in for Minecraft: net.minecraft.world.item.DyeColor.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    /**
     * Each colour here is only a name and id; Minecraft's also carries colour values.
     */
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public int getId() { return ordinal(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public String getSerializedName() { return getName(); }

    public static DyeColor byId(int id) { return id >= 0 && id < values().length ? values()[id] : WHITE; }
}
