// Stand-in for NeoForge: net.neoforged.fml.common.EventBusSubscriber.
package net.neoforged.fml.common;

public class EventBusSubscriber {
}
