package net.torletra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.torletra.TorleTra;
import net.torletra.sellbin.SellBinBlock;
import net.torletra.sellbin.SellBinBlockEntity;

import org.joml.Quaternionf;

/**
 * Draws the Sell Bin's lid (the block model is the body alone), turned to the bin's FACING and
 * swung open by {@link SellBinBlockEntity#lidOpenness} on its hinge along the back top edge.
 */
public class SellBinRenderer implements BlockEntityRenderer<SellBinBlockEntity> {

    /** The lid model, baked only because ClientModEvents registers it. */
    public static final ModelResourceLocation LID =
            ModelResourceLocation.standalone(TorleTra.id("block/sell_bin_lid"));

    /** The hinge: the lid's bottom (y 9) at the back of the body (z 14), in block pixels. */
    private static final float HINGE_Y = 9f / 16f;
    private static final float HINGE_Z = 14f / 16f;

    public SellBinRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(SellBinBlockEntity bin, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel lid = mc.getModelManager().getModel(LID);
        Direction facing = bin.getBlockState().getValue(SellBinBlock.FACING);
        // Eased like a chest lid: quick at first, slowing as it opens.
        float open = 1f - bin.lidOpenness(partialTick);
        open = 1f - open * open * open;

        pose.pushPose();
        // The model faces north; turn it about the block's centre to face the bin's way. North is
        // 180 on toYRot, so north turns 0 and east -90.
        pose.translate(0.5f, 0f, 0.5f);
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - facing.toYRot())));
        pose.translate(-0.5f, 0f, -0.5f);
        // Swing the front up and back about the hinge, up to a right angle.
        pose.translate(0f, HINGE_Y, HINGE_Z);
        pose.mulPose(new Quaternionf().rotationX(open * (float) (Math.PI / 2)));
        pose.translate(0f, -HINGE_Y, -HINGE_Z);
        mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffers.getBuffer(RenderType.cutout()),
                bin.getBlockState(), lid, 1f, 1f, 1f, light, overlay);
        pose.popPose();
    }
}
