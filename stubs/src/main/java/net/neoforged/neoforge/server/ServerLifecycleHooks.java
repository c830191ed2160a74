// Stand-in for NeoForge: net.neoforged.neoforge.server.ServerLifecycleHooks.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
