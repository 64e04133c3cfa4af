/*
 * A chapter tab that picks how categories load from the resource_model and group_type arguments.
 * For model "1" it shows the cached list for the given parent id at once and then requests a fresh
 * list. For group type "20" it does the same with a chapter list, but only when versionId is set.
 * Otherwise it leaves loading to the base class. Tapping an item passes it, together with the
 * group number, selection and parent, to the listener field when that field is set.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 资源中心.
 *
 */
@FragmentName("ResourceChapterFragment")
public class ResourceChapterFragment extends ChapterTabFragment {

	// 资源模板
	protected String resourceModel;

	private ResourceMainTabFragment listener;

	private String groupType;


	@Override
	protected void loadCategories(String catalogId, String id) {
		String userId = getCurrentUserId();
		if ("1".equals(resourceModel)) {
			CategoryResp resp = Utility.readCacheFile(getActivity().getApplicationContext(), userId,
					CategoryRequestManager.buildFileName(userId, null,
							id, "28", mGroupNumber, null, null, null), CategoryResp.class);
			// With no cache the list is cleared; a cache holding an empty list leaves the current
			// categories as they were.
			if (resp != null) {
				List<CategoryResp.Category> list = resp.getCategorys();
				if (list != null && !list.isEmpty()) {
					setCategories(list);
				}
			} else {
				setCategories((List<CategoryResp.Category>)null);
			}
			ensureHandler();
			CategoryRequestManager manager = new CategoryRequestManager(getActivity());
			manager.getCategoryListByParentId(userId, 0L, "28", id, mGroupNumber, true, true, new WeakRefResponseListener(this));
		} else {
            if("20".equals(groupType)){
                if(!StringUtils.isEmpty(versionId)){
                    String fileName = CategoryRequestManager.buildFileName(userId, null, null, null, mGroupNumber,  null, null, null);
                    CategoryResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
                    // Cached data is used only when it has success code 1; anything else clears
                    // the list until the request answers.
                    if (resp != null && resp.getCode() == 1) {
                        setCategories(resp.getCategorys());
                    } else {
                        setCategories((List<CategoryResp.Category>)null);
                    }

                    ensureHandler();
                    CategoryRequestManager manager = new CategoryRequestManager(getActivity());
                    manager.getChapterList(getCurrentUserId(), catalogId, 0L, catalogId, true, mGroupNumber, true, "", false, new WeakRefResponseListener(this));
                }
                // Group type "20" never falls back to the base loader, even when versionId is
                // empty and nothing loads.
                return;
            }
            super.loadCategories(catalogId, id);
		}
	}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Both arguments are read before super.onCreate, so the fields are already set if the base
        // class's creation path loads categories.
        Bundle arguments = getArguments();
        resourceModel = arguments.getString("resource_model");
		groupType = arguments.getString("group_type");
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent instanceof ListView) {
			int index = position - ((ListView) parent).getHeaderViewsCount();
			if (index < 0) {
				return;
			}
		}
		CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
		// Header rows and items without an id are ignored.
		if (item == null || item.getId() == null) {
			return;
		}
		if (listener != null) {
			listener.setCategory(item,mGroupNumber,mSelected,parentId,parentType);
		}
	}
}
