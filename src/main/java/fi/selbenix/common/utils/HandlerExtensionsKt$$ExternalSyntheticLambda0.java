/*
 * Wraps a Function0 and an integer selector as a Runnable; run forwards the function to one of
 * three static methods chosen by the selector. Value 0 goes to
 * HandlerExtensionsKt.invokePostDelayed, 1 to HandlerExtensionsKt.invokePostAtTime, and any other
 * value to a static method of OnDiskEditionsProvider.
 */
package fi.selbenix.common.utils;

import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class HandlerExtensionsKt$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int lambdaId;
    public final /* synthetic */ Function0 function;

    public /* synthetic */ HandlerExtensionsKt$$ExternalSyntheticLambda0(Function0 function0, int id) {
        this.lambdaId = id;
        this.function = function0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int id = this.lambdaId;
        Function0 function0 = this.function;
        // The selector is fixed in the constructor, so one instance takes the same branch on every
        // run.
        switch (id) {
            case 0:
                HandlerExtensionsKt.invokePostDelayed(function0);
                return;
            case 1:
                HandlerExtensionsKt.invokePostAtTime(function0);
                return;
            default:
                OnDiskEditionsProvider.$r8$lambda$ucjMR_jovVXX2jvd8NI3xnzkPJw(function0);
                return;
        }
    }
}
