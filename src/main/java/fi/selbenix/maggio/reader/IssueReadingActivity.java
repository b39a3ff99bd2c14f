/*
 * Hosts reading of one issue. onCreate looks up the presentation info registered under the
 * intent's identifier and takes the issue, rule engine and analytics listener from it. It then
 * fixes the screen orientation to what the issue supports and builds a drawer table of contents
 * plus a pages fragment. The pages fragment and a thumbnail grid share one content container: the
 * grid is swapped in on the back stack and popped when a page is picked from it or from the TOC.
 * Lifecycle callbacks clear the shared image caches, and cleanUpOnFinish releases per-issue state
 * at most once.
 */
package fi.selbenix.maggio.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;

import java.util.Date;

public class IssueReadingActivity extends AppCompatActivity implements PagesFragment.GridButtonListener, ThumbnailGridFragment.Listener {

    public static boolean DEBUG_COLOR_VIEWS = false;

    /**
     * Intent extra keys: ENABLE_CROSSWORDS is passed to PagesFragment.newInstance, and
     * ERROR_MESSAGE_KEY supplies the optional toast text shown when the activity gives up.
     */
    static final String ENABLE_CROSSWORDS = "enable_crosswords";
    static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * The tag lets checkForCreatingFragment find an already-added pages fragment instead of adding
     * a second one.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    private String mIssuePresentationIdentifier;
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    private PagesFragment mPagesFragment;
    private ThumbnailGridFragment mThumbnailGridFragment;
    /**
     * Stays null until the first updateOrientation, which uses null to tell the initial value
     * apart from a rotation.
     */
    private Orientation mOrientation;

    private TocViewManager mTocViewManager;

    private AnalyticsListener mAnalyticsListener;
    /**
     * Guards cleanUpOnFinish, which both onPause (when finishing) and onDestroy can reach.
     */
    private boolean mDidCleanUpOnFinish = false;

    private void checkForCreatingFragment() {
        // orientationForIssue returns null when there is no issue, and null counts as supported
        // here because only INVALID is rejected.
        if (!isInSupportedOrientation()) {
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        PagesFragment pagesFragment = (PagesFragment) manager.findFragmentByTag(TAG_PAGES_FRAGMENT);
        if (pagesFragment != null) {
            return;
        }

        pagesFragment = PagesFragment.newInstance(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"),
                getIntent().getBooleanExtra(ENABLE_CROSSWORDS, false));

        FragmentTransaction transaction = manager.beginTransaction();

        transaction.add(R.id.maggioReaderIssueContentLayout, pagesFragment, TAG_PAGES_FRAGMENT);
        transaction.commit(); // Needed to be able to manipulate the fragment immediately
        manager.executePendingTransactions();

        // When the tag lookup finds an existing fragment, the method returns early and
        // mIssuePresentationIdentifier-based creation is skipped, so mPagesFragment keeps whatever
        // value it already had.
        mPagesFragment = pagesFragment;

        pagesFragment.setGridButtonListener(this);
    }

    private void cleanUpOnFinish() {
        if (mDidCleanUpOnFinish) {
            return;
        }
        mDidCleanUpOnFinish = true;
        Log.debug("Performing cleanup.");
        // The analytics destroy event is sent before the presentation info is deleted, and
        // getAnalyticsInfo still reads mIssue at that point.
        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(getAnalyticsInfo());
        }

        // onCreate finishes when Maggio is not configured, yet onDestroy still runs, so the
        // singleton is checked before it is used.
        if (Maggio.isInstanceConfigured()) {
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            // Undoes the currently-reading mark that onStart sets.
            mRuleEngine.setCurrentlyReadingIssue(null);
        }
    }

    /**
     * The layout must be inflated before checkForCreatingFragment, because the pages fragment is
     * added into its content container. The lint suppression covers the hardcoded Gravity.LEFT
     * that places the TOC list as the left drawer.
     */
    @SuppressLint("RtlHardcoded")
    private void configureView(IssueViewModel issue) {
        setContentView(R.layout.activity_issue_reading);
        DrawerLayout drawerLayout = findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        ListView tocListView = findViewById(R.id.maggioReaderIssueTocListView);

        if (drawerLayout == null || tocListView == null) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }

