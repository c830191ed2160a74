/*
 * Renders the Debt Collector with the model baked from DebtCollectorModel.LAYER, one fixed base
 * texture for every instance, and an extra eyes layer that draws a second texture through
 * RenderType.eyes so its texels show at full brightness.
 */
package net.torletra.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.torletra.TorleTra;
import net.torletra.entity.DebtCollector;

public class DebtCollectorRenderer extends MobRenderer<DebtCollector, DebtCollectorModel> {

    private static final ResourceLocation TEXTURE = TorleTra.id("textures/entity/debt_collector.png");
    /**
     * Built once; renderType hands back this same instance every frame.
     */
    private static final RenderType EYES = RenderType.eyes(
            TorleTra.id("textures/entity/debt_collector_eyes.png"));

    public DebtCollectorRenderer(EntityRendererProvider.Context ctx) {
        // 0.8 is the shadow radius.
        super(ctx, new DebtCollectorModel(ctx.bakeLayer(DebtCollectorModel.LAYER)), 0.8f);
        addLayer(new Eyes(this));
    }

    @Override
    public ResourceLocation getTextureLocation(DebtCollector entity) {
        return TEXTURE;
    }

    /**
     * EyesLayer draws the model again with whatever renderType returns, so this override alone
     * picks the eye texture.
     */
    private static final class Eyes extends EyesLayer<DebtCollector, DebtCollectorModel> {
        Eyes(RenderLayerParent<DebtCollector, DebtCollectorModel> parent) {
            super(parent);
        }

        @Override
        public RenderType renderType() {
            return EYES;
        }
    }
}
