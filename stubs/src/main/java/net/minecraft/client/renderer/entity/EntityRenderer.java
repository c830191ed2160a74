// Stand-in for Minecraft: net.minecraft.client.renderer.entity.EntityRenderer, draws one kind of entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Has no render method here, unlike the real renderer.
 */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRendererProvider.Context context;
    protected float shadowRadius;
    protected float shadowStrength = 1f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.context = context;
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public float shadowRadius() { return shadowRadius; }
}
