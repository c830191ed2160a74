// Stand-in for Minecraft: net.minecraft.client.resources.model.BakedModel, a loaded model (here just its name and source).
package net.minecraft.client.resources.model;

public interface BakedModel {
    /** Where the model came from (the model file, or "missing"). */
    String source();

    record Simple(String source) implements BakedModel {}
}
