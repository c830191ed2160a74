// Stand-in for NeoForge: net.neoforged.neoforge.registries.DeferredHolder.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T,U> {
}
