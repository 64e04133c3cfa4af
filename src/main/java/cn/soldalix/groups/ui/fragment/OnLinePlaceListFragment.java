/*
 * Lists recording entries as name and count rows in a recycler view, and opens a time selection
 * screen for the tapped entry. setParams must supply the owner fields before onActivityCreated
 * runs. onActivityCreated derives a media title from the current user and ownerId and closes the
 * screen when that title is empty. Otherwise it starts the load through a lazily created
 * AutoRecordService. The reply to request 77827 replaces the adapter's data, and an OK result from
 * the selection screen (request code 1) closes this screen too.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AutoRecordService;
import cn.soldalix.groups.logic.transport.data.RecordingListResp;
import cn.soldalix.groups.logic.transport.data.RecordingListResp.RecordingEntry;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

@FragmentName("OnLinePlaceListFragment")
public class OnLinePlaceListFragment extends KvRecycleViewFragment<RecordingEntry> {

    private String ownerId;
    private String ownerNumber;
    private String ownerName;
    private AutoRecordService loader;

    /**
     * Created on first use with the application context and kept for later loads.
     */
    private AutoRecordService getLoader(){
        if (loader == null){
            loader = new AutoRecordService(getActivity().getApplicationContext());
        }
        return loader;
    }


    @Override
    protected int popFragment() {
        return R.layout.recycler_view_no_title;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, RecordingEntry item) {
        super.convertItem(helper, item);
        // A null name shows as empty text and a null count as 0.
        helper.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
        helper.setText(R.id.value, String.valueOf(item.getCount() == null ? 0 : item.getCount()));
    }

    /**
     * Must be called before onActivityCreated, since these fields are not read from the arguments.
     */
    public void setParams(String ownerId, String ownerNumber, String ownerName) {
        this.ownerId = ownerId;
        this.ownerNumber = ownerNumber;
        this.ownerName = ownerName;
    }

    @Override
    protected void onRequestResponse(Response httpResponse) {
        Request request = httpResponse.getRequestInfo();
        if (request.getRequestId() == 77827) {
            RecordingListResp resp = (RecordingListResp) httpResponse.getData();
            // A missing body or a code other than 1 goes to handleError and leaves the rows as
            // they were.
            if (resp == null || resp.getCode() != 1) {
                handleError(httpResponse);
                return;
            }
            List<RecordingEntry> entries = resp.getDatas();
            // The new entries replace the current rows rather than being appended.
            getAdapter().setNewData(entries);
            getAdapter().notifyDataSetChanged();
        } else {
            super.onRequestResponse(httpResponse);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String mediaTitle = Utility.getMediaTitle(getActivity(), getCurrentUserId(), ownerId);

        if (StringUtils.isEmpty(mediaTitle)) {
            finishCurrent();
            return;
        }

        getLoader().loadOnLineAutoRecordPlaceList(mediaTitle, ownerNumber, ownerName, getWeakListener());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 1 closes the screen; OK results with other codes are
        // ignored.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1: {
                finishCurrent();
                break;
            }

        }

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        RecordingEntry student = (RecordingEntry) adapter
                .getItem(position);
        if (student == null) {
            return;
        }
        Long placeId = student.getPlaceId();
        Long categoryId = student.getCategoryId();
        // Missing place or category ids are passed as empty strings; request code 1 links the
        // result to onActivityResult.
        Intent intent = SelectAutoTimeFragment.createIntent(getActivity(),
                ownerId, ownerNumber, placeId == null ? "" : String.valueOf(placeId), student.getName(), "", categoryId == null ? "" : String.valueOf(categoryId));
        startActivityForResult(intent, 1);

    }
}
