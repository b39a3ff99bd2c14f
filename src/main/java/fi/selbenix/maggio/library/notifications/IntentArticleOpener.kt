/*
 * Reads the article id and its navigation source from an intent's extras and opens that article
 * through NewsArticleOpener. The two check methods look only at the "publisher_item_id" extra.
 * openArticleFromIntent calls its completion exactly once on every path: false when the extras or
 * the id are missing, otherwise with the opener's result.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.widget.Toast
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.NavigationSource

class IntentArticleOpener(private val context: Context, private val newsArticleOpener: NewsArticleOpener) {

    fun checkArticleFromIntent(intent: Intent): Boolean {
        val pushIntentExtras = intent.extras ?: return false
        // A bundle that has other extras but no such string still yields false.
        return pushIntentExtras.getString("publisher_item_id") != null
    }

    fun getPublisherItemIdFromIntent(intent: Intent): String? {
        val pushIntentExtras = intent.extras ?: return null
        return pushIntentExtras.getString("publisher_item_id")
    }

    fun openArticleFromIntent(intent: Intent, completion: (Boolean) -> Unit) {
        val pushIntentExtras = intent.extras
        if (pushIntentExtras == null) {
            completion(false)
            return
        }
        val articleId = pushIntentExtras.getString("publisher_item_id")
        if (articleId == null) {
            completion(false)
            return
        }

        // A missing "intent-source" extra or one of another type casts to null, which is treated
        // the same as a notification.
        val source = when (pushIntentExtras.get("intent-source") as? IntentSource) {
            null -> NavigationSource.PushNotification
            IntentSource.NOTIFICATION -> NavigationSource.PushNotification
            IntentSource.UNIVERSAL_LINK -> NavigationSource.UniversalLink
        }

        // Always opens with the front tab updated and without forcing single-article mode; no
        // group id is passed.
        newsArticleOpener.openArticleId(
            id = articleId,
            groupId = null,
            navigationSource = source,
            forceSingleArticle = false,
            updateFrontTab = true
        ) { success ->
            if (!success) {
                // The toast is shown before completion so the user sees the failure whatever the
                // caller then does.
                Toast.makeText(context, "Unable to download article", Toast.LENGTH_SHORT).show()
            }

            completion(success)
        }
    }
}
