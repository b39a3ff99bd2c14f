/*
 * Picks the sign-in card title: the title from the user's app config when it is set and non-empty,
 * otherwise the localized string resource.
 */
package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.standalone.R;

public class UiStringHelper {
    public static String getSignInTitle(LocaleContext context, UserProfile userProfile) {
        String signinTitle = null;
        AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig != null) {
            signinTitle = appConfig.signInTitle;
        }

        // TextUtils.isEmpty covers a missing config as well as a null or empty configured title.
        if (TextUtils.isEmpty(signinTitle)) {
            signinTitle = context.getString(R.string.ui_sign_in_card_title);
        }

        return signinTitle;
    }

}
