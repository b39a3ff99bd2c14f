/*
 * Loads the newest edition of each configured product whenever the editions source reports an
 * update, and publishes the result as a LatestEditionsContent on a shared flow. The init block
 * ties updateFlow to updateContent, which fetches editions one product at a time through the
 * bridged callback, filters the publish-date list by the current time, then emits.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LatestEditionsFragmentContentProvider(
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
) {
    /**
     * With no replay or buffer, a collector only sees content emitted after it subscribes.
     */
    private val contentMutableFlow: MutableSharedFlow<LatestEditionsContent> = MutableSharedFlow()
    val contentFlow = contentMutableFlow.asSharedFlow()

    /**
     * Content is produced only in reaction to updateFlow emissions, and this collection runs until
     * scope is cancelled.
     */
    init {
        editionsStandalone
            .updateFlow
            .onEach {
                updateContent()
            }
            .launchIn(scope)
    }

    private suspend fun latestEditionForProduct(product: String): Edition? {
        // Turns the callback API into a suspend call, resuming with the first edition of the
        // result, or null when the result failed or is empty; a synchronous throw is logged and
        // also resumes with null.
        return suspendCoroutine { continuation ->
            try {
                editionsStandalone
                    .editions
                    .editionProvider
                    .editions(listOf(product), null, null, 1)
                    .next { result ->
                        continuation.resume(result.getOrNull()?.editions?.firstOrNull())
                    }
            } catch (t: Throwable) {
                Log.warn(t)
                continuation.resume(null)
            }
        }
    }

    private fun updateContent() {
        scope.launch {
            // Products are queried one after another in list order, and those with no edition are
            // dropped, so the list can be shorter than the config.
            val mainEditions = config.mainProducts.mapNotNull { latestEditionForProduct(it) }
            val additionalSecondaryEditions = config.publishDateAdditionalSecondaryProducts?.mapNotNull { latestEditionForProduct(it) } ?: emptyList()
            val secondaryEditions = config.secondaryProducts?.mapNotNull { latestEditionForProduct(it) } ?: emptyList()

            val timezone = config.publishDateTimezone ?: "UTC"
            val timeZone = TimeZone.getTimeZone(timezone)

            val currentTime = Date()
            (GregorianCalendar(timeZone)).time = currentTime

            // Keep only editions that are published and still featured at the current time
            val filteredSecondaryEditions = additionalSecondaryEditions.filter {
                val featuredUntil = it.featuredUntil
                if (featuredUntil != null) {
                    // Keeps an edition when date ≤ now ≤ featuredUntil, both ends included:
                    // published at time 5 and featured until 10, it shows at 7 and is dropped at
                    // 11.
                    !(it.date > currentTime || currentTime > featuredUntil)
                } else {
                    false
                }
            }

            val content = LatestEditionsContent(
                mainEditions,
                filteredSecondaryEditions,
                secondaryEditions
            )

            // Suspends until every current collector has taken the value.
            contentMutableFlow.emit(content)
        }
    }
}
