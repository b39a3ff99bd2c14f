/*
 * Exposes edition taps as a SharedFlow for collectors to subscribe to.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.SharedFlow

/**
 * A view or adapter whose editions can be tapped.
 */
interface EditionTapSource {
    val editionTappedFlow: SharedFlow<Edition>
}
