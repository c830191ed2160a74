// Stand-in for Minecraft: a kind of world-generation feature (ore vein, tree, ...), registered by name.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Feature<FC> {
    public static final Feature<Object> ORE = register("ore");
    public static final Feature<Object> SCATTERED_ORE = register("scattered_ore");
    public static final Feature<Object> TREE = register("tree");
    public static final Feature<Object> RANDOM_PATCH = register("random_patch");
    public static final Feature<Object> SIMPLE_BLOCK = register("simple_block");

    private static Feature<Object> register(String name) {
        // Features here carry no config codec and place nothing, unlike Minecraft's feature
        // classes.
        return Registry.register(BuiltInRegistries.FEATURE, ResourceLocation.withDefaultNamespace(name), new Feature<>());
    }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.FEATURE.getKey(this);
        return id == null ? "Feature" : id.toString();
    }
}
