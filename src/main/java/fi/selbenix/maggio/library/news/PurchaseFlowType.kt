package fi.selbenix.maggio.library.news

/** The purchase-flow context a purchase-flow page starts in (PurchaseFlowViewPresenter.initialContext). */
enum class PurchaseFlowType(val value: String) {
    /** A purchase started from an edition download. */
    PURCHASE_FLOW_CONTEXT_PURCHASE("purchase"),
}
