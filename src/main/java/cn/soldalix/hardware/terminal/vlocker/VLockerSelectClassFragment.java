/*
 * Lists a school's classes so one can be picked for a locker cell, the step between the box screen
 * and the user picker. Classes come first from a cache file and then from the server, and both are
 * shown through showGroups. A tap passes the chosen class and the cell to
 * VLockerSelectUserFragment under request code 294. An OK result from there finishes this screen
 * with a result too, so the chain unwinds back to its opener.
 */
package cn.soldalix.hardware.terminal.vlocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxAllotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

@FragmentName("VLockerSelectClassFragment")
public class VLockerSelectClassFragment extends KvRecycleViewFragment<GroupInfo> {

    @SimpleAutowire("school_id")
    private String mSchoolId;
    /**
     * The cell being bound; its box number sets the title, and it gets the school id before the
     * user picker opens.
     */
    @SimpleAutowire("data")
    private VLockerBoxAllotsResp.Allot mAllot;

    /**
     * requestCode is the code the caller's onActivityResult will see; VLockerDetailsFragment uses
     * 294.
     */
    public static void start(Fragment fragment, String schoolId, VLockerBoxAllotsResp.Allot allot, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VLockerSelectClassFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("data", allot);
        fragment.startActivityForResult(intent, requestCode);
    }


    private void showGroups(GroupResp groupResp) {
        // Replaces the whole list, so the server reply overwrites cached classes instead of adding
        // to them.
        adapter.setNewData(groupResp.getClasses());
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, GroupInfo item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, item.getName());
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        final int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        // A null body or a code other than 1 only shows the server message; a valid reply with id
        // 314 fills the list.
        if (resp == null || resp.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        } else {
            switch (requestId) {
                case 314:
                    dismissProgress();
                    showGroups((GroupResp) resp);
                    return;
                default:
                    super.handleResponse(response);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String currentUserId = getCurrentUserId();
        // Cached classes are shown first when valid. The fresh load that follows replaces them
        // through handleResponse.
        String cacheKey = GroupManager.buildGroupFileKey(currentUserId, "school_basic_info", null, mSchoolId);
        GroupResp groupResp = Utility.readCacheFile(getActivity(), currentUserId, cacheKey, GroupResp.class);
        // Only a cache entry with code 1 is shown; otherwise the list stays empty until the reply
        // arrives.
        if (groupResp != null && groupResp.getCode() == 1)
            showGroups(groupResp);
        new GroupManager(getAppContext()).getSchoolBasicInfo(currentUserId, "school_basic_info",
                mSchoolId, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The user picker finished a binding; closing with a result here lets the box
                // screen reload its grid.
                case 294:
                    setResultAndFinish(new Intent());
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
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title needs mAllot, so the "data" extra must be present before the view is built.
        setTitleText(AppResources.getFormattedString(R.string.smart_terminal_vlock_box_number, new Object[]{mAllot.getBoxnum()}));
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, recyclerView, false);
        TextView textView = (TextView) headView.findViewById(R.id.section_title);
        textView.setText(R.string.select_class_title);
        // The header holds the section title and sits above the class rows.
        adapter.addHeaderView(headView);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupBaseInfo groupBaseInfo = this.adapter.getData().get(position);
        // The school id is written onto mAllot here, so mSchoolId must parse as a long for
        // Long.valueOf.
        mAllot.setSchoolId(Long.valueOf(mSchoolId));
        VLockerSelectUserFragment.launch(this, groupBaseInfo.getGroupId(),
                groupBaseInfo.getName(), mAllot, 294);
    }
}
