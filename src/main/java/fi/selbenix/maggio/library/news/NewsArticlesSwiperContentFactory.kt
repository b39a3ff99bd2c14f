/*
 * Builds the article list and table of contents for the article swiper from the configured news
 * feeds. The tab configurations are resolved first, then each tab's feed URL is loaded through the
 * shared provider factory. Each feed's articles are filtered by the user policy, appended in feed
 * order and grouped into sections. The running article count turns each tab and section into a
 * 1-based start position in the TOC. Returning users get no TOC or shadow path, and their articles
 * are deduplicated by id.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import java.util.UUID

/**
 * Groups consecutive articles with the same sectionTitle, and ads join the group they fall in. For
 * titles A, A, ad, B the result is [A: 3 items] and [B: 1 item]; items of any other type are
 * dropped.
 */
private fun createDefaultSectionsFromItems(items: List<NewsItem>?): List<NewsItemSection>? {
    return items?.let {
        val sections = ArrayList<NewsItemSection>()
        val articles = ArrayList<NewsItem>()
        var currentTitle: String? = null
        it.forEach { item ->
            when (item.itemType) {
                NewsItem.NewsItemType.ARTICLE -> {
                    val article = item as NewsArticle
                    if (currentTitle != article.sectionTitle) {
                        // A change away from a null or empty title does not close a section, so
                        // those earlier articles stay in the next section.
                        if (!currentTitle.isNullOrEmpty()) {
                            sections.add(NewsItemSection(currentTitle ?: "", articles.toList()))
                            articles.clear()
                        }
                        currentTitle = article.sectionTitle
                    }

                    articles.add(article)
                }
                NewsItem.NewsItemType.AD -> articles.add(item)
                else -> {}
            }
        }
        if (articles.isNotEmpty()) {
            sections.add(NewsItemSection(currentTitle ?: "", articles.toList()))
        }
        return@let sections.toList()
    }
}

/**
 * Returns true to exclude. A returning user keeps only the article whose uuid equals
 * contentArticleUuid, while a new user loses swipe-disabled articles and articles that open in an
 * external browser.
 */
private fun excludeArticlePolicy(article: NewsArticle, isReturningUser: Boolean, contentArticleUuid: UUID? = null) =
    if (isReturningUser) {
        article.uuid() != contentArticleUuid
    } else {
        article.swipeDisabled || article.externalBrowserUrl != null
    }

fun swiperContent(
    userProfile: UserProfile,
    tabGroup: String?,
    sectionToFeedUrl: String?,
    isReturningUser: Boolean,
    contentArticleUuid: UUID? = null
): ArticleSwiperContent {
    // With no group given, every group's tabs are flattened in map iteration order.
    val tabConfig: Array<TabConfiguration> = if (tabGroup != null) {
        CurrentTabListHolder.getTabsConfiguration()[tabGroup]
            ?: emptyArray()
    } else {
        val tabConfigsFromHolder = CurrentTabListHolder.getTabsConfiguration()
        tabConfigsFromHolder.map { it.value.toList() }.flatten().toTypedArray()
    }

    // Fall back to the group's tabs from the app config, then to all configured tabs
    val updatedTabConfig: Array<TabConfiguration> = if (tabConfig.isEmpty())
        (userProfile.getAppConfig()?.let { c -> c.tabGroups?.find { it.name == tabGroup }?.let(c::getTabsForGroup) }?.toTypedArray()
            ?: emptyArray()).ifEmpty {
            userProfile.getAppConfig()?.tabConfigurations
                ?: emptyArray()
        } else tabConfig

    val feedUrls = ArrayList<String>()
    // If two tabs share a feed URL, the later tab wins here, but the URL still appears twice in
    // feedUrls.
    val mappedFeedUrlToTabConfig = HashMap<String, TabConfiguration>()

    updatedTabConfig.forEach { tabConfig ->
        tabConfig.newsFeedConfig?.let {
            feedUrls.add(it.url)
            mappedFeedUrlToTabConfig[it.url] = tabConfig
        }
    }

    var articles: MutableList<NewsArticle> = ArrayList()
    val tocViewEntries = ArrayList<TocViewEntry>()
    var shadowAdjust: String? = null
    var startIndex = 0

    for (feedUrl in feedUrls) {
        val tabConfiguration = mappedFeedUrlToTabConfig[feedUrl]
        val mergeConfig = tabConfiguration?.newsFeedConfig?.mergeConfig
        val content = NewsFeedProviderFactoryHolder.factory
            ?.getNewsFeedProvider(feedUrl, mergeConfig)
            ?.feed

        // The content file path is recorded from the feed matching the tab group or section URL,
        // and a later match overwrites an earlier one.
        if ((feedUrl == tabGroup || feedUrl == sectionToFeedUrl) && !isReturningUser) {
            shadowAdjust = content?.contentFilePath
        }

        val feedArticles = content?.articles ?: emptyList()
        val filteredArticles = feedArticles.filter {
            !excludeArticlePolicy(it, isReturningUser, contentArticleUuid)
        }
        articles.addAll(filteredArticles)

        val createdSections = createDefaultSectionsFromItems(filteredArticles) ?: emptyList()

        // Entries store startIndex + 1 as a 1-based position. Take a first feed with sections of 3
        // and 2 articles: its tab and first section point to 1, the second section to 4, and the
        // next feed starts at 6.
        if (filteredArticles.isNotEmpty() && !isReturningUser) {
            tocViewEntries.add(
                TocViewEntry(
                    tabConfiguration?.name ?: "",
                    0,
                    startIndex + 1
                )
            )

            for (newssection in createdSections) {
                if (newssection.title.isNotEmpty()) {
                    tocViewEntries.add(
                        TocViewEntry(
                            newssection.title,
                            1,
                            startIndex + 1
                        )
                    )
                }
                // Untitled sections get no entry but still advance the position.
                startIndex += newssection.articles.size
            }
            // Skips the add below, because the section sizes already advanced startIndex.
            continue
        }
        startIndex += filteredArticles.size
    }

    if (isReturningUser) {
        // The first occurrence of each id is kept, in feed order.
        articles = articles.distinctBy { it.id }.toMutableList()
    }

    return ArticleSwiperContent(
        articles,
        tocViewEntries,
        shadowAdjust,
        mappedFeedUrlToTabConfig.map { it.key to it.value.identifier }.toMap()
    )
}

/**
 * Wraps the provider's current feed articles as-is, with no filtering or TOC, or returns an empty
 * list when there is no feed.
 */
internal fun swiperContent(dynamicFeedContent: NewsArticleFragment.DynamicFeedContent): ArticleSwiperContent {
    return ArticleSwiperContent(dynamicFeedContent.feedProvider.feed?.articles?.toList() ?: emptyList())
}
