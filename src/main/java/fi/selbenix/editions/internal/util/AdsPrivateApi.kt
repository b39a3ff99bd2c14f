/*
 * Turns hidden AdManager calls into plain methods. Each wrapper takes the Method from its matching
 * getter, makes it accessible, then invokes it on the given AdManager, or with a null receiver for
 * the static factory. Lookup, access, cast and call failures are all caught together and rethrown
 * as IllegalStateException, except in invalidate, which only logs them. The getters only look up
 * the Method and do not change its accessibility.
 */
package fi.selbenix.editions.internal.util

import android.app.Application

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption

import java.io.File
import java.lang.reflect.Method

// Reaches non-public AdManager members through reflection.
internal object AdsPrivateApi {

    /**
     * getDeclaredMethod finds private methods too, but throws NoSuchMethodException if the name or
     * parameter list does not match.
     */
    fun getAppdataNetworkingMethod(): Method =
        AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

    fun appdataNetworking(adManager: AdManager): AppdataNetworking =
        try {
            val appdataNetworkingMethod = getAppdataNetworkingMethod()
            appdataNetworkingMethod.isAccessible = true
            // If the method returns something other than an AppdataNetworking, the cast fails and
            // also lands in the catch below.
            appdataNetworkingMethod.invoke(adManager) as AppdataNetworking
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }

    /**
     * The parameter types must match create exactly; javaPrimitiveType selects primitive boolean,
     * so a create declared with a boxed Boolean would not be found.
     */
    fun getAdManagerFactory(): Method = AdManager::class.java.getDeclaredMethod(
        "create",
        Application::class.java,
        String::class.java,
        StorageOption::class.java,
        AppdataNetworking::class.java,
        Boolean::class.javaPrimitiveType,
    )

    fun createAdManager(
        application: Application,
        applicationIdentifier: String,
        dataDirLocation: StorageOption,
        appdataNetworking: AppdataNetworking,
        advertisingIdTracking: Boolean,
    ): AdManager =
        try {
            val adManagerFactory = getAdManagerFactory()
            adManagerFactory.isAccessible = true
            // The null receiver works only because create is static; invoking an instance method
            // this way throws NullPointerException.
            adManagerFactory.invoke(
                null,
                application,
                applicationIdentifier,
                dataDirLocation,
                appdataNetworking,
                advertisingIdTracking,
            ) as AdManager
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }

    fun getInvalidateMethod(): Method =
        AdManager::class.java.getDeclaredMethod("invalidate")

    /**
     * Unlike the other wrappers, failures here are logged and swallowed, so the caller cannot tell
     * whether invalidation ran.
     */
    fun invalidate(adManager: AdManager) {
        try {
            val invalidateMethod = getInvalidateMethod()
            invalidateMethod.isAccessible = true
            invalidateMethod.invoke(adManager)
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    fun getGetMraidFileMethod(): Method =
        AdManager::class.java.getDeclaredMethod("getMraidFile")

    fun getMraidFile(manager: AdManager?): File? {
        // A null manager returns null before any reflection takes place.
        if (manager == null) {
            return null
        }
        return try {
            val getMraidFileMethod = getGetMraidFileMethod()
            getMraidFileMethod.isAccessible = true
            // A null result fails this cast and is rethrown as IllegalStateException, so a
            // non-null manager never yields null here.
            getMraidFileMethod.invoke(manager) as File
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun getGetUserTokenMethod(): Method = AdManager::class.java.getDeclaredMethod(
        "getUserToken",
        IAnalyticsUserTokenDownloader.TokenListener::class.java,
    )

    fun getUserToken(adManager: AdManager, tokenListener: IAnalyticsUserTokenDownloader.TokenListener) {
        try {
            val getUserTokenMethod = getGetUserTokenMethod()
            getUserTokenMethod.isAccessible = true
            // The token comes back through tokenListener, not a return value; exceptions thrown
            // inside getUserToken arrive wrapped in InvocationTargetException and are rethrown
            // too.
            getUserTokenMethod.invoke(adManager, tokenListener)
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }
}
