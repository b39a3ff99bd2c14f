/*
 * Wraps a child view and remembers the scale and position it was placed at. Both are applied
 * through the view's scale and translation properties, not its layout, so they hold across layout
 * passes.
 */
package fi.selbenix.maggio.reader.view;

import android.view.View;

/**
 * A view laid over a spread in the page's own coordinates: the spread shows it scaled from its
 * top left corner by the page's current scale, at its original position.
 */
public final class AuxiliaryView {
    private final View view;
    private float originalScale = 1f;
    private int originalX;
    private int originalY;

    public AuxiliaryView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setOriginalScale(float scale) {
        originalScale = scale;
        // A pivot at 0,0 makes scaling grow from the top left corner, so the original position
        // stays the view's anchor.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    public float getOriginalScale() {
        return originalScale;
    }

    public void setOriginalPosition(int x, int y) {
        originalX = x;
        originalY = y;
        // Translation is measured from the laid-out left and top, so the view lands at x, y
        // whatever its layout position; for example, left 10 and x 50 give a translation of 40.
        view.setTranslationX(x - view.getLeft());
        view.setTranslationY(y - view.getTop());
    }

    public int getOriginalX() {
        return originalX;
    }

    public int getOriginalY() {
        return originalY;
    }
}
