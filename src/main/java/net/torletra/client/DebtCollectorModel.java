/*
 * Builds the Debt Collector's part tree and poses it each frame. createBodyLayer puts legs, torso
 * (with lapels and tails), head (brows, moustache halves, hat with card) and arms under one "root"
 * part, and the constructor fetches the moving parts by those same names. setupAnim runs in a
 * fixed order: reset every part, restore the scale, then head look, walk cycle, idle sway, a mood
 * pose from entity.isHostileNow(), and the attack swing. Later steps either add to or overwrite
 * earlier ones, so their order decides the final pose.
 */
package net.torletra.client;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.torletra.TorleTra;
import net.torletra.entity.DebtCollector;

/** The Debt Collector humanoid: suit with lapels and coat tails, hat with a card tucked in
 *  the band. Texture 512x512. */
public class DebtCollectorModel extends HierarchicalModel<DebtCollector> {

    /**
     * Passed to bakeLayer by DebtCollectorRenderer to get the baked part tree whose names the
     * constructor looks up.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(TorleTra.id("debt_collector"), "main");

    /** Uniform scale applied to the root part; the figure is authored at 4x size. */
    private static final float SCALE = 0.25f;

    /**
     * top is the mesh root returned by root(); body is its single "root" child, the part that
     * carries the scale and the walk bob.
     */
    private final ModelPart top;
    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart hat;
    private final ModelPart tails;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    /**
     * Names here must match createBodyLayer, since getChild throws on a missing name. Only parts
     * that setupAnim moves are kept; lapels, brows, moustache and hat card move only with their
     * parents.
     */
    public DebtCollectorModel(ModelPart root) {
        // entityCutoutNoCull draws both sides of each face and drops fully transparent texels, so
        // thin parts such as lapels and tails show from behind.
        super(RenderType::entityCutoutNoCull);
        this.top = root;
        this.body = root.getChild("root");
        // Scale the root part itself so every child shrinks with it.
        body.xScale = body.yScale = body.zScale = SCALE;
        torso = body.getChild("torso");
        tails = torso.getChild("tails");
        head = body.getChild("head");
        hat = head.getChild("hat");
        rightArm = body.getChild("right_arm");
        leftArm = body.getChild("left_arm");
        rightLeg = body.getChild("right_leg");
        leftLeg = body.getChild("left_leg");
    }

    @Override
    public ModelPart root() {
        return top;
    }

