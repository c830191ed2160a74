/*
 * Returns the item stack under the mouse in JEI. It asks the recipes screen, the ingredient list
 * overlay and the bookmark overlay in that order and keeps the first non-empty result. The runtime
 * field is set and cleared from outside, and each source is queried by reflection.
 */
package net.torletra.compat.jei;

import java.lang.reflect.Method;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.ItemStack;

/**
 * Finds the item the cursor is over in JEI's recipe browser, item panel or
 * bookmarks. The lookup goes through reflection on getIngredientUnderMouse.
 */
public final class JeiHover {

    static volatile IJeiRuntime runtime;

    private JeiHover() {}

    public static ItemStack itemUnderMouse() {
        // Read once into a local, so a concurrent clear cannot turn it null partway through the
        // lookup.
        IJeiRuntime rt = runtime;
        if (rt == null) return ItemStack.EMPTY;
        Object[] sources = { rt.getRecipesGui(), rt.getIngredientListOverlay(), rt.getBookmarkOverlay() };
        for (Object src : sources) {
            ItemStack s = under(src);
            if (!s.isEmpty()) return s;
        }
        return ItemStack.EMPTY;
    }

    private static ItemStack under(Object source) {
        if (source == null) return ItemStack.EMPTY;
        try {
            for (Method m : source.getClass().getMethods()) {
                // Matches by name and a single parameter only, then unwraps an Optional result.
                // Any exception during lookup or invocation falls through to EMPTY.
                if (m.getName().equals("getIngredientUnderMouse") && m.getParameterCount() == 1) {
                    Object r = m.invoke(source, VanillaTypes.ITEM_STACK);
                    if (r instanceof Optional<?> o) r = o.orElse(null);
                    if (r instanceof ItemStack s) return s;
                }
            }
        } catch (Throwable ignored) {
        }
        return ItemStack.EMPTY;
    }
}
