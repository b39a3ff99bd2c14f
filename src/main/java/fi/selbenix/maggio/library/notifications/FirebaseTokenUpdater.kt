/*
 * Requests the current token from FirebaseMessaging and passes it, or the failure after reporting
 * it through Librarian, to the caller's callbacks on the main thread. The pending Task is kept in
 * a field until either listener runs.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.maggio.library.Librarian

class FirebaseTokenUpdater {

    private var instanceIdTask: Task<*>? = null

    fun updateToken(completion: (String?) -> Unit, error: (Exception) -> Unit) {
        val instanceIdTask = FirebaseMessaging.getInstance().token
        instanceIdTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { token ->
            completion(token)
            this.instanceIdTask = null
        }.addOnFailureListener(TaskExecutors.MAIN_THREAD) { exception ->
            Librarian.reportError("Error getting Firebase ID", exception)
            error(exception)
            this.instanceIdTask = null
        }
        this.instanceIdTask = instanceIdTask
    }
}
