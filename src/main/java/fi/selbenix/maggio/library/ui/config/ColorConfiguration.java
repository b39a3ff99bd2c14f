/*
 * Maps the app's color configuration onto the color roles the library screens ask for, and builds
 * button and card drawables from those colors plus dimensions read from the given Resources. Most
 * getters hand back a ColorGroup unresolved, leaving the caller to pick the theme's color with
 * colorForCurrentTheme, while the drawable builders resolve colors themselves. Button styling runs
 * in two steps: UiConfiguration.getButtonStyle picks border or fill from whether the matching
 * background is transparent, then setButtonStyleNormal or setButtonSpecialStyle turns that style
 * into a background drawable, text color and typeface.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

public class ColorConfiguration {
    private AppColorConfiguration mAppColorConfiguration;
    private final Resources mResources;

    public ColorConfiguration(Resources mResources, AppColorConfiguration appColorConfiguration) {
        this.mResources = mResources;
        this.mAppColorConfiguration = appColorConfiguration;
    }

    /**
     * Builds a rounded rectangle with one fill color and an outline; the stroke width is truncated
     * to whole pixels, so 2.75 becomes 2, and a width of 0 draws no outline.
     */
    public static Drawable createButtonBackground(float cornerRadius, int color, float strokeWidth, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke((int) strokeWidth, strokeColor);
        return gradientDrawable;
    }

    // Border style uses the tint color, fill style the background color.
    private void setButtonStyle(Button button, int style, boolean special) {
        // special picks the purchase colors, otherwise the primary ones; for example a normal fill
        // button (style 1) gets the primary text color and the primary background color, each
        // resolved for the button's context.
        setButtonStyle(button, style, special ? this.mAppColorConfiguration.getPurchaseButtonTextColor().colorForCurrentTheme(button.getContext()) : getPrimaryButtonTextColor().colorForCurrentTheme(button.getContext()), style == 0 ? special ? this.mAppColorConfiguration.getPurchaseButtonTintColor().colorForCurrentTheme(button.getContext()) : getPrimaryButtonTintColor().colorForCurrentTheme(button.getContext()) : special ? this.mAppColorConfiguration.getPurchaseButtonBackgroundColor().colorForCurrentTheme(button.getContext()) : getPrimaryButtonBackgroundColor().colorForCurrentTheme(button.getContext()));
    }

    public ColorGroup getColorAccent() {
        return this.mAppColorConfiguration.getLibraryTintColor();
    }

    /**
     * Same tab bar background group as getColorTabBarBackground.
     */
    public ColorGroup getColorPrimary() {
        return this.mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    /**
     * Fixed group that ignores the app configuration.
     */
    public ColorGroup getColorPrimaryDark() {
        return new ColorGroup(-16777216, -16777216);
    }

    public ColorGroup getColorTabBarBackground() {
        return this.mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public ColorGroup getColorTabBarIndicator() {
        return this.mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewColor();
    }

    public ColorGroup getColorTabBarNonSelectedTitles() {
        return this.mAppColorConfiguration.getTabBarColorConfiguration().getTabBarUnselectedItemTitleColor();
    }

    public ColorGroup getColorTabBarSelectedTitle() {
        return this.mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectedItemTitleColor();
    }

    public ColorGroup getLatestIssueBackground() {
        return new ColorGroup(0, 0);
    }

    public ColorGroup getLatestIssuesNewsTitleColor() {
        return this.mAppColorConfiguration.getNewsTitleColor();
    }

    public ColorGroup getLibraryBackgroundColor() {
        return this.mAppColorConfiguration.getLibraryBackgroundColor();
    }

    /**
     * Two or more colors give a top-to-bottom gradient with the card corner radius; one color
     * gives an unrounded solid drawable; an empty array gives ColorDrawable(0). For example [a, b,
     * c] runs from a at the top through b to c at the bottom.
     */
    public Drawable getMainLatestIssuesBackground() {
        int[] mainIssuesBackgroundGradientColorsArray = this.mAppColorConfiguration.getMainIssuesBackgroundGradientColorsArray();
        if (mainIssuesBackgroundGradientColorsArray.length > 1) {
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mainIssuesBackgroundGradientColorsArray);
            gradientDrawable.setCornerRadius(this.mResources.getDimension(R.dimen.m_card_background_radius));
            return gradientDrawable;
        }
        return mainIssuesBackgroundGradientColorsArray.length > 0 ? new ColorDrawable(mainIssuesBackgroundGradientColorsArray[0]) : new ColorDrawable(0);
    }

    /**
     * Shares the thumbnail title color with getSecondaryLatestIssuesIssueTitleColor.
     */
    public ColorGroup getMainLatestIssuesIssueTitleColor() {
        return this.mAppColorConfiguration.getThumbnailTitleColor();
    }

    public ColorGroup getMainLatestIssuesSolidBackgroundColor() {
        return this.mAppColorConfiguration.getMainIssuesBackgroundColor();
    }

    public ColorGroup getPrimaryButtonBackgroundColor() {
        return this.mAppColorConfiguration.getPrimaryButtonBackgroundColor();
    }

    public ColorGroup getPrimaryButtonDisabledTextColor() {
        return this.mAppColorConfiguration.getPrimaryButtonDisabledTextColor();
    }

    public ColorGroup getPrimaryButtonTextColor() {
        return this.mAppColorConfiguration.getPrimaryButtonTextColor();
    }

    public ColorGroup getPrimaryButtonTintColor() {
        return this.mAppColorConfiguration.getPrimaryButtonTintColor();
    }

    /**
     * The color is resolved once with the given context, so the drawable keeps it if the theme
     * changes later.
     */
    public Drawable getSecondaryLatestIssuesBackground(Context context) {
        return new ColorDrawable(getSecondaryLatestIssuesSolidBackgroundColor().colorForCurrentTheme(context));
    }

    public ColorGroup getSecondaryLatestIssuesIssueTitleColor() {
        return this.mAppColorConfiguration.getThumbnailTitleColor();
    }

    public ColorGroup getSecondaryLatestIssuesSolidBackgroundColor() {
        return this.mAppColorConfiguration.getSecondaryIssuesBackgroundColor();
    }

    public ColorGroup getSecondaryLatestIssuesTitleColor() {
        return this.mAppColorConfiguration.getSecondaryIssuesTitleColor();
    }

    public ColorGroup getSelectionViewBackgroundColor() {
        return this.mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
    }

    public ColorGroup getSpreadSelectionFrameColor() {
        return this.mAppColorConfiguration.getReaderColorConfiguration().getActiveSpreadTintColor();
    }

    /**
     * Solid means the primary background is not equal to the transparent group; UiConfiguration
     * turns true into BUTTON_STYLE_FILL.
     */
    public boolean normalButtonIsSolid() {
        return !this.mAppColorConfiguration.getPrimaryButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
    }

    /**
     * Applies the purchase colors through the private style method.
     */
    public void setButtonSpecialStyle(Button button, int style) {
        setButtonStyle(button, style, true);
    }

    public void setButtonStyleNormal(Button button, int style) {
        setButtonStyle(button, style, false);
    }

    /**
     * Same test as normalButtonIsSolid, on the purchase button background.
     */
    public boolean specialButtonIsSolid() {
        return !this.mAppColorConfiguration.getPurchaseButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
    }

    // A border button gets a transparent fill and a stroke in the given color; a fill button no stroke.
    public void setButtonStyle(Button button, int style, int textColor, int color) {
        // Any style other than BUTTON_STYLE_BORDER is drawn as a fill button.
        boolean isBorder = style == UiConfiguration.BUTTON_STYLE_BORDER;
        // For a border button the fill is 0 and the stroke uses the stroke width dimension and the
        // given color; for a fill button the stroke has width 0 and color 0, so only the fill
        // shows.
        setButtonStyle(button, createButtonBackground(this.mResources.getDimension(R.dimen.m_button_corner_radius), isBorder ? 0 : color, isBorder ? this.mResources.getDimension(R.dimen.m_button_stroke_width) : 0.0f, isBorder ? color : 0), textColor);
        // Removes any state list animator the theme attached, so pressing does not animate the
        // button's elevation over this flat background.
        button.setStateListAnimator(null);
    }

    /**
     * Resets the typeface and transformation method as well, so theme settings such as all-caps
     * text do not carry over to the styled button.
     */
    private static void setButtonStyle(Button button, Drawable drawable, int textColor) {
        button.setBackground(drawable);
        button.setTextColor(textColor);
        button.setTypeface(Typeface.DEFAULT);
        button.setTransformationMethod(null);
    }
}
