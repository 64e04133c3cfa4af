/*
 * Loads the chapter tab's categories for type "28": categories from the cache file are shown
 * first, then the list is requested from the network.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("LanguagePointTabFragment")
public class LanguagePointTabFragment extends ChapterTabFragment {

    @Override
    protected void loadCategories(String cateGoryId, String versionId) {
        String userId = getCurrentUserId();
        CategoryResp r = Utility.readCacheFile(getActivity()
                .getApplicationContext(), userId, CategoryRequestManager
                .buildFileName(userId, null, versionId, "28", type, null, null, null), CategoryResp.class);
        List categories = null;
        // A cached reply with an empty list leaves the current categories untouched, while a
        // missing cache file clears them with null.
        if (r != null) {
            categories = r.getCategorys();
            if (categories != null && !categories.isEmpty()) {
                setCategories(categories);
            }
        } else {
            setCategories(null);
        }

        // ensureHandler runs before the request so that the reply can be handled; the same userId,
        // versionId and type are used as in the cache file name above.
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getActivity());
        manager.getCategoryListByParentId(userId, 0L, "28",
                versionId, type, true,true, new WeakRefResponseListener(
                this));
    }
}
