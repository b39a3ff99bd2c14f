/*
 * Makes sure a Firebase push token is stored under the "push_instance_token" preference before
 * launch continues. ensureFirebaseId hands back a SingleSubject that one of several paths
 * completes: a token already saved, a token fetched through FirebaseTokenUpdater and saved here, a
 * token written by other code and seen by onSharedPreferenceChanged, or an error from a null
 * token, a failed fetch or a 15-second timeout. The field firebaseIdSubject is the state shared
 * between ensureFirebaseId and the preference callback.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class FirebaseTokenUpdateListener(private val sharedPreferences: SharedPreferences) :
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val tokenUpdater = FirebaseTokenUpdater()
    private val launchLogListener = MaggioLaunchLogListenerHolder.INSTANCE

    /**
     * Holds only the subject from the latest ensureFirebaseId call, since each call overwrites it;
     * onSharedPreferenceChanged completes whichever subject is stored here.
     */
    private var firebaseIdSubject: SingleSubject<Unit>? = null

    /**
     * Checks only that the key exists, so a stored empty string still counts as a token.
     */
    private fun hasToken() = sharedPreferences.contains("push_instance_token")

    fun ensureFirebaseId(): Single<Unit> {
        launchLogListener.onLogChanged("Ensuring firebase ID")
        val singleSubject = SingleSubject.create<Unit>()

        firebaseIdSubject = singleSubject
        // The listener is registered before the checks below so that a token saved by other code
        // while the fetch runs still completes the subject.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        if (hasToken()) {
            launchLogListener.onLogChanged("Found firebase ID!")
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            singleSubject.onSuccess(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            // Slow path: fetch a token; the subject stays pending until a callback, the preference
            // listener or the timeout settles it.
            tokenUpdater.updateToken({ token ->
                if (token != null && !hasToken()) {
                    if (!singleSubject.isCompleted) {
                        // Unregistering before the write keeps this listener's own
                        // onSharedPreferenceChanged from reacting to the token saved on the next
                        // line.
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                        sharedPreferences.edit()
                            .putString("push_instance_token", token).apply()
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                        launchLogListener.onLogChanged("Updating firebase ID, done!")
                        if (!singleSubject.isCompleted) {
                            singleSubject.onSuccess(Unit)
                        }
                        return@updateToken
                    }
                }

                if (token == null) {
                    launchLogListener.onLogChanged("Updating firebase ID, null ID")
                    if (!singleSubject.isCompleted) {
                        singleSubject.onError(Exception(LaunchError.FIREBASE_ID_NULL.code))
                    }
                }
            }, { error ->
                launchLogListener.onLogChanged("Exception getting firebase ID " + error.message)
                if (!singleSubject.isCompleted) {
                    singleSubject.onError(Exception("${LaunchError.FIREBASE_ID_RETRIEVING.code} ${error.message}"))
                }
            })
            // The timeout is armed only on the slow path, after the fetch has been requested.
            timeoutFetchAfterTimeout(singleSubject)
        }
        // onErrorReturn turns every error into Unit, so callers always see success; a null token,
        // fetch failure or timeout shows up only in the launch log.
        return singleSubject.onErrorReturn { e: Throwable -> }
    }

    private fun timeoutFetchAfterTimeout(subject: SingleSubject<Unit>) {
        val delayMillis = 15_000L
        val handler = AndroidVersionUtils.currentLooperHandler()
        // The delayed callback is never removed on success; it just does nothing if the subject
        // has already finished.
        handler.postDelayed({
            if (!subject.isCompleted) {
                Log.error("Could not get Firebase id")
                launchLogListener.onLogChanged("Timeout getting firebase ID")
                subject.onError(Exception(LaunchError.FIREBASE_ID_TIMEOUT.code))
            }
        }, delayMillis)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (key == "push_instance_token") {
            val token = prefs?.getString("push_instance_token", null)
            // A null or empty value is ignored and the listener stays registered for a later
            // write.
            if (token != null && token.isNotEmpty()) {
                val subject = firebaseIdSubject
                if (subject != null && !subject.isCompleted) {
                    subject.onSuccess(Unit)
                }
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }
}
