/*
 * Shows an issue's pages in a ViewPager with a bottom-centred button bar laid over it. onCreate
 * resolves the presentation and the start page. onCreateView builds the pager, the adapter and the
 * buttons. Swipes and setCurrentPage both go through pageSelected, which keeps mCurrentIndex,
 * refreshes the bookmark button and, on a real change, stores the index per issue and reports the
 * page to analytics. mCurrentIndex outlives the view, so the page can be changed while the
 * thumbnail grid is shown and the pager is gone.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;

import java.util.Date;

/**
 * The issue's pages, one at a time in a pager, with buttons over them for the thumbnail grid and
 * the page bookmark. It opens at the page the intent asks for ("page", a page number), else at the
 * page the library stored for the issue (the legacy preference "lastPageIndex." + guid, an index),
 * and it stores the page being read there, so the issue reopens where the user left it.
 */
public class PagesFragment extends Fragment {

    /**
     * Implemented by the host. The grid button here calls onShowGridToc, and ThumbnailGridFragment
     * calls onToggleToc on its activity when that activity implements this interface.
     */
    public interface GridButtonListener {
        void onShowGridToc(View sender);

        void onToggleToc(View sender);
    }

    /**
     * The key under which newInstance stores the presentation id; ThumbnailGridFragment reads its
     * own arguments with the same literal.
     */
    private static final String ARG_PRESENTATION_ID = "MaggioReaderIssuePresentationIdentifier";
    private static final String ARG_ENABLE_CROSSWORDS = "enable_crosswords";
    /** The page number the reading intent may carry. */
    private static final String EXTRA_PAGE = "page";

    private IssueViewModel mIssue;
    private Maggio.IssuePresentationInfo mPresentationInfo;
    private GridButtonListener mGridButtonListener;
    private ViewPager mPager;
    private PagesPagerAdapter mAdapter;
    private View mBookmarkButton;
    /**
     * Index of the page being read, -1 until onCreate picks the start page; onDestroyView leaves
     * it alone, so the page is carried across the time the pager is gone.
     */
    private int mCurrentIndex = -1;

    public static PagesFragment newInstance(String presentationIdentifier, boolean enableCrosswords) {
        PagesFragment fragment = new PagesFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_PRESENTATION_ID, presentationIdentifier);
        arguments.putBoolean(ARG_ENABLE_CROSSWORDS, enableCrosswords);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setGridButtonListener(GridButtonListener listener) {
        mGridButtonListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a presentation for the id, mIssue stays null and the fragment shows only its
        // bare layout.
        mPresentationInfo = Maggio.getInstance().getPresentationInfo(requireArguments().getString(ARG_PRESENTATION_ID));
        mIssue = mPresentationInfo != null ? mPresentationInfo.getIssue() : null;
        // Picks the start page only when none has been chosen yet.
        if (mIssue != null && mCurrentIndex < 0) {
            mCurrentIndex = startIndex();
        }
    }

    /**
     * An intent page number wins when the issue has a page with that number; otherwise the stored
     * index is used if it is in range, else the first page. For example, with 10 pages a stored 12
     * gives 0, and an intent asking for a number the issue lacks falls through to the stored
     * index.
     */
    private int startIndex() {
        Intent intent = requireActivity().getIntent();
        if (intent.hasExtra(EXTRA_PAGE)) {
            PageViewModel page = mIssue.getPageWithNumber(intent.getIntExtra(EXTRA_PAGE, 1));
            if (page != null) {
                return page.getIndexInIssue();
            }
        }
        int stored = preferences().getInt(lastPageKey(), 0);
        return stored >= 0 && stored < mIssue.getPageCount() ? stored : 0;
    }

    private SharedPreferences preferences() {
        return AndroidVersionUtils.legacyPreferences(requireContext());
    }