    /**
     * Coordinates are in pixels at four times final size. root sits at y 24, the model's ground
     * line, and its scale applies only below its own offset: legs pivot at -68 and reach down 68
     * (shoe 56 + 12), so feet end at 24 after scaling. The hat crown top is at -124 - 34 - 26 =
     * -184, which scales to 46 pixels above the feet.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot().addOrReplaceChild("root", CubeListBuilder.create(),
                PartPose.offset(0.0F, 24.0F, 0.0F));

        // Legs: trouser leg, boot band (46-58), shoe and toe cap, and a tall front panel.
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-9.0F, 0.0F, -9.0F, 18.0F, 56.0F, 18.0F, new CubeDeformation(0.0F))
                .texOffs(333, 217).addBox(-9.0F, 46.0F, -9.0F, 18.0F, 12.0F, 18.0F, new CubeDeformation(0.4F))
                .texOffs(312, 136).addBox(-10.0F, 56.0F, -16.0F, 20.0F, 12.0F, 26.0F, new CubeDeformation(0.0F))
                .texOffs(68, 281).addBox(-9.0F, 60.0F, -20.0F, 18.0F, 8.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(169, 136).addBox(-10.0F, -12.0F, -12.0F, 20.0F, 40.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-10.0F, -68.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Mirror of the right leg at x +10 with its own texture regions; the trousers span -19..-1
        // and 1..19, leaving a 2 pixel gap.
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(73, 0).addBox(-9.0F, 0.0F, -9.0F, 18.0F, 56.0F, 18.0F, new CubeDeformation(0.0F))
                .texOffs(406, 217).addBox(-9.0F, 46.0F, -9.0F, 18.0F, 12.0F, 18.0F, new CubeDeformation(0.4F))
                .texOffs(405, 136).addBox(-10.0F, 56.0F, -16.0F, 20.0F, 12.0F, 26.0F, new CubeDeformation(0.0F))
                .texOffs(113, 281).addBox(-9.0F, 60.0F, -20.0F, 18.0F, 8.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(214, 136).addBox(-10.0F, -12.0F, -12.0F, 20.0F, 40.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(10.0F, -68.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Torso: belt (0-12), suit box, shoulder band, collar, side flaps and front details.
        PartDefinition torso = root.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(250, 181).addBox(-19.0F, -12.0F, -11.0F, 38.0F, 12.0F, 22.0F, new CubeDeformation(0.0F))
                .texOffs(163, 0).addBox(-22.0F, -56.0F, -12.0F, 44.0F, 44.0F, 24.0F, new CubeDeformation(0.0F))
                .texOffs(0, 217).addBox(-24.0F, -56.0F, -13.0F, 48.0F, 8.0F, 26.0F, new CubeDeformation(0.4F))
                .texOffs(114, 252).addBox(-10.0F, -62.0F, -10.0F, 20.0F, 6.0F, 20.0F, new CubeDeformation(0.0F))
                .texOffs(331, 75).addBox(-22.0F, -12.0F, -10.0F, 2.0F, 28.0F, 21.0F, new CubeDeformation(0.0F))
                .texOffs(378, 75).addBox(20.0F, -12.0F, -10.0F, 2.0F, 28.0F, 21.0F, new CubeDeformation(0.0F))
                .texOffs(239, 281).addBox(-3.0F, -57.0F, -14.0F, 6.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(325, 252).addBox(-3.0F, -51.0F, -13.0F, 6.0F, 18.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(327, 281).addBox(-2.0F, -22.0F, -14.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(340, 281).addBox(-2.0F, -10.0F, -13.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(273, 281).addBox(13.0F, -48.0F, -14.0F, 7.0F, 5.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(440, 281).addBox(-19.0F, -18.0F, -13.0F, 12.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(467, 281).addBox(7.0F, -18.0F, -13.0F, 12.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, -68.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Lapels angled out.
        torso.addOrReplaceChild("lapel_right", CubeListBuilder.create()
                .texOffs(149, 217).addBox(-4.0F, 0.0F, -1.0F, 8.0F, 32.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-12.0F, -54.0F, -13.0F, 0.0F, 0.0F, -0.14F));
        // Opposite zRot to lapel_right; each 32 pixel lapel's lower end swings about 4.5 pixels
        // (32 x sin 0.14) toward the centre line, so the pair forms a V.
        torso.addOrReplaceChild("lapel_left", CubeListBuilder.create()
                .texOffs(170, 217).addBox(-4.0F, 0.0F, -1.0F, 8.0F, 32.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(12.0F, -54.0F, -13.0F, 0.0F, 0.0F, 0.14F));

        // Coat tails hang off the back.
        torso.addOrReplaceChild("tails", CubeListBuilder.create()
                .texOffs(0, 75).addBox(-22.0F, 0.0F, -1.0F, 44.0F, 56.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, -12.0F, 11.0F, 0.0F, 0.0F, 0.0F));

        // Head: neck, skull and face details set slightly in front of the face.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(340, 252).addBox(-6.0F, -6.0F, -6.0F, 12.0F, 6.0F, 12.0F, new CubeDeformation(0.0F))
                .texOffs(97, 75).addBox(-14.0F, -34.0F, -14.0F, 28.0F, 28.0F, 28.0F, new CubeDeformation(0.0F))
                .texOffs(292, 281).addBox(-7.0F, -10.0F, -15.0F, 14.0F, 4.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(158, 281).addBox(-2.0F, -22.0F, -18.0F, 4.0F, 8.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(13, 298).addBox(-2.0F, -16.0F, -19.0F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(38, 281).addBox(-16.0F, -22.0F, -2.0F, 2.0F, 8.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(53, 281).addBox(14.0F, -22.0F, -2.0F, 2.0F, 8.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(220, 281).addBox(-10.0F, -25.0F, -17.0F, 8.0F, 8.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(33, 281).addBox(-10.0F, -17.0F, -17.0F, 1.0F, 14.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(353, 281).addBox(-8.0F, -15.0F, -17.0F, 16.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, -124.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Brows and mustache halves as separate tilted parts, mirrored left/right.
        head.addOrReplaceChild("brow_right", CubeListBuilder.create()
                .texOffs(390, 281).addBox(-10.0F, -2.0F, -1.0F, 10.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.0F, -25.0F, -15.0F, 0.0F, 0.0F, 0.2F));
        // A zRot of 0.8 rad lifts the outer end of the 4 pixel half about 2.9 pixels above its
        // pivot, so the moustache curls upward.
        head.addOrReplaceChild("stache_right", CubeListBuilder.create()
                .texOffs(494, 281).addBox(-4.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-8.0F, -14.0F, -15.0F, 0.0F, 0.0F, 0.8F));
        // Mirror of brow_right: the box extends toward +x and zRot is negated, so both outer ends
        // rise about 2 pixels (10 x sin 0.2).
        head.addOrReplaceChild("brow_left", CubeListBuilder.create()
                .texOffs(415, 281).addBox(0.0F, -2.0F, -1.0F, 10.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(1.0F, -25.0F, -15.0F, 0.0F, 0.0F, -0.2F));
        // Mirror of stache_right, with box and rotation sign flipped the same way as the brows.
        head.addOrReplaceChild("stache_left", CubeListBuilder.create()
                .texOffs(0, 298).addBox(0.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(8.0F, -14.0F, -15.0F, 0.0F, 0.0F, -0.8F));

        // Hat: wide brim (0-42), crown with band, and a card tucked into the band.
        PartDefinition hat = head.addOrReplaceChild("hat", CubeListBuilder.create()
                .texOffs(0, 136).addBox(-21.0F, -2.0F, -21.0F, 42.0F, 2.0F, 42.0F, new CubeDeformation(0.0F))
                .texOffs(191, 217).addBox(-21.0F, -4.0F, -16.0F, 3.0F, 2.0F, 32.0F, new CubeDeformation(0.0F))
                .texOffs(262, 217).addBox(18.0F, -4.0F, -16.0F, 3.0F, 2.0F, 32.0F, new CubeDeformation(0.0F))
                .texOffs(210, 75).addBox(-15.0F, -24.0F, -15.0F, 30.0F, 22.0F, 30.0F, new CubeDeformation(0.0F))
                .texOffs(0, 181).addBox(-16.0F, -26.0F, -16.0F, 32.0F, 3.0F, 32.0F, new CubeDeformation(0.0F))
                .texOffs(129, 181).addBox(-15.0F, -7.0F, -15.0F, 30.0F, 5.0F, 30.0F, new CubeDeformation(0.5F))
                .texOffs(256, 281).addBox(-3.0F, -8.0F, -17.0F, 6.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, -34.0F, 0.0F, 0.06F, 0.0F, -0.05F));
        // Child of hat, so it follows the hat's own tilt and the extra hostile tilt; z -16 places
        // it just in front of the band, whose front face is at -15.5 after its 0.5 inflation.
        hat.addOrReplaceChild("hat_card", CubeListBuilder.create()
                .texOffs(205, 281).addBox(-3.0F, -10.0F, -1.0F, 6.0F, 10.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(8.0F, -6.0F, -16.0F, 0.0F, 0.0F, 0.3F));

        // Right arm: sleeve, cuff, wrist, hand and a held case.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(300, 0).addBox(-8.0F, -4.0F, -8.0F, 16.0F, 46.0F, 16.0F, new CubeDeformation(0.0F))
                .texOffs(195, 252).addBox(-8.0F, 34.0F, -8.0F, 16.0F, 8.0F, 16.0F, new CubeDeformation(0.5F))
                .texOffs(389, 252).addBox(-7.0F, 42.0F, -7.0F, 14.0F, 4.0F, 14.0F, new CubeDeformation(0.0F))
                .texOffs(0, 252).addBox(-7.0F, 46.0F, -7.0F, 14.0F, 14.0F, 14.0F, new CubeDeformation(0.0F))
                .texOffs(175, 281).addBox(6.0F, 48.0F, -9.0F, 3.0F, 8.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(259, 136).addBox(-3.0F, 52.0F, -10.0F, 6.0F, 22.0F, 20.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-32.0F, -118.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Left arm: same sleeve and hand, holding a long shaft with a knob at the top.
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(365, 0).addBox(-8.0F, -4.0F, -8.0F, 16.0F, 46.0F, 16.0F, new CubeDeformation(0.0F))
                .texOffs(260, 252).addBox(-8.0F, 34.0F, -8.0F, 16.0F, 8.0F, 16.0F, new CubeDeformation(0.5F))
                .texOffs(446, 252).addBox(-7.0F, 42.0F, -7.0F, 14.0F, 4.0F, 14.0F, new CubeDeformation(0.0F))
                .texOffs(57, 252).addBox(-7.0F, 46.0F, -7.0F, 14.0F, 14.0F, 14.0F, new CubeDeformation(0.0F))
                .texOffs(190, 281).addBox(-9.0F, 48.0F, -9.0F, 3.0F, 8.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(146, 0).addBox(-2.0F, 48.0F, -11.0F, 4.0F, 70.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(0, 281).addBox(-4.0F, 40.0F, -13.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(32.0F, -118.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Must match the 512 x 512 texture, since texOffs coordinates are divided by these sizes
        // to form UVs.
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * Called each frame before rendering; every value is rebuilt from the authored pose, so
     * nothing carries over between frames.
     */
    @Override
    public void setupAnim(DebtCollector entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // resetPose returns each part to its PartPose from createBodyLayer, so the += steps below
        // start from the authored pose instead of accumulating frame after frame.
        root().getAllParts().forEach(ModelPart::resetPose);
        // Re-assert the scale the resetPose above just cleared.
        body.xScale = body.yScale = body.zScale = SCALE;

        // Halving limbSwing means one full stride takes a limbSwing of 4 x PI, about 12.6.
        float walk = limbSwing * 0.5F;
        // Caps the swing amount at 1 so each amplitude below tops out at its factor, for example
        // 0.9 rad for the legs.
        float amt = Math.min(limbSwingAmount, 1.0F);
        // Slow idle wave in -1..1; 0.055 per tick gives a period of about 114 ticks, roughly 5.7 s
        // at 20 ticks per second.
        float breath = Mth.sin(ageInTicks * 0.055F);

        // Yaw and pitch arrive in degrees; head.xRot is set here and later only added to by mood
        // and attack.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;

        // Walk cycle: legs in opposition, arms swing against the legs, slight torso twist.
        rightLeg.xRot = Mth.cos(walk) * 0.9F * amt;
        // cos(walk + PI) equals -cos(walk), so the left leg always mirrors the right: at walk 0
        // the right is +0.9 and the left -0.9 rad.
        leftLeg.xRot = Mth.cos(walk + Mth.PI) * 0.9F * amt;
        // Each arm moves in phase with the opposite leg, with different amplitudes, 0.45 on the
        // right against 0.35 on the left.
        rightArm.xRot = Mth.cos(walk + Mth.PI) * 0.45F * amt;
        leftArm.xRot = Mth.cos(walk) * 0.35F * amt;
        // Twist of at most 0.06 rad, in phase with the right leg.
        torso.yRot = Mth.cos(walk) * 0.06F * amt;

        // Bob with the stride, tails flare with speed, arms and head sway idly.
        body.y += Math.abs(Mth.sin(walk)) * -0.25F * amt;
        // The bob above lowers root's y by at most 0.25 unscaled pixels. Tails rest at 0.06 rad
        // and at full swing reach 0.06 + 0.35 + up to 0.18 = 0.59 rad, with breath adding 0.02
        // either way; positive xRot swings the hanging tails toward +z, the back.
        tails.xRot = 0.06F + amt * 0.35F + Math.abs(Mth.sin(walk)) * 0.18F * amt + breath * 0.02F;
        // A small outward splay that varies by 0.025 with breath, mirrored with opposite signs on
        // the left arm.
        rightArm.zRot = 0.05F + breath * 0.025F;
        leftArm.zRot = -0.05F - breath * 0.025F;
        // Its own period of about 314 ticks, so the head roll drifts out of step with breath.
        head.zRot = Mth.sin(ageInTicks * 0.02F) * 0.03F;

        // Mood shows in the posture: hostile raises the left arm and tips the head and hat;
        // calm raises the right arm.
        if (entity.isHostileNow()) {
            // Added to the walk value, so the raised left arm keeps swinging with the stride; yRot
            // is set outright because no earlier step sets it.
            leftArm.xRot += -0.75F;
            leftArm.yRot = 0.15F;
            head.xRot += 0.12F;
            hat.xRot += 0.04F;
        } else {
            // Calm pose raises the right arm 0.55 rad on top of its walk swing.
            rightArm.xRot += -0.55F;
            rightArm.yRot = -0.25F;
        }

        // Attack swing overrides the left arm and leans the torso and head into it.
        if (attackTime > 0.0F) {
            // attackTime runs from 0 to 1 over a swing and is 0 between swings, so this block does
            // nothing at rest.
            float a = attackTime;
            // sqrt makes the swing peak early: sin(sqrt(a) x PI) is 1 at a = 0.25 and back to 0 at
            // a = 1.
            float swing = Mth.sin(Mth.sqrt(a) * Mth.PI);
            // Assigned, not added, so walk, mood and idle values for the left arm are dropped
            // during the swing. Trace: a = 0.25 gives -2.6 x sin(3PI/8) x 0.75 - 0.4, about -2.20
            // rad with the arm high; a = 0.5 gives about -0.92 - 0.32 = -1.24; a = 1 gives 0.
            leftArm.xRot = -2.6F * Mth.sin((1.0F - a) * Mth.PI * 0.5F) * (1.0F - a) - 0.4F * swing;
            // Also replaced, which removes the idle splay for the length of the swing.
            leftArm.zRot = -0.15F * swing;
            torso.yRot += -0.25F * swing;
            // sin(a x PI) peaks at mid-swing, a = 0.5, where the lean is largest: 0.12 rad for the
            // torso and 0.1 rad for the head, added to their existing tilts.
            torso.xRot += 0.12F * Mth.sin(a * Mth.PI);
            head.xRot += 0.1F * Mth.sin(a * Mth.PI);
        }
    }
}
