// Stand-in for Minecraft: net.minecraft.client.resources.model.ModelManager, looks models up by location.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final BakedModel missing = new BakedModel.Simple("missing");
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getMissingModel() { return missing; }

    public BakedModel getModel(ModelResourceLocation location) {
        return models.computeIfAbsent(location, this::load);
    }

    /** Registers an extra model so it is baked (as ModelEvent.RegisterAdditional asks). */
    public void register(ModelResourceLocation location) {
        models.put(location, load(location));
    }

    /** A model exists when its JSON file is on the class path; vanilla models always exist. */
    private BakedModel load(ModelResourceLocation location) {
        ResourceLocation id = location.id();
        String path = ModelResourceLocation.STANDALONE_VARIANT.equals(location.variant())
                ? "assets/" + id.getNamespace() + "/models/" + id.getPath() + ".json"
                : "assets/" + id.getNamespace() + "/models/item/" + id.getPath() + ".json";
        if (id.getNamespace().equals("minecraft") || ModelManager.class.getClassLoader().getResource(path) != null) {
            return new BakedModel.Simple(path);
        }
        return missing;
    }
}
