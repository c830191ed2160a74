package net.torletra.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.torletra.TorleTra;

/**
 * Base for Quest Bridge screens that must not crash the client while drawing. A throwing
 * frame is caught and logged once; a screen still failing after many frames in a row is
 * closed with a chat message. It can also shrink its layout to fit a small window.
 */
public abstract class SafeScreen extends Screen {

    private int failures;
    private boolean logged;

    /** Layout shrink actually in effect this frame, so a subclass can map a real-pixel
     *  mouse y onto its scaled coordinates (for hit-testing).  */
    protected float uiScale = 1f;

    /** The true on-screen size, kept separately because {@code width/height} are the
     * scaled values. */
    private int realW, realH;

    //Size last set by fit(), so the real size is only re-read when the window itself changed.
    private int fitW = -1, fitH = -1;

    /** Shrinks the layout (never zooms it) so a designed {@code designW x designH} panel
     *  fits the window with an 8px margin, with the scale bounded below by 0.5. Sets
     *  {@code width/height} to the scaled size, so the subclass lays out and hit-tests
     *  in scaled coordinates. */
    protected void fit(int designW, int designH) {
        // width and height differ from fit()'s last values only after a real resize. Otherwise
        // they hold the scaled size, and reading them as real would shrink again on every init.
        if (width != fitW || height != fitH) {
            realW = width;
            realH = height;
        }

        float s = 1f;
        // The panel needs an 8px margin. A 150px-high window with a 184px design gives 150 / 192,
        // about 0.78.
        if (designH > 0 && realH < designH + 8) s = Math.min(s, (float) realH / (designH + 8));
        if (designW > 0 && realW < designW + 8) s = Math.min(s, (float) realW / (designW + 8));
        // The scale never goes below 0.5. Past that, the panel overflows instead of shrinking.
        uiScale = Math.max(0.5f, s);

        //Scaled space: the subclass lays out and hit-tests in width/height as usual.
        width = Math.round(realW / uiScale);
        height = Math.round(realH / uiScale);
        fitW = width;
        fitH = height;
    }

    //Mouse events arrive in REAL mouse coordinates while the layout is scaled,
    //so convert them here, once, for every subclass.
    @Override
    public final boolean mouseReleased(double mx, double my, int button) {
        return super.mouseReleased(mx / uiScale, my / uiScale, button);
    }

    @Override
    public final boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drag deltas are scaled as well, so dragging follows the layout.
        return super.mouseDragged(mx / uiScale, my / uiScale, button, dx / uiScale, dy / uiScale);
    }

    @Override
    public final void mouseMoved(double mx, double my) {
        super.mouseMoved(mx / uiScale, my / uiScale);
    }

    @Override
    public final boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return scrolledSafe(mx / uiScale, my / uiScale, sx, sy);
    }

    /** Scaled-coordinate scroll ({@code mx, my} already divided by {@code uiScale}).
     *  Delegates to super by default; subclasses override this to scroll. */
    protected boolean scrolledSafe(double mx, double my, double sx, double sy) {
        return super.mouseScrolled(mx, my, sx, sy);
    }

    protected SafeScreen(Component title) {
        super(title);
    }

    /** Wraps the real drawing in {@link #renderSafe}, applying the layout scale, so a
     *  throwing frame never kills the client. */
    @Override
    public final void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        try {
            // A scale within 0.001 of 1 is drawn directly, without a pose push.
            if (uiScale < 0.999f) {
                g.pose().pushPose();
                try {
                    g.pose().scale(uiScale, uiScale, 1f);
                    // The mouse is converted into layout space and truncated to whole pixels.
                    renderSafe(g, (int) (mouseX / uiScale), (int) (mouseY / uiScale), partialTick);
                } finally {
                    g.pose().popPose();
                }
            } else {
                renderSafe(g, mouseX, mouseY, partialTick);
            }
            // A good frame resets the count, so only consecutive failures can close the screen.
            failures = 0;
        } catch (Throwable t) {
            failures++;
            // Only the first failure is logged for the life of this screen instance.
            if (!logged) {
                logged = true;
                TorleTra.LOGGER.error("Quest Bridge: error drawing {} (the screen keeps running)",
                        getClass().getSimpleName(), t);
            }
            //After many failing frames in a row, tell the player and close the screen.
            if (failures > 40 && minecraft != null) {
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(
                            Component.translatable("torletra.msg.screen_error", t.toString()).withStyle(ChatFormatting.RED), false);
                }
                minecraft.setScreen(null);
            }
        }
    }

    /** The actual drawing - override THIS (not {@link #render}). Mouse coordinates are
     *  already in the scaled layout space. */
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        try {
            return clickedSafe(mx / uiScale, my / uiScale, button);
        } catch (Throwable t) {
            TorleTra.LOGGER.error("Quest Bridge: error handling a click in {}",
                    getClass().getSimpleName(), t);
            // A throwing click counts as handled, so it is not passed on to anything else.
            return true;
        }
    }

    /** Scaled-coordinate click; subclasses override for custom hit-testing. */
    protected boolean clickedSafe(double mx, double my, int button) {
        return super.mouseClicked(mx, my, button);
    }
}
