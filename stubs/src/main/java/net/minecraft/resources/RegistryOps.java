// Stand-in for Minecraft: net.minecraft.resources.RegistryOps.
package net.minecraft.resources;

public class RegistryOps<T> {
}
