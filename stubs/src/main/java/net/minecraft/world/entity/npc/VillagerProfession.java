// Stand-in for Minecraft: net.minecraft.world.entity.npc.VillagerProfession.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only a name; the game's profession also carries job-site checks and a work sound.
 */
public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = make("none");
    public static final VillagerProfession FARMER = make("farmer");
    public static final VillagerProfession FISHERMAN = make("fisherman");
    public static final VillagerProfession LIBRARIAN = make("librarian");
    public static final VillagerProfession TOOLSMITH = make("toolsmith");

    private static VillagerProfession make(String name) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ResourceLocation.withDefaultNamespace(name),
                new VillagerProfession(name));
    }

    @Override
    public String toString() { return name; }
}
