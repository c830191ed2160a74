// Stand-in for NeoForge: net.neoforged.neoforge.common.loot.LootModifier.
package net.neoforged.neoforge.common.loot;

public class LootModifier {
}
