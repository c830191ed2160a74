// Stand-in for Minecraft: net.minecraft.client.MouseHandler, the cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double x, y;

    public double xpos() { return x; }

    public double ypos() { return y; }

    public void setPosition(double x, double y) { this.x = x; this.y = y; }
}
