// Stand-in for Minecraft: net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider, makes a block entity renderer.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /**
     * Carries no dispatchers or font, unlike the real context; only the model set, item renderer
     * and model manager.
     */
    class Context {
        private final EntityModelSet modelSet;
        private final ItemRenderer itemRenderer;
        private final ModelManager modelManager;

        public Context(EntityModelSet modelSet, ItemRenderer itemRenderer, ModelManager modelManager) {
            this.modelSet = modelSet;
            this.itemRenderer = itemRenderer;
            this.modelManager = modelManager;
        }

        public ModelPart bakeLayer(ModelLayerLocation location) { return modelSet.bakeLayer(location); }

        public EntityModelSet getModelSet() { return modelSet; }

        public ItemRenderer getItemRenderer() { return itemRenderer; }

        public ModelManager getModelManager() { return modelManager; }
    }
}
