/*
 * Calls non-public members of Maggio through reflection. Four getters look a method up by name and
 * parameter types, and the inject methods and invalidateInstance make it accessible and invoke it.
 * The lookup is repeated on every call. Any failure, from a missing method to an exception thrown
 * inside the target, is logged and swallowed, so callers get no sign the call did not happen.
 */
package fi.selbenix.editions.internal.service;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class MaggioPrivateApi {
    public static final Method getInvalidateInstanceMethod() throws Exception {
        // getDeclaredMethod finds methods of any visibility declared on Maggio itself, but not
        // inherited ones. It throws NoSuchMethodException when the name or parameter types do not
        // match.
        Method declaredMethod = Maggio.class.getDeclaredMethod("invalidateInstance", new Class[0]);
        Intrinsics.checkNotNullExpressionValue(declaredMethod, "getDeclaredMethod(...)");
        return declaredMethod;
    }

    public static final Method getSetBookmarksGatewayMethod() throws Exception {
        Method declaredMethod = Maggio.class.getDeclaredMethod("setBookmarksGateway", BookmarksGateway.class);
        Intrinsics.checkNotNullExpressionValue(declaredMethod, "getDeclaredMethod(...)");
        return declaredMethod;
    }

    public static final Method getSetDisablePreplacedAds() throws Exception {
        // Boolean.TYPE selects a primitive boolean parameter, so a setter taking Boolean would not
        // be found.
        Method declaredMethod = Maggio.class.getDeclaredMethod("setDisablePreplacedAds", Boolean.TYPE);
        Intrinsics.checkNotNullExpressionValue(declaredMethod, "getDeclaredMethod(...)");
        return declaredMethod;
    }

    public static final Method getSetEnableCrosswords() throws Exception {
        Method declaredMethod = Maggio.class.getDeclaredMethod("setEnableCrosswords", Boolean.TYPE);
        Intrinsics.checkNotNullExpressionValue(declaredMethod, "getDeclaredMethod(...)");
        return declaredMethod;
    }

    public static final void injectBookmarksGateway(Maggio maggio, BookmarksGateway bookmarksGateway) {
        Intrinsics.checkNotNullParameter(maggio, "maggio");
        try {
            Method setBookmarksGatewayMethod = getSetBookmarksGatewayMethod();
            setBookmarksGatewayMethod.setAccessible(true);
            // bookmarksGateway is not checked, so null reaches the setter as is.
            setBookmarksGatewayMethod.invoke(maggio, bookmarksGateway);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static final void injectEnableCrosswords(Maggio maggio, boolean enabled) {
        Intrinsics.checkNotNullParameter(maggio, "maggio");
        try {
            Method setEnableCrosswords = getSetEnableCrosswords();
            setEnableCrosswords.setAccessible(true);
            setEnableCrosswords.invoke(maggio, Boolean.valueOf(enabled));
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static final void injectPreplacedAdsMode(Maggio maggio, boolean disabled) {
        Intrinsics.checkNotNullParameter(maggio, "maggio");
        try {
            Method setDisablePreplacedAds = getSetDisablePreplacedAds();
            setDisablePreplacedAds.setAccessible(true);
            setDisablePreplacedAds.invoke(maggio, Boolean.valueOf(disabled));
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static final void invalidateInstance() {
        try {
            Method invalidateInstanceMethod = getInvalidateInstanceMethod();
            invalidateInstanceMethod.setAccessible(true);
            // The null receiver requires invalidateInstance to be static; otherwise invoke throws
            // and the error is only logged.
            invalidateInstanceMethod.invoke((Object) null, new Object[0]);
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
