/*
 * Shows a list of categories for the category type "26" and opens a V-screen type editor for the
 * chosen entry. onActivityCreated first reads a cached category response built from the current
 * user id and shows it, then passes that cache's ts (0 when there is none) into a fresh category
 * request. A reply with request id 1280 replaces the list when it holds items. Tapping an entry
 * whose value is "1" to "4" opens the editor with the group details from the arguments, and an OK
 * result from it is returned as this screen's own result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

@FragmentName("SelectVScreenTypeFragment")
public class SelectVScreenTypeFragment extends BaseListFragment<CategoryResp.Category> {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String messageType;
    String title;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }

    @Override
    protected CharSequence getItemText(CategoryResp.Category item) {
        return item.getName();
    }

    /**
     * Replaces the adapter's items. Callers skip null or empty lists, so an empty network reply
     * leaves the cached list on screen.
     */
    protected void showCategories(ArrayList<CategoryResp.Category> categories) {
        KeyValueAdapter<CategoryResp.Category> adapter = getAdapter();
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        // Only request id 1280 is handled here; other replies go to the parent's handler.
        if (requestId == 1280) {
            CategoryResp resp = (CategoryResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                ArrayList<CategoryResp.Category> categories = resp.getCategorys();
                // 非空
                if (categories != null && !categories.isEmpty()) {
                    showCategories(categories);
                }
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache file name uses the same user id and type "26" as the request below, so both
        // refer to the same category list.
        String file = CategoryRequestManager.buildFileName(userId, null, null, "26", null, null, null, null);
        CategoryResp r = Utility.readCacheFile(getActivity(), userId, file, CategoryResp.class);
        // Stays 0 when there is no cache or the cache has no ts. It is passed into
        // getCategoryListDefault together with the type.
        long ts = 0L;
        if (r != null) {
            ArrayList<CategoryResp.Category> categories = r.getCategorys();
            // 非空
            if (categories != null && !categories.isEmpty()) {
                showCategories(categories);
            }
            if (r.getTs() != null) {
                ts = r.getTs();
            }
        }
        ensureHandler();
        Context context = getActivity().getApplicationContext();
        new CategoryRequestManager(context).getCategoryListDefault(userId, ts, "26", new WeakRefResponseListener(this));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (-1 == resultCode && data != null) {
            switch (requestCode) {
                // Request code 1 is the V-screen type editor started in onItemClick.
                case 1: {
                    setResultAndFinish(data);
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are optional here. Without them every group field and title stays null, and
        // onViewCreated falls back to the default title.
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
            messageType = args.getString("message_type");
            title = args.getString("title");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Entries without an id are ignored, and so are values other than "1" to "4", which simply
        // do nothing when tapped.
        if (category == null || category.getId() == null) {
            return;
        }
        String value = category.getValue();

        if ("1".equals(value)||"2".equals(value)||"3".equals(value)||"4".equals(value)) {
            Intent intent = NormalActivity.createVScreenTypeIntent(getActivity(), value, groupId, groupNumber, groupName, groupType, messageType, category.getId(), category.getName());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty title argument falls back to the select_vscreen_type_title string, and a null
        // group name shows an empty subtitle.
        UIAction.setTitleText(this, StringUtils.defaultIfEmpty(title, getString(R.string.select_vscreen_type_title)));
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // listView is a field of BaseListFragment, assigned here so that item taps reach
        // onItemClick.
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

}
