/*
 * Tracks whether the device has an internet connection and publishes changes. While monitoring is
 * on, a broadcast receiver registered for connectivity changes feeds updateListener. That method
 * updates the cached isConnected flag and emits false on loss or true on regain through the
 * subject exposed by getConnectionListener. The flag is first read from ConnectivityManager at
 * construction. The early return in setMonitoringEnabled keeps register and unregister calls
 * paired.
 */
package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NetworkStateProvider {
    internal val context: Context
    private val connectivityBroadcastReceiver: BroadcastReceiver
    /**
     * A PublishSubject delivers only events emitted after a subscriber joins, so a late subscriber
     * does not receive the current state.
     */
    private val connectionListenerSubject: PublishSubject<Boolean> = PublishSubject.create<Boolean>()
    private var monitorConnectionState = false
    private var monitoringEnabled = false
    private var isConnected = false

    val isMonitoringEnabled: Boolean
        get() = monitoringEnabled

    constructor(context: Context, monitorConnectionState: Boolean = false) {
        this.connectivityBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                intent?.let { updateListener(it) }
            }
        }

        this.context = context
        this.monitorConnectionState = monitorConnectionState
        // The flag is read before monitoring starts, so the first broadcast emits true only if the
        // device was offline at construction.
        isConnected = isInternetConnectionAvailable()
        setMonitoringEnabled(this.monitorConnectionState)
    }

    private fun updateListener(intent: Intent) {
        val extras: Bundle? = intent.extras
        if (extras != null && extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
            Log.debug { "Internet connection lost" }
            isConnected = false
            connectionListenerSubject.onNext(false)
        } else if (!isConnected) {
            Log.debug { "Regained internet connection" }
            isConnected = true
            connectionListenerSubject.onNext(true)
        }
    }

    fun getConnectionListener(): Observable<Boolean> {
        return connectionListenerSubject
    }

    @SuppressLint("MissingPermission")
    fun isInternetConnectionAvailable(): Boolean {
        return isInternetConnectionAvailable(context)
    }

    fun isWifiAvailable(): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A networkId of -1 means no network is associated, so having wifi switched on is not
        // enough by itself.
        return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
    }

    fun setMonitoringEnabled(enable: Boolean) {
        if (enable == this.monitoringEnabled) {
            return
        }

        this.monitoringEnabled = enable
        if (this.monitoringEnabled) {
            Log.debug { "Monitoring internet connection state" }
            context.registerReceiver(connectivityBroadcastReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } else {
            Log.debug { "Stopping monitoring of internet connection state" }
            context.unregisterReceiver(connectivityBroadcastReceiver)
        }
    }

    companion object {
        @SuppressLint("MissingPermission")
        fun isInternetConnectionAvailable(context: Context): Boolean {
            var isConnected: Boolean? = try {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = manager.activeNetworkInfo
                networkInfo?.isConnectedOrConnecting ?: false
            } catch (t: Throwable) {
                Log.warn(t)
                // In case of any failure we return true, so we don't block functionality
                null
            }

            // A lookup that throws leaves null, which becomes true, while a missing active network
            // gives false.
            if (isConnected == null) {
                isConnected = true
            }

            return isConnected!!
        }
    }
}
