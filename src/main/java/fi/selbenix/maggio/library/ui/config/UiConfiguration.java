/*
 * Bundles the context, color configuration and app UI configuration the library screens share, and
 * derives values from them: the button style from whether a button's background is solid, and the
 * tab bar indicator height in pixels.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;

import fi.selbenix.common.Helpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UiConfiguration {
    public static final int BUTTON_STYLE_BORDER = 0;
    public static final int BUTTON_STYLE_FILL = 1;
    private final AppUiConfiguration mAppUiConfiguration;
    private final ColorConfiguration mColorConfiguration;
    private final Context mContext;

    /**
     * Source-only marker for int parameters holding BUTTON_STYLE_BORDER or BUTTON_STYLE_FILL; it
     * has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonsStyle {
    }

    public UiConfiguration(Context context, ColorConfiguration colorConfiguration, AppUiConfiguration appUiConfiguration) {
        this.mContext = context;
        this.mColorConfiguration = colorConfiguration;
        this.mAppUiConfiguration = appUiConfiguration;
    }

    /**
     * A transparent background yields BUTTON_STYLE_BORDER, anything else BUTTON_STYLE_FILL.
     */
    public int getButtonStyle(boolean special) {
        return (special ? this.mColorConfiguration.specialButtonIsSolid() : this.mColorConfiguration.normalButtonIsSolid()) ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER;
    }

    /**
     * Converted from the configured DP value on every call, using the stored context.
     */
    public float getTabBarSelectedIndicatorHeight() {
        return Helpers.convertDpToPixels(this.mContext, this.mAppUiConfiguration.getTabBarSelectedIndicatorHeightDP());
    }

    public AppUiConfiguration getAppUiConfiguration() {
        return this.mAppUiConfiguration;
    }

    public ColorConfiguration getColorsConfiguration() {
        return this.mColorConfiguration;
    }
}
