// Stand-in for Minecraft: net.minecraft.world.item.Equipable (an item worn in an equipment slot).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();
}
