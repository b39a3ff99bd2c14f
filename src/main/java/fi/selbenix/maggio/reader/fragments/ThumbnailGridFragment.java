/*
 * Shows the issue's pages as a grid of equal cells, each built with the page image, its number, a
 * bookmark mark when the page is bookmarked and, for the current page, a frame. The issue, the
 * current index and the colour come from the fragment's arguments. The listener and the bookmarks
 * gateway are set by the host before the view is built. A tap hands the tapped page to the
 * listener, and the contents button goes to the host activity.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;

/**
 * All pages of the issue as thumbnails, the current one framed in the spread selection colour and
 * the bookmarked ones marked. Tapping a thumbnail goes to its page; the contents button toggles
 * the table of contents.
 */
public class ThumbnailGridFragment extends Fragment {

    /**
     * Gets the page of the tapped cell; grid positions equal page indexes.
     */
    public interface Listener {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment sender, PageViewModel targetPage);
    }

    /**
     * Cell width in dp; the cell height is 1.4 times it.
     */
    private static final int THUMBNAIL_WIDTH_DP = 120;

    private Listener mListener;
    /**
     * Optional; without it, no cell shows a bookmark mark.
     */
    private BookmarksGateway mBookmarksGateway;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false);
        Bundle arguments = requireArguments();
        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(arguments.getString("MaggioReaderIssuePresentationIdentifier"));
        // Without a presentation or an issue, the inflated layout is returned unfilled.
        if (info == null || info.getIssue() == null) {
            return root;
        }
        IssueViewModel issue = info.getIssue();
        // Defaults to the first page; the selection colour defaults to the resource colour.
        int currentPageIndex = arguments.getInt("currentPageIndex", 0);
        int selectionColor = arguments.getInt("MaggioSpreadSelectionColor", ContextCompat.getColor(requireContext(), R.color.maggio_default_spread_selection_color));

        ((TextView) root.findViewById(R.id.thumbnail_grid_toolbar_title)).setText(issue.getTitle());
        root.findViewById(R.id.thumbnail_grid_toc_button).setOnClickListener(view -> {
            // Toggling the contents goes to the activity, not to mListener, and does nothing when
            // the activity does not implement the interface.
            if (getActivity() instanceof PagesFragment.GridButtonListener) {
                ((PagesFragment.GridButtonListener) getActivity()).onToggleToc(view);
            }
        });

        GridView gridView = root.findViewById(R.id.thumbnail_grid_view);
        gridView.setAdapter(new ThumbnailAdapter(requireContext(), issue, currentPageIndex, selectionColor));
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null) {
                mListener.thumbnailGridFragmentOnTap(this, issue.getPage(position));
            }
        });
        // Scrolls the grid so that the current page is in view.
        gridView.setSelection(currentPageIndex);
        return root;
    }

    private final class ThumbnailAdapter extends BaseAdapter {
        private final Context context;
        private final IssueViewModel issue;
        private final int currentPageIndex;
        private final int selectionColor;
        /**
         * A thumbnail cache separate from the full-size one, so the same image path keys a bitmap
         * of a different size in each.
         */
        private final ImageCache cache = Maggio.getInstance().getImageCacheManager().getCache(ImageCacheManager.CACHE_ID_THUMBNAILS);
        private final int thumbnailWidth;

        ThumbnailAdapter(Context context, IssueViewModel issue, int currentPageIndex, int selectionColor) {
            this.context = context;
            this.issue = issue;
            this.currentPageIndex = currentPageIndex;
            this.selectionColor = selectionColor;
            // Converted once; every cell and every decode uses this width.
            this.thumbnailWidth = (int) Helpers.convertDpToPixels(context, THUMBNAIL_WIDTH_DP);
        }

        @Override
        public int getCount() {
            return issue.getPageCount();
        }

        @Override
        public PageViewModel getItem(int position) {
            return issue.getPage(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = new FrameLayout(context);
            // For example, a width of 240 gives a height of 336. Every cell has this size whatever
            // the page's shape, and the image is fitted inside it.
            cell.setLayoutParams(new GridView.LayoutParams(thumbnailWidth, Math.round(thumbnailWidth * 1.4f)));
            PageViewModel page = getItem(position);

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(thumbnail(page));
            cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            TextView number = new TextView(context);
            number.setText(String.valueOf(page.getPageNumber()));
            number.setTextColor(Color.WHITE);
            number.setBackgroundColor(0x99000000);
            cell.addView(number, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

            // The bookmark state is read each time a cell is built, so it reflects the gateway at
            // that moment.
            if (mBookmarksGateway != null && mBookmarksGateway.isBookmarked(issue.getID(), page.getPageNumber())) {
                ImageView bookmark = new ImageView(context);
                bookmark.setImageResource(R.drawable.ic_bookmark_border_white_24dp);
                bookmark.setContentDescription("Bookmarked");
                int size = (int) Helpers.convertDpToPixels(context, 24);
                cell.addView(bookmark, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
            }

            // Only the cell at the index passed in is framed; the stroke width comes from a
            // dimension resource.
            if (position == currentPageIndex) {
                GradientDrawable frame = new GradientDrawable();
                frame.setStroke(context.getResources().getDimensionPixelSize(R.dimen.maggio_selected_spread_frame_width), selectionColor);
                cell.setForeground(frame);
            }
            return cell;
        }

        @Nullable
        private Bitmap thumbnail(PageViewModel page) {
            String path = page.getImageFile().getPath();
            Bitmap bitmap = cache.getBitmapFromMemCache(path);
            if (bitmap == null) {
                // A miss decodes the image sampled to the cell size and caches it by path.
                bitmap = BitmapUtils.decodeSampledBitmapFromFile(path, thumbnailWidth, Math.round(thumbnailWidth * 1.4f), cache, null);
                cache.addBitmapToCache(path, bitmap);
            }
            return bitmap;
        }
    }
}