    private String lastPageKey() {
        // One key per issue guid, so each issue remembers its own page.
        return "lastPageIndex." + mIssue.getGuid();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // Inflated without attaching, so the pager gets FrameLayout params from root before it is
        // added.
        mPager = (ViewPager) inflater.inflate(R.layout.fragment_pages, root, false);
        // The fragment keeps the page itself; the pager's saved page would undo a page chosen
        // while the thumbnail grid was shown.
        mPager.setSaveEnabled(false);
        root.addView(mPager);
        View buttons = inflater.inflate(R.layout.spread_buttons, root, false);
        // Copies the inflated size and adds bottom-centre gravity, so the buttons float over the
        // pager's lower edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttons.getLayoutParams());
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        root.addView(buttons, params);
        // Without an issue, the buttons stay unwired and no adapter is set.
        if (mIssue == null) {
            return root;
        }

        boolean enableCrosswords = requireArguments().getBoolean(ARG_ENABLE_CROSSWORDS, false);
        // The adapter gets the full-size image cache; its callback only logs when the adapter
        // reports that the user started filling a crossword.
        mAdapter = new PagesPagerAdapter(requireContext(), mIssue,
                Maggio.getInstance().getImageCacheManager().getCache(ImageCacheManager.CACHE_ID_FULLSIZE),
                enableCrosswords, () -> Log.info("User started filling a crossword in " + mIssue.getID()));
        mPager.setAdapter(mAdapter);
        // The pager is positioned before the listener is added, so this jump is not reported as a
        // swipe; the pageSelected call below reports it as "open".
        mPager.setCurrentItem(mCurrentIndex, false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelected(position, "swipe");
            }
        });

        buttons.findViewById(R.id.show_thumbnail_grid_button).setOnClickListener(view -> {
            if (mGridButtonListener != null) {
                mGridButtonListener.onShowGridToc(view);
            }
        });
        // The stand-in reader has nothing to share a page with.
        buttons.findViewById(R.id.shareButton).setVisibility(View.GONE);
        mBookmarkButton = buttons.findViewById(R.id.bookmarkButton);
        mBookmarkButton.setOnClickListener(view -> toggleBookmark());
        // "open" counts as a change even though the index has not moved, so the page is stored and
        // analytics get an event each time the view is built.
        pageSelected(mCurrentIndex, "open");
        return root;
    }

    /**
     * Drops the view references so that later pageSelected calls and bookmark callbacks skip UI
     * work while the fragment has no view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPager = null;
        mAdapter = null;
        mBookmarkButton = null;
    }

    @Nullable
    public PageViewModel getCurrentPage() {
        // Null without an issue; otherwise the page at the kept index.
        return mIssue != null ? mIssue.getPage(mCurrentIndex) : null;
    }

    /**
     * Shows the page; when the pages are not on screen (the thumbnail grid is), it is shown when
     * they come back.
     */
    public void setCurrentPage(@Nullable PageViewModel page, String source) {
        if (page == null || mIssue == null) {
            return;
        }
        // With no pager, only the index is recorded, and onCreateView later moves the new pager to
        // mCurrentIndex.
        if (mPager != null) {
            mPager.setCurrentItem(page.getIndexInIssue(), false);
        }
        pageSelected(page.getIndexInIssue(), source);
    }

    /**
     * Every page change goes through here. The bookmark button is refreshed on each call, but the
     * index is stored and analytics told only on a real change or on open. For example, selecting
     * index 3 while already at 3 with source "swipe" only refreshes the button.
     */
    private void pageSelected(int index, String source) {
        boolean changed = index != mCurrentIndex || "open".equals(source);
        mCurrentIndex = index;
        updateBookmarkButton();
        if (!changed) {
            return;
        }
        preferences().edit().putInt(lastPageKey(), index).apply();
        // mPresentationInfo is not null here, because pageSelected runs only once mIssue, which is
        // taken from it, is set.
        AnalyticsListener analyticsListener = mPresentationInfo.getAnalyticsListener();
        PageViewModel page = getCurrentPage();
        if (analyticsListener != null && page != null) {
            analyticsListener.onNavigatedToPage(analyticsInfo(), page.getPageNumber(), source, orientation());
        }
    }

    /**
     * Turns the adapter's orientation for the current configuration into the analytics string;
     * INVALID, an orientation the issue has no pages for, becomes "unknown".
     */
    private String orientation() {
        Orientation orientation = PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(requireContext()), getResources().getConfiguration(), mIssue);
        return orientation == Orientation.LANDSCAPE ? "landscape" : orientation == Orientation.PORTRAIT ? "portrait" : "unknown";
    }

    private AnalyticsListener.AnalyticsInfo analyticsInfo() {
        // Captures the issue in a local, so the returned object keeps this issue instead of
        // reading the field later.
        IssueViewModel issue = mIssue;
        return new AnalyticsListener.AnalyticsInfo() {
            @Override public String getIssueID() {
                return issue.getID();
            }
            @Override public String getIssueTitle() {
                return issue.getTitle();
            }
            @Override public String getProduct() {
                return issue.getProduct();
            }
            @Override public String getProductName() {
                return issue.getProductName();
            }
            @Override public String getProductTag() {
                return issue.getProductTag();
            }
            @Override public Date getPublishDate() {
                return null;
            }
        };
    }

    private void updateBookmarkButton() {
        if (mBookmarkButton == null) {
            return;
        }
        BookmarksGateway gateway = Maggio.getInstance().getBookmarksGateway();
        PageViewModel page = getCurrentPage();
        // Hidden when there is no gateway or no current page; otherwise activated mirrors whether
        // this page is bookmarked.
        mBookmarkButton.setVisibility(gateway != null && page != null ? View.VISIBLE : View.GONE);
        if (gateway != null && page != null) {
            mBookmarkButton.setActivated(gateway.isBookmarked(mIssue.getID(), page.getPageNumber()));
        }
    }

    /**
     * Adds a bookmark to the page shown, or removes the one it has.
     */
    private void toggleBookmark() {
        BookmarksGateway gateway = Maggio.getInstance().getBookmarksGateway();
        PageViewModel page = getCurrentPage();
        if (gateway == null || page == null) {
            return;
        }
        String issueId = mIssue.getID();
        int pageNumber = page.getPageNumber();
        // Chooses add or remove from the gateway's current state; the outcome arrives through the
        // callback instead of changing the button here.
        if (gateway.isBookmarked(issueId, pageNumber)) {
            gateway.removeBookmark(issueId, pageNumber, success -> bookmarkChanged(success, R.string.ui_error_removing_bookmark));
        } else {
            // The description is the template filled with the page number as text.
            String description = getString(R.string.ui_bookmark_description_template, String.valueOf(pageNumber));
            gateway.addBookmark(issueId, pageNumber, description, success -> bookmarkChanged(success, R.string.ui_error_adding_bookmark));
        }
    }

    private void bookmarkChanged(boolean success, int errorMessage) {
        // The context check skips the toast when the callback arrives after the fragment has
        // detached. The button is refreshed on success and failure alike, which does nothing
        // without a view.
        if (!success && getContext() != null) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
        updateBookmarkButton();
    }
}
