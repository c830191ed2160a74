// Stand-in for JEI: mezz.jei.api.runtime.IBookmarkOverlay, the bookmarks panel.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;

public interface IBookmarkOverlay {
    <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> type);
}
