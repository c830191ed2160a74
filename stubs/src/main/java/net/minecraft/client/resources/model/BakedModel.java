// Stand-in for Minecraft: net.minecraft.client.resources.model.BakedModel.
package net.minecraft.client.resources.model;

public class BakedModel {
}
