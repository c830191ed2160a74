// Stand-in for Minecraft: net.minecraft.world.item.SmithingTemplateItem.
package net.minecraft.world.item;

/**
 * Minecraft's constructor also takes tooltip texts and slot icons.
 */
public class SmithingTemplateItem extends Item {
    public SmithingTemplateItem(Properties properties) {
        super(properties);
    }
}