        final int width;
        // A resource flag selects either a full-width list or a fixed 320 dp width converted to
        // pixels.
        if (getResources().getBoolean(R.bool.fullWidthTocView)) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = (int) Helpers.convertDpToPixels(this, 320);
        }

        final DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;
        tocListView.setLayoutParams(params);


        // A TOC tap maps the model Page to the issue's page view model and moves the pager. It
        // then pops the back stack so that an open thumbnail grid is dismissed as well.
        mTocViewManager = new TocViewManager(tocListView, drawerLayout, (Page page) -> {
            mPagesFragment.setCurrentPage(issue.getPage(page), "tap");
            getSupportFragmentManager().popBackStackImmediate();
        });

        mTocViewManager.setTocList(issue.getArticlesForToc());

        checkForCreatingFragment();
    }

    private void displayCustomErrorToastAndFinish() {
        String errorMessage = getIntent().getStringExtra(IssueReadingActivity.ERROR_MESSAGE_KEY);
        if (errorMessage != null) {
            Toast.makeText(IssueReadingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }
        // Finishes whether or not a message was supplied.
        finish();
    }

    /**
     * Each getter reads mIssue when called and returns an empty string if there is no issue. The
     * publish date is always null.
     */
    private AnalyticsListener.AnalyticsInfo getAnalyticsInfo() {
        return new AnalyticsListener.AnalyticsInfo() {
            @Override public String getIssueID() {
                return mIssue == null ? "" : mIssue.getID();
            }
            @Override public String getIssueTitle() {
                return mIssue == null ? "" : mIssue.getTitle();
            }
            @Override public String getProduct() {
                return mIssue == null ? "" : mIssue.getProduct();
            }
            @Override public String getProductName() {
                return mIssue == null ? "" : mIssue.getProductName();
            }
            @Override public String getProductTag() {
                return mIssue == null ? "" : mIssue.getProductTag();
            }
            @Override public Date getPublishDate() {
                return null;
            }
        };
    }

    private AnalyticsListener getAnalyticsListener() {
        // Looks the presentation info up again on each call, so callers that test for null and
        // then use the result perform two lookups.
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        return presentationInfo != null ? presentationInfo.getAnalyticsListener() : null;
    }

    private String getAnalyticsOrientation() {
        if (mOrientation == Orientation.PORTRAIT) {
            return "portrait";
        } else if (mOrientation == Orientation.LANDSCAPE) {
            return "landscape";
        }
        // Any other value, including null and INVALID, is reported as "unknown".
        return "unknown";
    }

    private boolean isInSupportedOrientation() {
        return (orientationForIssue() != Orientation.INVALID);
    }

    private Orientation orientationForIssue() {
        return mIssue != null ? PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(this), getResources().getConfiguration(), mIssue) : null;
    }

    /**
     * An event is sent only for a change after the first assignment. For example, null to PORTRAIT
     * sends nothing, while a later PORTRAIT to LANDSCAPE sends onRotated with "landscape", since
     * getAnalyticsOrientation reads the already-updated field.
     */
    private void updateOrientation() {
        final Orientation orientation = orientationForIssue();
        if (mOrientation != orientation) {
            final boolean first = (mOrientation == null);
            mOrientation = orientation;
            if (!first) {
                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onRotated(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        // we must call the super to adhere to android specs.
        super.onConfigurationChanged(newConfig);

        // A rotation can turn an INVALID orientation into a supported one, so fragment creation is
        // retried here.
        checkForCreatingFragment();
        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        updateOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restoring the activity from a saved state is not supported
        if (savedInstanceState != null || !Maggio.isInstanceConfigured()) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }

        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (info == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        mIssue = info.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();
        mAnalyticsListener = info.getAnalyticsListener();
        info.setProductTag(getIntent().getStringExtra("ProductTag"));

        if (mIssue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        }

        final int orientation;
        // Both orientations, or portrait with a spread layout, leave rotation free. A single
        // supported orientation locks the sensor to it. For example, an issue that supports
        // landscape only gets SCREEN_ORIENTATION_SENSOR_LANDSCAPE, and an issue that supports
        // neither finishes with the error toast.
        if ((mIssue.supportsPortrait() && mIssue.supportsLandscape()) || (mIssue.supportsPortrait() && mIssue.usesSpreadLayout())) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (mIssue.supportsPortrait()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (mIssue.supportsLandscape()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        this.setRequestedOrientation(orientation);

        configureView(mIssue);

        // Runs after configureView, so the first orientation is recorded without an onRotated
        // event.
        updateOrientation();

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onDidStartReading(getAnalyticsInfo());
        }
    }

    @Override
    public void onDestroy() {
        // References are dropped before cleanup so the destroyed fragments are not kept alive.
        mPagesFragment = null;
        mThumbnailGridFragment = null;

        cleanUpOnFinish();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Caches are cleared on every pause. Cleanup runs here when finishing because onDestroy
        // may come much later.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        if (isFinishing()) {
            cleanUpOnFinish();
        }
    }

    @Override
    public void onShowGridToc(View sender) {
        Log.info("Tapped '" + sender + "'.");

        FragmentManager manager = getSupportFragmentManager();

        Fragment pageFragment = manager.findFragmentById(R.id.maggioReaderIssueContentLayout);
        // Opening the grid while it already occupies the content container is treated as a
        // programming error.
        if (pageFragment instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }

        // A single grid instance is reused, and its arguments are replaced on each opening.
        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        // Fall back to the first page when the pager has no current page
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }

        Bundle arguments = new Bundle();
        arguments.putString("MaggioReaderIssuePresentationIdentifier", getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        // The spread selection color comes from the intent when present, otherwise from the
        // default color resource.
        arguments.putInt("MaggioSpreadSelectionColor", getIntent().getIntExtra("MaggioSpreadSelectionColor", ContextCompat.getColor(IssueReadingActivity.this, R.color.maggio_default_spread_selection_color)));
        if (currentPage != null) {
            arguments.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }

        mThumbnailGridFragment.setArguments(arguments);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(Maggio.getInstance().getBookmarksGateway());
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.maggioReaderIssueContentLayout, mThumbnailGridFragment, "thumbnails");
        // Putting the grid on the back stack lets back navigation, or popBackStackImmediate after
        // a tap, restore the pages fragment.
        transaction.addToBackStack("Thumbnails");
        transaction.commit(); // Needed to be able to manipulate the fragment immediately
        manager.executePendingTransactions();
        if (getAnalyticsListener() != null) {
            getAnalyticsListener().onNavigatedToThumbnailGrid(getAnalyticsInfo(), "tap", getAnalyticsOrientation());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mRuleEngine != null && mIssue != null) {
            // Marks the issue as being read in the rule engine, which cleanUpOnFinish clears.
            // Fragment creation is retried as well.
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }

        checkForCreatingFragment();
    }

    @Override
    public void onToggleToc(View sender) {
        if (mTocViewManager != null) {
            // Does nothing while the drawer cannot open, which also means no analytics event is
            // sent.
            if (!mTocViewManager.canDrawerOpen()) {
                return;
            }
            if (!mTocViewManager.isDrawerOpen()) {
                PageViewModel currentPage = mPagesFragment.getCurrentPage();
                // Fall back to the first page when the pager has no current page
                if (currentPage == null && mIssue != null) {
                    currentPage = mIssue.getPage(0);
                }
                // The drawer opens at the current page's index, falling back to 0 when no page is
                // known.
                mTocViewManager.openDrawer(currentPage != null ? currentPage.getIndexInIssue() : 0);
                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onOpenedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            } else {
                mTocViewManager.closeDrawer();
                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onClosedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);
        // Caches are cleared at every trim level, not only the severe ones.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment sender, PageViewModel targetPage) {
        // Moves the pager to the tapped page, then pops the grid so that the pages fragment shows
        // again.
        mPagesFragment.setCurrentPage(targetPage, "tap");
        getSupportFragmentManager().popBackStackImmediate();
    }
}
