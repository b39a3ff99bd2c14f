/*
 * Keeps the library analytics attributes UserToken and AccessLevel up to date. It writes them once
 * when the object is constructed and again each time the JWT observable emits.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel

class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val paywall: NewsPaywall?
) {

    init {
        updateAccessLevelAnalytics()

        // Refresh the analytics attributes whenever the JWT changes
        entitlementsProvider.jwtObservable.subscribeBy { _: Optional<String> ->
            updateAccessLevelAnalytics()
        }.ignoreDisposable()
    }

    /**
     * When there is no JWT, UserToken is removed so that a previous token does not stay attached.
     * AccessLevel is rewritten on every call.
     */
    private fun updateAccessLevelAnalytics() {
        val jwt = entitlementsProvider.jwt
        if (jwt != null) {
            LibraryAnalytics.addExternalAttributes(mapOf("UserToken" to jwt))
        } else {
            LibraryAnalytics.removeExternalAttribute("UserToken")
        }

        val accessLevel = accessLevel()
        LibraryAnalytics.addExternalAttributes(mapOf("AccessLevel" to accessLevel.analyticsValue))
    }

    /**
     * The result depends only on whether a paywall was passed in, so it is fixed at construction:
     * null gives NO_ACCESS, and any paywall gives METERED_ACCESS.
     */
    fun accessLevel(): NewsEventAccessLevel {
        return if (paywall != null) NewsEventAccessLevel.METERED_ACCESS else NewsEventAccessLevel.NO_ACCESS
    }
}
