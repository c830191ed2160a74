// Stand-in for Minecraft: com.mojang.blaze3d.pipeline.RenderTarget, here the image the last frame was painted on.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public int width, height;
    private BufferedImage image;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    /**
     * Only makes a new blank image; Minecraft's resize rebuilds the GPU framebuffer instead.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage image() { return image; }

    public void setImage(BufferedImage image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }
}
