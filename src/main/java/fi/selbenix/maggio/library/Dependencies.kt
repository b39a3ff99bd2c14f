/*
 * Probes the class path once, when this object is first used, and keeps each answer as a fixed
 * flag for the rest of the process.
 */
package fi.selbenix.maggio.library

/**
 * Which optional libraries this build carries: the analytics services that event loggers can be
 * made for, Google's ads and the book library. A logger or ad view is set up only when its library is there.
 */
object Dependencies {
    val hasParsely: Boolean = isPresent("fi.selbenix.parsely.ParselyEventLogger")
    val hasFirebaseAnalytics: Boolean = isPresent("fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger")
    val hasChartbeat: Boolean = isPresent("fi.selbenix.chartbeat.ChartbeatEventLogger")
    val hasGoogleAds: Boolean = isPresent("com.google.android.gms.ads.MobileAds")
    val hasBooks: Boolean = isPresent("fi.selbenix.booklibraryui.BookLibraryController")

    private fun isPresent(className: String): Boolean =
        try {
            // Passing false loads the class without initializing it, so probing runs none of its
            // static code; only ClassNotFoundException counts as absent.
            Class.forName(className, false, Dependencies::class.java.classLoader)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
}
