/*
 * Stand-in for AndroidX's view binding runtime (androidx.databinding:viewbinding), which the
 * registry does not serve: finds a bound view among the direct children of a root.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
    private ViewBindings() {
    }

    /** The view with this id among the children of rootView (rootView itself is not checked). */
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            T view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The same lookup with the arguments in the order the binding classes pass them. */
    public static <T extends View> T findChildViewById(int id, View rootView) {
        return findChildViewById(rootView, id);
    }
}
