// Stand-in for Minecraft: net.minecraft.client.model.HierarchicalModel.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
