// Stand-in for Minecraft: net.minecraft.locale.Language.
package net.minecraft.locale;

public class Language {
}
