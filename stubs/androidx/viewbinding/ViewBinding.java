/*
 * Stand-in for AndroidX's view binding runtime (androidx.databinding:viewbinding), which the
 * registry does not serve: the interface that the generated *Binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
