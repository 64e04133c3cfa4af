/*
 * Shows the categories available for a group as titled grid sections and opens the message list
 * for a tapped category. onCreate reads the group fields, message type and category type from the
 * arguments, and onViewCreated sets the title and finds the empty view and the section container.
 * onActivityCreated then shows any cached response and sends a network request; the reply comes
 * back through onResponse, and both paths go through showCategories, which rebuilds every section.
 * A tapped category is saved as the user's choice and the category message screen opens for a
 * result, which is passed back to this screen's caller when it is OK. Protected hooks let
 * subclasses change the layout, the common section, the grid mode and the binding.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CategoryGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SelectShowCategoryFragment")
public class SelectShowCategoryFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private String groupId;
    private String groupNumber;
    private String messageType;
    private String groupType;
    private String groupName;
    /**
     * Defaults to "78" when the arguments carry no "category_type"; it is sent as the request's
     * "type" and is part of the cache name.
     */
    private String categoryType;
    /**
     * Name of the app entry for messageType, used in the title; null when there is no message type
     * or no matching entry.
     */
    private String sourceTitle;

    //普通分类的一些备注
    private HashMap<String, String> extensionRemarks;

    private View emptyView;
    private LinearLayout rootView;

    /**
     * Uses emptyView and rootView from onViewCreated, which runs before onActivityCreated, where
     * the first call happens.
     */
    private void showCategories(CategoryResp resp) {
        List<CategoryResp.Category> list = resp.getCategorys();
        // An empty list shows the empty view; sections already built are removed.
        if (list == null || list.isEmpty()) {
            rootView.removeAllViews();
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        // Old sections are removed first, so a network reply that follows cached data replaces it
        // instead of adding a second copy.
        rootView.removeAllViews();
        buildSections(list);
    }

    //按照extension分块
    private void buildSections(List<CategoryResp.Category> categories) {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        List<CategoryResp.Category> categoriesCommon = new ArrayList<>();
        List<CategoryResp.Category> videoCategories = new ArrayList<>();
        // A LinkedHashMap keeps the extension sections in the order each extension first appears
        // in the response.
        Map<String, List<CategoryResp.Category>> categoriesMap = new LinkedHashMap<>();
        if (extensionRemarks == null) {
            extensionRemarks = new HashMap<>();
        }
        // Remarks from an earlier response are cleared, so an extension that no longer appears
        // leaves no old title behind.
        extensionRemarks.clear();
        for (CategoryResp.Category category : categories) {
            // With the common section enabled, categories whose description is "y" are collected
            // for the top section.
            if (isCommonSectionEnabled() && "y".equals(category.getDescription())) {
                categoriesCommon.add(category);
            } else {
                videoCategories.add(category);
            }
            String key = category.getExtension();
            String remark = category.getRemark();
            // Only the first remark seen for an extension is kept; later categories with the same
            // extension and a different remark do not change its title.
            if (!extensionRemarks.containsKey(key)) {
                extensionRemarks.put(key, remark);
            }
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        //先将通用分类显示在最上面
        if (!categoriesCommon.isEmpty()) {
            // Views are inflated with rootView for layout parameters but not attached, then added
            // in order, header before grid.
            View headerView = inflater.inflate(R.layout.list_section_item, rootView, false);
            TextView sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
            sectionTitle.setText(R.string.v_show_common_category);
            rootView.addView(headerView);
            View categoryVideoGroup = inflater.inflate(R.layout.category_grid_view, rootView, false);
            CategoryGridView gridView = (CategoryGridView) categoryVideoGroup.findViewById(R.id.grid_view);
            gridView.setInScrollContainer(true);
            bindGridView(gridView, categoriesCommon);
            rootView.addView(categoryVideoGroup);
        }
        // Every category is grouped here, including those already placed in the common section.
        // Example: A (extension "x", description "y"), B ("x") and C ("z") give a common section
        // [A], then section "x" [A, B] and section "z" [C].
        for (CategoryResp.Category category : categories) {
            String key = category.getExtension();
            if (!categoriesMap.containsKey(key)) {
                categoriesMap.put(key, new ArrayList<CategoryResp.Category>());
            }
            categoriesMap.get(key).add(category);
        }
        if (categoriesMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<CategoryResp.Category>> entry : categoriesMap.entrySet()) {
            String key = entry.getKey();
            List<CategoryResp.Category> value = entry.getValue();
            if (value == null || value.isEmpty()) {
                continue;
            }
            View headerView = inflater.inflate(R.layout.list_section_item, rootView, false);
            if (extensionRemarks != null && extensionRemarks.containsKey(key)) {
                TextView sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
                sectionTitle.setText(StringUtils.nullToEmpty(extensionRemarks.get(key)));
            }
            rootView.addView(headerView);

            View categoryVideoGroup = inflater.inflate(R.layout.category_grid_view, rootView, false);
            CategoryGridView gridView = (CategoryGridView) categoryVideoGroup.findViewById(R.id.grid_view);
            gridView.setInScrollContainer(true);
            bindGridView(gridView, value);
            rootView.addView(categoryVideoGroup);
        }
    }

    /**
     * Subclasses return false to drop the top common section; categories then appear only under
     * their extensions.
     */
    protected boolean isCommonSectionEnabled() {
        return true;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    protected int getLayoutResId() {
        return R.layout.select_show_category;
    }

    // 绑定grid view
    protected void bindGridView(CategoryGridView categoryGridView, List<CategoryResp.Category> categories) {
        // The fragment is passed as the click listener, so taps in any grid land in onItemClick.
        categoryGridView.bindCategoriesWithListener(categories, getCategoryMode(), this);
    }

    /**
     * Grid mode passed to every CategoryGridView; subclasses may override it.
     */
    protected int getCategoryMode() {
        return 3;
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only request ids 1280 and 1293 carry category lists for this screen; other ids go to the
        // base class.
        if (requestId != 1280 &&
                requestId != 1293) {
            super.onResponse(response);
        } else {
            CategoryResp resp = (CategoryResp) response.getData();
            // A null payload or a code other than 1 is ignored, leaving any sections already on
            // screen.
            if (resp != null && resp.getCode() == 1) {
                showCategories(resp);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The group number and message type take part in the cache name only when a message type
        // is set; otherwise the name uses the user and the category type.
        final String fileName = CategoryRequestManager.buildFileName(userId, StringUtils.isEmpty(messageType) ? null :  groupNumber, null, categoryType, null, null, null, StringUtils.isEmpty(messageType) ? null : messageType);
        CategoryResp resp = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        // A cached copy is shown only if it also records success code 1.
        if (resp != null && resp.getCode() == 1) {
            showCategories(resp);
        }
        ensureHandler();
        HashMap<String, String> map = new HashMap<>();
        // The group number is sent under the key "groupId"; empty filters are left out of the
        // request.
        if (!StringUtils.isEmpty(groupNumber)) {
            map.put("groupId", groupNumber);
        }
        // updateTime is fixed at 0 and is sent both as "ts" and as a separate argument to the
        // request.
        long updateTime = 0;
        map.put("ts", String.valueOf(updateTime));
        if (!StringUtils.isEmpty(categoryType)) {
            map.put("type", categoryType);
        }
        if (!StringUtils.isEmpty(messageType)) {
            map.put("extension", messageType);
        }
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        // The fragment is wrapped as the listener whose onResponse receives the reply.
        manager.getCategoryNewListByMap(map, userId, updateTime, categoryType, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 0x01 is the request code used in onItemClick, so an OK result from the category
                // message screen is handed back to this screen's caller and this screen closes.
                case 0x01:
                    setResultAndFinish(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        // The arguments bundle is required here; group number, id, name and type may each be
        // absent and then stay null.
        groupNumber = arg.getString("group_number");
        if (arg.containsKey("message_type")) {
            messageType = arg.getString("message_type");
        }
        if (arg.containsKey("category_type")) {
            categoryType = arg.getString("category_type");
        } else {
            // Used when the caller names no category type.
            categoryType = "78";
        }
        groupId = arg.getString("group_id");
        groupName = arg.getString("group_name");
        groupType = arg.getString("group_type");

        // The title source is the app entry matching the message type, looked up for the current
        // user.
        if (!StringUtils.isEmpty(messageType)) {
            ContentQueries.AppEntry entry =
                    ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), messageType);
            if (entry != null) {
                sourceTitle = entry.getName();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CategoryResp.Category category = (CategoryResp.Category) adapterView.getItemAtPosition(position);

        if (category == null) {
            return;
        }
        Long categoryId = category.getId();
        if (categoryId == null) {
            return;
        }
        // The screen's own message type wins; without one the category's extension decides where
        // it opens, and a category with neither is ignored.
        String messageTypeTemp = this.messageType;
        if (StringUtils.isEmpty(messageTypeTemp)) {
            messageTypeTemp = category.getExtension();
        }
        if (StringUtils.isEmpty(messageTypeTemp)) {
            return;
        }
        Intent normalActIntent = NormalActivity.createCategoryMessageIntent(getActivity(), groupId, groupNumber, groupName, groupType,
                messageTypeTemp, category.toJson());
        // The choice is saved under the user, group number and message type before the message
        // screen starts.
        UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, messageTypeTemp, category);
        startActivityForResult(normalActIntent, 0x01);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a source name a generic title is shown; otherwise the name fills the title
        // format string.
        if (StringUtils.isEmpty(sourceTitle)) {
            UIAction.setTitleRes(this, R.string.v_show_select_item_title);
        } else {
            UIAction.setTitleText(this, getString(R.string.v_show_item_fmt, StringUtils.nullToEmpty(sourceTitle)));
        }

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // These views are looked up here because showCategories needs them, and onActivityCreated
        // calls it after this method.
        emptyView = view.findViewById(R.id.empty_view);
        rootView = (LinearLayout) view.findViewById(R.id.root_view);
    }
}
