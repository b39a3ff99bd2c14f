package fi.selbenix.maggio.library.io

import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile

/**
 * What MaggioStandaloneApp hands to the bookmarks: the app's networking, the user profile whose
 * authorization the bookmark requests carry, and the app's authorization identifier. Nothing in
 * the app asks it for more than it holds.
 */
class AuthorizationTokenRefresher(
    val appdataNetworking: AppdataNetworking,
    val userProfile: UserProfile,
    val authorizationIdentifier: () -> String,
)
