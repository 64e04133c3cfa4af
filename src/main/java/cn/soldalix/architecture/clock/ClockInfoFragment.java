/*
 * Shows the members of one check-in message for a given start date as a four-column grid, and lets
 * the user send a follow-up message addressed to those members. onCreate reads the message id,
 * start date and group number from the arguments, and onActivityCreated uses them to request the
 * member list. Responses come back through onResponse, keyed by request id: 359 fills the grid and
 * the shared members list, and 1097 reports whether the submission worked. The title-bar button
 * appears only when the start date is today and the locally stored record has state 2. Pressing it
 * opens a lazily built confirmation dialog, and confirming runs submitData, which reads the
 * members stored by the earlier response.
 */
package cn.soldalix.architecture.clock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GridDividerDecoration;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("ClockInfoFragment")
public class ClockInfoFragment extends BaseListFragment<GroupRelationInfo> {


    /**
     * Set from the arguments in onCreate. msgId must parse as a long when submitData runs, or
     * Long.parseLong throws NumberFormatException, and startDate is compared as a string against
     * today's compact date.
     */
    public String msgId;
    public String startDate;
    private String groupNumber;
    private MessageDialog confirmDialog;
    /**
     * Holds the last non-null relation list from response 359. It is null until that response
     * arrives, and while it is null or empty submitData sends nothing.
     */
    private List<GroupRelationInfo> members;
    /**
     * Loaded only when startDate equals today; on any other date it stays null and the right
     * button is never added.
     */
    private ContentQueries.ContentRecord recordStore;

    @Override
    protected int getItemLayout() {
        return R.layout.clock_info_item;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), 4);
    }


    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupRelationInfo data) {
        super.convertItem(holder, data);
        ImageLoader.displayAvatar(getActivity(), data.avatar, (ImageView) holder.getView(R.id.avatar));
        holder.setText(R.id.name, data.getName());
        // The remark view is hidden only when the remark is exactly "1". Any other value,
        // including null, leaves it visible.
        holder.setGone(R.id.remark, "1".equals(data.getRemark()));
    }

    @Override
    public void onResponse(Response response){
        int requestId = response.getRequestInfo().getRequestId();
        int msgRes;
        switch (requestId) {
            // Member-list response. Null data or a null relation list leaves both members and the
            // adapter unchanged, so an earlier list stays on screen.
            case 359:
                GroupResp resp = (GroupResp) response.getData();
                List<GroupRelationInfo> relationInfos = resp != null ? resp.getRelations() : null;
                if (relationInfos != null) {
                    members = relationInfos;
                    adapter.setNewData(relationInfos);
                }
                break;
            // Submission result from submitData. Dismisses the progress shown there, then reports
            // success only when the code is 1. Null data or any other code gives the failure
            // toast.
            case 1097:
                dismissProgress();
                MessageResp resp1 = (MessageResp) response.getData();
                msgRes = R.string.action_failed;
                if (resp1 != null) {
                    if (resp1.getCode() == 1) {
                        msgRes = R.string.action_successful;
                    } else {
                        msgRes = R.string.action_failed;
                    }
                }
                showShortToast(msgRes);
                break;
            default:
                // Any other request id is left to the base list fragment.
                super.onResponse(response);
                break;
        }
    }

    @Override
    protected void onRightTextClicked(View v, int id) {
        super.onRightTextClicked(v, id);
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        // The dialog is built once and reused on later clicks. The isShowing check stops a second
        // tap from showing it twice.
        if (confirmDialog == null) {
            confirmDialog = UIAction.createCommonDialog((Context) getActivity());
            confirmDialog.setMaxProgress(R.string.confirm_remind_dialog_title);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only the positive button submits; the negative button has no listener and
                    // just closes the dialog.
                    submitData();
                }
            });
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            confirmDialog.setIconResId(-1);
            confirmDialog.setMessageResId(Gravity.CENTER);
        }
        if (confirmDialog.isShowing()) return;
        confirmDialog.show();
    }

    /**
     * Builds a MessageResp holding one Message whose id is msgId and whose recipients are one
     * PraiseInfo per member with a non-null user id. For example, three members of whom one has no
     * id give two recipients. If there are no members, no progress is shown and no request is
     * made.
     */
    private void submitData() {
        ensureHandler();
        if (members != null && !members.isEmpty()) {
            MessageResp resp = new MessageResp();
            List<Message> msgs = new ArrayList<>();
            resp.setMessages(msgs);

            Message m = new Message();
            m.setId(Long.valueOf(Long.parseLong(msgId)));
            ArrayList<PraiseInfo> praises = new ArrayList<>();
            m.setToUsers(praises);

            for (GroupRelationInfo info : members) {
                if (info.getUserIdLong() == null) continue;
                PraiseInfo praise = new PraiseInfo();
                praise.setUserId(info.getUserIdLong());
                praises.add(praise);
            }

            msgs.add(m);

            // Progress stays up until onResponse handles request 1097.
            showProgress(R.string.submitting_data);
            MessageManager.getInstance(getActivity()).pushUncommittedTip2(resp, new WeakRefResponseListener(this));
        }
    }

    /**
     * The extra keys must match the ones onCreate reads back from the arguments.
     */
    public static Intent newIntent(Context context, String msgId, String startDate, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ClockInfoFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("startDate", startDate);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Started before the date check, so the member grid loads on any date. The weak-reference
        // listener delivers the result to onResponse.
        GroupManager.newInstance(getAppContext()).getPunchCardStudentList(msgId, startDate, new WeakRefResponseListener(this));
        // Adds 5dp spacing between grid cells.
        GridDividerDecoration decoration = new GridDividerDecoration(KeyboardUtils.dip2px(getActivity(), 5f), 0);
        recyclerView.addItemDecoration(decoration);
        // 当前时间比较字符串
        String today = TimeFormatUtil.formatCompactDate(new Date());
        // 如果是当天时间
        if (!StringUtils.isEmpty(startDate) && startDate.equals(today)) {
            // The record is looked up by group message URI, message id and current user.
            recordStore = ContentQueries.ContentRecord.load(getActivity(),
                    MessageManager.getGroupMessageUri(groupNumber),
                    msgId, getCurrentUserId());
            // The button that leads to the confirmation dialog is added only for state 2.
            if (recordStore != null && 2 == recordStore.getState()) {
                UIAction.setRightTitleButton(getView(), R.string.read_un_remind_title, this);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Reads the same keys that newIntent writes. If msg_id is absent, msgId is null and both
        // the request and submitData receive null.
        msgId = args.getString("msg_id");
        startDate = args.getString("startDate");
        groupNumber = args.getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.clock_detail_title);
    }
}
