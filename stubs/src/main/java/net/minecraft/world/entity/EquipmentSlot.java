// Stand-in for Minecraft: net.minecraft.world.entity.EquipmentSlot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY;

    /** Worn by a player: feet, legs, chest, head. BODY is animal armor. */
    public boolean isArmor() { return this == FEET || this == LEGS || this == CHEST || this == HEAD; }
    /** Index into the player's armor list (feet 0 .. head 3); 0 for the others. */
    public int getIndex() { return isArmor() ? ordinal() - 2 : 0; }
}
