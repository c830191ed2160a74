// Stand-in for Minecraft: net.minecraft.client.renderer.block.ModelBlockRenderer (records each model drawn; no renderer).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    /** Every model drawn, with the pose it was drawn in. */
    public final List<Object[]> drawn = new ArrayList<>();

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float r, float g, float b, int light, int overlay) {
        drawn.add(new Object[]{pose, state, model});
    }
}
