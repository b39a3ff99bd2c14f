/*
 * One image node of the layout, filled by Gson through its private fields, which have no setters.
 * Sizes, colour, URL and tap target stay expressions for the layout code to evaluate. The three
 * enum getters supply a default for an absent key, while every other getter may return null.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.ui.ScaledImageUrlProvider;

/**
 * An image from the URL that "url" gives, or the asset pack's "placeholder" image when there is
 * no URL; with neither, the node is left out. Width defaults to the width available, height to
 * width divided by "aspectRatio". "id" names the image for LayoutModifiers.
 */
public final class ImageNode {
    public enum SizeParameters {
        /** The URL is loaded as it is. */
        @SerializedName("none") NONE,
        /** The URL is scaled to the image's size fitted in the screen. */
        @SerializedName("screen") SCREEN,
        /** The URL is scaled to the laid-out size. */
        @SerializedName("layout") LAYOUT
    }

    public enum Mode {
        @SerializedName("fit") FIT,
        @SerializedName("fill") FILL;

        /**
         * Every mode other than FIT, that is FILL, maps to CROP.
         */
        public final ScaledImageUrlProvider.ScaledImageMode getScaledImageMode() {
            return this == FIT ? ScaledImageUrlProvider.ScaledImageMode.FIT : ScaledImageUrlProvider.ScaledImageMode.CROP;
        }
    }

    public enum Crop {
        @SerializedName("none") NONE,
        @SerializedName("circle") CIRCLE
    }

    /**
     * A plain string, not an expression, so it can be matched against the ids in LayoutModifiers.
     */
    private String id;
    private ExpressionTreeNode url;
    private String placeholder;
    private ExpressionTreeNode width;
    private ExpressionTreeNode height;
    /**
     * Width over height: with no height given, a 200 dp wide image with aspectRatio 2 is 100 dp
     * high.
     */
    private ExpressionTreeNode aspectRatio;
    private SizeParameters sizeParameters;
    private Mode mode;
    private Crop crop;
    private ExpressionTreeNode backgroundColor;
    private ExpressionTreeNode tapTarget;

    public String getId() {
        return id;
    }

    public ExpressionTreeNode getUrl() {
        return url;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public ExpressionTreeNode getWidth() {
        return width;
    }

    public ExpressionTreeNode getHeight() {
        return height;
    }

    public ExpressionTreeNode getAspectRatio() {
        return aspectRatio;
    }

    /** LAYOUT when absent. */
    public SizeParameters getSizeParameters() {
        return sizeParameters != null ? sizeParameters : SizeParameters.LAYOUT;
    }

    /** FILL when absent. */
    public Mode getMode() {
        return mode != null ? mode : Mode.FILL;
    }

    /** NONE when absent. */
    public Crop getCrop() {
        return crop != null ? crop : Crop.NONE;
    }

    public ExpressionTreeNode getBackgroundColor() {
        return backgroundColor;
    }

    public ExpressionTreeNode getTapTarget() {
        return tapTarget;
    }
}
