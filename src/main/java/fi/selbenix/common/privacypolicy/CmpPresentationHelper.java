/*
 * An ExternalCmp receives this in its constructor and uses it to put its views on screen.
 */
package fi.selbenix.common.privacypolicy;

import android.view.View;

/**
 * Shows and removes the views of a consent management platform (CMP) in the app's screen.
 */
public interface CmpPresentationHelper {
    void showView(View view);

    void removeView(View view);
}
