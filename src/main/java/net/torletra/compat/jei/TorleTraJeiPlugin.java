package net.torletra.compat.jei;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.torletra.TorleTra;

/**
 * JEI plugin that only hands the JEI runtime to {@link JeiHover} while it is
 * available.
 */
@JeiPlugin
public final class TorleTraJeiPlugin implements IModPlugin {

    @Override
    public ResourceLocation getPluginUid() {
        // The id JEI uses for this plugin. It must stay unique and stable.
        return TorleTra.id("jei");
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        JeiHover.runtime = jeiRuntime;
    }

    @Override
    public void onRuntimeUnavailable() {
        // Cleared so JeiHover returns EMPTY until JEI hands over a runtime again.
        JeiHover.runtime = null;
    }
}
