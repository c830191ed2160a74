// Stand-in for Minecraft: net.minecraft.util.FormattedCharSequence.
package net.minecraft.util;

public class FormattedCharSequence {
}
