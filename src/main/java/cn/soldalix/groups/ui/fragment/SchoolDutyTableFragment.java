/*
 * Shows a school duty table for the area given in the arguments, with the group name as subtitle
 * and a back button. onActivityCreated passes the cached table to the view first, then starts a
 * fresh request through DutyManager. A successful reply replaces the cached table. A failed or
 * empty reply only shows a message, so the cached view stays.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DutyManager;
import cn.soldalix.groups.logic.transport.data.DutyTableData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DutyTableView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("SchoolDutyTableFragment")
public class SchoolDutyTableFragment extends BaseFragment implements View.OnClickListener {

    private String groupName;
    private String areaId;

    private DutyTableView dutyTableView;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.school_duty_talbe, container, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back button is handled; other clicks do nothing.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bundle.getString("group_number");
        // The group name is used only for the subtitle; the area id keys both the cache file and
        // the request.
        groupName = bundle.getString("group_name");
        areaId = bundle.getString("area_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.school_duty_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        dutyTableView = (DutyTableView)view.findViewById(R.id.duty_table);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache file name is built from the user and area id with no group part.
        String key = DutyManager.buildFileName(userId, null, areaId);
        DutyTableData resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, DutyTableData.class);
        // The cached table goes to the view even when it is null or carries a failure code, unlike
        // the later network reply.
        dutyTableView.setDuty(this, null, resp);
        ensureHandler();
        new DutyManager(getActivity()).getDutyTable(userId, areaId, true, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            case 5123:
                Object data = response.getData();
                // Casting a null reference is legal in Java, so the null test after it still
                // catches an empty reply.
                DutyTableData dutyTableData = (DutyTableData) data;
                // The view is updated after the code check, so an empty or failed reply keeps
                // what the cache showed.
                if (data == null || dutyTableData.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                dutyTableView.setDuty(this, null, dutyTableData);
                break;
            default:
                // Replies to other request ids go to the base class.
                super.handleResponse(response);
                break;
        }
    }
}
