/*
 * Helpers and fakes shared by the Robolectric editions tests. pumpUntil drives the paused main
 * looper while executor threads finish their work. RecordingTokenProvider, NoEvents and
 * TestDownloaderConfig fill the token, download-event and config slots with fixed answers.
 * RedirectingNetworking delegates to the real app networking but rewrites in-memory downloads so
 * they reach a test server.
 */
package fi.selbenix.editions

import android.content.ContentValues
import android.os.Looper
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import fi.selbenix.ads.DefaultAppdataNetworking
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until done() holds, for at most ten seconds.
 */
fun pumpUntil(done: () -> Boolean) {
    // The deadline is wall-clock time, so a condition that never holds fails the test after ten
    // seconds instead of hanging it.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("not done within 10 s")
        // idle() runs every task already queued on the paused main looper. The short sleep then
        // lets executor threads post more work before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // One last idle runs callbacks posted in the same turn that made done() true, so the
    // assertions see their effects.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Hands out the given token and records why each was asked for.
 */
class RecordingTokenProvider(var token: String?) : TokenProvider {
    val reasons = ArrayList<TokenProvider.RequestReason>()

    override val hasToken: Boolean
        get() = token != null

    /**
     * Completes synchronously on the caller's thread. With token null, completion receives null
     * and hasToken is false.
     */
    override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
        reasons += reason
        completion(token)
    }
}

fun testNetworking(): AppdataNetworking = DefaultAppdataNetworking.create(RuntimeEnvironment.getApplication())

/**
 * The app's networking with the app's server address (the configured http://127.0.0.1:8765/)
 * pointed at a test server.
 */
class RedirectingNetworking(private val baseUrl: String) : AppdataNetworking by testNetworking() {
    override fun downloadToMemory(url: URL): URLDownload =
        URLDownload(URL(url.toString().replace("http://127.0.0.1:8765/", baseUrl)))

    // Returning this object keeps callers that ask for a factory on the overridden
    // downloadToMemory, instead of handing them the delegate.
    override fun getUrlDownloadFactory(): UrlDownloadFactory = this
}

/**
 * Download events nobody listens to.
 */
object NoEvents : IssueDownloader.EventListener {
    override fun onDownloadBegan(issueValues: ContentValues) {}
    override fun onDownloadCancelled(issueValues: ContentValues) {}
    override fun onDownloadCompleted(issueValues: ContentValues, failedPages: Long) {}
    override fun onDownloadFailed(issueValues: ContentValues) {}
    override fun onDownloadResumed(issueValues: ContentValues) {}
    override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {}
    override fun onProcessingCompleted(issueValues: ContentValues) {}
    override fun onProcessingResumed(issueValues: ContentValues) {}
    override fun onProcessingStopped(issueValues: ContentValues) {}
}

/**
 * Passes null encryption key and IV, a maximum zoom factor of 1 and non-debug mode to
 * IssueDownloader.configure.
 */
object TestDownloaderConfig : IssueDownloader.ConfigProvider {
    override fun dataEncryptionIv(): String? = null
    override fun dataEncryptionKey(): String? = null
    override fun issueMaxZoomFactor(): Float = 1f
    override fun isDebug(): Boolean = false
}
