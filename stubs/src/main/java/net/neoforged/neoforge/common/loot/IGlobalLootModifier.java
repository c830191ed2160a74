// Stand-in for NeoForge: net.neoforged.neoforge.common.loot.IGlobalLootModifier.
package net.neoforged.neoforge.common.loot;

public class IGlobalLootModifier {
}
