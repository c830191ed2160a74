// Stand-in for JEI: mezz.jei.api.runtime.IJeiRuntime, JEI's live panels.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IRecipesGui getRecipesGui();

    IIngredientListOverlay getIngredientListOverlay();

    IBookmarkOverlay getBookmarkOverlay();
}
