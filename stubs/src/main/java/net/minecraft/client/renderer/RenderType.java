// Stand-in for Minecraft: net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

public class RenderType {
}
