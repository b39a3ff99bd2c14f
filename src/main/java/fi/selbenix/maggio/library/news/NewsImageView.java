/*
 * A card that holds one ImageView filling it, plus a cancel token used to cancel image loads for
 * this view. cancel cancels the current token and every Picasso request tagged with it, then
 * installs a new token for later loads.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;

import fi.selbenix.maggio.library.util.PicassoHolder;

import kotlin.jvm.internal.Intrinsics;

public final class NewsImageView extends CardView {
    private CancelToken cancelToken;
    private final ImageView imageView;

    public NewsImageView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        ImageView imageView = new ImageView(context);
        this.imageView = imageView;
        this.cancelToken = new CancelToken();
        addView(imageView);
        // addView has already given the child layout params, so they are changed in place here
        // rather than created.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // The image fills the card.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public final void cancel() {
        this.cancelToken.cancel();
        ((Picasso) PicassoHolder.INSTANCE.getPicasso().blockingGet()).cancelTag(this.cancelToken);
        // The old token stays cancelled, so later loads must be tagged with the new token from
        // getCancelToken.
        this.cancelToken = new CancelToken();
    }

    public final ImageView getImageView() {
        return this.imageView;
    }

    public final CancelToken getCancelToken() {
        return this.cancelToken;
    }
}
