/*
 * Only the public service is given an ETag, which may be null when none is known.
 */
package fi.selbenix.maggio.library.service

import fi.selbenix.editions.internal.io.DistributionServiceHelper

/** Makes the requests to the distribution service: issue content, and public ones such as the app config. */
interface IDistributionServiceProvider {
    fun newContentService(): DistributionServiceHelper

    fun newPublicService(eTag: String?): DistributionServiceHelper
}
