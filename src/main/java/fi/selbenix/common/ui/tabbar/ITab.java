/*
 * Each tab pairs an int id with label data and a root Fragment. The label holders IdentifierInfo
 * and LocalInfo are final and immutable, with their values fixed by the constructor.
 */
package fi.selbenix.common.ui.tabbar;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

/**
 * One tab of the tab bar: its id (the menu item id), how it shows in the bar (resource ids, or a
 * title and an icon at hand), and the root fragment of its back stack.
 */
public interface ITab {

    /** Title and icon as resource ids. */
    final class IdentifierInfo {
        /**
         * Plain ints; nothing here checks that they name a string or a drawable.
         */
        private final int titleId;
        private final int iconId;

        public IdentifierInfo(int titleId, int iconId) {
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getIconId() {
            return iconId;
        }
    }

    /** Title and icon at hand. */
    final class LocalInfo {
        private final String title;
        /**
         * getIcon always returns the same Drawable instance that was passed in.
         */
        private final Drawable icon;

        public LocalInfo(String title, Drawable icon) {
            this.title = title;
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public Drawable getIcon() {
            return icon;
        }
    }

    int getId();

    /** Wins over getLocalInfo when both are given. */
    IdentifierInfo getIdentifierInfo();

    LocalInfo getLocalInfo();

    Fragment fragment();
}
