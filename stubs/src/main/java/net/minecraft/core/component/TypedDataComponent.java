// Stand-in for Minecraft: net.minecraft.core.component.TypedDataComponent, one component of a stack with its type.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
}
