// Stand-in for Minecraft: net.minecraft.client.model.geom.ModelPart, a posed part with boxes and named children.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }

    public List<Cube> cubes() { return cubes; }

    public PartPose storePose() { return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot); }

    public PartPose getInitialPose() { return initialPose; }

    public void setInitialPose(PartPose pose) { this.initialPose = pose; }

    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = yScale = zScale = 1;
    }

    public void resetPose() { loadPose(initialPose); }

    /** This part and every descendant, parents first. */
    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, -1);
    }

    /** Sends the eight corners of each box, in model space, through the buffer. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube c : cubes) {
                for (int i = 0; i < 8; i++) {
                    float cx = ((i & 1) == 0 ? c.minX : c.maxX) / 16f;
                    float cy = ((i & 2) == 0 ? c.minY : c.maxY) / 16f;
                    float cz = ((i & 4) == 0 ? c.minZ : c.maxZ) / 16f;
                    // Each corner gets the box's raw texture offset as UV, while the real part
                    // sends four-vertex faces with UVs scaled by texture size.
                    buffer.addVertex(pose.last(), cx, cy, cz).setColor(color).setUv(c.u, c.v)
                            .setOverlay(overlay).setLight(light);
                }
            }
        }
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
        pose.popPose();
    }

    /** A box in part space (already grown by its deformation) with its texture offset. */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        public final float u, v;

        public Cube(float u, float v, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.u = u; this.v = v;
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
    }
}
