// Stand-in for Minecraft: net.minecraft.client.renderer.entity.layers.RenderLayer, an extra pass over an entity.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.Entity;

/**
 * Lacks the game's abstract render method, so subclasses draw nothing.
 */
public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> parent;

    protected RenderLayer(RenderLayerParent<T, M> parent) {
        this.parent = parent;
    }

    public M getParentModel() { return parent.getModel(); }

    public RenderLayerParent<T, M> getParent() { return parent; }
}
