/*
 * Shows attendance records that can be appealed for one message, one tab per table template, and
 * lets a manager confirm them. The message JSON passed in supplies the title date, message status,
 * type and id. On start, the group found by number leads to a request for the staff-appeal flag.
 * That response may show the confirm button, then loads the tabs, and each template becomes a
 * CommonTableFragment. Confirming rewrites the message with status "2", and the reply hides the
 * button. Selecting a tab shows the button again only for one template type when the same
 * conditions still hold.
 */
package cn.soldalix.architecture.attendance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.reports.CommonTableFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppealRequest;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonObject;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@FragmentName("TeacherAppealFragment")
public class TeacherAppealFragment extends AbstractMutilTabVpFragment {

    /**
     * Message JSON whose startDate, msgStatus, msgType and msgId fields are read in
     * onTitleViewCreated; when empty, those three message fields stay null.
     */
    @SimpleAutowire("text")
    String json;

    @SimpleAutowire("is_manager")
    boolean isManager;

    @SimpleAutowire("app_name")
    String mAppName;

    @SimpleAutowire("group_type")
    String mGroupType;

    @SimpleAutowire("group_id")
    String mGroupId;

    @SimpleAutowire("group_name")
    String mGroupName;

    @SimpleAutowire("group_number")
    String mGroupNumber;

    /**
     * Set only by the 8458 response; until then it is false. It is sent as "entryKey" and is one
     * of the conditions for showing the confirm button.
     */
    private boolean staffAppeal;

    private MessageDialog confirmDialog;

    /**
     * Copied from the message JSON. A msgStatus of "2" is also what the confirm action writes, and
     * the button is withheld when the status already equals it.
     */
    private String msgStatus, msgType, msgId;

    private View titleRightButton;

    public static Intent newIntent(Context context, String name, String type, String groupNumber, String groupType, boolean isManager, String groupId, String appName) {
        Intent intent = NormalActivityIntents.createIntent(context, TeacherAppealFragment.class);
        ArgumentInjector.injectIntent(intent, TeacherAppealFragment.class, name, type, groupNumber, groupType, isManager, groupId, appName);
        return intent;
    }

    /**
     * Builds one table page per template, using that template's id and name. The status and sub
     * title are added only when the new fragment already has an arguments bundle.
     */
    private void addTabFragments(List<TabListData.TabItem.TempletInfo> itemList) {
        List<Fragment> fragments = new ArrayList<>();
        for (TabListData.TabItem.TempletInfo info : itemList) {
            Fragment fragment = CommonTableFragment.newInstance("123703", mGroupNumber, json, false, info.id, mGroupType, mGroupId, info.name, mGroupName, mAppName);
            Bundle bundle = fragment.getArguments();
            if (bundle != null) {
                bundle.putString("status", msgStatus);
                bundle.putString("sub_title", mAppName);
            }
            fragments.add(fragment);
        }
        setFragments(fragments);
    }

    @Override
    protected void initViews() {
        UIAction.setTitleRes(this, "1".equals(msgType) ? R.string.morning_or_afternoon_check : R.string.commute);
    }

