// Stand-in for Minecraft: net.minecraft.world.entity.npc.Villager.
package net.minecraft.world.entity.npc;

public class Villager {
}
