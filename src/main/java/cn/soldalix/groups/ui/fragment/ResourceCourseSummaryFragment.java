/*
 * Lists the categories of one group for a given message type. It shows any cached category
 * response at once and then refreshes the list from the server. onCreate reads the group identity
 * and message type from the arguments, onViewCreated sets the title, search button and adapter,
 * and onActivityCreated reads the cache and starts the outline query. The reply to that query,
 * request id 1289, replaces the adapter's items through showCategories. Tapping a category opens a
 * category screen, and the search button opens message search limited to this group.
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
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 教学资源集体备课
 */
@SuppressWarnings("unused")
@FragmentName("ResourceCourseSummaryFragment")
public class ResourceCourseSummaryFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String messageType;

    /**
     * Created lazily so that onViewCreated and both data paths share one adapter instance.
     */
    private CategoryAdapter categoryAdapter;

    private CategoryAdapter getCategoryAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter(getActivity());
        }
        return categoryAdapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required; without them getString is called on null and the fragment fails.
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The search mode is saved for this user, group and message type before search opens, with
        // category fixed at 2.
        if (id == R.id.title_right_btn) {//搜索
            String currentUserId = getCurrentUserId();
            UserPrefsCache.saveSearchModel(getActivity(), currentUserId, groupNumber, messageType, false);

            SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            searchParams.setCategory(2);
            searchParams.setMessageType(messageType);
            final Intent intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
            startActivity(intent);

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resolved from local app entries first, so the title can differ from the subtitle, which
        // is the group name.
        String title = getPageTitle();

        UIAction.setTitleText(this, title);
        UIAction.setRightTitleButton(view, R.string.search_message_detail, this);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));

        listView.setAdapter(getCategoryAdapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String currentUserId = getCurrentUserId();
        String groupNumber = this.groupNumber;

        // Only user, group number and message type go into the cache key; the remaining parts are
        // null.
        String cacheKey = CategoryRequestManager.buildFileName(currentUserId, groupNumber, null, null, null,
                null, null, messageType);
        CategoryResp resp = Utility.readCacheFile(getActivity(), currentUserId, cacheKey,
                CategoryResp.class);

        // Cached data is shown only when its code is 1; the server request below runs in every
        // case, so the cache never replaces the network call.
        if (resp != null) {
            int code = resp.getCode();
            if (code == 1) {
                showCategories(resp.getCategorys());
            }
        }
        showProgress();
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        manager.getCategoryQueryOutline(currentUserId, groupNumber, messageType, "", true,new WeakRefResponseListener(this));
    }

    /**
     * Replaces all items rather than appending, so a server reply overwrites whatever the cache
     * showed.
     */
    private void showCategories(List<CategoryResp.Category> list){
        CategoryAdapter adapter = getCategoryAdapter();
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1289) {
            super.onResponse(response);
        } else {
            CategoryResp resp = (CategoryResp) response.getData();
            if (resp != null) {
                int code = resp.getCode();
                if (code == 1) {
                    showCategories(resp.getCategorys());
                    return;
                }
            }
            // On failure the response message is shown and any cached categories stay on screen.
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    /**
     * Header rows are skipped by subtracting the header count. The unadjusted position is still
     * passed to getItemAtPosition, which counts headers itself.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int index = position - ((ListView) parent).getHeaderViewsCount();
            if (index < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category == null || category.getId() == null) {
            return;
        }
        // Category type "28" maps to "1" and any other type, null included, maps to "2". Example:
        // type "30" gives "2".
        String type = "28".equals(category.getType()) ? "1" : "2";
        String categoryId = String.valueOf(category.getId());
        String name = category.getName();
        startActivity(NormalActivity.createCategoryIntent(getActivity(), groupId, groupNumber, groupName, groupType, messageType, type, categoryId, name));
    }

    /**
     * An app entry matching the message type supplies the title. Without one, types 1047 and 1072
     * map to fixed strings, and any other type gives an empty title.
     */
    private String getPageTitle() {

        String name = "";

        ContentQueries.AppEntry appEntry = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), messageType);

        if (appEntry != null) {
            name =  appEntry.getName();
            return name;
        }

        int nameRes = -1;

        if ("1047".equals(messageType)) {
            nameRes = R.string.praxis_collect_title;

        } else if ("1072".equals(messageType)) {
            nameRes = R.string.resource_collect_title;

        } else {//其他为来定
            return name;
        }

        return getString(nameRes);
    }

    /**
     * Reuses row views through a tag holder so each view lookup happens once per inflated row.
     */
    public class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> {

        public CategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            View v;
            if (convertView == null) {
                v = getInflater().inflate(R.layout.course_list_item, parent, false);
                holder = new CategoryViewHolder();
                holder.iconView = (ImageView) v.findViewById(R.id.icon_wrapper);
                v.findViewById(R.id.item);
                holder.nameView = (TextView) v.findViewById(R.id.key);
                holder.countView = (TextView) v.findViewById(R.id.value);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (CategoryViewHolder) v.getTag();
            }

            CategoryResp.Category category = getItem(position);
            // A null name shows as empty text and a null count shows as blank instead of "null".
            holder.nameView.setText(StringUtils.nullToEmpty(category.getName()));
            holder.countView.setText(category.getCount() == null ? "" : String.valueOf(category.getCount()));
            ImageLoaderUtils.displayExerciseCover(holder.iconView, category.getLogo());
            return v;
        }

        class CategoryViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView countView;
        }
    }
}
