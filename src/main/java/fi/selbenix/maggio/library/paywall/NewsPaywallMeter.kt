/*
 * Meters free articles against a period kept in the data store. Every read of the used set first
 * rolls an expired period over, so a read can clear the set. The constructor starts a period if
 * needed. It then schedules a callback at the period's end, which rolls the period, tells the
 * listener and schedules again.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.Clock
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The free-article meter: within a period of meterConfig.periodDays days, the first starting when
 * the meter is first set up, the user may open freeArticlesPerPeriod metered articles. An article once opened stays open for
 * the rest of the period. The count and the period live in the data store, so they outlast the
 * process. scheduler runs a function at a date; it starts the next period.
 */
class NewsPaywallMeter(
    val meterConfig: NewsPaywallMeterConfig,
    private val dataStore: SharedPreferencesMeterDataStore,
    private val clock: Clock,
    private val scheduler: (Date, () -> Unit) -> Any,
) {
    private var periodChangeListener: (() -> Unit)? = null

    init {
        startPeriodIfNeeded()
        scheduleNextPeriodChange()
    }

    val freeArticlesPerPeriod: Int
        get() = meterConfig.freeArticlesPerPeriod

    /**
     * True once the used count reaches the limit; with freeArticlesPerPeriod 0 it is always true.
     */
    val areAllFreeArticlesUsed: Boolean
        get() = numberOfRemainingFreeArticles() == 0

    val remainingFreeArticlesStateText: String
        get() = meterConfig.displayConfig?.freeArticlesText?.format(numberOfRemainingFreeArticles()) ?: ""

    val getAccessText: String?
        get() = meterConfig.displayConfig?.getAccessText

    /**
     * Called when a new period starts, which gives back the free articles.
     */
    fun setPeriodChangeListener(listener: () -> Unit) {
        periodChangeListener = listener
    }

    fun hasAccessTo(publisherId: String): Boolean = usedArticles().contains(publisherId)

    fun numberOfUsedFreeArticles(): Int = usedArticles().size

    fun numberOfRemainingFreeArticles(): Int = maxOf(0, freeArticlesPerPeriod - numberOfUsedFreeArticles())

    /**
     * Counts the article against this period's free articles. An article already opened, or one
     * past the limit, changes nothing.
     */
    fun useFreeArticle(publisherId: String) {
        val used = usedArticles()
        // Example with 3 free articles: used {a, b} plus c stores {a, b, c}; then d is ignored,
        // and opening a again changes nothing.
        if (used.contains(publisherId) || used.size >= freeArticlesPerPeriod) return
        dataStore.usedArticles = used + publisherId
    }

    fun debug_resetMeter() {
        dataStore.periodStart = clock.now()
        dataStore.usedArticles = emptySet()
    }

    private fun usedArticles(): Set<String> {
        startPeriodIfNeeded()
        return dataStore.usedArticles
    }

    private fun periodEnd(start: Date): Date =
        Date(start.time + TimeUnit.DAYS.toMillis(meterConfig.periodDays.toLong()))

    /**
     * Starts a new period, with no articles used, when none has started or the last one is over.
     */
    private fun startPeriodIfNeeded(): Boolean {
        val now = clock.now()
        val start = dataStore.periodStart
        // A lapsed period restarts at now, not at the old end: with 30 days, a start on day 0 and
        // a first read on day 45 give a new period from day 45.
        if (start != null && now.before(periodEnd(start))) return false
        dataStore.periodStart = now
        dataStore.usedArticles = emptySet()
        return true
    }

    private fun scheduleNextPeriodChange() {
        val start = dataStore.periodStart ?: return
        // Rescheduling after each run keeps the chain going; if the callback runs before the end,
        // nothing is reset and it waits again for the same end.
        scheduler(periodEnd(start)) {
            if (startPeriodIfNeeded()) {
                periodChangeListener?.invoke()
            }
            scheduleNextPeriodChange()
        }
    }
}
