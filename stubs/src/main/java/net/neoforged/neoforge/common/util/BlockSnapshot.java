// Stand-in for NeoForge: net.neoforged.neoforge.common.util.BlockSnapshot.
package net.neoforged.neoforge.common.util;

public class BlockSnapshot {
}
