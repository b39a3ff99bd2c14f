/*
 * Positions a view inside a FrameLayout by converting dp geometry to pixels and writing it into
 * FrameLayout margins and size. Each helper reuses the view's existing FrameLayout.LayoutParams so
 * that other settings such as gravity survive, or otherwise starts from fresh 0x0 params. It then
 * reassigns the params so the change takes effect.
 */
package fi.selbenix.maggio.library.n3k;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutExtensionsKt {
    public static final void setFrame(View view, LayoutRect frame) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Intrinsics.checkNotNullParameter(frame, "frame");
        ViewGroup.LayoutParams currentParams = view.getLayoutParams();
        FrameLayout.LayoutParams layoutParams = null;
        if (currentParams instanceof FrameLayout.LayoutParams) {
            layoutParams = (FrameLayout.LayoutParams) currentParams;
        }
        // Params of any other type, or none at all, are replaced rather than converted, so their
        // values are lost.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(0, 0);
        }
        // The int cast truncates fractional pixels toward zero, so 10.7 becomes 10; each of the
        // four values is truncated on its own.
        layoutParams.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels(frame.getX());
        layoutParams.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels(frame.getY());
        layoutParams.width = (int) LayoutFloatExtensionsKt.dpToPixels(frame.getWidth());
        layoutParams.height = (int) LayoutFloatExtensionsKt.dpToPixels(frame.getHeight());
        // Assigning the params again, even when the same object was mutated, is what makes the
        // view request a new layout.
        view.setLayoutParams(layoutParams);
    }

    public static final void setOrigin(View view, LayoutPoint point) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Intrinsics.checkNotNullParameter(point, "point");
        ViewGroup.LayoutParams currentParams = view.getLayoutParams();
        FrameLayout.LayoutParams layoutParams = null;
        if (currentParams instanceof FrameLayout.LayoutParams) {
            layoutParams = (FrameLayout.LayoutParams) currentParams;
        }
        // When existing params are reused, width and height stay untouched and only the origin
        // moves; fresh params leave the view 0x0.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(0, 0);
        }
        layoutParams.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels(point.getX());
        layoutParams.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels(point.getY());
        view.setLayoutParams(layoutParams);
    }

    /**
     * Same as the LayoutRect overload, but takes the four dp values directly.
     */
    public static final void setFrame(View view, double x, double y, double width, double height) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        ViewGroup.LayoutParams currentParams = view.getLayoutParams();
        FrameLayout.LayoutParams layoutParams = null;
        if (currentParams instanceof FrameLayout.LayoutParams) {
            layoutParams = (FrameLayout.LayoutParams) currentParams;
        }
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(0, 0);
        }
        layoutParams.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels(x);
        layoutParams.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels(y);
        layoutParams.width = (int) LayoutFloatExtensionsKt.dpToPixels(width);
        layoutParams.height = (int) LayoutFloatExtensionsKt.dpToPixels(height);
        view.setLayoutParams(layoutParams);
    }
}
