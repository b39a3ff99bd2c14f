/*
 * A process-wide singleton that forwards show and remove requests for a view to whichever helper
 * was last set, so callers can hold one fixed instance while the real helper is installed or
 * swapped later. Until a helper is set, or after it is set to null, both calls do nothing.
 */
package fi.selbenix.common.privacypolicy;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class CmpPresentationHelperHolder implements CmpPresentationHelper {
    public static final CmpPresentationHelperHolder INSTANCE = new CmpPresentationHelperHolder();
    private static CmpPresentationHelper presentationHelper;

    private CmpPresentationHelperHolder() {
    }

    @Override // fi.selbenix.common.privacypolicy.CmpPresentationHelper
    public void removeView(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // The static field is read once into a local, so the null check and the call use the same
        // helper.
        CmpPresentationHelper cmpPresentationHelper = presentationHelper;
        if (cmpPresentationHelper == null) {
            return;
        }
        cmpPresentationHelper.removeView(view);
    }

    @Override // fi.selbenix.common.privacypolicy.CmpPresentationHelper
    public void showView(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        CmpPresentationHelper cmpPresentationHelper = presentationHelper;
        if (cmpPresentationHelper == null) {
            return;
        }
        cmpPresentationHelper.showView(view);
    }

    public final CmpPresentationHelper getPresentationHelper() {
        return presentationHelper;
    }

    public final void setPresentationHelper(CmpPresentationHelper cmpPresentationHelper) {
        presentationHelper = cmpPresentationHelper;
    }
}
