/*
 * Holds one coordinator, created when the object is first used. The getter is renamed on the JVM
 * so it does not clash with the explicit get function, and both return that same instance.
 */
package fi.selbenix.maggio.library.ui

/** The process's one RemoteDataUpdateCoordinator: whether feeds and editions are being refreshed. */
object RemoteDataUpdateCoordinatorHolder {
    private val coordinator = RemoteDataUpdateCoordinator()

    val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator
        @JvmName("remoteDataUpdateCoordinator") get() = coordinator

    fun getRemoteDataUpdateCoordinator(): RemoteDataUpdateCoordinator = coordinator
}
