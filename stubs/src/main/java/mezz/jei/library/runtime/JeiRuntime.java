// Stand-in for JEI: its runtime (item list, bookmarks, recipe browser), handed to the mods' @JeiPlugin classes when the client starts.
package mezz.jei.library.runtime;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.gui.bookmarks.BookmarkOverlay;
import mezz.jei.gui.overlay.IngredientListOverlay;
import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * JEI's panels: the item list right of container screens (left click shows an item's recipes), bookmarks left of
 * them (A over an item adds or removes it; R over any item shows its recipes), and the recipe browser.
 */
public final class JeiRuntime implements IJeiRuntime {
    private static JeiRuntime current;
    private static boolean listening;
    private final IngredientListOverlay list = new IngredientListOverlay(this);
    private final BookmarkOverlay bookmarks = new BookmarkOverlay(this);
    private final RecipesGui recipes = new RecipesGui();
    private final List<IModPlugin> plugins;

    private JeiRuntime(List<IModPlugin> plugins) { this.plugins = plugins; }

    /** Starts JEI on the client: the plugins are told the runtime is available. */
    public static JeiRuntime start(List<IModPlugin> plugins) {
        stop();
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(JeiRuntime::onInit);
            NeoForge.EVENT_BUS.addListener(JeiRuntime::onKey);
        }
        current = new JeiRuntime(List.copyOf(plugins));
        for (IModPlugin p : current.plugins) p.onRuntimeAvailable(current);
        return current;
    }

    /** The client leaves: the plugins are told the runtime is gone. */
    public static void stop() {
        if (current == null) return;
        for (IModPlugin p : current.plugins) p.onRuntimeUnavailable();
        current = null;
    }

    @Override public RecipesGui getRecipesGui() { return recipes; }

    @Override public IngredientListOverlay getIngredientListOverlay() { return list; }

    @Override public BookmarkOverlay getBookmarkOverlay() { return bookmarks; }

    private static void onInit(ScreenEvent.Init.Post e) {
        if (current == null || !(e.getScreen() instanceof AbstractContainerScreen<?> s)) return;
        current.list.place(s);
        current.bookmarks.place(s);
        e.addListener(current.list);
        e.addListener(current.bookmarks);
    }

    private static void onKey(ScreenEvent.KeyPressed.Pre e) {
        if (current == null) return;
        var under = current.list.getIngredientUnderMouse(mezz.jei.api.constants.VanillaTypes.ITEM_STACK)
                .or(() -> current.bookmarks.getIngredientUnderMouse(mezz.jei.api.constants.VanillaTypes.ITEM_STACK))
                .or(() -> current.recipes.getIngredientUnderMouse(mezz.jei.api.constants.VanillaTypes.ITEM_STACK));
        if (under.isEmpty()) return;
        if (e.getKeyCode() == 65 && !(e.getScreen() instanceof RecipesGui)) current.bookmarks.toggle(under.get());
        else if (e.getKeyCode() == 82) current.recipes.show(under.get());
        else return;
        e.setCanceled(true);
    }
}
