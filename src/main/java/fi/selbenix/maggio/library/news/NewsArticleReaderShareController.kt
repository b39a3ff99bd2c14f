/*
 * Shares a news article as plain text through the system chooser. share fetches the full feed
 * article from the latest news networking instance using publisher id and content hash; on failure
 * it only logs, and on success it passes the result to shareWithArticleFeedArticle. That function
 * builds the send intent and, on newer API levels, attaches a broadcast callback so the chosen
 * target app can be recorded.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.UIEventHelperKt.onShareSheetOpen
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(articleId: NewsArticleIdentification, context: Context) {
    Provider.newsNetworking.last { networking ->
        networking
            .articleFeedArticle(articleId.publisherId, articleId.contentHash)
            .map { it.article }
            .subscribeBy(
                onError = { throwable ->
                    Log.warn("Failed to fetch article for $articleId: $throwable")
                },
                onSuccess = { article ->
                    shareWithArticleFeedArticle(article, context)
                }
            )
    }
}

fun shareWithArticleFeedArticle(article: NewsArticleFeedArticle, context: Context) {
    val shareLinkUrl = article.shareLinkUrl
    // When an article has no share link, nothing is shown and no share-sheet event is recorded.
    if (!shareLinkUrl.isNullOrEmpty()) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        // The shared text is the title, a single space, then the link.
        sendIntent.putExtra(Intent.EXTRA_TEXT, article.title + " " + article.shareLinkUrl)
        onShareSheetOpen(article)
        // Set a PendingIntent to be the recipient of the shared intent, so we can get the target app package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // This is a single shared property on the receiver class, so a later share replaces
            // the article that an earlier share stored.
            ArticleShareIntentReceiver.currentArticle = article
            val receiverIntent = Intent(context, ArticleShareIntentReceiver::class.java)
            // A fixed request code of 0 combined with FLAG_UPDATE_CURRENT reuses one PendingIntent
            // for every share. FLAG_MUTABLE lets the chooser add the chosen component when it
            // fires the intent.
            val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
                context, 0, receiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            context.startActivity(
                Intent.createChooser(
                    sendIntent,
                    null,
                    pendingIntent.intentSender
                )
            )
        } else {
            // Older API levels offer no chooser callback, so the target app is not reported.
            context.startActivity(Intent.createChooser(sendIntent, null))
        }
    }
}
