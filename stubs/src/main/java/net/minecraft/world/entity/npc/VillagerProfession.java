// Stand-in for Minecraft: net.minecraft.world.entity.npc.VillagerProfession.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
}
