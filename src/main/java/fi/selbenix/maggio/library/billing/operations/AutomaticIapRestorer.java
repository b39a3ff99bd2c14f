/*
 * Starts a purchase restore through the given PurchaseManager at most once per instance, and
 * raises a flag marking that restore as automatic, which other code reads and clears through the
 * accessors.
 */
package fi.selbenix.maggio.library.billing.operations;

import fi.selbenix.maggio.library.billing.PurchaseManager;

import kotlin.jvm.internal.Intrinsics;

public final class AutomaticIapRestorer {

    /**
     * Set before restorePurchases runs and never cleared here, so every later call returns early
     * at the guard.
     */
    private boolean automaticPaywallPurchasesRestorePerformed;
    private boolean restoringPaywallPurchasesAutomatically;

    public final void restorePaywallPurchases(PurchaseManager purchaseManager) {
        Intrinsics.checkNotNullParameter(purchaseManager, "purchaseManager");
        if (automaticPaywallPurchasesRestorePerformed) {
            return;
        }
        automaticPaywallPurchasesRestorePerformed = true;
        restoringPaywallPurchasesAutomatically = true;
        purchaseManager.restorePurchases();
    }

    public final boolean getRestoringPaywallPurchasesAutomatically() {
        return restoringPaywallPurchasesAutomatically;
    }

    public final void setRestoringPaywallPurchasesAutomatically(boolean restoringPaywallPurchasesAutomatically) {
        this.restoringPaywallPurchasesAutomatically = restoringPaywallPurchasesAutomatically;
    }
}
