// Stand-in for NeoForge: net.neoforged.neoforge.event.RegisterCommandsEvent.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
