/*
 * Looks up the library screen's logos in the asset pack. The plain app logo is cached after its
 * first successful lookup, while the menu and top-bar variants are looked up again on every call.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * The app logos of the library screen, from the asset pack. The menu navigator and the top bar
 * with buttons have their own logos (the menu's own asset, the top bar config's logo asset) and
 * fall back to the app logo itself; the menu navigator tints that one (it gets the same drawable
 * back, see TabNavigationController).
 */
class AppLogoProvider(private val topBarConfig: TopBarConfig? = null) {
    private var appLogo: Drawable? = null

    /**
     * A null result is not cached, so a missing pack or asset is looked up again on the next call.
     */
    fun getAppLogoDrawable(): Drawable? =
        appLogo ?: AssetPackHolder.getAssetPack()?.getDrawable(APP_LOGO_ASSET).also { appLogo = it }

    fun getAppLogoDrawableForMenuTabNavigator(): Drawable? =
        AssetPackHolder.getAssetPack()?.getDrawable(MENU_APP_LOGO_ASSET) ?: getAppLogoDrawable()

    /**
     * When there is no top bar config, no logo asset, no pack, or the asset is not found, the call
     * falls back to the cached app logo.
     */
    fun getAppLogoDrawableForTopBarWithButtons(): Drawable? =
        topBarConfig?.logoAsset?.let { AssetPackHolder.getAssetPack()?.getDrawable(it) } ?: getAppLogoDrawable()

    private companion object {
        const val APP_LOGO_ASSET = "app_logo"
        const val MENU_APP_LOGO_ASSET = "app_logo_menu"
    }
}
