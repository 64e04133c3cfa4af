/*
 * Lists the columns of a school, each with its child count, and lets the user open them or add new
 * ones. onPostActivityCreated resolves the school id from the group number and shows data
 * obtainHelper already holds. loadProjects asks for the list, and request 1326 feeds showProjects,
 * which refreshes the rows and adds an add-column footer only when the response allows editing.
 * The add editor and the field list screen both reload the list when they return, whatever their
 * result.
 */
package cn.soldalix.architecture.institutional_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.ProjectDetailResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("InsituInfoSettingFragment")
public class InsituInfoSettingFragment extends KvRecycleViewFragment<ProjectDetailResp.Project>  {

    @SimpleAutowire("group_number")
    String groupNum;
    /**
     * Resolved from groupNum in onPostActivityCreated; loadProjects and both child screens use it.
     */
    private String schoolId;
    private CategoryRequestManager dataLogic;
    private RemindDataReceiver dataLoader;
    /**
     * Replaced by each response's editAble; it decides the footer and is passed to the field list
     * as select_type.
     */
    private boolean editAble = true;

    /**
     * The answer arrives as request 1326.
     */
    private void loadProjects() {
        Map<String, String> params = new HashMap<>(1);
        params.put("schoolId", schoolId);
        dataLogic.getSchoolColumnList(params, getCurrentUserId(), getWeakListener());
    }

    public static Intent createIntent(Context context, String schoolId) {
        Intent i = NormalActivityIntents.createIntent(context, InsituInfoSettingFragment.class);
        ArgumentInjector.injectIntent(i, InsituInfoSettingFragment.class, schoolId);
        return i;
    }

    private void showProjects(ProjectDetailResp data) {
        List<ProjectDetailResp.Project> schoolProjects = data.projects;
        // An empty or missing list clears the current rows; the footer still follows editAble.
        if (Utility.isEmpty((Collection<?>) schoolProjects)) {
            schoolProjects = new ArrayList<>();
        }
        // New data replaces the rows, and removing every footer before adding one keeps repeated
        // responses to at most one add row.
        adapter.setNewData(schoolProjects);
        adapter.removeAllFooterView();
        editAble = data.editAble;
        if (NullSafe.nullToFalse(editAble)) {
            ViewGroup v = (ViewGroup) addFooter(R.layout.pref_item_add_with_img);
            ((TextView) v.findViewById(R.id.key)).setText(R.string.add_category);
            v.setOnClickListener(this);
        }
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, ProjectDetailResp.Project item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, StringUtils.valueOrEmpty(item.name));
        // The value column shows the column's child count.
        holder.setText(R.id.value, StringUtils.valueOrEmpty(item.childCount));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResponse(Response response) {
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            case 1326:
                showProjects((ProjectDetailResp) response.getData());
                break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(R.string.exam_score_grade_set);
        ensureHandler();
        // Registered here and unregistered in onDestroyView.
        dataLoader = new RemindDataReceiver(this, getActivity(), schoolId, "10038",
                getCurrentUserId());
        dataLoader.attachGroup(recyclerView, -1);
        dataLogic = new CategoryRequestManager(getAppContext());
        loadProjects();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Opens the editor with a null category id, so it adds a column and hides removal; the
        // reply, whatever its code, triggers a reload.
        if (viewId == R.id.item) {
            Intent i = EditColumnInfoFragment.createIntent(getActivity(), null, schoolId);
            EditSingleText.putTextExtras(i, getString(R.string.add_column), null, getString(R.string.add_column),
                    0, getStringWithArg(R.string.hint_input_what, R.string.add_column), 1, false, 16);
            startActivityWithCallback(i, 1, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int reqCode, int resultCode, Intent data) {
                    loadProjects();
                }
            });
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dataLoader != null) {
            dataLoader.unregister();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        ProjectDetailResp.Project menu = (ProjectDetailResp.Project) adapter.getItem(position);
        // Clicks that yield no project are ignored.
        if (menu == null) {
            return;
        }
        String groupName = GroupSessionFacade.getGroupName();
        // Opens the field list for this column; menu.id becomes the category id its requests use,
        // and the list reloads when it returns.
        Intent i = InputInsituInfoFragment.createIntent(getActivity(), schoolId, groupName,
                menu.name, menu.id, InsituInfoFieldListFragment.class);
        i.putExtra("select_type", editAble);
        startActivityWithCallback(i, 2, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int reqCode, int resultCode, Intent data) {
                loadProjects();
            }
        });
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        schoolId = ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNum);
        // Shows data obtainHelper holds for this school, if any, without waiting for request 1326.
        ProjectDetailResp data = obtainHelper(ProjectDetailResp.class, new String[] { schoolId, "1326"});
        if (data != null) {
            showProjects(data);
        }
    }
}
