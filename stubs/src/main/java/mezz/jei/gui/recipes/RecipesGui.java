// Stand-in for JEI: the recipe browser, the recipes that make an item (inputs, then the result); Escape goes back.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipesGui extends Screen implements IRecipesGui {
    private static final int ROWS = 8;
    private ItemStack focus = ItemStack.EMPTY;
    private Screen parent;
    /** Items drawn this frame and where, for the lookup under the mouse. */
    private final List<Object[]> drawnItems = new ArrayList<>();

    public RecipesGui() {
        super(Component.literal("Recipes"));
    }

    /** Opens the browser on the recipes making the item. */
    public void show(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != this) parent = mc.screen;
        focus = stack.copyWithCount(1);
        mc.setScreen(this);
    }

    /**
     * Recipes come only from the integrated server, so on a dedicated server the list is empty,
     * unlike JEI, which also works in multiplayer.
     */
    private List<RecipeHolder<?>> recipes() {
        var server = Minecraft.getInstance().getSingleplayerServer();
        List<RecipeHolder<?>> out = new ArrayList<>();
        if (server == null || server.getRecipeManager() == null) return out;
        for (RecipeHolder<?> h : server.getRecipeManager().getRecipes()) {
            ItemStack r = h.value().getResultItem(server.registryAccess());
            if (r != null && ItemStack.isSameItem(r, focus)) out.add(h);
        }
        return out;
    }

    private void item(GuiGraphics g, ItemStack s, int x, int y) {
        g.renderItem(s, x, y);
        g.renderItemDecorations(font, s, x, y);
        drawnItems.add(new Object[]{s, x, y});
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        drawnItems.clear();
        int left = width / 2 - 100, y = 30;
        item(g, focus, left, y);
        List<RecipeHolder<?>> recipes = recipes();
        g.drawString(font, focus.getHoverName().getString() + ": " + recipes.size() + " recipe(s)", left + 20, y + 4, 0xFFFFFFFF);
        var server = minecraft.getSingleplayerServer();
        // Only the first eight recipes, with the first option of each ingredient and the inputs in
        // one row, unlike JEI, which pages through all recipes and cycles the options.
        for (int i = 0; i < Math.min(ROWS, recipes.size()); i++) {
            y += 22;
            int x = left;
            for (Ingredient in : recipes.get(i).value().getIngredients()) {
                ItemStack[] options = in.getItems();
                if (options.length > 0) item(g, options[0], x, y);
                x += 18;
            }
            g.drawString(font, "->", x + 2, y + 4, 0xFFFFFFFF);
            item(g, recipes.get(i).value().getResultItem(server.registryAccess()), x + 16, y);
        }
        ItemStack over = under(mouseX, mouseY);
        if (!over.isEmpty()) g.renderTooltip(font, over, mouseX, mouseY);
    }

    private ItemStack under(double mx, double my) {
        for (Object[] d : drawnItems) {
            int x = (int) d[1], y = (int) d[2];
            if (mx >= x && my >= y && mx < x + 16 && my < y + 16) return (ItemStack) d[0];
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (super.mouseClicked(mx, my, button)) return true;
        ItemStack s = under(mx, my);
        if (s.isEmpty() || ItemStack.isSameItem(s, focus)) return false;
        show(s);
        return true;
    }

    /**
     * Escape returns to the screen open before the first show, unlike JEI, which keeps a history
     * of the items clicked through.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** The item under the mouse while the browser is open. */
    @Override
    public <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != this) return Optional.empty();
        double scale = mc.getWindow().getGuiScale();
        ItemStack s = under(mc.mouseHandler.xpos() / scale, mc.mouseHandler.ypos() / scale);
        return s.isEmpty() || !type.getIngredientClass().isInstance(s) ? Optional.empty() : Optional.of(type.getIngredientClass().cast(s));
    }

    @Override public boolean isPauseScreen() { return false; }
}
