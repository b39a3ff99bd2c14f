/*
 * Supplies UI colors and typefaces to data-bound views by reading them from the user profile's app
 * configuration each time one is asked for. Three private helpers walk the nullable config chain
 * to the books section, its font set, and the miniplayer section. Each public getter either
 * returns null, returns one fixed constant, pulls one value out through those helpers, or
 * delegates to another getter such as the primary, primary-dark, accent or player main tint color.
 * Colors stored as ColorGroup are usually resolved against the held Context. Nothing is cached, so
 * every call sees whatever config the profile holds at that moment.
 */
package fi.selbenix.maggio.library.books;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Optional;

import fi.selbenix.booklibraryui.binding.DataBindingValueProvider;
import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolderKt;
import fi.selbenix.maggio.library.io.model.MiniplayerConfig;

/**
 * A single instance serves both the Colors and the Fonts provider roles, so one object can answer
 * every color and font lookup; no member keeps state beyond the two constructor arguments.
 */
@SuppressWarnings("unused")
public final class BooksResourceProvider implements DataBindingValueProvider.Colors, DataBindingValueProvider.Fonts {

    /**
     * Used only to turn a ColorGroup into a concrete color through colorForCurrentTheme; font
     * lookups never touch it.
     */
    private final Context context;
    /**
     * Source of the app config, read anew on every getter call rather than copied; it must be
     * non-null, because getAppConfig is called on it directly and a null profile would throw on
     * the first lookup.
     */
    private final UserProfile userProfile;

    /**
     * Only stores the two references and reads no config, so the provider can be built before the
     * profile has an app config; until one exists, every config-backed getter returns null.
     */
    public BooksResourceProvider(Context context, UserProfile profile) {
        this.context = context;
        this.userProfile = profile;
    }

    /**
     * Yields null when either the app config or its booksConfig field is null; the Optional chain
     * replaces nested null checks, e.g. app config present but booksConfig null gives
     * Optional.of(config).map(...) empty, then orElse(null).
     */
    private BooksConfig getBooksConfig() {
        return Optional.ofNullable(userProfile.getAppConfig()).map(appConfig -> appConfig.booksConfig).orElse(null);
    }

    /**
     * Null when the books config is missing or has no font set; every font getter below starts
     * from this result.
     */
    private BooksConfig.Fonts getBooksFonts() {
        return Optional.ofNullable(getBooksConfig()).map(BooksConfig::getFonts).orElse(null);
    }

    /**
     * Read straight from the app config, not through getBooksConfig, so miniplayer colors still
     * resolve when the books section is absent, and the reverse also holds.
     */
    private MiniplayerConfig getMiniplayerConfig() {
        return Optional.ofNullable(userProfile.getAppConfig()).map(appConfig -> appConfig.miniplayerConfig).orElse(null);
    }

