// Stand-in for Minecraft: net.minecraft.world.entity.ai.attributes.DefaultAttributes.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
}
