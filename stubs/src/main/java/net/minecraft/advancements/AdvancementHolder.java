// Stand-in for Minecraft: net.minecraft.advancements.AdvancementHolder.
package net.minecraft.advancements;

public class AdvancementHolder {
}
