// Stand-in for Minecraft: net.minecraft.client.model.geom.builders.CubeDefinition, one box before baking.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public record CubeDefinition(int u, int v, float x, float y, float z, float w, float h, float d,
                             CubeDeformation grow, boolean mirror) {
    public ModelPart.Cube bake() {
        // Ignores mirror; the real bake flips faces with it.
        return new ModelPart.Cube(u, v, x - grow.growX(), y - grow.growY(), z - grow.growZ(),
                x + w + grow.growX(), y + h + grow.growY(), z + d + grow.growZ());
    }
}
