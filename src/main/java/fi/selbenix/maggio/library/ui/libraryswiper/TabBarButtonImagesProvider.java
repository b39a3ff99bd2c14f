/*
 * Resolves the icon for a top-bar button by its id. For the five known button ids it first looks
 * up the asset name set in the matching section of the top-bar configuration and returns that
 * drawable if the pack has it. Otherwise, and for every other id, it asks the current asset pack
 * for a drawable named by the id itself. The bookmark toggle works the same way but picks the
 * selected or unselected asset by state. Each lookup reads the asset pack from the shared
 * AssetPackHolder at call time, so when no pack is set every result is null.
 */
package fi.selbenix.maggio.library.ui.libraryswiper;

import android.graphics.drawable.Drawable;

import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;
import fi.selbenix.maggio.library.ui.config.ButtonConfig;
import fi.selbenix.maggio.library.ui.config.SearchConfig;
import fi.selbenix.maggio.library.ui.config.ToggleButtonConfig;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;

import kotlin.jvm.internal.Intrinsics;

public final class TabBarButtonImagesProvider {
    /**
     * May be null; then no configured asset is tried and every lookup goes straight to the
     * id-based fallback.
     */
    private final TopBarConfig topBarConfig;

    public TabBarButtonImagesProvider(TopBarConfig topBarConfig) {
        this.topBarConfig = topBarConfig;
    }

    /**
     * Returns the drawable for a plain button, or null when neither the configured asset nor the
     * id resolves. Example: for "Share" with a share-article config whose asset is absent from the
     * pack, the configured lookup gives null and the result is the pack's drawable named "Share".
     */
    public final Drawable drawableForButtonId(String id) {
        // A null id throws here, before the switch is reached.
        Intrinsics.checkNotNullParameter(id, "id");
        Drawable drawable = null;
        // Ids are matched exactly and case-sensitively; e.g. "settings" falls to the default
        // branch and only gets an id-based lookup.
        switch (id) {
            case "Settings": {
                TopBarConfig topBarConfig = this.topBarConfig;
                Drawable configDrawable = null;
                if (topBarConfig != null) {
                    ButtonConfig settingsConfig = topBarConfig.getSettingsConfig();
                    if (settingsConfig != null) {
                        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                        if (assetPack != null) {
                            configDrawable = assetPack.getDrawable(settingsConfig.getAsset());
                        }
                        // A configured asset that the pack does not hold is not an error: control
                        // falls through to the lookup by id below.
                        if (configDrawable != null) {
                            return configDrawable;
                        }
                    }
                }
                // Fallback by id; the pack is read from the holder again, so the result is null
                // when no pack is set.
                AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                if (assetPack != null) {
                    drawable = assetPack.getDrawable(id);
                }
                return drawable;
            }
            // Same steps as Settings, but the asset name comes from a search config rather than a
            // button config.
            case "Search": {
                TopBarConfig topBarConfig = this.topBarConfig;
                Drawable configDrawable = null;
                if (topBarConfig != null) {
                    SearchConfig searchConfig = topBarConfig.getSearchConfig();
                    if (searchConfig != null) {
                        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                        if (assetPack != null) {
                            configDrawable = assetPack.getDrawable(searchConfig.getAsset());
                        }
                        if (configDrawable != null) {
                            return configDrawable;
                        }
                    }
                }
                AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                if (assetPack != null) {
                    drawable = assetPack.getDrawable(id);
                }
                return drawable;
            }
            case "Notifications": {
                TopBarConfig topBarConfig = this.topBarConfig;
                Drawable configDrawable = null;
                if (topBarConfig != null) {
                    ButtonConfig notificationsConfig = topBarConfig.getNotificationsConfig();
                    if (notificationsConfig != null) {
                        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                        if (assetPack != null) {
                            configDrawable = assetPack.getDrawable(notificationsConfig.getAsset());
                        }
                        if (configDrawable != null) {
                            return configDrawable;
                        }
                    }
                }
                AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                if (assetPack != null) {
                    drawable = assetPack.getDrawable(id);
                }
                return drawable;
            }
            case "Share": {
                TopBarConfig topBarConfig = this.topBarConfig;
                Drawable configDrawable = null;
                if (topBarConfig != null) {
                    ButtonConfig shareArticleConfig = topBarConfig.getShareArticleConfig();
                    if (shareArticleConfig != null) {
                        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                        if (assetPack != null) {
                            configDrawable = assetPack.getDrawable(shareArticleConfig.getAsset());
                        }
                        if (configDrawable != null) {
                            return configDrawable;
                        }
                    }
                }
                AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                if (assetPack != null) {
                    drawable = assetPack.getDrawable(id);
                }
                return drawable;
            }
            case "Downloads": {
                TopBarConfig topBarConfig = this.topBarConfig;
                Drawable configDrawable = null;
                if (topBarConfig != null) {
                    ButtonConfig downloadsConfig = topBarConfig.getDownloadsConfig();
                    if (downloadsConfig != null) {
                        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                        if (assetPack != null) {
                            configDrawable = assetPack.getDrawable(downloadsConfig.getAsset());
                        }
                        if (configDrawable != null) {
                            return configDrawable;
                        }
                    }
                }
                AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                if (assetPack != null) {
                    drawable = assetPack.getDrawable(id);
                }
                return drawable;
            }
            // Ids without a configured section, e.g. a custom button id, are looked up by name
            // only.
            default: {
                AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
                if (assetPack != null) {
                    drawable = assetPack.getDrawable(id);
                }
                return drawable;
            }
        }
    }

    /**
     * Returns the icon for a toggle button in its current state. Only "Bookmark" has a configured
     * per-state asset; any other id resolves by name, and the state is ignored.
     */
    public final Drawable drawableForToggleButtonId(String id, boolean selected) {
        Intrinsics.checkNotNullParameter(id, "id");
        if (!Intrinsics.areEqual(id, "Bookmark")) {
            AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
            if (assetPack != null) {
                return assetPack.getDrawable(id);
            }
            return null;
        }
        TopBarConfig topBarConfig = this.topBarConfig;
        Drawable drawable = null;
        if (topBarConfig != null) {
            ToggleButtonConfig bookmarkConfig = topBarConfig.getBookmarkConfig();
            if (bookmarkConfig != null) {
                // The state picks which half of the bookmark config names the asset; e.g. selected
                // true reads the selected asset and never touches the unselected one.
                if (selected) {
                    AssetPack selectedAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                    if (selectedAssetPack != null) {
                        drawable = selectedAssetPack.getDrawable(bookmarkConfig.getSelected().getAsset());
                    }
                } else {
                    AssetPack unselectedAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                    if (unselectedAssetPack != null) {
                        drawable = unselectedAssetPack.getDrawable(bookmarkConfig.getUnselected().getAsset());
                    }
                }
                // If the asset for the current state is missing from the pack, the fallback
                // returns the plain "Bookmark" drawable for both states, so the icon no longer
                // reflects the state.
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        AssetPack fallbackAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
        if (fallbackAssetPack != null) {
            return fallbackAssetPack.getDrawable(id);
        }
        return null;
    }
}
