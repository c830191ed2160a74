// Stand-in for Minecraft: net.minecraft.world.item.armortrim.ArmorTrim.
package net.minecraft.world.item.armortrim;

public class ArmorTrim {
}
