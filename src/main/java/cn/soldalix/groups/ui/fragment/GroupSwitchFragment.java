/*
 * Lists the classroom place categories of a group and opens a settings screen for the one tapped.
 * loadCategories looks the group up locally by number to get its parent id, then requests the
 * category list. A reply with request id 1280 fills the adapter or shows the empty view. Tapping
 * an item starts the category settings screen with request code 16386, and an OK result carrying
 * data reloads the list.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.List;

@FragmentName("VcLibAppSettingFragment")
public class GroupSwitchFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    protected ProgressBar progressBar;
    protected LinearLayout emptyView;
    private ListView listView;
    private PrefItemAdapter categoryAdapter;
    /**
     * Set with groupNumber and groupId from the arguments in onCreate and passed on to the
     * category settings screen.
     */
    private String gradeName;
    private String groupNumber;
    private String groupId;
    private CategoryRequestManager logic;

    /**
     * Called from onViewCreated, so listView and the adapter exist before onActivityCreated
     * triggers the first load.
     */
    private void initViews(View mParentView) {
        UIAction.setLeftImageButton(mParentView, R.drawable.ic_back, this);
        UIAction.setTitleText(this, getString(getTitleResId()));
        progressBar = (ProgressBar) mParentView.findViewById(R.id.progress);
        emptyView = (LinearLayout) mParentView.findViewById(R.id.empty_view);
        listView = (ListView) mParentView.findViewById(R.id.listViewId);
        listView.setOnItemClickListener(this);

        categoryAdapter = new PrefItemAdapter(getActivity());
        listView.setAdapter(categoryAdapter);
    }

    private int getLayoutRes() {
        return R.layout.vclib_app_setting_fragment;
    }

    private int getTitleResId() {
        return R.string.group_switch_title;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // The progress bar is hidden for every reply, including those passed to the superclass.
        ViewUtil.setGone(progressBar);
        switch (response.getRequestInfo().getRequestId()) {
            case 1280:
                CategoryResp aResp = (CategoryResp) response.getData();
                // A missing body or a code other than 1 leaves both views as they were, with no
                // message shown.
                if (aResp != null && aResp.getCode() == 1) {
                    List<CategoryResp.Category> list = aResp.getDatas2();
                    // A null or empty list shows the empty view instead of the list.
                    if (list == null || list.isEmpty()) {
                        ViewUtil.setVisible(emptyView);
                        ViewUtil.setGone(listView);
                    } else {
                        ViewUtil.setVisible(listView);
                        ViewUtil.setGone(emptyView);
                        categoryAdapter.setData(list);
                        categoryAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.loadCategories();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // An OK result without data does not trigger a reload.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 16386:
                this.loadCategories();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void loadCategories() {
        ensureHandler();
        // The parent id comes from the locally stored group record; if the group or its parent id
        // is missing, no request is sent.
        ContentQueries.GroupInfo2 mInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        if (mInfo == null) return;
        String pid = mInfo.getPId();
        if (StringUtils.isEmpty(pid)){
            return;
        }
        getLogic().getClassroomPlaceList(getCurrentUserId(), groupNumber, pid, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        gradeName = bundle.getString("grade_name");
        bundle.getString("message_type");
        groupNumber = bundle.getString("group_number");
        groupId = bundle.getString("group_id");
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(parentView, savedInstanceState);
        initViews(parentView);
    }

    /**
     * Built once on first use with the application context, so it does not hold the activity.
     */
    private CategoryRequestManager getLogic() {
        if (logic == null) {
            logic = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return logic;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Null items are skipped; any other item is cast to a category and sent as JSON to the
        // settings screen.
        Object item = parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        CategoryResp.Category category = (CategoryResp.Category) item;
        startActivityForResult(NormalActivity.createCategorySettingIntent(getActivity(), groupId, groupNumber, gradeName, category.toJson()),
                16386);
    }
}
