/*
 * Lists the patrol locations of one group and opens the live detail for the tapped location.
 * groupNumber comes from the "group_number" argument in onViewCreated. onActivityCreated runs
 * after that, maps groupNumber to sessionKey via ContentQueries.GroupInfo2.getPIdByNumber, and
 * requests the groups through VisionService. Response 65548 puts the returned groups into the
 * adapter. A tap passes groupNumber, sessionKey and the tapped GroupInfo to
 * PatorlClassLiveDetailActivity and finishes this screen.
 */
package cn.soldalix.architecture.patrol_class;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.ItemListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * 选择巡课地点
 */
@FragmentName("SelectPlaceFragment")
public class SelectPlaceFragment extends ItemListFragment {
    /**
     * Assigned in onViewCreated, which must happen before onActivityCreated uses it to look up
     * sessionKey.
     */
    public String groupNumber;
    /**
     * Derived from groupNumber; used both as the request key and as an extra for the detail
     * screen.
     */
    private String sessionKey;

    public static final Intent createIntent(Context context, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectPlaceFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    public void onResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 65548:
                dismissProgress();
                EvroVexResp evroVexResp = (EvroVexResp) response.getData();
                List<EvroVexResp.GroupInfo> groupInfos = evroVexResp.groups;
                // setNewData replaces the list with the groups from this response.
                getAdapter().setNewData(groupInfos);
                break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingRes(R.string.loading_data);
        // Relies on groupNumber having been read from the arguments in onViewCreated.
        sessionKey = ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
        ensureHandler();
        VisionService visionService = new VisionService(getAppContext());
        visionService.loadTourClassRoomGroups(sessionKey, new WeakRefResponseListener(this));
        setTitleText(R.string.patrol_class_title);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // startActivityAndFinish closes this screen, so going back from the detail does not return
        // to the place list.
        startActivityAndFinish(PatorlClassLiveDetailActivity.createIntent(getActivity(), groupNumber, sessionKey, (EvroVexResp.GroupInfo) getAdapter().getItem(position)));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        groupNumber = getArguments().getString("group_number");
    }
}
