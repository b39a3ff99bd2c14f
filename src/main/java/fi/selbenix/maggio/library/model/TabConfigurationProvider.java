/*
 * Builds the ordered list of tabs to show from the user profile's tab configurations, and passes
 * it to a weakly held listener whenever it changes. The constructor registers for app config
 * changes and computes the list once. Each recomputation keeps only the profile tabs whose
 * identifiers are listed, reorders them to that list and adds the built-in special tabs. It then
 * subscribes once to each news feed it has not seen, and drops news tabs whose loaded feed has
 * nothing to show. Feed updates run the same recomputation when a feed's content flag flips.
 */
package fi.selbenix.maggio.library.model;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl;
import fi.selbenix.maggio.library.news.NewsItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TabConfigurationProvider implements UserProfile.AppConfigListener, NewsFeedProviderImpl.NewsFeedUpdateListener {
    public interface UpdateListener {
        void onTabConfigurationUpdated(TabConfiguration[] tabConfigurations);
    }

    private final UserProfile userProfile;
    /**
     * Held weakly: once the listener is collected, recomputation still updates
     * currentTabConfigurations but nothing is notified.
     */
    private final WeakReference<UpdateListener> updateListener;
    /**
     * Tab identifiers both allowed and in display order; when null, every recomputation ends with
     * an empty array.
     */
    private final List<String> tabs;
    private TabConfiguration[] currentTabConfigurations;
    /**
     * Keyed by feed URL: a present key means that feed is already subscribed, and the value is its
     * last known content flag.
     */
    private final HashMap<String, Boolean> currentNewsContentStatus;

    public TabConfigurationProvider(UserProfile userProfile, WeakReference<UpdateListener> updateListener, List<String> tabs) {
        this.userProfile = userProfile;
        this.updateListener = updateListener;
        this.tabs = tabs;

        currentNewsContentStatus = new HashMap<>();

        // The first computation runs right after registration, and currentTabConfigurations starts
        // null, so the listener is always notified once from here, even with an empty array.
        userProfile.addAppConfigListener(this);
        updateFromUserProfile();
    }

    /**
     * Rebuilds the list in the order of this.tabs: a matching configuration is used as is, the
     * three special identifiers get a fresh title-less configuration, and any other identifier is
     * dropped. Example: this.tabs ["news", "_settings_", "x"] with only a "news" configuration
     * gives [news, new settings tab]. A null argument or a null list gives null.
     */
    private TabConfiguration[] addSpecialTabs(TabConfiguration[] tabs) {
        if (tabs == null) {
            return null;
        }

        // If two configurations share an identifier, the later one replaces the earlier.
        Map<String, TabConfiguration> tabsMap = new LinkedHashMap<>();
        for (TabConfiguration tabConfig : tabs) {
            String identifier = tabConfig.getIdentifier();
            tabsMap.put(identifier, tabConfig);
        }

        if (this.tabs == null) {
            return null;
        }

        List<TabConfiguration> processedTabs = new ArrayList<>();

        // An identifier listed twice yields the same configuration twice.
        for (String identifier : this.tabs) {
            TabConfiguration configuration = tabsMap.get(identifier);

            if (configuration == null) {
                configuration = new TabConfiguration();

                switch (identifier) {
                    case "_settings_":
                        configuration.setIdentifier("_settings_");
                        configuration.title = null;
                        break;
                    case "_downloads_":
                        configuration.setIdentifier("_downloads_");
                        configuration.title = null;
                        break;
                    case "_bookmarks_":
                        configuration.setIdentifier("_bookmarks_");
                        configuration.title = null;
                        break;
                    default:
                        configuration = null;
                        break;
                }

            }

            if (configuration != null) {
                processedTabs.add(configuration);
            }

        }

        return processedTabs.toArray(new TabConfiguration[0]);
    }

    /**
     * Subscribes to each news feed URL at most once.
     */
    private void listenToChangesInNewsContent(TabConfiguration[] tabs) {
        if (tabs == null) {
            return;
        }
        for (TabConfiguration config : tabs) {
            if (config.isNewsTab() && !currentNewsContentStatus.containsKey(config.newsFeedConfig.getUrl())) {
                // The URL is marked before the factory check, so a feed skipped for lack of a
                // factory is not tried again on later calls.
                currentNewsContentStatus.put(config.newsFeedConfig.getUrl(), true);
                NewsFeedProviderFactory factory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                if (factory == null) {
                    continue;
                }

                NewsFeedProviderImpl newsFeedProvider = factory.getNewsFeedProvider(config.newsFeedConfig);
                if (newsFeedProvider != null) {
                    newsFeedProvider.addListener(this);
                }
            }
        }
    }

    /**
     * Recomputes the visible tabs and notifies the listener only when the result changes.
     */
    private void updateFromUserProfile() {
        TabConfiguration[] tabs = userProfile.getTabConfigurationsFilteredWithTabGroups();
        // With an identifier list, the profile tabs are fetched again and any tab not in the list
        // is removed; a null profile result becomes null.
        if (this.tabs != null) {
            TabConfiguration[] appTabs = userProfile.getTabConfigurationsFilteredWithTabGroups();
            if (appTabs != null) {
                List<TabConfiguration> filteredTabs = new ArrayList<>();
                for (TabConfiguration tabConfiguration : appTabs) {
                    if (this.tabs.contains(tabConfiguration.getIdentifier())) {
                        filteredTabs.add(tabConfiguration);
                    }
                }
                tabs = filteredTabs.toArray(new TabConfiguration[0]);
            } else {
                tabs = null;
            }
        }
        // Special tabs and ordering are applied after filtering, so a special identifier can
        // appear even though the profile has no configuration for it.
        tabs = addSpecialTabs(tabs);
        listenToChangesInNewsContent(tabs);

        List<TabConfiguration> outTabs = new ArrayList<>();
        if (tabs != null) {
            for (TabConfiguration tab : tabs) {
                if (tab.isNewsTab()) {
                    // A news tab with no factory or no provider for its feed is left out entirely.
                    NewsFeedProviderFactory factory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                    if (factory == null) {
                        continue;
                    }
                    NewsFeedProviderImpl newsFeedProvider = factory.getNewsFeedProvider(tab.newsFeedConfig);
                    if (newsFeedProvider == null) {
                        continue;
                    }
                    NewsFeed feed = newsFeedProvider.getFeed();
                    if (feed != null) {
                        // A loaded feed keeps its tab only when it has visible items or an asset
                        boolean hasContent = false;
                        List<NewsItem> visibleItems = feed.getVisibleItems();
                        if (visibleItems != null && visibleItems.size() > 0) {
                            hasContent = true;
                        }
                        if (feed.getAsset() != null) {
                            hasContent = true;
                        }

                        if (hasContent) {
                            outTabs.add(tab);
                        }
                    } else {
                        outTabs.add(tab);
                    }
                } else {
                    outTabs.add(tab);
                }
            }
        }

        TabConfiguration[] finalConfig = outTabs.toArray(new TabConfiguration[0]);
        // Element-wise comparison: an array with equal elements in the same order counts as
        // unchanged and sends no callback.
        if (Arrays.equals(finalConfig, currentTabConfigurations)) {
            return;
        }
        currentTabConfigurations = finalConfig;
        UpdateListener listener = updateListener.get();
        if (listener != null) {
            listener.onTabConfigurationUpdated(currentTabConfigurations);
        }
    }

    @Override
    public void onAppConfigUpdated() {
        updateFromUserProfile();
    }

    @Override
    public void onNewsFeedUpdated(String url, NewsFeed feed) {
        Boolean current = currentNewsContentStatus.get(url);
        final boolean hasContent = feed != null && feed.getArticles() != null && !feed.getArticles().isEmpty();
        if (Objects.equals(current, hasContent)) {
            return;
        }
        currentNewsContentStatus.put(url, hasContent);
        updateFromUserProfile();
    }

    public TabConfiguration[] getCurrentTabConfigurations() {
        return currentTabConfigurations;
    }

    /**
     * Replacing the cached array changes what the next recomputation compares against, so setting
     * it to the coming result suppresses that callback.
     */
    public void setCurrentTabConfigurations(TabConfiguration[] currentTabConfigurations) {
        this.currentTabConfigurations = currentTabConfigurations;
    }
}