    /**
     * Font getters share one pattern: pick a named slot from the font set, pass the possibly null
     * slot value to AssetPackHolderKt.optionalTypeface, and return its result. The secondary slot
     * used here also feeds the speed button, sleep timer, seek bar position, seek bar remaining
     * and total-time-remaining fonts, so a change to that slot affects all six.
     */
    @Override
    public Typeface getBookActionsMenuItemFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSecondary).orElse(null));
    }

    /**
     * Getters that return null supply no value from this provider for that attribute; none of them
     * consults the config, so adding a config field has no effect until the matching getter is
     * changed to read it.
     */
    @Override
    public Integer getBookActionsMenuItemTintColor() {
        return null;
    }

    /**
     * The one color here that is neither null nor taken from the config: an opaque ARGB value with
     * each of red, green and blue at 0x88, the same in every theme and for every profile.
     */
    @Override
    public Integer getButtonDisabledColor() {
        return 0xFF888888; // Color.GRAY
    }

    @Override
    public Integer getPlayerPlayerBackgroundColor() {
        return null;
    }

    /**
     * Delegates to getPrimaryColor, so it follows the theme-resolved books background; the action
     * bar button tint and both book-details background colors delegate the same way and change
     * together with it.
     */
    @Override
    public Integer getMainBackgroundColor() {
        return getPrimaryColor();
    }

    @Override
    public Integer getCategoryListItemColor() {
        return null;
    }

    /**
     * The separator color is returned exactly as stored, with no theme resolution through Context,
     * unlike the ColorGroup-backed colors further down.
     */
    @Override
    public Integer getCategoryListDividerColor() {
        return Optional.ofNullable(getBooksConfig()).map(BooksConfig::getSeparatorColor).orElse(null);
    }

    @Override
    public Integer getUnselectedColor() {
        return null;
    }

    @Override
    public Integer getLibrarySelectedItemOverlayBackgroundColor() {
        return null;
    }

    @Override
    public Integer getPlayerTocEntrySelectedBackgroundColor() {
        return null;
    }

    /**
     * All library edit-mode button colors (text, background and stroke, in default, pressed and
     * disabled states) return null; the select-all disabled text color further down follows the
     * same rule.
     */
    @Override
    public Integer getLibraryEditModeSelectAllButtonTextDefaultColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonTextPressedColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonTextDefaultColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonTextPressedColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonTextDisabledColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundDefaultColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundPressedColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundDisabledColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundDefaultColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundPressedColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundDisabledColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundStrokeDefaultColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundStrokePressedColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundStrokeDisabledColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundStrokeDefaultColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundStrokePressedColor() {
        return null;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundStrokeDisabledColor() {
        return null;
    }

    @Override
    public Integer getTransparentColor() {
        return null;
    }

    @Override
    public Integer getBackgroundBorderColor() {
        return null;
    }

    @Override
    public Integer getTabBarBackgroundColor() {
        return null;
    }

    @Override
    public Integer getTabBarTintSelectedColor() {
        return null;
    }

    @Override
    public Integer getTabBarTintUnselectedColor() {
        return null;
    }

    @Override
    public Integer getDefaultActionBarBackgroundColor() {
        return null;
    }

    @Override
    public Integer getRemoveCircleTintColor() {
        return null;
    }

    @Override
    public Integer getFilterListItemBackgroundColor() {
        return null;
    }

    @Override
    public Integer getFilterListItemBackgroundSelectedColor() {
        return null;
    }

    @Override
    public Integer getSearchFieldContainerBackgroundColor() {
        return null;
    }

    @Override
    public Integer getSegmentedControlTintColor() {
        return null;
    }

    @Override
    public Integer getPlayerTocBackgroundColor() {
        return null;
    }

    @Override
    public Integer getCompositionItemBookTitleColor() {
        return null;
    }

    @Override
    public Integer getCompositionItemBookAuthorColor() {
        return null;
    }

    /**
     * The book author font comes from the boldTitle slot, the same slot as the detail title font,
     * while the book title font below uses semiboldTitle.
     */
    @Override
    public Typeface getCompositionItemBookAuthorFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getBoldTitle).orElse(null));
    }

    @Override
    public Typeface getCompositionItemBookTitleFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSemiboldTitle).orElse(null));
    }

    @Override
    public Integer getCompositionItemDefaultTextColor() {
        return null;
    }

    /**
     * Podcast list and composition item colors return null; only the composition book fonts above
     * and the composition fonts further down come from config.
     */
    @Override
    public Integer getPodcastListMainBackgroundColor() {
        return null;
    }

    @Override
    public Integer getPodcastListMainTextColor() {
        return null;
    }

    @Override
    public Integer getCompositionItemDescriptionColor() {
        return null;
    }

    @Override
    public Integer getCompositionItemTitleColor() {
        return null;
    }

    @Override
    public Integer getCompositionItemTitleSmallColor() {
        return null;
    }

    @Override
    public Integer getCompositionItemPodcastEpisodeCountColor() {
        return null;
    }

    @Override
    public Integer getPodcastListAlternateBackgroundColor() {
        return null;
    }

    @Override
    public Integer getPodcastListAlternateTextColor() {
        return null;
    }

    @Override
    public Integer getButtonBackgroundColor() {
        return null;
    }

    @Override
    public Integer getSmallIconTint() {
        return null;
    }

    /**
     * Every reader theme attribute for the sepia, dark, black and white themes (inactive, control
     * tint, borders, page, text, auxiliary background and TOC entry title) returns null; the
     * reader themes take nothing from the books config.
     */
    @Override
    public Integer getReaderThemeSepiaInactiveColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeSepiaControlTintColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeSepiaButtonBorderColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeSepiaSelectedButtonBorderColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeDarkInactiveColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeDarkControlTintColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeDarkButtonBorderColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeDarkSelectedButtonBorderColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeBlackInactiveColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeBlackControlTintColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeBlackButtonBorderColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeBlackSelectedButtonBorderColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeWhiteInactiveColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeWhiteControlTintColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeWhiteButtonBorderColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeWhiteSelectedButtonBorderColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeSepiaPageColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeDarkPageColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeBlackPageColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeWhitePageColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeSepiaTextColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeDarkTextColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeBlackTextColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeWhiteTextColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeSepiaAuxiliaryViewBackgroundColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeDarkAuxiliaryViewBackgroundColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeBlackAuxiliaryViewBackgroundColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeWhiteAuxiliaryViewBackgroundColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeSepiaTocEntryTitleColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeDarkTocEntryTitleColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeBlackTocEntryTitleColor() {
        return null;
    }

    @Override
    public Integer getReaderThemeWhiteTocEntryTitleColor() {
        return null;
    }

    /**
     * Rating, secondary button, detail gradient and divider colors return null regardless of the
     * config.
     */
    @Override
    public Integer getBookListItemRatingRatedColor() {
        return null;
    }

    @Override
    public Integer getBookListItemRatingNotRatedColor() {
        return null;
    }

    @Override
    public Integer getSecondaryButtonTintSelectedColor() {
        return null;
    }

    @Override
    public Integer getSecondaryButtonTextColor() {
        return null;
    }

    @Override
    public Integer getSecondaryButtonFillSelectedColor() {
        return null;
    }

    @Override
    public Integer getSecondaryButtonTintUnselectedColor() {
        return null;
    }

    @Override
    public Integer getSecondaryButtonFillUnselectedColor() {
        return null;
    }

    @Override
    public Integer getSecondaryButtonStrokeSelectedColor() {
        return null;
    }

    @Override
    public Integer getSecondaryButtonStrokeUnselectedColor() {
        return null;
    }

    @Override
    public Integer getDetailItemDividerColor() {
        return null;
    }

    @Override
    public Integer getDetailSecondaryGradientEnd() {
        return null;
    }

    @Override
    public Integer getDefaultActionBarTitleColor() {
        return null;
    }

    @Override
    public Integer getDetailSecondaryGradientStart() {
        return null;
    }

    /**
     * Player TOC entry text colors return null, while the TOC entry progress bar colors further
     * down come from the miniplayer config.
     */
    @Override
    public Integer getPlayerTocEntryUnselectedColor() {
        return null;
    }

    @Override
    public Integer getPlayerTocEntryNotPlayableColor() {
        return null;
    }

    @Override
    public Integer getPlayerTocEntrySelectedColor() {
        return null;
    }

    @Override
    public Integer getPlayerTocProgressHeaderProgressColor() {
        return null;
    }

    @Override
    public Integer getPlayerTocProgressHeaderRemainingColor() {
        return null;
    }

    @Override
    public Integer getEmptyLibraryButtonTextColor() {
        return null;
    }

    @Override
    public Integer getEmptyLibraryButtonBackgroundColor() {
        return null;
    }

    @Override
    public Integer getEmptyLibraryDescriptionColor() {
        return null;
    }

    @Override
    public Integer getPlayerSeekBarProgressBackgroundTintColor() {
        return null;
    }

    @Override
    public Integer getDetailDownloadProgressBorderColor() {
        return null;
    }

    @Override
    public Integer getDetailDownloadProgressCircleColor() {
        return null;
    }

    @Override
    public Integer getDragHandleTintColor() {
        return null;
    }

    /**
     * Sleep timer, no-connection and player sheet colors return null; only the sleep timer font
     * further down is config-backed.
     */
    @Override
    public Integer getPlayerSleepTimerOnColor() {
        return null;
    }

    @Override
    public Integer getPlayerSleepTimerOffColor() {
        return null;
    }

    @Override
    public Integer getPlayerNoConnectionBackgroundColor() {
        return null;
    }

    @Override
    public Integer getPlayerNoConnectionColor() {
        return null;
    }

    @Override
    public Integer getPlayerSheetText() {
        return null;
    }

    @Override
    public Integer getPlayerSheetBackground() {
        return null;
    }

    @Override
    public Integer getDetailReviewCountColor() {
        return null;
    }

    @Override
    public Integer getDetailUpcomingTitleColor() {
        return null;
    }

    /**
     * These font getters return null with no config lookup, even when the font set is present.
     */
    @Override
    public Typeface getSegmentedControlFont() {
        return null;
    }

    @Override
    public Typeface getSegmentedControlCheckedFont() {
        return null;
    }

    @Override
    public Typeface getSegmentedControlUncheckedFont() {
        return null;
    }

    @Override
    public Typeface getPodcastEpisodeCountFont() {
        return null;
    }

    @Override
    public Typeface getProgressUnitFont() {
        return null;
    }

    @Override
    public Typeface getProgressValueFont() {
        return null;
    }

    @Override
    public Integer getBookListItemTitleColor() {
        return null;
    }

    @Override
    public Integer getBookListItemAuthorColor() {
        return null;
    }

    @Override
    public Typeface getBookListItemTitleFont() {
        return null;
    }

    @Override
    public Typeface getBookListItemAuthorFont() {
        return null;
    }

    /**
     * Composition title and small title fonts share the semiboldTitle slot with the book title,
     * detail author, song item title and player title fonts, so that one slot sets six typefaces.
     */
    @Override
    public Typeface getCompositionItemTitleFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSemiboldTitle).orElse(null));
    }

    @Override
    public Typeface getCompositionItemTitleSmallFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSemiboldTitle).orElse(null));
    }

    @Override
    public Typeface getCompositionItemDescriptionFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getBody).orElse(null));
    }

    /**
     * Detail title and detail text colors both use the primary-dark color, which is the books
     * foreground group resolved for the current theme.
     */
    @Override
    public Integer getBookDetailTitleColor() {
        return getPrimaryDarkColor();
    }

    @Override
    public Integer getBookDetailDetailColor() {
        return getPrimaryDarkColor();
    }

    @Override
    public Typeface getDetailTitleFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getBoldTitle).orElse(null));
    }

    @Override
    public Typeface getDetailDescriptionFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getBody).orElse(null));
    }

    @Override
    public Typeface getDetailAuthorFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSemiboldTitle).orElse(null));
    }

    /**
     * Only this getter reads the secondaryBold slot, so changing that slot affects the detail
     * button alone.
     */
    @Override
    public Typeface getDetailButtonFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSecondaryBold).orElse(null));
    }

    @Override
    public Typeface getDetailSecondaryButtonContentFont() {
        return null;
    }

    @Override
    public Typeface getDetailSecondaryButtonFont() {
        return null;
    }

    @Override
    public Typeface getDetailBottomDetailTextFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getBody).orElse(null));
    }

    @Override
    public Typeface getDetailBottomDetailTitleFont() {
        // Only this getter reads the plain title slot; the bottom detail text beside it uses body.
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getTitle).orElse(null));
    }

    @Override
    public Typeface getDetailReviewTitleFont() {
        return null;
    }

    @Override
    public Typeface getDetailReviewCountFont() {
        return null;
    }

    @Override
    public Typeface getDetailReviewFont() {
        return null;
    }

    @Override
    public Typeface getDetailSongItemTitleFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSemiboldTitle).orElse(null));
    }

    @Override
    public Typeface getDetailSongItemArtistFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getBody).orElse(null));
    }

    @Override
    public Typeface getDetailRateBookTitleFont() {
        return null;
    }

    @Override
    public Typeface getDetailUpcomingTitleFont() {
        return null;
    }

    /**
     * Cover overlay, cover loading, action bar label and edit-mode colors and fonts return null;
     * the action bar button tint is the one config-backed exception in this group.
     */
    @Override
    public Integer getLibraryEditModeSelectAllButtonTextDisabledColor() {
        return null;
    }

    @Override
    public Integer getBookListItemCoverOverlayBackgroundColor() {
        return null;
    }

    @Override
    public Integer getBookListItemCoverOverlayTitleColor() {
        return null;
    }

    @Override
    public Typeface getBookListItemCoverOverlayTitleFont() {
        return null;
    }

    @Override
    public Integer getBookListItemCoverOverlayDescriptionColor() {
        return null;
    }

    @Override
    public Typeface getBookListItemCoverOverlayDescriptionFont() {
        return null;
    }

    @Override
    public Integer getBookCoverLoadingBackgroundColor() {
        return null;
    }

    /**
     * Shares its value with the main background color, so the action bar buttons are tinted with
     * the same theme-resolved books background.
     */
    @Override
    public Integer getActionBarButtonTintColor() {
        return getPrimaryColor();
    }

    @Override
    public Typeface getActionBarTitleFont() {
        return null;
    }

    @Override
    public Integer getActionBarLabelButtonColor() {
        return null;
    }

    @Override
    public Typeface getActionBarLabelButtonFont() {
        return null;
    }

    @Override
    public Typeface getEditModeButtonFont() {
        return null;
    }

    @Override
    public Typeface getBottomTabBarItemFont() {
        return null;
    }

    @Override
    public Typeface getSearchViewFont() {
        return null;
    }

    @Override
    public Typeface getLibraryEmptyLibraryButtonFont() {
        return null;
    }

    @Override
    public Typeface getLibraryEmptyLibraryDescriptionFont() {
        return null;
    }

    @Override
    public Typeface getCategoryListTitleFont() {
        return null;
    }

    @Override
    public Typeface getCategoryListItemFont() {
        return null;
    }

    /**
     * Player TOC entry and TOC progress header fonts return null; the player fonts that are
     * config-backed begin with the speed button.
     */
    @Override
    public Typeface getPlayerTocEntryTitleFont() {
        return null;
    }

    @Override
    public Typeface getPlayerTocEntryDurationFont() {
        return null;
    }

    @Override
    public Typeface getPlayerSpeedButtonFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSecondary).orElse(null));
    }

    @Override
    public Typeface getPlayerSleepTimerFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSecondary).orElse(null));
    }

    /**
     * The mediumTitle slot feeds this getter, the player author font and the miniplayer title
     * font, three getters in total.
     */
    @Override
    public Typeface getPlayerSheetListItemFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getMediumTitle).orElse(null));
    }

    @Override
    public Typeface getPlayerTocProgressHeaderProgress() {
        return null;
    }

    @Override
    public Typeface getPlayerTocProgressHeaderRemaining() {
        return null;
    }

    @Override
    public Typeface getPlayerAuthorFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getMediumTitle).orElse(null));
    }

    @Override
    public Typeface getPlayerTitleFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSemiboldTitle).orElse(null));
    }

    @Override
    public Typeface getPlayerSeekBarPositionFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSecondary).orElse(null));
    }

    @Override
    public Typeface getPlayerSeekBarRemainingFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSecondary).orElse(null));
    }

    /**
     * The alert message font returns null; the miniplayer fonts that follow use mediumTitle for
     * the title and body for the remaining-time text.
     */
    @Override
    public Typeface getAlertMessageFont() {
        return null;
    }

    @Override
    public Typeface getMiniplayerTitleFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getMediumTitle).orElse(null));
    }

    @Override
    public Typeface getMiniplayerRemainingFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getBody).orElse(null));
    }

    @Override
    public Typeface getPlayerTotalTimeRemainingFont() {
        return AssetPackHolderKt.optionalTypeface(Optional.ofNullable(getBooksFonts()).map(BooksConfig.Fonts::getSecondary).orElse(null));
    }

    /**
     * Seek bar progress and thumb tints both delegate to getPlayerMainTintColor, so they always
     * match each other and share its null when no books config exists.
     */
    @Override
    public Integer getPlayerSeekBarProgressTintColor() {
        return getPlayerMainTintColor();
    }

    @Override
    public Integer getPlayerSeekBarThumbTintColor() {
        return getPlayerMainTintColor();
    }

    @Override
    public Integer getMusicItemTitleColor() {
        return getPrimaryDarkColor();
    }

    @Override
    public Integer getMusicItemArtistColor() {
        return getPrimaryDarkColor();
    }

    /**
     * The caret uses the accent color, which is the raw books tint value with no theme resolution.
     */
    @Override
    public Integer getMusicItemCaretColor() {
        return getAccentColor();
    }

    /**
     * Takes the dark entry of the darkGrayColor group directly instead of calling
     * colorForCurrentTheme, so the result does not depend on Context; it is null if the books
     * config or that group is missing.
     */
    @Override
    public Integer getPlayerDarkTintColor() {
        return Optional.ofNullable(getBooksConfig()).map(BooksConfig::getDarkGrayColor).map(ColorGroup::getDark).orElse(null);
    }

    /**
     * Reads the same backgroundColor group as getPrimaryColor but always takes its light entry
     * without using Context, so the two values differ whenever colorForCurrentTheme resolves to
     * another entry.
     */
    @Override
    public Integer getPlayerMainTintColor() {
        return Optional.ofNullable(getBooksConfig()).map(BooksConfig::getBackgroundColor).map(ColorGroup::getLight).orElse(null);
    }

    /**
     * Traced: no app config, no miniplayer config or no progressBarColor each leave the Optional
     * empty and return null; otherwise the group is resolved against the held Context and that
     * color is returned.
     */
    @Override
    public Integer getPlayerTocEntryProgressBarBackgroundTintColor() {
        return Optional.ofNullable(getMiniplayerConfig()).map(MiniplayerConfig::getProgressBarColor).map(it -> it.colorForCurrentTheme(context)).orElse(null);
    }

    /**
     * Same chain as the progress bar background, but reads progressColor from the miniplayer
     * config.
     */
    @Override
    public Integer getPlayerTocEntryProgressBarTintColor() {
        return Optional.ofNullable(getMiniplayerConfig()).map(MiniplayerConfig::getProgressColor).map(it -> it.colorForCurrentTheme(context)).orElse(null);
    }

    /**
     * The details top and bottom backgrounds both return the primary color, so the details
     * background shows no gradient between them from this provider.
     */
    @Override
    public Integer getBookDetailsBackgroundTopColor() {
        return getPrimaryColor();
    }

    @Override
    public Integer getBookDetailsBackgroundBottomColor() {
        return getPrimaryColor();
    }

    /**
     * Details text, book title and book author colors all delegate to the primary-dark color, as
     * do the music item title and artist colors.
     */
    @Override
    public Integer getBookDetailsTextColor() {
        return getPrimaryDarkColor();
    }

    @Override
    public Integer getBookDetailsBookTitleColor() {
        return getPrimaryDarkColor();
    }

    @Override
    public Integer getBookDetailsBookAuthorColor() {
        return getPrimaryDarkColor();
    }

    /**
     * The review background color returns null, unlike the other book-details colors around it.
     */
    @Override
    public Integer getBookDetailsReviewBackgroundColor() {
        return null;
    }

    /**
     * Resolved from the miniplayer config's backgroundColor group for the current theme; it does
     * not depend on the books config.
     */
    @Override
    public Integer getMiniplayerBackgroundColor() {
        return Optional.ofNullable(getMiniplayerConfig()).map(MiniplayerConfig::getBackgroundColor).map(it -> it.colorForCurrentTheme(context)).orElse(null);
    }

    /**
     * The miniplayer button tint, remaining-time color and title color all read the same tintColor
     * group, so the three always return one value.
     */
    @Override
    public Integer getMiniplayerButtonTint() {
        return Optional.ofNullable(getMiniplayerConfig()).map(MiniplayerConfig::getTintColor).map(it -> it.colorForCurrentTheme(context)).orElse(null);
    }

    @Override
    public Integer getMiniplayerRemainingColor() {
        return Optional.ofNullable(getMiniplayerConfig()).map(MiniplayerConfig::getTintColor).map(it -> it.colorForCurrentTheme(context)).orElse(null);
    }

    @Override
    public Integer getMiniplayerTitleColor() {
        return Optional.ofNullable(getMiniplayerConfig()).map(MiniplayerConfig::getTintColor).map(it -> it.colorForCurrentTheme(context)).orElse(null);
    }

    /**
     * Returns the books tintColor exactly as stored; it is also the music item caret color.
     */
    @Override
    public Integer getAccentColor() {
        return Optional.ofNullable(getBooksConfig()).map(BooksConfig::getTintColor).orElse(null);
    }

    /**
     * Resolves the books backgroundColor group through Context for the current theme; the main
     * background, action bar button tint and both book-details backgrounds return this value.
     */
    public Integer getPrimaryColor() {
        return Optional.ofNullable(getBooksConfig()).map(BooksConfig::getBackgroundColor).map(c -> c.colorForCurrentTheme(context)).orElse(null);
    }

    /**
     * Resolves the books foregroundColor group through Context for the current theme; seven
     * getters delegate here: book detail title and detail, music item title and artist, and
     * book-details text, title and author.
     */
    public Integer getPrimaryDarkColor() {
        return Optional.ofNullable(getBooksConfig()).map(BooksConfig::getForegroundColor).map(c -> c.colorForCurrentTheme(context)).orElse(null);
    }
}
