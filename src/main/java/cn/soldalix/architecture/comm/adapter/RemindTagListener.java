/*
 * Handles taps on the reminder and report-setup entries, and receives the reminder data those taps
 * use. onClick reads the tapped view's String tag and opens one of three screens. The first is the
 * reminder settings screen, with the loaded reminder id when one exists. The other two are web
 * pages for report setup or the report setup list, built from the session's group number and the
 * groupType stored by setGroupInfo. onResponse keeps the reminder set from the matching response,
 * so the reminder id is attached only after that response has arrived. A non-String or unknown tag
 * does nothing.
 */
package cn.soldalix.architecture.comm.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.RemindPayload;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.SetRemindFragment;

/**
 * 提醒设置入口的按钮
 */
public class RemindTagListener implements DataBinder<RemindPayload.RemindSet>, View.OnClickListener, Response.ResponseListener {
    private ViewFinder viewFinder;

    private String groupId;
    private String groupType;

    /**
     * Filled by onResponse and null until a response with request id 351 arrives; onClick checks
     * it for null before reading its id.
     */
    private RemindPayload.RemindSet remindSet;

    public class ViewFinder {

        public <T extends View> T findView(@IdRes int viewId) {
            throw null;
        }
    }

    public void bindRemindSet(RemindPayload.RemindSet remindSet) {
        if (viewFinder != null) {
            viewFinder.findView(R.id.value);
            throw null;
        }
    }

    /**
     * @param groupId    group id
     * @param groupType  group type
     * @param gradeeName gradename
     */
    public void setGroupInfo(String groupId, String groupType, String gradeeName) {
        // Stores the id and type that onClick puts into its intents; until this is called they are
        // sent as null.
        this.groupId = groupId;
        this.groupType = groupType;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof String) {
            String tagString = (String) tag;
            Intent intent;
            Context context;
            if ("tag_remind".equals(tagString)) {// 提醒设置
                intent = SetRemindFragment.createIntent(v.getContext(), groupType, groupId);
                // The book_id extra is added only once a reminder set with a non-null id has been
                // received.
                if (remindSet != null && remindSet.id != null) {
                    intent.putExtra("book_id", remindSet.id);
                }
                intent.putExtra("search_tag_gradename", tagString);
                context = v.getContext();
            } else if ("tag_table_setting".equals(tagString)) {

                context = v.getContext();
                H5PageUrls h5PageUrls = H5PageUrls.getInstance();
                // The two web branches differ only in the URL format: reportSetupUrlFormat here
                // and reportSetupListUrlFormat for adding a new table. Both use the session's
                // group number plus this listener's groupType, and both pages get the
                // summary_setting title.
                String setting = h5PageUrls.buildClientUrl(context, h5PageUrls.reportSetupUrlFormat, GroupSessionFacade.getGroupNumber(), groupType);
                intent = ViewWebPage.newIntent(context, context.getString(R.string.summary_setting), setting);
                // putGroupInfo receives the session's group type and this listener's groupType as
                // two separate arguments.
                ViewWebPage.putGroupInfo(intent, GroupSessionFacade.getGroupId(), GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupName(), GroupSessionFacade.getGroupType(), groupType);

            } else if ("tag_add_new_table".equals(tagString)) {
                context = v.getContext();
                H5PageUrls h5PageUrls = H5PageUrls.getInstance();
                String addNewTable = h5PageUrls.buildClientUrl(context, h5PageUrls.reportSetupListUrlFormat, GroupSessionFacade.getGroupNumber(), groupType);
                intent = ViewWebPage.newIntent(context, context.getString(R.string.summary_setting), addNewTable);
                ViewWebPage.putGroupInfo(intent, GroupSessionFacade.getGroupId(), GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupName(), GroupSessionFacade.getGroupType(), groupType);
            } else {
                // Unknown tags return before startActivity, so context and intent are used only
                // when a branch has assigned both.
                return;
            }

            context.startActivity(intent);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses to other requests also reach this listener and are ignored here; only request
        // id 351 is cast to RemindPayload below.
        if (response.getRequestInfo().getRequestId() != 351) {
            return;
        }

        RemindPayload payload = (RemindPayload) response.getData();
        // Replaces any earlier reminder set, with null as well when the payload has none. That
        // also drops the book id from later reminder clicks.
        remindSet = payload.remindSets;
        if (remindSet != null && viewFinder != null) {
            String description = remindSet.description;
            viewFinder.findView(R.id.value);
            throw null;
        }
    }
}
