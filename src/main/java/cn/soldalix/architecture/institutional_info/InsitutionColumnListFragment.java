/*
 * Shows the sub-columns under one main column of a school, loaded by
 * CategoryRequestManager.getSchoolColumnList with the given id as schoolId. Responses with request
 * id 1326 become one SectionWrapper row per project. All other responses go to GroupListFragment.
 * In select mode, read from the "select_type" argument, the superclass's adapter setup, search bar
 * and keyword or page requests are skipped. Tapping a row opens InputInsituInfoFragment for that
 * project, and the list is reloaded when it returns.
 */
package cn.soldalix.architecture.institutional_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.crm.GroupListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.ProjectDetailResp;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 某主栏目下的子栏目列表
 */
@FragmentName("InsitutionColumnListFragment")
public class InsitutionColumnListFragment extends GroupListFragment {

    /**
     * Set in onCreate from the "select_type" argument; InstitutionalInfoGroupListFragment sets it
     * to true when it opens this screen.
     */
    private boolean selectType;

    public static Intent createIntent(Context context, ParameterEntity parameter) {
        Intent intent = NormalActivity.newIntent(context, InsitutionColumnListFragment.class);
        // The parameter is injected under GroupListFragment's keys, so the superclass reads
        // parentId, groupName and the rest as usual.
        ArgumentInjector.injectIntent(intent, GroupListFragment.class, parameter);
        return intent;
    }

    @Override
    protected void initAdapter() {
        if (selectType) {
            return;
        }
        super.initAdapter();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (selectType) {
            view.findViewById(R.id.search_bar_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectType = getArguments().getBoolean("select_type");
    }

    @Override
    public void requestData(String keyword, String nextPageId) {
        if (selectType) {
            return;
        }
        super.requestData(keyword, nextPageId);
    }

    @Override
    protected void loadChildren(String id) {
        HashMap<String, String> params = new HashMap<>();
        // The id argument is sent as schoolId, together with isQuery set to "1".
        params.put("schoolId", id);
        params.put("isQuery", "1");
        new CategoryRequestManager(getAppContext()).getSchoolColumnList(params,getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onResponse(Response response) {
        // Only responses with request id 1326 are handled here; every other id is passed up
        // unchanged.
        if (response.getRequestInfo().getRequestId() != 1326) {
            super.onResponse(response);
            return;
        }
        ProjectDetailResp resp = (ProjectDetailResp) response.getData();
        List<ProjectDetailResp.Project> list = resp.projects;
        // A null or empty project list leaves the rows already shown in place.
        if (Utility.isEmpty(list)) {
            return;
        }
        List<SectionWrapper> infos = new ArrayList<>();
        // One row per project, in the order the response lists them.
        for (ProjectDetailResp.Project g : list) {
            SectionWrapper w = new SectionWrapper(g);
            infos.add(w);
        }
        sectionAdapter.setNewData(infos);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        SectionWrapper sw = (SectionWrapper) adapter.getItem(position);
        // Positions without an item are ignored.
        if (sw == null) {
            return;
        }
        ProjectDetailResp.Project g = (ProjectDetailResp.Project) sw.t;
        // The input screen gets the parent id, the group name, and this project's name and id.
        Intent intent = InputInsituInfoFragment.createIntent(getActivity(),parentId,groupName,
                g.name,g.id,InputInsituInfoFragment.class);
        // Request code 0; on any result the children of parentId are loaded again so edits made
        // there show up.
        startActivityWithCallback(intent,0, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                loadChildren(parentId);
            }
        });
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, SectionWrapper item) {
        ProjectDetailResp.Project g = (ProjectDetailResp.Project) item.t;
        if (g == null) {
            return;
        }
        // Name goes into the key view and description into the value view, with null shown as
        // empty text.
        holder.setText(R.id.key, StringUtils.nullToEmpty(g.name));
        holder.setText(R.id.value, StringUtils.nullToEmpty(g.description));
    }
}
