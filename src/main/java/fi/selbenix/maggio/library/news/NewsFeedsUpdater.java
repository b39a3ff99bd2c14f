/*
 * Refreshes news feeds for the user's tabs. It takes the tabs filtered by tab groups, adds every
 * tab whose identifier matches a locally stored feed id, and hands the list to the CPU executor.
 * There it creates a provider for each tab with a feed config and preloads each one. The
 * completion is posted to the UI thread once every provider URL has reported an update, or
 * straight away when there are no tabs or no providers. The completion runs at most once, guarded
 * by a flag that is read and set only on the UI thread.
 */
package fi.selbenix.maggio.library.news;

import android.content.SharedPreferences;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class NewsFeedsUpdater {
    private final Executor backgroundExecutor;
    final UiThreadExecutor mainThreadExecutor;
    private final UserProfile userProfile;
    private final SharedPreferences sharedPreferences;

    public NewsFeedsUpdater(UserProfile userProfile, SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
        this.userProfile = userProfile;
        this.sharedPreferences = sharedPreferences;
        this.backgroundExecutor = ExecutorPool.INSTANCE.getCpuExecutor();
        this.mainThreadExecutor = UiThreadExecutor.INSTANCE;
    }

    public final void updateNewsFeeds(Function0 completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        // A null tab array means there is nothing to update, but the completion is still posted to
        // the UI thread so the caller always gets its callback.
        TabConfiguration[] tabConfigurationsFilteredWithTabGroups = this.userProfile.getTabConfigurationsFilteredWithTabGroups();
        if (tabConfigurationsFilteredWithTabGroups == null) {
            this.mainThreadExecutor.execute(() -> completion.invoke());
            return;
        }
        // This is a mutable copy, so the local feed tabs can be appended to it.
        List<TabConfiguration> tabsToUpdate = ArraysKt.toMutableList(tabConfigurationsFilteredWithTabGroups);
        String[] ids = new LocalNewsFeedIdListManager(this.sharedPreferences).getIds();
        ArrayList<TabConfiguration> localFeedTabs = new ArrayList<>();
        // For each stored id, the first tab in the unfiltered getTabConfigurations with an equal
        // identifier is kept. Ids with no matching tab are dropped silently.
        for (String id : ids) {
            TabConfiguration[] tabConfigurations = this.userProfile.getTabConfigurations();
            TabConfiguration tabConfiguration = null;
            if (tabConfigurations != null) {
                int length = tabConfigurations.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    TabConfiguration candidate = tabConfigurations[i];
                    if (Intrinsics.areEqual(candidate.getIdentifier(), id)) {
                        tabConfiguration = candidate;
                        break;
                    }
                    i++;
                }
            }
            if (tabConfiguration != null) {
                localFeedTabs.add(tabConfiguration);
            }
        }
        tabsToUpdate.addAll(localFeedTabs);
        // Provider creation and preloading run off the UI thread; only the completion comes back
        // to it.
        this.backgroundExecutor.execute(() -> preloadFeeds(tabsToUpdate, completion));
    }

    private void preloadFeeds(List<TabConfiguration> tabsToUpdate, Function0 completion) {
        // URLs are collected for every tab with a feed config, even when no provider is created
        // for it. Only URLs with a provider must report before completion.
        ArrayList<String> configuredUrls = new ArrayList<>();
        // providers and providerUrls are filled together, so they stay aligned entry for entry.
        final ArrayList<String> providerUrls = new ArrayList<>();
        final ArrayList<NewsFeedProviderImpl> providers = new ArrayList<>();
        Iterator<TabConfiguration> tabIterator = tabsToUpdate.iterator();
        while (tabIterator.hasNext()) {
            NewsFeedClientConfiguration newsFeedClientConfiguration = tabIterator.next().newsFeedConfig;
            if (newsFeedClientConfiguration != null) {
                configuredUrls.add(newsFeedClientConfiguration.getUrl());
                // When the factory is null, no provider is made, but the URL has already been
                // added to configuredUrls for the purge below.
                NewsFeedProviderFactory factory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                if (factory != null) {
                    NewsFeedProviderImpl newsFeedProvider = factory.getNewsFeedProvider(newsFeedClientConfiguration);
                    if (newsFeedProvider != null) {
                        providers.add(newsFeedProvider);
                        providerUrls.add(newsFeedClientConfiguration.getUrl());
                    }
                }
            }
        }
        if (providers.isEmpty()) {
            mainThreadExecutor.execute(() -> completion.invoke());
        } else {
            // One listener instance is shared by all providers, so the remaining-URL list and the
            // completion flag cover the whole batch.
            NewsFeedProviderImpl.NewsFeedUpdateListener newsFeedUpdateListener = new NewsFeedProviderImpl.NewsFeedUpdateListener() {
                private boolean completionCalled;
                private List<String> urlsToUpdate;

                {
                    // The list is copied so that removals as updates arrive leave providerUrls
                    // untouched.
                    this.urlsToUpdate = CollectionsKt.toMutableList(providerUrls);
                }

                public boolean getCompletionCalled() {
                    return this.completionCalled;
                }

                public List<String> getUrlsToUpdate() {
                    return this.urlsToUpdate;
                }

                @Override
                public void onNewsFeedUpdated(String url, NewsFeed newsFeed) {
                    Intrinsics.checkNotNullParameter(url, "url");
                    // remove drops a single occurrence. If two providers share URL "a", the first
                    // report leaves one "a" and the second empties the list.
                    this.urlsToUpdate.remove(url);
                    if (this.urlsToUpdate.isEmpty()) {
                        // The emptiness check runs on the reporting thread. Later reports that
                        // find the list already empty post again, and the completionCalled flag
                        // stops a second completion.
                        mainThreadExecutor.execute(() -> {
                            // Complete only once, then detach from every provider
                            if (!this.completionCalled) {
                                this.completionCalled = true;
                                completion.invoke();
                                // Once the completion has run, the listener detaches from each
                                // provider so later updates no longer reach it.
                                for (NewsFeedProviderImpl provider : providers) {
                                    provider.removeListener(this);
                                }
                            }
                        });
                    }
                }

                public void setCompletionCalled(boolean completionCalled) {
                    this.completionCalled = completionCalled;
                }

                public void setUrlsToUpdate(List<String> urlsToUpdate) {
                    Intrinsics.checkNotNullParameter(urlsToUpdate, "<set-?>");
                    this.urlsToUpdate = urlsToUpdate;
                }
            };
            Iterator<NewsFeedProviderImpl> providerIterator = providers.iterator();
            while (providerIterator.hasNext()) {
                NewsFeedProviderImpl provider = providerIterator.next();
                // The listener is attached before preload, so an update reported during preload is
                // not missed.
                provider.addListener(newsFeedUpdateListener);
                provider.preload();
            }
        }
        // The purge runs right after the preloads start, without waiting for the completion. It
        // receives every configured URL, including those that got no provider.
        NewsFeedProviderFactory factory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
        if (factory != null) {
            factory.purgeOldFeedFolders(configuredUrls.toArray(new String[0]));
        }
    }
}
