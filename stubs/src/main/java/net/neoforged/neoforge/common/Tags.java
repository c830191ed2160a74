// Stand-in for NeoForge: net.neoforged.neoforge.common.Tags.
package net.neoforged.neoforge.common;

public class Tags {
}
