/*
 * Switches certificate pinning on the URL download queue settings by reflection, without a
 * compile-time link to that class. setCertificatePinningDisabled first loads the settings
 * singleton from its INSTANCE field, then looks up the setter on that object's runtime class, then
 * invokes it with the flag.
 */
package fi.selbenix.maggio.library;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class UrlDownloadQueueSettingsPrivateApi {

    public static final UrlDownloadQueueSettingsPrivateApi INSTANCE;

    private UrlDownloadQueueSettingsPrivateApi() {
    }

    public final Method getSetCertificatePinningDisabledMethod(Object instance) {
        Intrinsics.checkNotNullParameter(instance, "instance");
        try {
            // getDeclaredMethod finds the method only if the runtime class itself declares it with
            // a primitive boolean parameter; setAccessible lets a non-public one be called.
            Method method = instance.getClass().getDeclaredMethod("setCertificatePinningDisabled", Boolean.TYPE);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final Object getUrlDownloadQueueSettingsInstance() {
        try {
            Class cls = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings");
            // getField finds public fields only; a failure here, or the enum check below, ends up
            // as an IllegalStateException whose cause is the original error.
            Field field = cls.getField("INSTANCE");
            if (field.isEnumConstant()) {
                field.setAccessible(true);
                // The field is static, so the argument passed to get is ignored.
                Object obj = field.get(cls);
                Intrinsics.checkNotNull(obj);
                return obj;
            }
            throw new IllegalStateException("INSTANCE is not enum constant");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final void setCertificatePinningDisabled(boolean disabled) {
        Method setCertificatePinningDisabledMethod;
        try {
            Object instance = getUrlDownloadQueueSettingsInstance();
            setCertificatePinningDisabledMethod = INSTANCE.getSetCertificatePinningDisabledMethod(instance);
            // disabled is boxed for invoke; an exception thrown by the setter arrives wrapped in
            // InvocationTargetException and is rethrown as is.
            setCertificatePinningDisabledMethod.invoke(instance, disabled);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    // Rethrows any throwable without wrapping it or declaring it as checked
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thr) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable propagates unchanged; the RuntimeException return type lets callers write
        // throw in front of the call.
        throw (T) thr;
    }

    static {
        UrlDownloadQueueSettingsPrivateApi urlDownloadQueueSettingsPrivateApi = new UrlDownloadQueueSettingsPrivateApi();
        INSTANCE = urlDownloadQueueSettingsPrivateApi;
    }
}
