// Stand-in for Minecraft: com.mojang.blaze3d.platform.Window, the game window's size.
package com.mojang.blaze3d.platform;

public class Window {
    private int width, height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    /**
     * Window and framebuffer size are one value here; Minecraft's getWidth gives the
     * framebuffer's, which can differ from getScreenWidth.
     */
    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (int) Math.ceil((double) width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil((double) height / guiScale); }

    public void setSize(int width, int height) { this.width = width; this.height = height; }

    public void setGuiScale(int scale) { this.guiScale = Math.max(1, scale); }
}
