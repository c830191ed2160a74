// Stand-in for JEI: the item list panel right of container screens, a page of every item; a left click shows its recipes.
package mezz.jei.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IIngredientListOverlay;
import mezz.jei.library.runtime.JeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class IngredientListOverlay extends AbstractWidget implements IIngredientListOverlay {
    static final int CELL = 18;
    private final JeiRuntime runtime;
    private int page;

    public IngredientListOverlay(JeiRuntime runtime) {
        super(0, 0, 0, 0, Component.literal("JEI items"));
        this.runtime = runtime;
    }

    /** The panel fills the room right of the container. */
    public void place(AbstractContainerScreen<?> s) {
        int x = s.getGuiLeft() + s.getXSize() + 4;
        setRectangle(Math.max(0, (s.width - x - 2) / CELL * CELL), Math.max(0, (s.height - 24) / CELL * CELL), x, 12);
    }

    private int cols() { return Math.max(1, width / CELL); }

    private int perPage() { return cols() * Math.max(1, height / CELL - 1); }

    /**
     * One stack per registered item, with no search box, fluids or item variants such as JEI
     * lists.
     */
    private static List<ItemStack> all() {
        List<ItemStack> out = new ArrayList<>();
        for (var item : BuiltInRegistries.ITEM) if (item != Items.AIR) out.add(new ItemStack(item));
        return out;
    }

    /** The stacks on this page with their cells: index i sits at cell i. */
    private List<ItemStack> shown() {
        List<ItemStack> all = all();
        int pages = Math.max(1, (all.size() + perPage() - 1) / perPage());
        page = Math.floorMod(page, pages);
        return all.subList(page * perPage(), Math.min(all.size(), (page + 1) * perPage()));
    }

    private ItemStack at(double mx, double my) {
        if (!isMouseOver(mx, my) || my < getY() + CELL) return ItemStack.EMPTY;
        int i = (int) ((my - getY() - CELL) / CELL) * cols() + (int) ((mx - getX()) / CELL);
        List<ItemStack> shown = shown();
        return i >= 0 && i < shown.size() ? shown.get(i) : ItemStack.EMPTY;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (width < CELL) return;
        var font = Minecraft.getInstance().font;
        int pages = Math.max(1, (all().size() + perPage() - 1) / perPage());
        List<ItemStack> shown = shown();
        g.drawString(font, "<", getX() + 2, getY() + 5, 0xFFFFFFFF);
        g.drawCenteredString(font, (page + 1) + "/" + pages, getX() + width / 2, getY() + 5, 0xFFFFFFFF);
        g.drawString(font, ">", getX() + width - 8, getY() + 5, 0xFFFFFFFF);
        for (int i = 0; i < shown.size(); i++)
            g.renderItem(shown.get(i), getX() + 1 + i % cols() * CELL, getY() + CELL + 1 + i / cols() * CELL);
        ItemStack over = at(mouseX, mouseY);
        if (!over.isEmpty()) g.renderTooltip(font, over, mouseX, mouseY);
    }

    /**
     * Any button on an item shows its recipes; this stub has no uses view, unlike JEI's right
     * click.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isMouseOver(mx, my)) return false;
        if (my < getY() + CELL) {
            page += mx < getX() + width / 2.0 ? -1 : 1;
            return true;
        }
        ItemStack s = at(mx, my);
        if (!s.isEmpty()) runtime.getRecipesGui().show(s);
        return true;
    }

    /** The item under the mouse, while the open screen shows this panel. */
    @Override
    public <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null || !mc.screen.children().contains(this)) return Optional.empty();
        double scale = mc.getWindow().getGuiScale();
        ItemStack s = at(mc.mouseHandler.xpos() / scale, mc.mouseHandler.ypos() / scale);
        return s.isEmpty() || !type.getIngredientClass().isInstance(s) ? Optional.empty() : Optional.of(type.getIngredientClass().cast(s));
    }
}
