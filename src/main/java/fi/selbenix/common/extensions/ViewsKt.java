package fi.selbenix.common.extensions;

import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.tracing.Trace;

import kotlin.jvm.internal.Intrinsics;

public final class ViewsKt {
    /**
     * num is a color value. Null removes the tint.
     */
    public static final void setDrawableTintColorFromInt(TextView textView, Integer num) {
        Intrinsics.checkNotNullParameter(textView, "<this>");
        if (num != null) {
            // valueOf gives one color for every view state.
            Trace.setCompoundDrawableTintList(textView, ColorStateList.valueOf(num.intValue()));
        } else {
            Trace.setCompoundDrawableTintList(textView, (ColorStateList) null);
        }
    }

    /**
     * num is a color value, not a resource id. Null clears the tint.
     */
    public static final void setTintColorFromInt(ImageView imageView, Integer num) {
        Intrinsics.checkNotNullParameter(imageView, "<this>");
        if (num != null) {
            imageView.setImageTintList(ColorStateList.valueOf(num.intValue()));
        } else {
            imageView.setImageTintList((ColorStateList) null);
        }
    }

    /**
     * num is a color resource id, resolved through the view's context. Null clears the tint.
     */
    public static final void setTintColorFromResource(ImageView imageView, Integer num) {
        Intrinsics.checkNotNullParameter(imageView, "<this>");
        if (num != null) {
            imageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(imageView.getContext(), num.intValue())));
        } else {
            imageView.setImageTintList((ColorStateList) null);
        }
    }
}
