/*
 * One process-wide slot for the AppDebugInfoProvider: it is null until set, and both read paths
 * return the same field.
 */
package fi.selbenix.maggio.library.model

/** Holds the AppDebugInfoProvider that the app sets up at start, for the settings and review screens. */
internal object AppDebugInfoProviderHolder {
    private var provider: AppDebugInfoProvider? = null

    /**
     * The getter is renamed for the JVM because its default name would clash with
     * getAppDebugInfoProvider().
     */
    val appDebugInfoProvider: AppDebugInfoProvider?
        @JvmName("appDebugInfoProvider") get() = provider

    fun getAppDebugInfoProvider(): AppDebugInfoProvider? = provider

    fun setAppDebugInfoProvider(appDebugInfoProvider: AppDebugInfoProvider?) {
        provider = appDebugInfoProvider
    }
}
