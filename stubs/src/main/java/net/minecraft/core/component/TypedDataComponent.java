// Stand-in for Minecraft: net.minecraft.core.component.TypedDataComponent.
package net.minecraft.core.component;

public class TypedDataComponent<T> {
}
