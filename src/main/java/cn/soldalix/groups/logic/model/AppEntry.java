/*
 * Builds entries for an app list from a relation id, a name, an optional type and category, and a
 * local drawable id. It also adapts any GroupApp to the getters that AppsEntryViewPager asks for.
 * The three create overloads build on each other: the five-argument one delegates to the
 * four-argument one and then adds the category name. The nested adapter reads icon ids only from
 * AppEntry instances and takes titles, image URLs and selection keys straight from the GroupApp
 * fields.
 */
package cn.soldalix.groups.logic.model;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.view.AppsEntryViewPager;

public class AppEntry extends ContentQueries.GroupApp {
    private int iconResId;

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    /** The icon shown while pressed; 0 when the entry has none. */
    private int pressedIconResId;

    public int getPressedIconResId() {
        return pressedIconResId;
    }

    public static AppEntry create(String relationId, String name, int iconResId) {
        AppEntry entry = new AppEntry();
        entry.setRelationId(relationId);
        entry.setName(name);
        entry.setIconResId(iconResId);
        return entry;
    }

    public static AppEntry create(String relationId, String name, String type, int iconResId) {
        AppEntry entry = new AppEntry();
        entry.setRelationId(relationId);
        entry.setName(name);
        entry.setType(type);
        entry.setIconResId(iconResId);
        return entry;
    }

    public static AppEntry create(String catName, String relationId, String name, String type, int iconResId) {
        AppEntry entry = create(relationId, name, type, iconResId);
        entry.setAppCategoryName(catName);
        return entry;
    }

    public static class AppEntryAdapter implements AppsEntryViewPager.ValueGetter<ContentQueries.GroupApp> {

        @Override
        public int getImageResId(ContentQueries.GroupApp groupApp) {
            // A plain GroupApp carries no drawable id, so 0 is returned for it. 0 is also what an
            // AppEntry yields when no icon id was ever set.
            if ((groupApp instanceof AppEntry)) {
                return ((AppEntry) groupApp).getIconResId();
            }
            return 0;
        }

        @Override
        public String getTitle(ContentQueries.GroupApp groupApp) {
            return groupApp.getName();
        }

        @Override
        public String getImageUrl(ContentQueries.GroupApp groupApp) {
            return groupApp.getMsgIconNormal();
        }

        @Override
        public String getSelectedImageUrl(ContentQueries.GroupApp groupApp) {
            return groupApp.getMsgIconNormal();
        }

        @Override
        public String getSelectedKey(ContentQueries.GroupApp groupApp) {
            return groupApp.getType();
        }
    }
}
