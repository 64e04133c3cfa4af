/*
 * Lets the user pick one or several categories and returns the choice as a JSON array under
 * "json_string" in the result intent. Callers build the launch intent with newIntent, which
 * carries the category type, title, select mode and current selection in the same JSON form;
 * onCreate parses that into selectedCategories. Categories are shown first from a cache file and
 * then from a remote request with request id 1280, and both paths end in showCategories. In select
 * mode 0 a tap replaces the single selected item and finishes at once. In other modes taps toggle
 * items, and the title-bar OK button returns the list. Subclasses can show a per-row delete button
 * and react to it.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentName("SelectCategoryFragment")
public class SelectCategoryFragment extends TitleBarFragment implements AdapterView.OnItemClickListener {
    /**
     * entries is stored as "category_id", which later serves as the request type and as part of
     * the cache file name. A non-empty categorys list is serialized to JSON so it arrives as the
     * preselection.
     */
    public static Intent newIntent(Context context, String entries, int type, String title, List<CategoryResp.Category> categorys) {
        Intent intent = NormalActivity.createIntent(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", entries);
        intent.putExtra("title", title);
        intent.putExtra("select_type", type);
        if (Utility.isNotEmpty(categorys)) {
            intent.putExtra("json_string", GsonUtil.getGson().toJson(categorys));
        }
        return intent;
    }

    /**
     * Same as the other overload, but also stores groupNumber, which loadCategoriesRemote sends as
     * "groupId".
     */
    public static Intent newIntent(Context context, String entries, String groupNumber, int type, String title, List<CategoryResp.Category> categorys) {
        Intent intent = NormalActivity.createIntent(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", entries);
        intent.putExtra("title", title);
        intent.putExtra("select_type", type);
        intent.putExtra("group_number", groupNumber);
        if (Utility.isNotEmpty(categorys)) {
            intent.putExtra("json_string", GsonUtil.getGson().toJson(categorys));
        }
        return intent;
    }

    public class CategoryViewHolder {
        public ButtonDrawableCenterCheckbox checkBox;
        public TextView nameView;
        public ImageView deleteView;
    }

    /**
     * Declared as an inner class so it can read the fragment's selectType, showDeleteButton and
     * isSelected, and use the fragment as click listener.
     */
    public class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> {
        public CategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.select_list_del_item, parent, false);
                holder = new CategoryViewHolder();
                holder.checkBox = (ButtonDrawableCenterCheckbox) convertView.findViewById(R.id.checkbox);
                // Visibility is set only when a row is inflated. This holds because selectType is
                // fixed in onCreate before any row exists.
                holder.checkBox.setVisibility(selectType == 0 ? View.GONE : View.VISIBLE);
                holder.nameView = (TextView) convertView.findViewById(R.id.text);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.del);
                // Delete taps go to the fragment's onClick, which identifies the row by this
                // view's tag.
                holder.deleteView.setOnClickListener(SelectCategoryFragment.this);
                holder.deleteView.setVisibility(showDeleteButton() ? View.VISIBLE : View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            // The tag is refreshed on every bind because a recycled row can show a different
            // position.
            holder.deleteView.setTag(position);
            CategoryResp.Category category = getItem(position);
            // The checked state is recomputed from selectedCategories on every bind, matching by
            // id. This lets notifyDataSetChanged alone redraw toggles.
            holder.checkBox.setChecked(isSelected(category));
            holder.nameView.setText(category.getName());
            return convertView;
        }
    }

    /**
     * 0 means single selection, which finishes on tap and hides checkboxes. 1 also shows the OK
     * button. Other values toggle like 1, but no OK button is added.
     */
    protected int selectType = 0;

    protected String jsonString;
    protected CategoryAdapter adapter;
    /**
     * Non-null after onCreate. It holds the incoming preselection and is updated by onItemClick.
     */
    public List<CategoryResp.Category> selectedCategories;

    protected String categoryId;
    protected String groupNumber;
    protected String title;
    protected ListView listView;

    /**
     * Null until the first showCategories call. The OK button refuses to return while it is null
     * or empty.
     */
    protected ArrayList<CategoryResp.Category> allCategories;

    /**
     * Parameters are added only when non-empty, so a missing group number or type is left out of
     * the request instead of being sent empty. The reply arrives in handleResponse as request id
     * 1280.
     */
    public void loadCategoriesRemote() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(groupNumber)) {
            map.put("groupId", groupNumber);
        }
        if (StringUtils.isNotEmpty(categoryId)) {
            map.put("type", categoryId);
        }
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity());
        requestManager.getCategoryNewListByMap(map, getCurrentUserId(), 0L, categoryId, true, new WeakRefResponseListener(this));
    }

    public void loadCategoriesLocal() {
        // The cache file is keyed by the current user and categoryId. A missing or unreadable file
        // leaves the list empty until the remote reply.
        String lifeFileName = CategoryRequestManager.buildFileName(getCurrentUserId(), null, null, categoryId, null, null, null, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), lifeFileName, CategoryResp.class);
        if (resp != null) {
            showCategories(resp.getCategorys());
        }
    }

    public int getSelectType() {
        return selectType;
    }

    /**
     * Returning false in a subclass makes the OK button reject an empty selection with a toast.
     */
    public boolean allowsEmptySelection() {
        return true;
    }

    /**
     * Hooks for subclasses. By default no delete button is shown and a delete tap does nothing.
     */
    protected boolean showDeleteButton() {
        return false;
    }

    protected void onDeleteClicked(Integer position) {

    }

    /**
     * A linear scan that returns -1 when nothing is selected or no id matches. Comparing ids
     * rather than object identity lets preselected categories parsed from JSON match freshly
     * loaded ones.
     */
    public int indexOfCategory(CategoryResp.Category category) {
        if (Utility.isNotEmpty(selectedCategories)) {
            for (int i = 0; i < selectedCategories.size(); i++) {
                if (selectedCategories.get(i).getId().equals(category.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    protected String toJson2(List<CategoryResp.Category> categories) {
        return GsonUtil.getGson().toJson(categories);
    }

    public void showCategories(ArrayList<CategoryResp.Category> categories) {
        allCategories = categories;
        // The adapter must already exist. onViewCreated creates it, and both load paths start
        // later in onActivityCreated.
        adapter.setData(categories);
    }

    @Override
    protected void handleResponse(Response response) {
        // Unlike the other replies, the base class sees every response first, and the fragment
        // then handles id 1280 only if still attached.
        super.handleResponse(response);
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1280) {
            Object o = response.getData();
            CategoryResp resp = (CategoryResp) o;
            // A failed or null reply is ignored, and whatever the cache showed stays on screen.
            if (resp != null && 1 == resp.getCode()) {
                showCategories(resp.getCategorys());
            }
        }
    }

    public boolean isSelected(CategoryResp.Category category) {
        int index = indexOfCategory(category);
        return index > -1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cache fills the list immediately, and the remote reply replaces it when it arrives.
        // ensureHandler runs before the remote request is issued.
        loadCategoriesLocal();
        ensureHandler();
        loadCategoriesRemote();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.title_right_img_btn == id) {
            // Both checks show the same toast. The first blocks returning before any categories
            // have loaded; the second applies only when a subclass forbids an empty selection.
            if (Utility.isEmpty(getAllCategories())) {
                showShortToast(R.string.select_category_is_not_null);
                return;
            }
            if (!allowsEmptySelection() && Utility.isEmpty(selectedCategories)) {
                showShortToast(R.string.select_category_is_not_null);
                return;
            }
            Intent data = new Intent();
            data.putExtra("json_string", toJson2(selectedCategories));
            setResultAndFinish(data);
        } else if (R.id.del == id) {
            // Reads the position stored on the delete view in getView.
            Integer position = (Integer) v.getTag();
            onDeleteClicked(position);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        jsonString = args.getString("json_string");
        categoryId = args.getString("category_id");
        title = args.getString("title");
        // Defaults to 0, single selection, when the caller gave no select type.
        selectType = args.getInt("select_type", 0);
        groupNumber = args.getString("group_number");
        if (StringUtils.isNotEmpty(jsonString)) {
            selectedCategories = Utility.parseArrayList(jsonString, CategoryResp.Category.class);
        }
        if (StringUtils.isEmpty(title)) {
            title = getString(R.string.select_category);
        }
        // Without a preselection an empty list is made. In single mode its capacity is 1, since
        // only index 0 is ever used.
        if (selectedCategories == null) {
            selectedCategories = getSelectType() == 0 ? new ArrayList<CategoryResp.Category>(1) :
                    new ArrayList<CategoryResp.Category>();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResp.Category item = adapter.getItem(position);
        // In single mode, slot 0 holds the only choice: it is added on the first tap and
        // overwritten afterwards.
        if (getSelectType() == 0) {
            if (selectedCategories.size() == 0) {
                selectedCategories.add(0, item);
            } else {
                selectedCategories.set(0, item);
            }
        } else {
            // In other modes a tap removes the category if its id is already selected and adds it
            // otherwise.
            int i = indexOfCategory(item);
            if (i > -1) {
                selectedCategories.remove(i);
            } else {
                selectedCategories.add(item);
            }
        }

        // Single mode returns the one-element list at once. Other modes only redraw so the
        // checkboxes follow the selection.
        if (selectType == 0) {
            Intent data = new Intent();
            data.putExtra("json_string", toJson2(selectedCategories));
            setResultAndFinish(data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, title);
        if (1 == selectType) {
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
        // The list must exist in the layout given by popFragment.
        listView = (ListView) findViewInRoot(R.id.list);
        adapter = new CategoryAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected int popFragment() {
        return R.layout.pref_list_view;
    }

    public List<CategoryResp.Category> getAllCategories() {
        return allCategories;
    }

}
