// Stand-in for Minecraft: net.minecraft.client.renderer.RenderType, a named way of drawing with an optional texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public record RenderType(String name, ResourceLocation texture) {
    /**
     * Each call builds a new record, equal by value, where the game caches one instance per
     * texture.
     */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }

    public static RenderType entityCutout(ResourceLocation texture) { return new RenderType("entity_cutout", texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }

    public static RenderType eyes(ResourceLocation texture) { return new RenderType("eyes", texture); }

    public static RenderType solid() { return new RenderType("solid", null); }

    public static RenderType cutout() { return new RenderType("cutout", null); }

    public static RenderType translucent() { return new RenderType("translucent", null); }
}
