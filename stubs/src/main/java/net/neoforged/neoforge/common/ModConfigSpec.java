// Stand-in for NeoForge: net.neoforged.neoforge.common.ModConfigSpec.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}
