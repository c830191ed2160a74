// Stand-in for Minecraft: net.minecraft.client.gui.components.EditBox, a one-line text field.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        this(font, x, y, width, height, message);
        if (previous != null) setValue(previous.getValue());
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            cursor = Math.min(cursor, max);
            changed();
        }
    }

    public int getMaxLength() { return maxLength; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public int getCursorPosition() { return cursor; }

    public void setCursorPosition(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); }

    public void moveCursorToEnd() { cursor = value.length(); }

    public void moveCursorToStart() { cursor = 0; }

    /** Types text at the cursor, cut to the room left, if the filter accepts the result. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length();
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, cursor) + add + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += add.length();
        changed();
    }

    /** Deletes n characters after the cursor (n > 0) or before it (n < 0). */
    public void deleteChars(int n) {
        if (value.isEmpty() || n == 0) return;
        int from = Math.max(0, Math.min(cursor, cursor + n));
        int to = Math.min(value.length(), Math.max(cursor, cursor + n));
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private static boolean allowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!canConsumeInput()) return false;
        // Only these six keys act here; Minecraft's edit box also handles shift selection, Ctrl
        // word jumps, and select-all, copy, cut and paste.
        switch (key) {
            case 259 -> deleteChars(-1);            // backspace
            case 261 -> deleteChars(1);             // delete
            case 263 -> setCursorPosition(cursor - 1); // left
            case 262 -> setCursorPosition(cursor + 1); // right
            case 268 -> moveCursorToStart();        // home
            case 269 -> moveCursorToEnd();          // end
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(char ch, int mods) {
        if (!canConsumeInput() || !allowed(ch)) return false;
        insertText(Character.toString(ch));
        return true;
    }

    @Override
    public void onClick(double mx, double my) {
        // The cursor goes to the character nearest the click.
        int rel = (int) mx - getX() - (bordered ? 4 : 0);
        setCursorPosition(font.plainSubstrByWidth(value, Math.max(0, rel)).length());
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        if (bordered) {
            // Flat fills draw the border here, unlike Minecraft, which uses the text field
            // sprites.
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = bordered ? x + 4 : x;
        int ty = bordered ? y + (height - 8) / 2 : y;
        // The text never scrolls: only the prefix that fits is drawn and the caret is held within
        // it, unlike Minecraft, which shifts the view to keep the cursor visible.
        String shown = font.plainSubstrByWidth(value, width - (bordered ? 8 : 0));
        if (!shown.isEmpty()) {
            g.drawString(font, shown, tx, ty, editable ? textColor : 0xFF707070, true);
        } else if (hint != null && !isFocused()) {
            g.drawString(font, hint, tx, ty, 0xFF808080, true);
        }
        // The caret is drawn every frame here, unlike Minecraft, where it blinks.
        if (isFocused()) {
            int cx = tx + font.width(value.substring(0, Math.min(cursor, shown.length())));
            g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
