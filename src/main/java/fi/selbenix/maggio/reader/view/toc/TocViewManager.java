package fi.selbenix.maggio.reader.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents in the drawer: one entry per article, with its kicker, title,
 * description, author and page number. Choosing an entry closes the drawer and hands its page to
 * the listener. The drawer opens only when there are entries.
 */
public final class TocViewManager {

    public interface OnPageSelectedListener {
        void onPageSelected(Page page);
    }

    private final ListView listView;
    private final DrawerLayout drawerLayout;
    private final OnPageSelectedListener listener;
    private final TocAdapter adapter = new TocAdapter();

    public TocViewManager(ListView listView, DrawerLayout drawerLayout, OnPageSelectedListener listener) {
        this.listView = listView;
        this.drawerLayout = drawerLayout;
        this.listener = listener;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            closeDrawer();
            listener.onPageSelected(adapter.getItem(position).getPage());
        });
        updateLockMode();
    }

    public void setTocList(List<Article> articles) {
        adapter.articles = new ArrayList<>(articles);
        adapter.notifyDataSetChanged();
        updateLockMode();
    }

    public boolean canDrawerOpen() {
        return !adapter.articles.isEmpty();
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(listView);
    }

    /**
     * Opens the drawer at the article the page at currentPageIndex belongs to: the last one that
     * starts on or before it.
     */
    public void openDrawer(int currentPageIndex) {
        if (!canDrawerOpen()) {
            return;
        }
        int selection = 0;
        for (int i = 0; i < adapter.articles.size(); i++) {
            if (adapter.articles.get(i).getPage().getNumber() - 1 <= currentPageIndex) {
                selection = i;
            }
        }
        listView.setSelection(selection);
        drawerLayout.openDrawer(listView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(listView);
    }

    private void updateLockMode() {
        drawerLayout.setDrawerLockMode(canDrawerOpen() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, listView);
    }

    private static void setText(View entry, int id, String text) {
        TextView label = entry.findViewById(id);
        label.setText(text);
        label.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static final class TocAdapter extends BaseAdapter {
        private List<Article> articles = new ArrayList<>();

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Article getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View entry = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.maggio_toc_entry, parent, false);
            Article article = getItem(position);
            setText(entry, R.id.maggioTocEntryKickerLabel, article.getKicker());
            setText(entry, R.id.maggioTocEntryTitleLabel, article.getTitle());
            setText(entry, R.id.maggioTocEntryDescriptionLabel, article.getDescription());
            setText(entry, R.id.maggioTocEntryAuthorLabel, article.getAuthor());
            setText(entry, R.id.maggioTocEntryPageNumberLabel, String.valueOf(article.getPage().getNumber()));
            return entry;
        }
    }
}
