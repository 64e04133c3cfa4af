/*
 * Shows one relay together with its replies: a header bound to the relay message, then a list of
 * "125701" replies loaded through the inherited search machinery. onCreate copies the group fields
 * from the ParameterEntity and fixes messageType. onActivityCreated requests the relay by id and
 * starts the reply query right away. When the response with id 1034 arrives, handleResponse posts
 * to handler, which binds the header from locally stored data. Paging and pull-to-refresh are
 * turned off.
 */
package cn.soldalix.architecture.relay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("RelayDetailFragment")
public class RelayDetailFragment extends SearchMessageFragment {

    private ParameterEntity parameter;

    private MessageHeaderView headerView;

    public static final Intent newIntent(Context context, ParameterEntity parameterEntity) {
        Intent i = NormalActivity.newIntent(context, RelayDetailFragment.class);
        i.putExtra("BASE_PARAMETER", parameterEntity);
        // The "options" extra carries only the group fields; loadRelayMessages later builds the
        // full reply query itself.
        i.putExtra("options", new SearchOptions(parameterEntity.groupId, parameterEntity.groupNumber, parameterEntity.groupType, parameterEntity.groupName).toJson());
        return i;
    }

    @Override
    protected void onAddHeaders() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.message_header_view, getListView(), false);
        headerView = (MessageHeaderView) view.findViewById(R.id.message_header_view);
        headerView.setHeaderShown(true);
        // Both section views inside the header are hidden, leaving just the message body.
        view.findViewById(R.id.message_header_view_section).setVisibility(View.GONE);
        view.findViewById(R.id.section).setVisibility(View.GONE);
        getListView().addHeaderView(view);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, getListView(), false);
        // A section row is added as a second header and marked not selectable.
        getListView().addHeaderView(v, getListView(), false);
    }

    @Override
    protected void adjustNotchMargin() {
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        // Progress is dismissed for every response, including those passed on to super.
        dismissProgress();
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            case 1034:
                // The header binding reads parameter and headerView, so both must already be set
                // when this message is handled.
                handler.sendEmptyMessage(0);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Any message posted here, whatever its what value, rebinds the header.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            headerView.bindFromLocal(RelayDetailFragment.this,getCurrentUserId(),parameter.messageId,parameter.groupId,parameter.groupNumber,parameter.groupName,parameter.groupType);

        }
    };

    public void loadRelayMessages() {
        showLoadingRes(R.string.loading_data);
        // Overwrites the inherited options with the reply query: category 7, the relay's id as
        // parent, and the current user as source.
        options = new SearchOptions(groupId, groupNumber, groupType, groupName);
        options.setMessageType(messageType);
        options.setCategory(7);
        options.setParentId(parameter.messageId);
        options.setSourceId(getCurrentUserId());
        options.setTitle(getString(R.string.view_message_title));
        options.setSummary(groupName);
        cn.soldalix.groups.logic.transport.data.Message message = new cn.soldalix.groups.logic.transport.data.Message();
        message.setGroupId(options.getGroupNumber());
        message.setExtensionType("down");
        // Start and end date both come from options.getRemark(), which this method never sets on
        // the fresh options.
        message.setStartDate(options.getRemark());
        message.setEndDate(options.getRemark());
        // parseLong throws if the current user id is not numeric.
        message.setUserIdAlias(Long.parseLong(options.getSourceId()));
        fillParent(message);
        this.request = message;
        ensureHandler();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        getCourseInfoStore();

        // The query message goes to onMessageReady before the search is sent.
        onMessageReady(message);

        // The returned call is kept in searchCall, the inherited field for the running search.
        searchCall = messageSearcher.queryMessagesByDefault(message, getCurrentUserId(), 0, getListType(), getContentUri(), new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        // The relay request and the reply query run side by side, so their responses may arrive in
        // either order.
        MessageManager.getInstance(MGApp.getInstance().getApplicationContext()).getMessageById2(parameter.messageId, parameter.groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
        loadRelayMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        parameter = arguments.getParcelable("BASE_PARAMETER");
        groupId = parameter.groupId;
        groupNumber = parameter.groupNumber;
        groupType = parameter.groupType;
        groupName = parameter.groupName;
        // Fixed to "125701", the type CommitRelayFragment posts replies with.
        messageType = "125701";

        userType = ContentQueries.GroupMember.getLatestUserType(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getCourseInfoStore();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paging and refresh are off, so the list loads once when the screen opens.
        refreshListView.setCanLoadMore(false);
        refreshListView.setCanRefresh(false);
        titleText.setText(R.string.view_message_title);
    }
}
