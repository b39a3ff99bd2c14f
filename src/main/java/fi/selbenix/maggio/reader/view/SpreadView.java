/*
 * Shows one page image scaled to fit and centred inside a frame, with overlay views stacked above
 * it as later children. Callers set the bitmap, register overlays through addAuxiliaryView, which
 * keeps the wrapper list and the child views in step, and set a layout listener. After every
 * layout pass the frame works out the image's fitted rectangle from the page aspect ratio and
 * reports it, so overlays can be placed against the page rather than the frame.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the reader's page renderer: one page's image in a plain image view, fitted to the
 * view and centred, with the page's auxiliary views (its crosswords) over it. After each layout
 * the listener is told where the page's image is, so the auxiliary views can follow it.
 */
@SuppressLint("ViewConstructor")
public final class SpreadView extends FrameLayout {

    public interface PageLayoutListener {
        /**
         * The page's image covers width x height pixels from (x, y) in this view.
         */
        void onPageLaidOut(int x, int y, int width, int height);
    }

    /**
     * Added in the constructor, before any auxiliary view, so every auxiliary view added later
     * draws above it.
     */
    private final ImageView imageView;
    private final List<AuxiliaryView> auxiliaryViews = new ArrayList<>();
    /**
     * Width over height. A value of zero or below suppresses the layout report.
     */
    private float pageAspectRatio;
    @Nullable
    private PageLayoutListener pageLayoutListener;

    /**
     * pageAspectRatio is the page's width divided by its height.
     */
    public SpreadView(Context context, float pageAspectRatio) {
        super(context);
        this.pageAspectRatio = pageAspectRatio;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setPageBitmap(@Nullable Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setPageLayoutListener(@Nullable PageLayoutListener listener) {
        pageLayoutListener = listener;
        // Requests a fresh layout so a newly set listener receives the current rectangle without
        // waiting for a size change.
        requestLayout();
    }

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        auxiliaryViews.add(auxiliaryView);
        addView(auxiliaryView.getView());
    }

    /**
     * Views not registered through addAuxiliaryView are ignored, so this never removes the image
     * view or other children.
     */
    public void removeAuxiliaryView(@Nullable android.view.View view) {
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView != null) {
            auxiliaryViews.remove(auxiliaryView);
            removeView(view);
        }
    }

    @Nullable
    public AuxiliaryView getAuxiliaryView(@Nullable android.view.View view) {
        for (AuxiliaryView auxiliaryView : auxiliaryViews) {
            if (auxiliaryView.getView() == view) {
                return auxiliaryView;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // Skips the report while the view is unmeasured or has no listener; the ratio check keeps
        // the division below from using a zero or negative ratio.
        if (pageLayoutListener == null || width <= 0 || height <= 0 || pageAspectRatio <= 0) {
            return;
        }
        // FIT_CENTER: the page fills the width or the height, whichever comes first.
        int pageWidth = width;
        // Example: a 1000x1000 view with ratio 0.75 gives a height of 1333, which is too tall, so
        // the height becomes 1000 and the width 750.
        int pageHeight = Math.round(width / pageAspectRatio);
        if (pageHeight > height) {
            pageHeight = height;
            pageWidth = Math.round(height * pageAspectRatio);
        }
        // The offsets centre the page; in the example above x is (1000 - 750) / 2 = 125 and y is
        // 0.
        pageLayoutListener.onPageLaidOut((width - pageWidth) / 2, (height - pageHeight) / 2, pageWidth, pageHeight);
    }
}
