/*
 * Reports a completed share by finding the chosen target's ComponentName among the broadcast
 * extras and passing its package name along with currentArticle.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.event.UIEventHelperKt.onArticleShared
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class ArticleShareIntentReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Must be set before the broadcast arrives.
         */
        var currentArticle: NewsArticleFeedArticle? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        intent.extras?.keySet()?.forEach { key ->
            try {
                (intent.extras?.get(key) as? ComponentName)?.also { componentName ->
                    onArticleShared(componentName.packageName, currentArticle)
                    // Cleared after the first report, so a second ComponentName in the same intent
                    // is reported with a null article.
                    currentArticle = null
                }
            } catch (e: Exception) {
                // A failing extra is logged and the remaining keys are still checked.
                Log.warn(e)
            }
        }
    }
}
