/*
 * Turns the news feed provider's state into list view models for one listener. The constructor
 * registers with the provider, requests an update and posts a model built from the feed the
 * provider already holds. Later results arrive through onNewsFeedUpdated. Every change passes
 * through postViewModelUpdate, which tracks the current state, and onDestroy unregisters.
 */
package fi.selbenix.maggio.library.news.newslist;

import androidx.startup.StartupException;

import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public final class ViewModelUpdater implements NewsFeedProviderImpl.NewsFeedUpdateListener {

    /**
     * Held weakly so this updater does not keep the listener alive. Once the listener has been
     * collected, state still advances but no model is delivered.
     */
    private final WeakReference<Listener> listener;
    private final NewsFeedProviderImpl newsFeedProvider;
    private ViewState viewState;

    public interface Listener {
        void onViewModelUpdate(fi.selbenix.maggio.library.news.newslist.ViewModel viewModel);
    }

    public enum ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED;

        private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    @SuppressWarnings("ConstructorLeaksThis")
    public ViewModelUpdater(NewsFeedProviderImpl newsFeedProvider, Listener listener, boolean onlyIfNoContent) {
        Intrinsics.checkNotNullParameter(newsFeedProvider, "newsFeedProvider");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = new WeakReference<>(listener);
        this.viewState = ViewState.VIEW_STATE_INITIAL_LOADING;

        this.newsFeedProvider = newsFeedProvider;
        // Registering before the update request means any result the request reports back through
        // onNewsFeedUpdated finds this object already listening.
        this.newsFeedProvider.addListener(this);
        this.newsFeedProvider.updateOnlyIfNoContent(onlyIfNoContent);

        postInitialViewModel();
    }

    /**
     * A feed the provider already holds is shown at once as content; otherwise the loading model
     * is posted.
     */
    private void postInitialViewModel() {
        NewsFeed feed = newsFeedProvider.getFeed();
        if (feed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, feed);
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null);
        }
    }

    /**
     * Example: content is shown, then a refresh fails and onNewsFeedUpdated receives null.
     * LOADING_FAILED is dropped here and the old content stays. From INITIAL_LOADING or
     * LOADING_FAILED, any new state is accepted.
     */
    private void postViewModelUpdate(ViewState newState, NewsFeed feed) {
        // Once content has been shown, only newer content may replace it
        if (viewState == ViewState.VIEW_STATE_CONTENT_LOADED && newState != ViewState.VIEW_STATE_CONTENT_LOADED) {
            return;
        }
        fi.selbenix.maggio.library.news.newslist.ViewModel viewModel;
        switch (newState) {
            case VIEW_STATE_INITIAL_LOADING:
                viewModel = ViewModel.Companion.newLoadingViewModel();
                break;

            case VIEW_STATE_LOADING_FAILED:
                viewModel = ViewModel.Companion.newLoadingFailedViewModel();
                break;

            case VIEW_STATE_CONTENT_LOADED:
                viewModel = ViewModel.Companion.newLoadedViewModel(feed);
                break;

            default:
                throw new IllegalStateException();
        }
        viewState = newState;
        Listener listener = this.listener.get();
        if (listener != null) {
            listener.onViewModelUpdate(viewModel);
        }
    }

    public void onDestroy() {
        newsFeedProvider.removeListener(this);
    }

    /**
     * A null result counts as a failed load. The url is null-checked but not otherwise used.
     */
    @Override
    public void onNewsFeedUpdated(String url, NewsFeed result) {
        Intrinsics.checkNotNullParameter(url, "url");
        if (result != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, result);
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_LOADING_FAILED, null);
        }
    }

}
