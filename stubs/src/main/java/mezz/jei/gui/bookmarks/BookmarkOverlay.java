// Stand-in for JEI: the bookmarks panel left of container screens (A over an item adds or removes it).
package mezz.jei.gui.bookmarks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.library.runtime.JeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class BookmarkOverlay extends AbstractWidget implements IBookmarkOverlay {
    private static final int CELL = 18;
    private final JeiRuntime runtime;
    private final List<ItemStack> marks = new ArrayList<>();

    public BookmarkOverlay(JeiRuntime runtime) {
        super(0, 0, 0, 0, Component.literal("JEI bookmarks"));
        this.runtime = runtime;
    }

    public void place(AbstractContainerScreen<?> s) {
        setRectangle(Math.max(0, (s.getGuiLeft() - 6) / CELL * CELL), Math.max(0, (s.height - 24) / CELL * CELL), 2, 12);
    }

    /**
     * Bookmarks live only in this list, so they are lost when a new runtime starts, unlike JEI,
     * which saves them.
     */
    public void toggle(ItemStack stack) {
        if (!marks.removeIf(m -> ItemStack.isSameItemSameComponents(m, stack))) marks.add(stack.copyWithCount(1));
    }

    private int cols() { return Math.max(1, width / CELL); }

    private ItemStack at(double mx, double my) {
        if (!isMouseOver(mx, my)) return ItemStack.EMPTY;
        int i = (int) ((my - getY()) / CELL) * cols() + (int) ((mx - getX()) / CELL);
        return i >= 0 && i < marks.size() ? marks.get(i) : ItemStack.EMPTY;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (width < CELL) return;
        for (int i = 0; i < marks.size(); i++) g.renderItem(marks.get(i), getX() + 1 + i % cols() * CELL, getY() + 1 + i / cols() * CELL);
        ItemStack over = at(mouseX, mouseY);
        if (!over.isEmpty()) g.renderTooltip(Minecraft.getInstance().font, over, mouseX, mouseY);
    }

    /**
     * Any mouse button shows the item's recipes, unlike JEI, where a right click shows its uses
     * instead.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        ItemStack s = at(mx, my);
        if (s.isEmpty()) return false;
        runtime.getRecipesGui().show(s);
        return true;
    }

    @Override
    public <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null || !mc.screen.children().contains(this)) return Optional.empty();
        double scale = mc.getWindow().getGuiScale();
        ItemStack s = at(mc.mouseHandler.xpos() / scale, mc.mouseHandler.ypos() / scale);
        return s.isEmpty() || !type.getIngredientClass().isInstance(s) ? Optional.empty() : Optional.of(type.getIngredientClass().cast(s));
    }
}