    @Override
    protected void onTitleViewCreated(TextView date) {
        super.onTitleViewCreated(date);
        // Removes the click listener so the date cannot be changed; it is fixed to the message's
        // startDate.
        titleDate.setOnClickListener(null);
        if (StringUtils.isNotEmpty(json)) {
            JsonObject object = JsonUtil.parseJson(json).getAsJsonObject();
            Date d = TimeFormatUtil.parseCompactDate(object.get("startDate").getAsString());
            titleDate.setText(TimeFormatUtil.formatYearMonthDate(getActivity(), d));
            msgStatus = object.get("msgStatus").getAsString();
            msgType = object.get("msgType").getAsString();
            msgId = object.get("msgId").getAsString();
        }
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            default:
                super.onResponse(response);
                break;
            // Tab list reply. Only the first tab's templates are used; an empty list, a null first
            // tab or no templates leaves the screen without pages.
            case 10511: {
                TabListData data = (TabListData) response.getData();
                // A null body or any code other than 1 shows the server's message instead of tabs.
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                List<TabListData.TabItem> list = data.tabs;
                if (Utility.isEmpty(list)) {
                    return;
                }
                TabListData.TabItem item = list.get(0);
                if (item == null) {
                    return;
                }
                List<TabListData.TabItem.TempletInfo> itemList = item.templets;
                if (Utility.isEmpty(itemList)) {
                    return;
                }
                showTabs(itemList);
                addTabFragments(itemList);
            }
            break;
            // Reply to the confirm update: closes the loading dialog and hides the button so the
            // same records cannot be confirmed twice.
            case 1027:
                dismissProgress();
                titleRightButton.setVisibility(View.GONE);
                break;
            // Reply to the staff-appeal query. A missing body counts as false. The tabs are
            // requested in every case, after the flag is known.
            case 8458:
                AppealRequest request = (AppealRequest) response.getData();
                AppealRequest.AttendanceStatusData data = request == null ? null : request.data;
                staffAppeal = false;
                if (data != null) {
                    staffAppeal = data.staffAppeal;
                }
                // The button appears only for a manager, when staff appeal is on and the message
                // is not already in status "2".
                if (!"2".equals(msgStatus) && staffAppeal && isManager) {
                    UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);
                }
                requestAttendanceEntry();
                break;
        }
    }

    private void requestAttendanceEntry() {
        HashMap<String, String> params = new HashMap<>(0);
        // Sends the flag as text, "true" or "false", under "entryKey".
        params.put("entryKey", staffAppeal ? "true" : "false");
        SummaryLogic logic = new SummaryLogic(getActivity().getApplicationContext());
        logic.loadAllTabs(getCurrentUserId(), "123703", mGroupNumber, params, getWeakListener());
    }

    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);
        // Built once and reused, so later clicks show the same dialog.
        if (confirmDialog == null) {
            confirmDialog = UIAction.createCommonDialog(getActivity());
            confirmDialog.setMaxProgress(R.string.confirm_attendance_records);
            confirmDialog.setMessageResId(17);
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a message id there is nothing to update. The id must be numeric
                    // text, because it is parsed with Long.parseLong.
                    if (StringUtils.isEmpty(msgId)) return;
                    showLoadingRes(R.string.please_wait);
                    Message message = new Message();
                    message.setId(Long.parseLong(msgId));
                    message.setType("123703");
                    message.setMsgType("1");
                    message.setRefId(MessageManager.randomId());
                    // Status "2" marks the records as confirmed; the 1027 reply then hides the
                    // button.
                    message.setStatus("2");
                    Utility.fillSenderInfo(message);
                    MessageManager.getInstance(getAppContext()).updateGroupMessage4(message, getCurrentUserId(), 1, getWeakListener(), MessageManager.buildMessageUri(mGroupNumber));
                }
            });
            confirmDialog.setIconResId(-1);
        }
        confirmDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
        // If the group is not in the local tree, the staff-appeal query is skipped, and tabs load
        // at once with staffAppeal false.
        if (group == null) {
            requestAttendanceEntry();
            return;
        }
        AttendanceLogic logic = new AttendanceLogic(getAppContext());
        logic.getWorkAttendanceNotifyExt(group.getPId(), getWeakListener());

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleRightButton = view.findViewById(R.id.title_right_img_btn);
        // Hidden at start; only the 8458 response or a tab selection can make it visible.
        titleRightButton.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Adapter items are the TempletInfo objects passed to showTabs, so the cast holds for
        // these tabs.
        TabListData.TabItem.TempletInfo info = (TabListData.TabItem.TempletInfo) adapter.getItem(position);
        final String templetType = info.templetType;
        // Example: templetType "1237_2_9", staffAppeal true, manager, msgStatus "1" gives VISIBLE;
        // the same with msgStatus "2", or any other template, gives GONE.
        titleRightButton.setVisibility(StringUtils.isNotEmpty(templetType) && templetType.equals("1237_2_9")
                && staffAppeal && isManager && !"2".equals(msgStatus) ? View.VISIBLE : View.GONE);
    }
}
