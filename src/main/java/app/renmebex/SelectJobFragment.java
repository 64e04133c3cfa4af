/*
 * A job picker built on the category selection screen, differing only in that its remote loading
 * fetches a group's job list. newIntent passes the group, title, select type and any current
 * selection as extras, and the calling screen reads the chosen jobs back from the "json_string"
 * extra of the result.
 */
package app.renmebex;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 选择 岗位
 */
@FragmentName("SelectJobFragment")
public class SelectJobFragment extends SelectCategoryFragment {
    public SelectJobFragment() {

    }

    public static Intent newIntent(Context context, String category_id, String groupNumber, int selectedType, String title, List<CategoryResp.Category> selectedCategories) {
        Intent intent = NormalActivity.newIntent(context, SelectJobFragment.class);
        intent.putExtra("category_id", category_id);
        intent.putExtra("title", title);
        intent.putExtra("select_type", selectedType);
        intent.putExtra("group_number", groupNumber);
        // The selection is sent as JSON only when non-empty, so a first visit carries no
        // "json_string" extra.
        if (Utility.isNotEmpty(selectedCategories)) {
            String json = GsonUtil.getGson().toJson(selectedCategories);
            intent.putExtra("json_string", json);
        }
        return intent;
    }

    @Override
    public void loadCategoriesRemote() {
        CategoryRequestManager categoryRequestManager = new CategoryRequestManager(getActivity());
        // groupNumber and categoryId are inherited from the base class; the reply listener is
        // built on this fragment.
        categoryRequestManager.getJobList(groupNumber, getCurrentUserId(), 0L, categoryId, true, new WeakRefResponseListener(this));
    }

}
