/*
 * Pairs a direction estimator, handed to the ViewOverlayApi14 superclass, with a fixed flag that
 * defaultIsRtl reports as the fallback direction.
 */
package androidx.core.text;

import androidx.transition.ViewOverlayApi14;

public final class TextDirectionHeuristicsCompat$TextDirectionHeuristicInternal extends ViewOverlayApi14 {
    public final boolean mDefaultIsRtl;

    public TextDirectionHeuristicsCompat$TextDirectionHeuristicInternal(TextDirectionHeuristicsCompat$FirstStrong directionalityEstimator, boolean defaultIsRtl) {
        super(directionalityEstimator);
        this.mDefaultIsRtl = defaultIsRtl;
    }

    /**
     * Returns the flag fixed at construction, so one instance always reports the same default.
     */
    @Override
    public final boolean defaultIsRtl() {
        return this.mDefaultIsRtl;
    }
}
