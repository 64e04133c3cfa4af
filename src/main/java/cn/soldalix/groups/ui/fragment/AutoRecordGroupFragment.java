/*
 * Lists the recording groups of one auto-record message, each row showing a name and a count, and
 * opens a message search when a row is tapped. onActivityCreated sets the title and asks
 * AutoRecordService for the groups of mMsgId. onResponse then fills the adapter. onItemClick
 * combines the current group session with the tapped row's type, client id and date range into
 * search options.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AutoRecordService;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.RecordingListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

/**
 * <p>
 * 自动录课/自动录课
 * </p>
 */
@FragmentName("AutoRecordGroupFragment")
public class AutoRecordGroupFragment extends KvRecycleViewFragment {
    @SimpleAutowire("msg_id")
    String mMsgId;// 自动录屏／录课，自动录屏／录课考试的消息ID

    @SimpleAutowire("title")
    String mTitle;

    /**
     * Builds the launch intent for this fragment and lets ArgumentInjector store the message id,
     * title and text in it.
     */
    public static Intent createIntent(Context context, String mMsgId, String title, String text) {
        Intent intent = TitleBarFragment.newNormalIntent(context, AutoRecordGroupFragment.class);
        ArgumentInjector.injectIntent(intent, AutoRecordGroupFragment.class, mMsgId, title, text);
        return intent;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, Object item) {
        super.convertItem(helper, item);

        RecordingListResp.RecordingEntry vo = (RecordingListResp.RecordingEntry) item;
        helper.setText(R.id.key, StringUtils.nullToEmpty(vo.getName()));
        // A null count is shown as "0" rather than "null".
        helper.setText(R.id.value, String.valueOf(vo.getCount() == null ? 0 : vo.getCount().intValue()));
    }

    @Override
    public void onResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            // Responses with this request id are cast to RecordingListResp. Only code 1 replaces
            // the list; anything else, including a null body, goes to handleError and returns
            // before super.onResponse.
            case 77831: {
                RecordingListResp data = (RecordingListResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    getAdapter().setNewData(data.getDatas());
                } else {
                    handleError(response);
                    return;
                }
                break;
            }
        }
        // Successful group lists and every other request id fall through to the base handler.
        super.onResponse(response);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIAction.setTitleText(this, StringUtils.nullToEmpty(mTitle));

        // The request is built on the application context, and its result comes back to onResponse
        // through the weak listener.
        new AutoRecordService(getActivity().getApplicationContext()).
                loadAutorecordGroups(mMsgId, getWeakListener());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        RecordingListResp.RecordingEntry vo = (RecordingListResp.RecordingEntry) adapter.getItem(position);
        // A position with no item opens nothing.
        if (vo == null) {
            return;
        }

        String groupId = GroupSessionFacade.getGroupId();
        String groupNumber = GroupSessionFacade.getGroupNumber();
        String groupType = GroupSessionFacade.getGroupType();
        String groupName = GroupSessionFacade.getGroupName();

        String type = vo.getType();
        String clientId = vo.getClientId();
        String startDate = vo.getStartDate();
        String endDate = vo.getEndDate();
        // Group id, number, type and name come from the shared GroupSessionFacade state, so the
        // search runs in whichever group session is current.
        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, groupNumber,
                groupType, groupName);
        // The search is narrowed by a fixed category, the fragment title, the row name as summary,
        // and the row's message type, client id, and start and end dates.
        params.setCategory(24);
        params.setTitle(mTitle);
        params.setSummary(vo.getName());
        params.setMessageType(type);
        params.setClientId(clientId);
        params.setStartDate(startDate);
        params.setEndDate(endDate);
        Intent searchMessage = SearchMessage.createIntentWithOptions(getActivity(), params);
        // The origin marker is sent as the string "3", not as an int extra.
        searchMessage.putExtra("from_where", String.valueOf(3));
        startActivity(searchMessage);
    }
}
