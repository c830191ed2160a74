// Stand-in for Minecraft: net.minecraft.resources.ResourceLocation.
package net.minecraft.resources;

public class ResourceLocation {
}
