/*
 * Process-wide holder for one IapRestorer: configure builds a new one from its arguments and
 * replaces any earlier instance, and getIapRestorer returns null until configure or setIapRestorer
 * has run.
 */
package fi.selbenix.maggio.library.billing.operations;

import fi.selbenix.maggio.library.billing.PurchaseManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class IapRestorerHolder {

    public static final IapRestorerHolder INSTANCE = new IapRestorerHolder();

    private static IapRestorer iapRestorer;

    private IapRestorerHolder() {
    }

    /**
     * Only activityProvider is null-checked here; purchaseManager is passed on as given.
     */
    public final void configure(boolean automaticRestore, PurchaseManager purchaseManager, Function0 activityProvider) {
        Intrinsics.checkNotNullParameter(activityProvider, "activityProvider");
        iapRestorer = new IapRestorer(automaticRestore, purchaseManager, activityProvider);
    }

    public final IapRestorer getIapRestorer() {
        return iapRestorer;
    }

    public final void setIapRestorer(IapRestorer iapRestorer) {
        IapRestorerHolder.iapRestorer = iapRestorer;
    }
}
