/*
 * Keeps one LocaleContext for the whole process: configure must run first, since reading it before
 * throws IllegalStateException, and each later configure replaces the value.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import java.util.Locale

/**
 * The LocaleContext of the process, made once the app knows its preferred locale.
 */
object LocaleContextHolder {
    private var localeContextInstance: LocaleContext? = null

    /**
     * For callers that name the holder as LocaleContextHolder.INSTANCE.
     */
    @get:JvmName("instance")
    val INSTANCE: LocaleContextHolder
        get() = this

    /**
     * Renamed for the JVM because the default getter name would clash with getLocaleContext.
     */
    @get:JvmName("localeContextValue")
    val localeContext: LocaleContext
        get() = getLocaleContext()

    fun getLocaleContext(): LocaleContext =
        localeContextInstance ?: throw IllegalStateException("LocaleContextHolder is not configured")

    fun configure(context: Context, locale: Locale?) {
        localeContextInstance = LocaleContext(context, locale)
    }
}
