/*
 * Forwards every preference change to ExternalUserIdAndUsernameAnalytics, which does the key
 * filtering and the analytics update.
 */
package fi.selbenix.maggio.library.paywall;

import android.content.SharedPreferences;

final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ExternalUserIdAndUsernameAnalytics.handlePreferenceChanged(sharedPreferences, key);
    }
}
