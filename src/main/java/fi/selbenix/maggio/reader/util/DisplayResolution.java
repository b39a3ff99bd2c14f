/*
 * Reads the display's full size once, at construction, and stores it independently of orientation,
 * so the landscape getters just swap the portrait values.
 */
package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

/**
 * The screen's size in pixels in each orientation: the shorter side is the portrait width.
 */
public final class DisplayResolution {
    private final int portraitScreenWidth;
    private final int portraitScreenHeight;

    public DisplayResolution(Display display, Context context) {
        Point size = new Point();
        // getRealSize includes the system bar areas. Taking min and max makes the result the same
        // whichever way the device is held: 2400x1080 and 1080x2400 both give portrait width 1080
        // and height 2400.
        display.getRealSize(size);
        portraitScreenWidth = Math.min(size.x, size.y);
        portraitScreenHeight = Math.max(size.x, size.y);
    }

    public int getPortraitScreenWidth() {
        return portraitScreenWidth;
    }

    public int getPortraitScreenHeight() {
        return portraitScreenHeight;
    }

    public int getLandscapeScreenWidth() {
        return portraitScreenHeight;
    }

    public int getLandscapeScreenHeight() {
        return portraitScreenWidth;
    }
}
