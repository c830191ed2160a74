// Stand-in for NeoForge: net.neoforged.neoforge.common.util.TriState.
package net.neoforged.neoforge.common.util;

public class TriState {
}
