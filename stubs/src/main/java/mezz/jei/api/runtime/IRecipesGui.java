// Stand-in for JEI: mezz.jei.api.runtime.IRecipesGui, the recipe browser.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;

public interface IRecipesGui {
    <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> type);
}
