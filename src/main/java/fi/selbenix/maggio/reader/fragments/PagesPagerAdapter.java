/*
 * Builds one SpreadView per page position for a ViewPager, taking the page image from the
 * full-size cache or decoding it on a miss. With crosswords on, a page's crosswords JSON is parsed
 * into a model and given to a puzzles manager kept by position, and the spread view's layout
 * callback feeds that manager the page's rect. setPrimaryItem tells the manager of the shown page
 * that it appeared, and destroyItem invalidates the manager and forgets it.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.google.gson.Gson;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.view.SpreadView;

import java.io.File;

import kotlin.Unit;

/**
 * One spread view per page of the issue. A page's image is decoded to the screen's size (kept in
 * the full-size image cache); when crosswords are enabled, a page that has them gets its puzzles
 * laid over it.
 */
public final class PagesPagerAdapter extends PagerAdapter {

    private final Context context;
    private final IssueViewModel issue;
    private final ImageCache imageCache;
    private final boolean enableCrosswords;
    /**
     * One crosswords folder under the issue's directory, whose path every manager gets.
     */
    private final File crosswordsStorage;
    private final Runnable userDidStartFillingCrossword;
    /**
     * Managers of the pages currently instantiated, keyed by position.
     */
    private final android.util.SparseArray<PageViewPuzzlesManager> puzzleManagers = new android.util.SparseArray<>();
    /**
     * Position last made primary; -1 when there is none or after that page is destroyed.
     */
    private int primaryPosition = -1;

    public PagesPagerAdapter(Context context, IssueViewModel issue, ImageCache imageCache, boolean enableCrosswords, Runnable userDidStartFillingCrossword) {
        this.context = context;
        this.issue = issue;
        this.imageCache = imageCache;
        this.enableCrosswords = enableCrosswords;
        this.crosswordsStorage = new File(issue.getDirectory(), "crosswords");
        this.userDidStartFillingCrossword = userDidStartFillingCrossword;
    }

    /**
     * The orientation the issue is shown in now; INVALID when it has no pages for the current one.
     */
    public static Orientation orientationForIssue(Display display, Configuration configuration, IssueViewModel issue) {
        // A landscape configuration needs landscape support; any other configuration is treated as
        // portrait.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return issue.supportsLandscape() ? Orientation.LANDSCAPE : Orientation.INVALID;
        }
        return issue.supportsPortrait() ? Orientation.PORTRAIT : Orientation.INVALID;
    }

    @Override
    public int getCount() {
        return issue.getPageCount();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PageViewModel page = issue.getPage(position);
        Size size = page.getPage().getSize();
        // Aspect ratio as width over height; for example, 600 by 800 gives 0.75, and a zero height
        // gives 0 instead of dividing by zero.
        SpreadView spreadView = new SpreadView(context, size.getHeight() > 0 ? size.getWidth() / size.getHeight() : 0);
        spreadView.setTag(position);
        spreadView.setPageBitmap(pageBitmap(page));
        if (enableCrosswords) {
            addPuzzles(spreadView, page, position);
        }
        container.addView(spreadView);
        return spreadView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The primary position is reset only for pages with a manager, so a page re-created at the
        // same position gets puzzlesDidAppear again when it becomes primary.
        PageViewPuzzlesManager manager = puzzleManagers.get(position);
        if (manager != null) {
            manager.invalidate();
            puzzleManagers.remove(position);
            if (position == primaryPosition) {
                primaryPosition = -1;
            }
        }
        container.removeView((View) object);
    }

    /**
     * Tells the puzzles of the page that has become the one shown, so they restore their fill.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls this repeatedly for the same page, so the guard keeps puzzlesDidAppear
        // to one call per change of the shown page.
        if (position == primaryPosition) {
            return;
        }
        primaryPosition = position;
        PageViewPuzzlesManager manager = puzzleManagers.get(position);
        if (manager != null) {
            manager.puzzlesDidAppear();
        }
    }

    @Nullable
    private Bitmap pageBitmap(PageViewModel page) {
        String path = page.getImageFile().getPath();
        // Keyed by image path. A miss decodes a copy sampled to the screen's pixel size and caches
        // it, so later visits reuse it.
        Bitmap bitmap = imageCache.getBitmapFromMemCache(path);
        if (bitmap == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            bitmap = BitmapUtils.decodeSampledBitmapFromFile(path, metrics.widthPixels, metrics.heightPixels, imageCache, null);
            imageCache.addBitmapToCache(path, bitmap);
        }
        return bitmap;
    }

    private void addPuzzles(SpreadView spreadView, PageViewModel page, int position) {
        File file = page.getCrosswordsFile();
        // Pages without a crosswords file get no puzzles.
        if (file == null) {
            return;
        }
        CrosswordsPageModel model;
        try {
            // A read or parse failure thrown as a RuntimeException is logged, and the page is
            // shown without puzzles.
            model = new Gson().fromJson(Helpers.loadStringFromDisk(file), CrosswordsPageModel.class);
        } catch (RuntimeException e) {
            Log.warn("Unreadable crosswords " + file, e);
            return;
        }
        // A file that yields no model, or a model without a crosswords list, also leaves the page
        // without puzzles.
        if (model == null || model.getCrosswords() == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        Size size = page.getPage().getSize();
        PageViewPuzzlesManager manager = new PageViewPuzzlesManager(spreadView, page.getPage().getId(), model, density,
                crosswordsStorage.getAbsolutePath(), () -> {
                    userDidStartFillingCrossword.run();
                    // The Kotlin callback must return Unit, so the Java lambda returns
                    // Unit.INSTANCE.
                    return Unit.INSTANCE;
                });
        puzzleManagers.put(position, manager);
        // On each layout of the spread view, the manager gets the page's point size and the rect
        // the page takes up, so the puzzles follow the page.
        spreadView.setPageLayoutListener((x, y, width, height) -> manager.updateLayout(size, y, x, width, height));
    }
}
