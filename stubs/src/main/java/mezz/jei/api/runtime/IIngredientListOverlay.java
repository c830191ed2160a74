// Stand-in for JEI: mezz.jei.api.runtime.IIngredientListOverlay, the item list panel.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;

public interface IIngredientListOverlay {
    <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> type);
}
