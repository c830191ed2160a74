// Stand-in for Minecraft: net.minecraft.world.entity.npc.VillagerData.
package net.minecraft.world.entity.npc;

/**
 * Lacks the game's villager type field.
 */
public record VillagerData(VillagerProfession profession, int level) {
    public VillagerProfession getProfession() { return profession; }
    public int getLevel() { return level; }
    public VillagerData setProfession(VillagerProfession p) { return new VillagerData(p, level); }
    public VillagerData setLevel(int l) { return new VillagerData(profession, l); }
}
