/*
 * Hosts the main library screen. onCreate wires the shared registries and, when a paywall is
 * configured, a local HTTP server with its purchase-flow presenters. For each configuration
 * selection emitted, it also builds a LibraryViewController and a NavigationCoordinator, which
 * later handlers reach through mNavigationCoordinator or the Provider. Opening an edition is a
 * handshake: a selection records mSelectedIssue, downloadOrOpenIssue moves it to mOpeningIssue and
 * asks IssueDownloader, and onIssueReady starts the reader only for that same UUID. Universal
 * links, notification intents, bookmarks and editorial picks all end in the same tab, section or
 * edition helpers. Subscriptions in mDisposeBag, the purchase manager and the server are released
 * in onDestroy.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.lifecycle.LifecycleOwnerKt;
import fi.selbenix.common.ui.tabbar.LibraryVisibilityTracker;
import fi.selbenix.common.ui.tabbar.TabFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.Optional;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.Once;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.R;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinatorKt;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.HelperProvider;
import fi.selbenix.maggio.library.InAppUpdater;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.analytics.IssueAnalyticsInformation;
import fi.selbenix.maggio.library.analytics.IssueEventDecorator;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.editorialpicks.EditorialPick;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.n3k.ConfigSelector;
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterKt;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class LibraryActivity extends OrientationControlActivity
        implements SignInCallbacks, IssueCallbacks, SpringboardCallbacks, IssueDownloader.DownloadCallbacks,
                   UserProfile.AppConfigListener, IUniversalLinkOpener {

    /**
     * Locale-aware string lookup used for the issue-open error toast and the alert's neutral
     * button title, and passed on to InAppUpdater.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    /**
     * Holds work that onResume hands over instead of running it directly; the notification intent
     * check goes through it.
     */
    private Once mTasksAfterCreation = new Once();
    private AutomaticIapRestorer mAutomaticIapRestorer;
    private PurchaseManager mPurchaseManager;
    /**
     * Issue the user just chose. downloadOrOpenIssue acts only when its argument has this entry's
     * GUID and then clears it, so a request for any other issue is ignored.
     */
    private CatalogEntry mSelectedIssue;
    /**
     * Issue whose download was requested and which onIssueReady will open. It is cleared after the
     * reader starts and on each new grid selection.
     */
    private CatalogEntry mOpeningIssue;
    private UserProfile mUserProfile;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * True from starting the reader until the next onResume. It blocks a second reader launch and
     * marks that resume as the return from an issue.
     */
    private boolean mOpening;
    /**
     * Serves the asset-pack paywall pages. It is created only when a paywall exists and the HTML
     * provider is configured; otherwise it stays null and onDestroy skips stopping it.
     */
    private NewsArticleHttpServer mPaywallHttpServer;
    /**
     * Rebuilt on each configuration selection and null until the first one arrives, so every use
     * of it checks for null first.
     */
    private NavigationCoordinator mNavigationCoordinator;
    /**
     * Read in onDestroy: true means onCreate returned before registering this instance with the ad
     * registry, holders and providers.
     */
    private boolean mFinishingToAvoidRestoration;
    private InAppUpdater mInAppUpdater;
    private final NotificationsManager mNotificationsManager;
    private final AssetPackHtmlProvider mNewsPaywallHtmlProvider;
    private final PurchaseManagerProvider mPurchaseManagerProvider;
    @Nullable private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier;
    /**
     * Collects the config-selection and saved-articles subscriptions plus disposers for the
     * purchase-flow presenters; all are released together at the start of onDestroy.
     */
    @NonNull private final CompositeDisposable mDisposeBag;
    @Nullable private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController;
    private final ScreenTracker mScreenTracker;
    /**
     * A single instance per activity, so the same object can be registered in onResume and
     * unregistered in onPause.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver;
    private final LibrarySync mLibrarySync;
    private final IssueCatalog mIssueCatalog;
    /**
     * Built from the tab configurations filtered by tab groups. It stays null when there are none
     * and is handed as is to IntentChecker and UniversalLinkOpener.
     */
    private PushNewsArticleProvider mNewsArticleProvider;

    /**
     * Fetches the shared singletons when the activity object is constructed, before onCreate;
     * besides the fields, only the broadcast receiver is built here.
     */
    public LibraryActivity() {
        mSubscriptionRestoreUiNotifier = null;
        // The notifications manager may come back null; onCreate and onAppConfigUpdated check it
        // before use.
        mNotificationsManager = Provider.INSTANCE.getNotificationsManager().get();
        mNewsPaywallHtmlProvider = AssetPackHtmlProvider.INSTANCE;
        mPurchaseManagerProvider = PurchaseManagerProvider.INSTANCE;
        mDisposeBag = new CompositeDisposable();
        mRemoteDataUpdatingIndicatorController = null;
        mScreenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();

        mLocalBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A failure carrying a message becomes a long toast, built from the generic error
                // string with the message inserted. A failure without the message extra shows
                // nothing.
                if ("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED".equals(action)) {
                    String errormsg = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE");

                    if (errormsg != null) {
                        String localizedMessage = mLocaleContext.getString(
                                R.string.ui_error_generic_issue_open_error,
                                errormsg
                        );
                        Toast.makeText(LibraryActivity.this, localizedMessage, Toast.LENGTH_LONG).show();
                    }
                } else if ("fi.selbenix.maggio.library.intent.action.SYNC_END".equals(action)) {
                    // Missing extras default to type 0 and failure, so an incomplete SYNC_END
                    // never triggers the alert check. SYNC_START, though included in the filter,
                    // matches neither branch and is ignored.
                    int syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0);
                    boolean syncSuccess = intent.getBooleanExtra("fi.selbenix.maggio.library.intent.extra.SYNC_SUCCESS",
                                                                 false);

                    // Only a successful sync whose type extra equals 300 re-checks the issues-json
                    // alert; every other sync end is dropped.
                    if (syncType == 300 && syncSuccess) {
                        showIssuesJsonAlertIfNeeded(mUserProfile);
                    }
                }
            }
        };

        mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();
        mIssueCatalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The restoration helper receives the real savedInstanceState, but super receives null.
        // Fragments and views are therefore never rebuilt from a previous instance's state, and
        // with the empty onSaveInstanceState the screen always starts fresh.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(null);

        hideActionBar();

        if (isFinishing()) {

            // finish() was called during onCreate(), so onDestroy() skips its teardown.
            mFinishingToAvoidRestoration = true;

            return;
        }

        // Both registries receive this activity; onDestroy passes null to the ad registry again
        // unless the early-finish path was taken.
        Provider.INSTANCE.getUniversalLinkOpener().update(this, this);
        AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry().updateContext(this);


        List<TabGroupConfig> tabGroups = null;
        List<TabConfiguration> tabConfigurations;
        // These presenter locals get a value in both branches below, null for anything not
        // configured, so the configuration-selection callback can capture them as they are.
        WelcomeViewPresenter welcomeViewPresenter;
        PurchaseFlowViewPresenter paywallPresenter;
        PurchaseFlowViewPresenter registerPresenter;
        PurchaseFlowViewPresenter paywallNoEditionCountPresenter;
        PurchaseFlowViewPresenter paywallCountOneEditionDownloadPresenter;
        PurchaseFlowViewPresenterFactory purchasePresenterFactory;

        // mUserProfile must exist before configureUI and every later step, all of which read its
        // app config or colors.
        mUserProfile = UserProfile.newInstance(this);
        mUserProfile.addAppConfigListener(this);

        AppConfig appConfig = mUserProfile.getAppConfig();

        // Kept so onResume can register the receiver and onPause can unregister it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setContentView(fi.selbenix.maggio.library.standalone.R.layout.m_activity_library);
        SwipeRefreshLayout loadingOverlay =
                findViewById(fi.selbenix.maggio.library.standalone.R.id.m_remote_data_loading_indicator);
        // Wraps the layout's SwipeRefreshLayout, which is used here as an indicator for remote
        // data updates.
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(loadingOverlay, this);

        configureUI();

        ViewGroup libraryFragmentContainer =
                findViewById(fi.selbenix.maggio.library.standalone.R.id.m_library_fragment_container);
        // The same FragmentPresenter goes to the CMP holder now, and to the Provider and the
        // NavigationCoordinator once a configuration selection arrives.
        FragmentPresenter fragmentPresenter =
                new FragmentPresenter(fi.selbenix.maggio.library.standalone.R.id.m_library_fragment_container,
                                      libraryFragmentContainer,
                                      getSupportFragmentManager());
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(fragmentPresenter);

        NewsPaywall paywall = Provider.INSTANCE.getPaywall().getValue();

        // The updater exists only when the app config has an in-app update section; onResume asks
        // it to check for updates and onDestroy releases it.
        if (appConfig != null && appConfig.inAppUpdateConfig != null) {
            mInAppUpdater = new InAppUpdater(this, appConfig.inAppUpdateConfig, libraryFragmentContainer,
                                             mLocaleContext);
        }

        // The restorer and notifier are created before the paywall check, so they exist even
        // without a paywall, but a restore is only started inside the paywall branch.
        mAutomaticIapRestorer = new AutomaticIapRestorer();
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(mAutomaticIapRestorer);

        // The paywall branch needs both a paywall from the Provider and configured HTML. Otherwise
        // the else branch configures the IAP restorer holder as disabled and every presenter stays
        // null.
        if (paywall != null && mNewsPaywallHtmlProvider.isConfigured()) {
            // Both suppliers are evaluated on each call rather than now, so an asset pack or feed
            // factory that appears later is picked up; until then they yield null.
            mPaywallHttpServer = new NewsArticleHttpServer(new Function0<String>() {
                @Override
                @Nullable
                public String invoke() {
                    String rootPath = null;

                    if (AssetPackHolder.INSTANCE.getAssetPack() != null) {
                        rootPath = AssetPackHolder.INSTANCE.getAssetPack().getAssetsDir();
                    }

                    return rootPath;
                }
            }, new Function0<File>() {
                @Nullable
                @Override
                public File invoke() {
                    File mraidCacheFile = null;
                    NewsFeedProviderFactory factory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();

                    if (factory != null) {
                        mraidCacheFile = (File) factory.getMraidFileProvider().invoke();
                    }

                    return mraidCacheFile;
                }
            }, Executors.newSingleThreadScheduledExecutor(), ExecutorPool.INSTANCE.getCpuExecutor(), 0);
            // The server is started before any presenter below reads getListeningPort.
            mPaywallHttpServer.start();

            PaywallIapContext iapContext =
                    new PaywallIapContext(new Function0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                            // Autopresent only while no automatic purchase restore is running.
                            return (mAutomaticIapRestorer == null ||
                                    !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically());
                        }
                    },
                    new Function2<InAppPurchaseDescriptions, Boolean, Unit>() {
                        // Results of an automatic restore go to the notifier, which decides
                        // whether the user hears about them; the callback always returns null as
                        // its Unit.
                        @Override
                        public Unit invoke(InAppPurchaseDescriptions descriptions,
                                           Boolean activeSubscriptionFound) {

                            if (mSubscriptionRestoreUiNotifier != null) {
                                mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(descriptions,
                                                                                  activeSubscriptionFound);
                            }
                            return null;
                        }
                    });

            // The provider may yield null. The automatic restore only starts with a non-null
            // manager, yet the IAP restorer holder is configured as enabled either way, with a
            // supplier returning this activity.
            mPurchaseManager = mPurchaseManagerProvider.productDetailManager(this, iapContext);
            if (mAutomaticIapRestorer != null && mPurchaseManager != null) {
                mAutomaticIapRestorer.restorePaywallPurchases(mPurchaseManager);
            }
            IapRestorerHolder.INSTANCE.configure(true, mPurchaseManager, new Function0<Activity>() {
                @Override
                public Activity invoke() {
                    return LibraryActivity.this;
                }
            });

            // The welcome page presenter exists only when the app config lists show-on-launch
            // configurations.
            if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
                welcomeViewPresenter =
                        new WelcomeViewPresenter(mPaywallHttpServer, mNewsPaywallHtmlProvider,
                                                           libraryFragmentContainer,
                                                           WelcomeViewPresenter.Companion.preferences(this),
                                                           AndroidVersionUtils.legacyPreferences(this),
                                                           mPurchaseManager, iapContext, paywall, mUserProfile);
            } else {
                welcomeViewPresenter = null;
            }

            final WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;
            // A one-shot callback: on the first restored active subscription it notifies the
            // welcome presenter, if there is one, then removes itself, so later restores notify
            // nobody.
            iapContext.setRestoredActiveSubscriptionCallback(new Function0<Unit>() {

                @Override
                public Unit invoke() {

                    if (finalWelcomeViewPresenter != null) {
                        finalWelcomeViewPresenter.notifyOnRestoredPurchases();
                    }

                    iapContext.setRestoredActiveSubscriptionCallback(null);
                    return null;
                }
            });

            // The four presenters differ in page and access source. The sign-in and register pages
            // use the legacy access information and an empty flow type. Both paywall pages use a
            // fixed UNKNOWN access value, and only the last carries the purchase flow context
            // value. Each gets its own PurchaseFlowInteractor over the shared purchase manager and
            // IAP context.
            paywallPresenter = new PurchaseFlowViewPresenter(
                    mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider,
                    AssetPackHtmlFile.SignInScreen.INSTANCE,
                    libraryFragmentContainer,
                    paywall,
                    iapContext,
                    PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                    ""
            );

            paywallPresenter.setListener(new PurchaseFlowInteractor(
                    paywallPresenter, mPurchaseManager, iapContext,
                    null
            ));

            registerPresenter = new PurchaseFlowViewPresenter(
                    mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider,
                    AssetPackHtmlFile.Register.INSTANCE,
                    libraryFragmentContainer,
                    paywall,
                    iapContext,
                    PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                    ""
            );

            registerPresenter.setListener(new PurchaseFlowInteractor(
                    registerPresenter, mPurchaseManager, iapContext,
                    null
            ));

            // The paywall without an edition count exists only when an editions issue metadata URL
            // is configured; otherwise NavigationCoordinator receives null for it.
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null) {
                paywallNoEditionCountPresenter = new PurchaseFlowViewPresenter(
                        mPaywallHttpServer.getListeningPort(),
                        mNewsPaywallHtmlProvider,
                        AssetPackHtmlFile.PaywallScreen.INSTANCE,
                        libraryFragmentContainer,
                        paywall,
                        iapContext,
                        Single.just(IssueAccess.UNKNOWN.getStringValue()),
                        ""
                );

                paywallNoEditionCountPresenter.setListener(new PurchaseFlowInteractor(
                        paywallNoEditionCountPresenter, mPurchaseManager, iapContext,
                        null
                ));
            } else {
                paywallNoEditionCountPresenter = null;
            }

            paywallCountOneEditionDownloadPresenter = new PurchaseFlowViewPresenter(
                    mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider,
                    AssetPackHtmlFile.PaywallScreen.INSTANCE,
                    libraryFragmentContainer,
                    paywall,
                    iapContext,
                    Single.just(IssueAccess.UNKNOWN.getStringValue()),
                    PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PURCHASE.getValue()
            );

            paywallCountOneEditionDownloadPresenter.setListener(new PurchaseFlowInteractor(
                    paywallCountOneEditionDownloadPresenter, mPurchaseManager, iapContext,
                    null
            ));
            // The purchase flow pages go with this screen, and a request waiting on one of them (an
            // edition's token) goes on with the access there is.
            for (PurchaseFlowViewPresenter presenter : new PurchaseFlowViewPresenter[]{paywallPresenter, registerPresenter, paywallNoEditionCountPresenter, paywallCountOneEditionDownloadPresenter}) {
                if (presenter != null) mDisposeBag.add(Disposables.fromAction(() -> presenter.dispose(true)));
            }

            // Makes further purchase-flow pages with the same port, container, paywall, IAP
            // context and UNKNOWN access value; it is published through the Provider under this
            // activity.
            purchasePresenterFactory = new PurchaseFlowViewPresenterFactory(
                    mPaywallHttpServer.getListeningPort(),
                    AssetPackHtmlProvider.INSTANCE,
                    libraryFragmentContainer,
                    paywall,
                    iapContext,
                    Single.just(IssueAccess.UNKNOWN.getStringValue()),
                    mPurchaseManager
            );

            Provider.INSTANCE.getPurchaseFlowViewPresenterFactory().update(
                    LibraryActivity.this,
                    purchasePresenterFactory
            );
        } else {
            IapRestorerHolder.INSTANCE.configure(false, null, new Function0<Activity>() {
                @Override
                public Activity invoke() {
                    return LibraryActivity.this;
                }
            });
            welcomeViewPresenter = null;
            paywallPresenter = null;
            registerPresenter = null;
            paywallNoEditionCountPresenter = null;
            paywallCountOneEditionDownloadPresenter = null;
            purchasePresenterFactory = null;
        }

        // A configured review prompt manager gets a chance to prompt each time the library is
        // created.
        ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
        if (reviewPromptManager != null) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
        }

        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(mNavigationCoordinator);

        // tabGroups stays null without config, while tabConfigurations falls back to an empty
        // list; LibraryViewController receives both exactly like this.
        if (appConfig != null && appConfig.tabGroups != null) {
            tabGroups = Arrays.asList(appConfig.tabGroups);
        }

        if (appConfig != null && appConfig.tabConfigurations != null) {
            tabConfigurations = Arrays.asList(appConfig.tabConfigurations);
        } else {
            tabConfigurations = new ArrayList<>();
        }

        // Filtered configurations come from UserProfile; a null result leaves mNewsArticleProvider
        // null rather than empty.
        TabConfiguration[] filteredTabConfigurations = mUserProfile.getTabConfigurationsFilteredWithTabGroups();

        if (filteredTabConfigurations != null) {
            this.mNewsArticleProvider = new PushNewsArticleProvider(filteredTabConfigurations);
        }

        // The article and section openers are registered only when there is a news config; without
        // them, openSectionUrl finds no factory and does nothing.
        if (appConfig != null && appConfig.newsConfig != null) {
            NewsArticleOpenerController articleOpenerController = new NewsArticleOpenerController(this, mUserProfile);
            Provider.INSTANCE.getNewsArticleOpenerFactory().update(
                    LibraryActivity.this,
                    articleOpenerController
            );

            NewsSectionOpenerController sectionOpenerController = new NewsSectionOpenerController(appConfig.newsConfig.getSectionBaseUrl());
            Provider.INSTANCE.getNewsSectionOpenerFactory().update(
                    LibraryActivity.this,
                    sectionOpenerController
            );
        }

        // Built once before the subscription, so every configuration selection reuses the same
        // privacy policy presenter.
        final PrivacyPolicyPresenterInterface privacyPolicyPresenter =
                PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(fragmentPresenter, appConfig);

        final List<TabGroupConfig> finalTabGroups = tabGroups;

        // Each emitted selection rebuilds the view controller and the navigation coordinator from
        // scratch, re-registers them and shows the privacy-policy and welcome views if needed.
        // Errors are only logged, and the subscription lives in mDisposeBag until onDestroy.
        final Disposable configSelectorSpecDisposable = ConfigSelectorHolder.INSTANCE.getSpecObservable().subscribe(
                new Consumer<ConfigSelector.Selection>() {
                    @Override
                    public void accept(final ConfigSelector.Selection configSpec) {
                        FragmentManager manager = getSupportFragmentManager();

                        // Use defaults if necessary
                        BottomNavigationView bottomNavView =
                                findViewById(fi.selbenix.maggio.library.standalone.R.id.m_bottom_navigation_bar);
                        BottomTabBarConfiguration config = null;

                        if (appConfig != null) {
                            config = appConfig.bottomTabBarConfiguration;
                        }

                        // Missing bottom bar settings, whether from no app config or no section in
                        // it, fall back to the default configuration.
                        if (config == null) {
                            config = BottomTabBarConfiguration.Companion.defaultConfig();
                        }

                        // The issue grid appears only when the app config reports that it contains
                        // issues; without an app config it stays hidden.
                        boolean showIssuesGrid = false;

                        if (appConfig != null) {
                            showIssuesGrid = appConfig.containsIssues();
                        }

                        LibraryViewController libraryViewController = new LibraryViewController(LibraryActivity.this,
                                                                                                manager,
                                                                                                bottomNavView,
                                                                                                config,
                                                                                                tabConfigurations,
                                                                                                finalTabGroups,
                                                                                                showIssuesGrid);

                        Provider.INSTANCE.getLibraryViewController().update(LibraryActivity.this,
                                                                           libraryViewController);

                        // Assigned to the field before showInitialViewsFromNavigation, which reads
                        // the field. The saved-articles and link callbacks also pick up the newest
                        // coordinator through it.
                        mNavigationCoordinator = new NavigationCoordinator(privacyPolicyPresenter,
                                                                           welcomeViewPresenter,
                                                                           paywallPresenter,
                                                                           registerPresenter,
                                                                           paywallNoEditionCountPresenter,
                                                                           paywallCountOneEditionDownloadPresenter,
                                                                           purchasePresenterFactory,
                                                                           fragmentPresenter,
                                                                           mUserProfile,
                                                                           LibraryActivity.this);

                        Provider.INSTANCE.getNavigationCoordinator().update(LibraryActivity.this,
                                                                           mNavigationCoordinator);
                        showInitialViewsFromNavigation();

                        Provider.INSTANCE.getFragmentPresenter().update(LibraryActivity.this,
                                                                       fragmentPresenter);

                        // When an editions standalone exists, its token provider is configured
                        // with this activity's lifecycle scope and the coordinator just built.
                        Provider.INSTANCE.getEditionsStandalone().get(new Function1<Optional<EditionsStandalone>, Unit>() {
                            @Override
                            public Unit invoke(@NonNull Optional<EditionsStandalone> optional) {
                                EditionsStandalone editionsStandalone = optional.getValue();
                                if (editionsStandalone != null) {
                                    editionsStandalone.getTokenProvider().configure(
                                            LifecycleOwnerKt.getLifecycleScope(LibraryActivity.this),
                                            mNavigationCoordinator
                                    );
                                }
                                return null;
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.error(throwable);
                    }
                });
        mDisposeBag.add(configSelectorSpecDisposable);

        // Login-required events from the saved articles service open the modal sign-in with empty
        // parameters; events arriving before the first coordinator exists are dropped.
        Provider.INSTANCE.getSavedArticlesService().get(new Function1<Optional<SavedArticlesService>, Unit>() {
            @Override
            public Unit invoke(@NonNull Optional<SavedArticlesService> optional) {
                SavedArticlesService savedArticlesService = optional.getValue();

                if (savedArticlesService != null) {
                    Disposable savedArticlesServiceDisposable = savedArticlesService.getLoginRequired().subscribe(
                            new Consumer<Unit>() {
                                @Override
                                public void accept(Unit unit) {
                                    if (mNavigationCoordinator != null) {
                                        mNavigationCoordinator.showModalSignInView(new HashMap<>());
                                    }
                                }
                            }
                    );
                    mDisposeBag.add(savedArticlesServiceDisposable);
                }
                return null;
            }
        });

        // Activity result launchers must be registered before the activity is started, so
        // registration sits in onCreate, and the launcher is then used at once to ask for
        // notification permission if needed.
        if (mNotificationsManager != null) {
            ActivityResultLauncher<String> launcher = mNotificationsManager.setupNotificationPermissionRequest(this);
            mNotificationsManager.requestNotificationPermissionIfNeeded(this, launcher);
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved, so this activity is never restored.
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Disposing the bag first stops the configuration and saved-articles subscriptions and
        // disposes the presenters before the purchase manager and server they use are torn down.
        mDisposeBag.dispose();

        if (mPurchaseManager != null) {
            mPurchaseManager.dispose();
        }

        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
        }

        if (mInAppUpdater != null) {
            mInAppUpdater.onDestroy();
            mInAppUpdater = null;
        }

        // Everything cleared in this block was registered after onCreate's early return, so it is
        // cleared only when this instance did that registration.
        if (!mFinishingToAvoidRestoration) {
            AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry().updateContext(null);

            PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(null);

            // The view controller, fragment presenter and book library controller are fetched from
            // shared holders; each may be null, and each that exists is told its views are going
            // away.
            LibraryViewController libraryViewController = Provider.INSTANCE.getLibraryViewController().getValue();
            if (libraryViewController != null) {
                libraryViewController.onDestroyView();
            }

            FragmentPresenter fragmentPresenter = Provider.INSTANCE.getFragmentPresenter().getValue();
            if (fragmentPresenter != null) {
                fragmentPresenter.invalidate();
            }

            BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
            if (bookLibraryController != null) {
                bookLibraryController.onDestroyView(this);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If mOpening is still true, this resume follows the reader started by onIssueReady, so
        // the screen is tracked as closing an issue before the flag is reset below.
        if (mOpening) {
            mScreenTracker.currentScreenChanged("ClosingIssue");
        }

        // A finishing activity returns before marking the library visible, registering the
        // receiver, syncing or showing anything.
        if (isFinishing()) {
            return;
        }

        LibraryVisibilityTracker.INSTANCE.setLibraryVisible(true);
        // The main-activity-shown flag is set on the first resume; later resumes find it already
        // set and leave it.
        if (!HelperProvider.INSTANCE.getMainActivityShown().isSet()) {
            HelperProvider.INSTANCE.getMainActivityShown().set(true);
        }

        mOpening = false;

        // The receiver only listens between onResume and onPause. Broadcasts sent while another
        // screen is in front are missed, and both alert checks below also run on every resume.
        IntentFilter filter = new IntentFilter("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED");
        filter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_START");
        filter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_END");
        mBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);

        mTasksAfterCreation.run(new Runnable() {
            @Override
            public void run() {
                checkForNotificationIntent(mUserProfile.getAppConfig());
            }
        });

        // Every resume requests an issue sync; a successful type 300 sync then reaches the
        // receiver above, which re-checks the issues-json alert.
        syncIssues();

        showAppConfigAlertIfNeeded(mUserProfile);
        showIssuesJsonAlertIfNeeded(mUserProfile);

        // Repeats the privacy-policy-then-welcome check from the configuration selection; it does
        // nothing while no coordinator exists yet.
        showInitialViewsFromNavigation();

        if (mInAppUpdater != null) {
            mInAppUpdater.checkForUpdates();
        }
    }

    @Override
    public void onPause() {
        // Unregistering undoes onResume's registration, so no error toast or alert comes from
        // broadcasts while the library is paused.
        mBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        LibraryVisibilityTracker.INSTANCE.setLibraryVisible(false);

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity result is tracked as a return to the front section before the
        // superclass dispatches it.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onIssueSelected(final CatalogEntry issue, View view, int position) {
        // Logs the tap with the issue's analytics information, putting the grid position into the
        // "Tab" attribute.
        LibraryAnalytics.INSTANCE.write(
                IssueEventDecorator.decorate(Event.create("Tapped Issue in grid").withAttribute(
                        "Tab", position
                ), new IssueAnalyticsInformation(issue)));

        // Selecting marks this issue so the GUID check in downloadOrOpenIssue passes for it.
        // Clearing mOpeningIssue stops an earlier requested issue from opening when it becomes
        // ready.
        mSelectedIssue = issue;
        mOpeningIssue = null;

        downloadOrOpenIssue(issue);
    }

    /**
     * Sets the status bar color and the window background from the UI colour configuration,
     * resolved for the current theme; it runs in onCreate and again on each app config update.
     */
    private void configureUI() {
        ColorConfiguration colorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        Window window = getWindow();
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile);
        window.setBackgroundDrawable(new ColorDrawable(
                colorConfiguration.getLibraryBackgroundColor().colorForCurrentTheme(this)
                                     ));
    }

    /**
     * An updated app config reapplies colors, re-checks the app config alert and refreshes the
     * notification registration; tabs and presenters built in onCreate are not rebuilt here.
     */
    @Override
    public void onAppConfigUpdated() {
        configureUI();
        showAppConfigAlertIfNeeded(mUserProfile);

        if (mNotificationsManager != null) {
            mNotificationsManager.updateRegistration();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the books library, then to the tab fragments, and falls to the
        // default behaviour only when neither consumes it.
        BookLibraryController controller = BooksGateway.bookLibraryController();

        if (controller != null && controller.handleBackPressed()) {
            Log.debug("Books intercepted back button press");
            return;
        }
        if (TabFragment.Companion.handleBackPressed(getSupportFragmentManager())) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Copies the field into a local for the null check, then chains the views: the privacy policy
     * comes first, and only in its completion the welcome view, whose own completion does nothing.
     */
    private void showInitialViewsFromNavigation() {
        final NavigationCoordinator navigationCoordinator = mNavigationCoordinator;

        if (navigationCoordinator != null) {
            navigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    mNavigationCoordinator.showModalWelcomeViewIfNeeded(new Function0<Unit>() {
                        @Nullable
                        @Override
                        public Unit invoke() {
                            return null;
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Checks if there's an alert configuration, whose identifier is different than what has last been used
     * in the app.
     *
     * @param userProfile for currently used identifier
     */
    private void showAppConfigAlertIfNeeded(UserProfile userProfile) {
        // Without an app config nothing changes, not even the stored identifier.
        AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig == null) {
            return;
        }

        AlertConfiguration alertConfiguration = appConfig.alertConfiguration;
        String lastAlertIdentifier = userProfile.getLastAlertIdentifier();

        // A configured alert that lacks a title or identifier is skipped entirely, and the stored
        // identifier is kept.
        if (alertConfiguration != null && (alertConfiguration.title == null || alertConfiguration.identifier == null)) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }

        // An alert shows when its nag type is 0, when nothing is stored, or when its identifier
        // differs. Example: with "a" stored, alert "a" with nag type 1 is skipped, but with nag
        // type 0 it shows on every call; alert "b" shows and replaces "a".
        if (alertConfiguration != null &&
                (alertConfiguration.getNagType() == 0 || lastAlertIdentifier == null ||
                        !alertConfiguration.identifier.equals(lastAlertIdentifier))) {
            boolean shown = showAlert(alertConfiguration);
            if (shown) {
                // The identifier is stored only after the dialog actually appeared, so a failed
                // show is tried again on the next check.
                userProfile.setLastAlertIdentifier(alertConfiguration.identifier);
            }
        } else if (alertConfiguration == null) {
            // No user visible alert, so forget the last shown alert identifier
            userProfile.removeLastAlertIdentifier();
        }
    }

    /*
    Ask LibrarySync to update issues. A successful sync results in a call to
     `showIssuesJsonAlertIfNeeded()`.
     */
    private void syncIssues() {
        // With no sync available from the holder, resumes trigger no sync and the issues-json
        // alert only updates through the resume check.
        if (mLibrarySync != null) {
            mLibrarySync.syncIssues();
        }
    }

    /**
     * Checks if there's an alert configuration, whose identifier is different than what has last been used
     * in the app.
     *
     * @param userProfile for currently used identifier
     */
    private void showIssuesJsonAlertIfNeeded(UserProfile userProfile) {
        // Follows the same rules as the app-config alert, but reads the alert from the issues-json
        // store and keeps its own stored identifier, so neither alert suppresses the other.
        AlertConfiguration alertConfiguration = userProfile.issuesJsonAlertConfigurationStore.getAlertConfiguration();
        String lastAlertIdentifier = userProfile.getLastIssuesJsonAlertIdentifier();

        if (alertConfiguration != null &&
                (alertConfiguration.title == null || alertConfiguration.identifier == null)) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }

        if (alertConfiguration != null &&
                (alertConfiguration.getNagType() == 0 ||
                        lastAlertIdentifier == null || !alertConfiguration.identifier.equals(lastAlertIdentifier))) {
            boolean shown = showAlert(alertConfiguration);
            if (shown) {
                userProfile.setLastIssuesJsonAlertIdentifier(alertConfiguration.identifier);
            }

        } else if (alertConfiguration == null) {
            // No user visible alert, so forget the last shown alert identifier
            userProfile.removeLastIssuesJsonAlertIdentifier();
        }
    }

    @Override
    public void onIssueReady(UUID uuid, Intent intent) {
        if (intent == null) {
            Log.error("Null intent opening an issue.");
            return;
        }

        // Opens the reader only for the issue requested by downloadOrOpenIssue, with no reader
        // launch in progress and the activity not finishing; readiness for anything else is only
        // logged.
        if (mOpeningIssue != null && mOpeningIssue.getUuid().equals(uuid) && !mOpening && !isFinishing()) {
            Log.debug("opening reading activity");
            LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                    Event.create("Opened issue"), new IssueAnalyticsInformation(mOpeningIssue)));

            // Set before startActivity, so a second ready callback cannot launch another reader
            // until onResume clears the flag.
            mOpening = true;

            // The reader intent receives the product tag and, when a user profile exists, the
            // spread selection frame color.
            intent.putExtra("ProductTag", mOpeningIssue.getProductTag());

            if (mUserProfile != null) {
                intent.putExtra("MaggioSpreadSelectionColor",
                                mUserProfile.getUIConfiguration()
                                            .getColorsConfiguration()
                                            .getSpreadSelectionFrameColor());
            }

            // Breadcrumbs record the edition and the zoom factor so they accompany any later error
            // report.
            RichieErrorReporting.INSTANCE.addBreadcrumb(
                    "Opening edition, id: " + uuid + ", title: " + mOpeningIssue.getProductTag() +
                            " / " + mOpeningIssue.getName());
            RichieErrorReporting.INSTANCE.addBreadcrumb("Zoom factor: " + mUserProfile.getZoomFactor());

            startActivity(intent);
            mScreenTracker.currentScreenChanged("OpenIssue");
            // Clearing the opening issue after the launch means a repeated ready callback no
            // longer matches; the review prompt tracker then counts the opening.
            mOpeningIssue = null;
            ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
            if (reviewPromptManager != null) {
                reviewPromptManager.getTracker().onUserOpenIssue();
            }
        } else {
            Log.debug("uri does not match expected, uri: " + uuid + ", mOeningIssue: " + mOpeningIssue +
                              ", or already opening: " + mOpening + ", or isFinishing(): " + isFinishing());
        }
    }

    @Override
    public void onIssueDownloadFailedWithNoEntitlements(UUID issueUUID) {
        // Without a coordinator the failure is ignored. The paywall gets the issue only when it is
        // the one being opened; otherwise it is shown with no issue.
        if (mNavigationCoordinator != null) {
            CatalogEntry issueToShow = null;
            if (mOpeningIssue != null && mOpeningIssue.getUuid().equals(issueUUID)) {
                issueToShow = mOpeningIssue;
            }
            mNavigationCoordinator.showPaywallViewIfNeeded(issueToShow, new HashMap<String, String>());
        }
    }

    @Override
    public void onDownloadProcessFinished(UUID uuid, boolean success, @Nullable Throwable error) {
    }

    @Override
    public void onSpringboardIssueSelected(String mediaType) {
        goToTab(mediaType);
    }

    /**
     * Subscribes to the controller Single; once a controller arrives, it shows the tab and
     * disposes the temporary container holding its own subscription. If the Single emits during
     * subscribe, the container is disposed before add, and CompositeDisposable disposes anything
     * added afterwards at once, so both orders end the subscription.
     */
    public static void goToTab(String mediaType) {
        final CompositeDisposable possibleTemporaryObservable = new CompositeDisposable();

        final Disposable disposable = Provider.INSTANCE.getLibraryViewController().getSingle().subscribe(
                new Consumer<LibraryViewController>() {
                    @Override
                    public void accept(@NonNull LibraryViewController controller) throws Exception {
                        controller.showTab(mediaType);
                        possibleTemporaryObservable.dispose();
                    }
                });

        possibleTemporaryObservable.add(disposable);
    }

    /**
     * Bookmarks and editorial picks share the GUID-based path, which moves to the edition, stores
     * the page and then downloads or opens it.
     */
    @Override
    public void onBookmarkSelected(String maggioGuid, int pageNumber) {
        showAndOpenIssue(maggioGuid, pageNumber);
    }

    @Override
    public void onSpringboardEditorialPickSelected(EditorialPick editorialPick) {
        showAndOpenIssue(editorialPick.getMaggioGuid(), editorialPick.getPageNumber());
    }

    /**
     * Sign-in requests from the issue grid go to showLogin with the issue the user wanted to
     * download.
     */
    @Override
    public void onSignIn(CatalogEntry issueHopingToDownload) {
        showLogin(issueHopingToDownload);
    }

    /**
     * Builds a dialog with a padded custom title; with buttons, each title becomes a list item.
     * Example: two buttons give items [t0, t1], and tapping index 1 opens buttons[1].actionUrl if
     * it is set. Returns false when creating or showing throws, so the callers do not store the
     * identifier.
     */
    public boolean showAlert(AlertConfiguration alertConfiguration) {
        boolean shown;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setText(alertConfiguration.title);
        int padding = getResources()
                .getDimensionPixelSize(fi.selbenix.maggio.library.standalone.R.dimen.m_activity_horizontal_margin);
        title.setPadding(padding, padding, padding, padding);
        // COMPLEX_UNIT_PX because getDimensionPixelSize has already converted the dimension to
        // pixels; another unit would scale it a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                          getResources().getDimensionPixelSize(
                                  fi.selbenix.maggio.library.standalone.R.dimen.m_alert_font_size));
        builder.setCustomTitle(title);

        int choicesCount = (alertConfiguration.buttons != null ? alertConfiguration.buttons.length : 0);
        if (choicesCount > 0) {
            String[] titles = new String[choicesCount];
            for (int i = 0; i < choicesCount; i++) {
                titles[i] = alertConfiguration.buttons[i].title;
            }

            final AlertConfiguration.Button[] buttons = alertConfiguration.buttons;
            builder.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String actionUrl = buttons[which].actionUrl;
                    if (actionUrl != null) {
                        CommonIntentLauncher.openUrl(actionUrl, LibraryActivity.this);
                    }
                }
            });
        } else {
            // With no buttons configured, a single neutral button with a localized title and no
            // listener only dismisses the dialog.
            builder.setNeutralButton(mLocaleContext.getString(
                    fi.selbenix.maggio.library.standalone.R.string.ui_neutral_button_title), null);
        }

        // Any exception from create or show is logged and reported as not shown instead of
        // escaping to onResume.
        try {
            AlertDialog dialog = builder.create();
            dialog.show();
            shown = true;
        } catch (Exception ex) {
            Log.error(ex);
            shown = false;
        }

        return shown;
    }

    /**
     * Builds a remote article presenter only when the news config has remote articles settings,
     * then lets IntentChecker examine the launching intent. A page opens the edition like a
     * bookmark, an edition is shown in its tab, a media type switches tabs, and a section URL
     * opens with the universal-link source.
     */
    private void checkForNotificationIntent(@Nullable AppConfig appConfig) {
        @Nullable NewsRemoteArticlePresenter presenter = null;

        if (appConfig != null && appConfig.newsConfig != null && appConfig.newsConfig.getRemoteArticlesConfig() != null) {
            presenter = new NewsRemoteArticlePresenter(appConfig.newsConfig.getRemoteArticlesConfig());
        }

        new IntentChecker(
                this,
                this.mNewsArticleProvider,
                this.mUserProfile,
                mNotificationsManager,
                appConfig,
                new Function2<CatalogEntry, Integer, Unit>() {
                    @Override
                    public Unit invoke(CatalogEntry catalogEntry, Integer pageNumber) {
                        onBookmarkSelected(catalogEntry.getGuid(), pageNumber);
                        return null;
                    }
                },
                new Function1<CatalogEntry, Unit>() {
                    @Override
                    public Unit invoke(CatalogEntry catalogEntry) {
                        LibraryActivity.showIssue(catalogEntry);
                        return null;
                    }
                },
                new Function1<String, Unit>() {
                    @Override
                    public Unit invoke(String mediaType) {
                        goToTab(mediaType);
                        return null;
                    }
                },
                new Function1<UniversalLinkParserResult.SectionFrontUrl, Unit>() {

                    @Override
                    public Unit invoke(UniversalLinkParserResult.SectionFrontUrl url) {
                        openSectionUrl(url, NavigationSource.UniversalLink.INSTANCE);
                        return null;
                    }
                },
                presenter
        ).checkIntent(this.getIntent());
    }

    /**
     * A null URL, a missing opener factory or a null opener all end quietly without opening
     * anything.
     */
    private static void openSectionUrl(@Nullable UniversalLinkParserResult.SectionFrontUrl url,
                                       NavigationSource source) {
        if (url == null) {
            return;
        }

        NewsSectionOpenerFactory sectionOpenerFactory = Provider.INSTANCE.getNewsSectionOpenerFactory().getValue();
        if (sectionOpenerFactory != null) {
            NewsSectionOpener sectionOpener = sectionOpenerFactory.newSectionOpener();
            if (sectionOpener != null) {
                sectionOpener.openSection(url, source);
            }
        }
    }

    /**
     * Like goToTab, this waits for the controller and shows the product by name and UUID. Its
     * completion does nothing, so the edition is displayed but not downloaded or opened.
     */
    private static void showIssue(CatalogEntry catalogEntry) {
        final CompositeDisposable possibleTemporaryObservable = new CompositeDisposable();

        final Disposable disposable = Provider.INSTANCE.getLibraryViewController().getSingle().subscribe(
                new Consumer<LibraryViewController>() {
                    @Override
                    public void accept(@NonNull LibraryViewController controller) throws Exception {
                        controller.showProduct(catalogEntry.getProductName(), catalogEntry.getUuid(), new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                return null;
                            }
                        });
                        possibleTemporaryObservable.dispose();
                    }
                });

        possibleTemporaryObservable.add(disposable);
    }

    private void downloadOrOpenIssue(CatalogEntry issue) {
        if (issue == null) {
            return;
        }

        // Only the most recently selected issue proceeds. It moves from selected to opening, so
        // another call for it returns here until it is selected again.
        if (mSelectedIssue == null || !issue.getGuid().equals(mSelectedIssue.getGuid())) {
            Log.verbose("downloadOrOpenIssue request for " + issue.getGuid() +
                                ", but another already selected: " + mSelectedIssue);
            return;
        }

        Log.verbose("requesting download for issue: " + issue.getGuid());

        mOpeningIssue = issue;
        mSelectedIssue = null;

        IssueDownloader downloader = IssueDownloader.INSTANCE;
        // Works as a toggle: an issue not downloading gets a download with this activity as
        // callbacks, and one already downloading is cancelled. Missing download values are
        // replaced by empty ContentValues.
        if (!downloader.isIssueDownloading(issue.getUuid())) {
            IssueCatalogHolder.INSTANCE.getIssueCatalog();

            ContentValues values = IssueDownloadCoordinatorKt.downloadValuesFromUUID(issue.getUuid());

            if (values == null) {
                values = new ContentValues();
            }

            downloader.download(issue.getUuid(), values, this);

            LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                    Event.create("Download button touched"), new IssueAnalyticsInformation(issue)));
        } else {
            downloader.cancelDownload(issue.getUuid(), false);

            LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                    Event.create("Stopped download"), new IssueAnalyticsInformation(issue)));
        }
    }

    /**
     * The modal sign-in opens only when the login view config is a paywall sign-in and a
     * coordinator exists; every other case sends an error report instead of showing anything.
     */
    private void showLogin(CatalogEntry issueHopingToDownload) {
        AppConfig config = mUserProfile.getAppConfig();
        boolean shown = false;

        if (config != null) {
            LoginViewConfiguration authenticationViewConfiguration = config.loginViewConfiguration;
            if (authenticationViewConfiguration != null &&
                    authenticationViewConfiguration.isPaywallSignInConfiguration() &&
                    mNavigationCoordinator != null) {
                mNavigationCoordinator.showModalSignInView(issueHopingToDownload, new HashMap<String, String>());
                shown = true;
            }
        }

        if (!shown) {
            RichieErrorReporting.INSTANCE.sendErrorReport(
                    "User attempted login via edition " + "download but paywall was not available");
        }
    }

    /**
     * A new parser is built from the config's script on each call, and any result other than None
     * counts as a universal link. A missing app config, news config or parser script means false.
     */
    @Override
    public boolean isUniversalLink(String url) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            return false;
        }

        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            return false;
        }

        String parserJs = newsConfig.getUniversalLinkParserJs();
        if (parserJs == null) {
            return false;
        }

        UniversalLinkParser parser = new UniversalLinkParser(parserJs);
        boolean isLink = parser.parse(url) != UniversalLinkParserResult.None.INSTANCE;
        return isLink;
    }

    @Override
    public SelectionItemAction tryToOpenUniversalLink(
            final String url,
            final NavigationSource source,
            final NewsArticleIdentification articleIdentification,
            final Function1<Boolean, Unit> completion
    ) {
        // Each early exit calls completion with false before returning NOT_HANDLED, so the caller
        // is told on these paths too.
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            completion.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            completion.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        String parserJs = newsConfig.getUniversalLinkParserJs();
        if (parserJs == null) {
            completion.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        @Nullable NewsRemoteArticlePresenter presenter = null;

        if (newsConfig.getRemoteArticlesConfig() != null) {
            presenter = new NewsRemoteArticlePresenter(newsConfig.getRemoteArticlesConfig());
        }

        // The opener routes each parsed link. Pages and editions reuse the bookmark and showIssue
        // paths, and tabs and sections go to goToTab and openSectionUrl with the caller's source.
        // Sign-in, registration and the IAP paywall go to the coordinator with the caller's
        // article identification, skipped when no coordinator exists.
        final UniversalLinkOpener universalLinkOpener = new UniversalLinkOpener(
                parserJs,
                this,
                mNewsArticleProvider,
                mUserProfile,
                appConfig,
                new Function2<CatalogEntry, Integer, Unit>() {
                    @Override
                    public Unit invoke(CatalogEntry catalogEntry, Integer pageNumber) {
                        LibraryActivity.this.onBookmarkSelected(catalogEntry.getGuid(), pageNumber);
                        return null;
                    }
                },
                new Function1<CatalogEntry, Unit>() {
                    @Override
                    public Unit invoke(CatalogEntry catalogEntry) {
                        LibraryActivity.showIssue(catalogEntry);
                        return null;
                    }
                },
                new Function1<String, Unit>() {
                    @Override
                    public Unit invoke(String mediaType) {
                        LibraryActivity.goToTab(mediaType);
                        return null;
                    }
                },
                new Function1<UniversalLinkParserResult.SectionFrontUrl, Unit>() {
                    @Override
                    public Unit invoke(UniversalLinkParserResult.SectionFrontUrl sectionUrl) {
                        openSectionUrl(sectionUrl, source);
                        return null;
                    }
                },
                new Function1<Map<String, String>, Unit>() {

                    @Override
                    public Unit invoke(Map<String, String> article) {
                        if (mNavigationCoordinator != null) {
                            mNavigationCoordinator.showModalSignInView(article, articleIdentification);
                        }
                        return null;
                    }
                },
                new Function1<Map<String, String>, Unit>() {

                    @Override
                    public Unit invoke(Map<String, String> article) {
                        if (mNavigationCoordinator != null) {
                            mNavigationCoordinator.showModalRegisterUserView(null, article, articleIdentification);
                        }
                        return null;
                    }
                },
                new Function1<Map<String, String>, Unit>() {

                    @Override
                    public Unit invoke(Map<String, String> article) {
                        if (mNavigationCoordinator != null) {
                            mNavigationCoordinator.showIapPaywallView(article);
                        }
                        return null;
                    }
                },
                presenter
        );
        // The opener is invalidated as soon as this call returns. The result is then folded:
        // articles and editions become PRESENTED; section, sign-in, register and purchase flows
        // become NAVIGATION_HANDLED; NOT_HANDLED passes through.
        UniversalLinkAction action = universalLinkOpener.tryToOpenUniversalLink(url, source, completion);
        universalLinkOpener.invalidate();
        SelectionItemAction selectionItemAction;
        switch (action) {
            case ARTICLE_PRESENTED:
            case EDITION_PRESENTED:
                selectionItemAction = SelectionItemAction.PRESENTED;
                break;
            case SECTION_NAVIGATION: /* fallthrough */
            case SIGN_IN: /* fallthrough */
            case REGISTER_USER: /* fallthrough */
            case PURCHASE_FLOW:
                selectionItemAction = SelectionItemAction.NAVIGATION_HANDLED;
                break;
            case NOT_HANDLED:
                selectionItemAction = SelectionItemAction.NOT_HANDLED;
                break;
            default:
                // Reached only if UniversalLinkAction holds a constant not listed above.
                throw new IncompatibleClassChangeError();
        }
        return selectionItemAction;
    }

    private void showAndOpenIssue(String maggioGuid, int pageNumber) {
        // A null catalog or an unknown UUID ends quietly, while UUID.fromString throws
        // IllegalArgumentException for a GUID that is not in UUID form.
        if (mIssueCatalog == null) {
            return;
        }

        MaggioIssue issue = mIssueCatalog.issue(UUID.fromString(maggioGuid));
        if (issue == null) {
            return;
        }

        showAndOpenIssue(issue, pageNumber);
    }

    /**
     * Moves to the product by tag and UUID. The completion then stores the start page, marks the
     * entry selected and calls downloadOrOpenIssue, whose GUID check therefore passes.
     */
    private void showAndOpenIssue(CatalogEntry entry, final int pageNumber) {
        final CompositeDisposable possibleTemporaryObservable = new CompositeDisposable();

        final Disposable disposable = Provider.INSTANCE.getLibraryViewController().getSingle().subscribe(
                new Consumer<LibraryViewController>() {
                    @Override
                    public void accept(@NonNull LibraryViewController controller) throws Exception {
                        controller.showProduct(entry.getProductTag(), entry.getUuid(), new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                storeCurrentPageIndexForIssue(entry.getGuid(),
                                                              pageNumber);
                                mSelectedIssue = entry;
                                downloadOrOpenIssue(entry);

                                return null;
                            }
                        });
                        possibleTemporaryObservable.dispose();
                    }
                });

        possibleTemporaryObservable.add(disposable);
    }

    /**
     * Example: page 5 is stored as 4 under "lastPageIndex." followed by the GUID. commit writes
     * synchronously, so the value is saved before the caller goes on to download or open the
     * issue.
     */
    @SuppressLint("ApplySharedPref")
    private void storeCurrentPageIndexForIssue(String issueGuid, int pageNumber) {
        SharedPreferences.Editor preferences = AndroidVersionUtils.legacyPreferences(this).edit();
        // Page numbers are 1-based, stored indexes 0-based.
        preferences.putInt("lastPageIndex." + issueGuid,
                           pageNumber - 1);
        preferences.commit();
    }
}
