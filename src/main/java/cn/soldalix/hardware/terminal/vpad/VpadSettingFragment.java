/*
 * Shows a school's vpad desktop apps as a checkable list, below a header row that opens the
 * internet white list. The app list is requested once the activity exists and replaces the adapter
 * data on success. Tapping an app flips its selection locally, sends just that relation to be
 * saved and redraws at once. A successful save is silent, and a failed one shows the server
 * message. A RemindDataReceiver is attached to the list in onViewCreated and unregistered in
 * onDestroyView.
 */
package cn.soldalix.hardware.terminal.vpad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VPadSpaceResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.CheckBoxListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

@FragmentName("VpadSettingFragment")
public class VpadSettingFragment extends CheckBoxListFragment {

    /**
     * Assigned in onViewCreated and unregistered in onDestroyView. The null check guards the case
     * where onDestroyView runs without it having been assigned.
     */
    private RemindDataReceiver commHelper;
    public String schoolId;
    public String subTitle;
    /**
     * Created in onActivityCreated. onItemClick relies on it, which holds because items only
     * appear after the config request made with this instance succeeds.
     */
    private TerminalRequests requester;

    public static final Intent newIntent(Context context, String schoolId, String subTitle) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VpadSettingFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("sub_title",subTitle);
        return intent;
    }

    /**
     * Request id 16403 replaces the adapter data. Success on 16402 needs no UI change, since the
     * tapped item was already flipped and redrawn. A null body or a code other than 1 in either
     * case falls through to the message at the end.
     */
    @Override
    protected void handleResponse(Response response) {
        Request request = response.getRequestInfo();
        dismissProgress();
        int id = request.getRequestId();
        if (id == 16403) {
            VPadSpaceResp resp = (VPadSpaceResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                getAdapter().setNewData(resp.desktopAppRelations);
                return;
            }
        } else if (id == 16402) {
            BaseResp baseResp = (BaseResp) response.getData();
            if (baseResp != null && baseResp.getCode() == 1) {
                return;
            }
        } else {
            super.handleResponse(response);
            return;
        }
        UIAction.showResponseMessage(this, this.getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        requester = new TerminalRequests(getAppContext());
        requester.getDesktopConfig(schoolId, new WeakRefResponseListener(this));
    }

    /**
     * The white list opens with the same school id and subtitle strings this screen received. Any
     * other view id goes to the base class.
     */
    @Override
    public void onClick(View v) {
        int r = v.getId();
        if (r == R.id.item) {
            Intent intent = InternetWhiteListFragment.newIntent(getActivity(), this.schoolId, this.subTitle);
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle intentArgs = getArguments();
        schoolId = intentArgs.getString("school_id");
        subTitle = intentArgs.getString("sub_title");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.commHelper != null) {
            this.commHelper.unregister();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        showLoadingRes(R.string.submitting_data);
        VPadSpaceResp.DesktopAppRelation desktopAppRelation = (VPadSpaceResp.DesktopAppRelation) getAdapter().getItem(position);
        // flip the app's selection and save it right away
        String selectFlag = String.valueOf(desktopAppRelation.isEnabled() ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED);
        desktopAppRelation.isSelect = selectFlag;
        VPadSpaceResp resp = new VPadSpaceResp();
        resp.desktopAppRelations = new ArrayList<>(1);
        resp.desktopAppRelations.add(desktopAppRelation);
        this.requester.saveDesktopConfig(resp, new WeakRefResponseListener(this));
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        UIAction.setSubTitleText(this, subTitle);
        showShortToast2(R.string.vpad_setting_title);
        commHelper = new RemindDataReceiver(this, getActivity(), schoolId, "1204", getCurrentUserId());
        commHelper.attachGroup(recyclerView, -1);
        // Headers are added in order: first the clickable white-list row, then a section title
        // above the desktop apps. The headerView variable is reused for the second one.
        View headerView = addHeader(R.layout.pref_item_a);
        TextView itemText = (TextView) headerView.findViewById(R.id.key);
        itemText.setText(R.string.internet_white_list);
        // Clicks on this row reach onClick above, which opens the white list.
        headerView.setOnClickListener(this);

        headerView = addHeader(R.layout.list_section_item);
        TextView sectionText = (TextView) headerView.findViewById(R.id.section_title);
        sectionText.setText(R.string.desktop_app);
    }
}
