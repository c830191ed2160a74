// Stand-in for Minecraft: net.minecraft.server.level.ClientInformation (what a client reported about itself).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 8); }
}
