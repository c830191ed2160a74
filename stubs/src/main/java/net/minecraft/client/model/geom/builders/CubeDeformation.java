// Stand-in for Minecraft: net.minecraft.client.model.geom.builders.CubeDeformation, how much a box grows.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0);

    public CubeDeformation(float grow) { this(grow, grow, grow); }

    public CubeDeformation extend(float more) { return new CubeDeformation(growX + more, growY + more, growZ + more); }
}
