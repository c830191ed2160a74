// Stand-in for Minecraft: net.minecraft.world.entity.npc.VillagerTrades.
package net.minecraft.world.entity.npc;

public class VillagerTrades {
}
