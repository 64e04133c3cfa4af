/*
 * Shows the apps as a draggable list so the user can reorder them, then submits the new order.
 * onActivityCreated records each app's position and its original sort number in list order. On
 * confirm, those numbers are handed out again by list index, the list is sorted and sent with
 * modifyVScreenApp. A successful reply finishes with an empty result.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.DraggableListFragment2;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collections;

@FragmentName("VScreenAppSortFragment")
public class VScreenAppSortFragment extends DraggableListFragment2<VScreenCategorySetsResp.SchoolScreenApp> {

    /**
     * Filled from the "data" extra put in by start.
     */
    @SimpleAutowire("data")
    private ArrayList<VScreenCategorySetsResp.SchoolScreenApp> mSchoolScreenApps;
    private TerminalRequests requestService;

    /**
     * Original sort numbers in initial list order; on confirm, the i-th value goes to whichever
     * app then sits at index i of mSchoolScreenApps. For example, sorts [3,5,9] with the order
     * changed to B,A,C give B=3, A=5, C=9.
     */
    private ArrayList<Integer> sortValues;

    public static void start(Fragment fragment, int reqCode, ArrayList<VScreenCategorySetsResp.SchoolScreenApp>
            schoolScreenApps) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VScreenAppSortFragment.class);
        intent.putExtra("data", schoolScreenApps);
        fragment.startActivityForResult(intent, reqCode);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, VScreenCategorySetsResp.SchoolScreenApp item) {
        super.convertItem(helper, item);
        helper.setText(R.id.value, item.getAppName());
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int reqId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        if (resp != null && resp.getCode() == 1) {

            // A successful reply to request 17160 finishes with an empty intent, so the caller
            // gets no data back.
            if (reqId == 17160) {
                dismissProgress();
                Intent intent = new Intent();
                setResultAndFinish(intent);
            } else {
                super.onResponse(response);
            }
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }

    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);
        // A null or empty list finishes at once without sending any request.
        if (Utility.isNotEmpty(mSchoolScreenApps)) {
            requestService = new TerminalRequests(getActivity().getApplicationContext());
            ensureHandler();
            showLoadingRes(R.string.submitting_data);

            VScreenCategorySetsResp data = new VScreenCategorySetsResp();
            for (int i = 0; i < mSchoolScreenApps.size(); i++) {
                VScreenCategorySetsResp.SchoolScreenApp item = mSchoolScreenApps.get(i);
                item.setSort(sortValues.get(i));
            }
            // Collections.sort uses the natural ordering of SchoolScreenApp, which is applied
            // after the sort numbers are reassigned.
            Collections.sort(mSchoolScreenApps);
            data.setSchoolScreenApps(mSchoolScreenApps);
            requestService.modifyVScreenApp(data, new WeakRefResponseListener(this));
        } else {
            setResultAndFinish(new Intent());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no list, sortValues stays null and the adapter is never given data.
        if (mSchoolScreenApps == null) {
            return;
        }

        sortValues = new ArrayList<>();
        for (int i = 0; i < mSchoolScreenApps.size(); i++) {
            VScreenCategorySetsResp.SchoolScreenApp item = mSchoolScreenApps.get(i);
            // setPos records each app's starting index before the list is handed to the adapter.
            item.setPos(i);
            sortValues.add(item.getSort());
        }
        adapter.setNewData(mSchoolScreenApps);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_vscreen_category_setting_item_app_sort);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
}
