/*
 * Declares the life of one ad view: a load or a preload, then appear and disappear calls, and
 * finally dispose.
 */
package fi.selbenix.common

import android.view.View

/**
 * One banner ad. The view is available only after load (or preload) has called back.
 */
interface AdViewContainer {
    fun didAppear()
    fun didDisappear()
    fun dispose()
    fun getView(): View?
    fun load(callback: () -> Unit)
    fun preload(callback: () -> Unit)
}
