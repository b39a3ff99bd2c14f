/*
 * Top-level paywall configuration read with Gson. It combines the display settings, the news meter
 * settings and optional in-app purchase products, which may be null.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

data class PaywallConfiguration(
    @SerializedName("display_config") val paywallDisplayConfiguration: PaywallDisplayConfiguration,
    @SerializedName("meter") val newsPaywallMeterConfig: NewsPaywallMeterConfig,
    @SerializedName("iap_products") val iapProducts: IapProducts?
)
