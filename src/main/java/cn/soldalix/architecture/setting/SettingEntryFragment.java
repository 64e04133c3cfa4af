/*
 * Settings entry screen for one group and message type: it lays out rows for managers, reminder,
 * app rule and report pages, loads the group's resource id, fetches its reminder set, then sends
 * each tapped row to another screen. onActivityCreated resolves resourceUrl and userId from local
 * group info before it starts the reminder request. onResponse stores the returned RemindSet,
 * which onClick later reads when it opens the reminder editor. The app-rule row runs
 * launchMessageTypeActivity, a first-match chain over message type and group type. That chain
 * falls back to createTypedIntent and finally to an empty-hint page when no screen applies.
 */
package cn.soldalix.architecture.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import app.recite.ReciteAppSettingFragment;
import app.homework.HomeWorkAppSettingFragment;
import app.leave.LeaveSettingFragment;
import app.leave.SchoolLeaveSettingFragment;
import app.points.AccumulatePointsSettingFragment;
import app.evrovex.EvroVexSettingFragment;

import cn.soldalix.architecture.approval.ApprovalDefaultHandlerFragment;
import cn.soldalix.architecture.approval.ApprovalItemFragment;
import cn.soldalix.architecture.approval.SetDocumentGroupDefaultHandlerFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm_curriculum.ThirdPartAppSettingFragment;
import cn.soldalix.architecture.course.CourseSettingFragment;
import cn.soldalix.architecture.crm.approval.ProjectListFragment;
import cn.soldalix.architecture.institutional_info.InsituInfoSettingFragment;
import cn.soldalix.architecture.publishentry.PublishEnterSelectMessageFragment;
import cn.soldalix.architecture.vclib.VcLibSettingFragment;
import cn.soldalix.architecture.viot.VIotAppSettingFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.RemindPayload;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.SetRemindFragment;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.AppSettingEmptyHintFragment;
import cn.soldalix.groups.ui.fragment.AutoRecordSettingListFragment;
import cn.soldalix.groups.ui.fragment.BaseApprovalSignSettingFragment;
import cn.soldalix.groups.ui.fragment.EditAppSelectApprovalFragment;
import cn.soldalix.groups.ui.fragment.MonitoringOpenFragment;
import cn.soldalix.groups.ui.fragment.NoticeBoardSettingFragment;
import cn.soldalix.groups.ui.fragment.PublishSettingFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectAutoRecordSettingListFragment;
import cn.soldalix.groups.ui.fragment.SortApprovalPersonFragment;
import cn.soldalix.groups.ui.fragment.WorkSettingFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.hardware.terminal.vcard.VCardSettingFragment;
import cn.soldalix.hardware.terminal.vlocker.VLockerSettingsFragment;
import cn.soldalix.hardware.terminal.vpad.VpadSettingFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenAppSettingFragment;

import com.soldalix.SimpleAutowire;

@FragmentName("SettingEntryFragment")
public class SettingEntryFragment extends TitleBarFragment  {

    @SimpleAutowire("title")
    String mTitle;

    @SimpleAutowire("group_name")
    String mGroupName;

    @SimpleAutowire("group_type")
    String mGroupType;

    /**
     * Activity captured in onViewCreated; every intent built in onClick and in the launch helpers
     * uses it, so those paths only work once the view exists.
     */
    private Context context;

    @SimpleAutowire("forward")
    String mForWard;

    @SimpleAutowire("message_type")
    String mMessageType;

    @SimpleAutowire("group_number")
    String mGroupNumber;

    @SimpleAutowire("group_id")
    String mGroupId;

    /**
     * Group PId read from the local group record. It is sent with the reminder request and passed
     * to the reminder, year book and place-reserve screens, and it stays null when the first
     * lookup in onActivityCreated fails.
     */
    private String resourceUrl;

    /**
     * Last reminder set from request 351. It is null until that response arrives or when the
     * response carries none, and then the reminder editor opens without a book_id.
     */
    private RemindPayload.RemindSet remindSet;

    /**
     * Value label of the reminder row, updated both from the response description and from the
     * reminder editor's result.
     */
    private TextView remindText;
    /**
     * Assigned in onActivityCreated from the group-manager check; createTypedIntent opens the
     * message type 1162 screen only when it is true.
     */
    private boolean hasStudentSetting;
    /**
     * Set only after the settings-URI lookup succeeds; createTypedIntent's group lookups pass it
     * as the user id, so they run with null when that lookup failed.
     */
    private String userId;

    /**
     * Builds the launching intent through NormalActivityIntents, then hands all arguments, in the
     * order given, to ArgumentInjector for this class.
     */
    public static Intent createIntent(Context context, String from_where, String id, String group_name, String group_num, String group_type, String type, String title, boolean hasStudentSetting) {
        Intent i = NormalActivityIntents.createIntent(context, SettingEntryFragment.class);
        ArgumentInjector.injectIntent(i, SettingEntryFragment.class, from_where, id, group_name, group_num, group_type, type, title, hasStudentSetting);
        return i;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.context = getActivity();
        showShortToast2(R.string.exam_score_grade_set);

        showLongToast(StringUtil.nullToEmpty(mTitle));

        UIAction.bindRightAlignedClickItem(view, R.id.manager_layout, R.string.group_managers_title, this);
        // Keeps the reminder row's value view so later text updates reach it without another
        // lookup.
        remindText = UIAction.bindRequiredValueItem(view, R.id.app_remind_layout, R.string.app_remind_fmt, this, true);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.app_remind_layout), R.drawable.bg_pref_item_divider_none);

        UIAction.bindRightAlignedClickItem(view, R.id.app_rule_layout, R.string.app_rule_title, this);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.app_rule_layout), R.drawable.bg_pref_item_divider_none);

        // report_secion
        UIAction.setChildSectionTitleRes(view, R.id.report_secion, R.string.app_report_title);
        // report_setting_layout
        UIAction.bindRightAlignedClickItem(view, R.id.report_setting_layout, R.string.summary_setting, this);
        UIAction.bindRightAlignedClickItem(view, R.id.add_report_layout, R.string.table_add, this);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.add_report_layout), R.drawable.bg_pref_item_divider_none);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The current user id fills both user arguments of the manager check.
        hasStudentSetting = ContentQueries.GroupMember.isManager(getActivity(), mGroupNumber, getCurrentUserId(), getCurrentUserId());
        // First lookup uses the per-user settings URI; a found record supplies resourceUrl and
        // lets the reminder fetch go ahead.
        ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                getSettingUri(), mGroupNumber, getCurrentUserId());
        if (gi != null) {
            resourceUrl = gi.getPId();
        } else {
            // Fallback lookup against the general group URI: with no record in either place the
            // screen closes. When only this lookup finds the group, the method still returns, so
            // no reminder request is sent and resourceUrl and userId stay null.
            gi = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
            if (gi == null) {
                finishCurrent();
            }
            return;
        }
        userId = getCurrentUserId();
        // The handler is ensured before the request, whose response comes back to onResponse with
        // this fragment as listener.
        ensureHandler();
        new GroupManager(getActivity().getApplicationContext()).getRemindSets(resourceUrl, mMessageType, getCurrentUserId(), this);
    }

    @Override
    public void onResponse(Response response) {
        // Only request id 351 is handled here; every other response goes to the base class.
        if (response.getRequestInfo().getRequestId() != 351) {
            super.onResponse(response);
            return;
        }

        RemindPayload data = (RemindPayload) response.getData();
        remindSet = data.remindSets;
        // A payload without a reminder set leaves the field null and the label unchanged.
        if (remindSet == null) {
            return;
        }
        String description = remindSet.description;
        // An empty description keeps whatever text the label already had, so a blank value never
        // clears it.
        if (StringUtil.isNotEmpty(description)) {
            remindText.setText(description);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;

        if (R.id.manager_layout == id) {
            // mGroupName fills two argument positions of the managers intent.
            intent = NormalActivity.createGroupManagersIntent(context,
                    mGroupId ,
                    mGroupNumber,
                    mGroupName,
                    mGroupType,
                    mGroupName,
                    mMessageType);
        } else if (R.id.app_remind_layout == id) {
            intent = SetRemindFragment.createIntent(v.getContext(), mMessageType, resourceUrl);
            // When a reminder set was loaded, its id travels as book_id so the editor works on
            // that set; a missing set or a null id sends no book_id.
            if (remindSet != null) {
                Long bookId = remindSet.id;
                if (bookId != null) {
                    intent.putExtra("book_id", bookId);
                }
            }
            // Request code 49152 ties the result to this callback. The callback writes the
            // editor's "text" extra into the label and shows an empty string when the extra is
            // absent.
            startActivityWithCallback(intent, 49152, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String receiveRemindTimeDes = data.getStringExtra("text");
                    remindText.setText(StringUtil.nullToEmpty(receiveRemindTimeDes));
                }
            });
            // This branch already started its activity with a callback, so it returns; the shared
            // startActivity at the end would otherwise open the editor a second time.
            return;
        } else if (R.id.app_rule_layout == id) {
            // The rule row starts its own activity inside launchMessageTypeActivity, so it also
            // returns before the shared start.
            launchMessageTypeActivity();
            return;
        } else if (R.id.report_setting_layout == id) {
            // The report setup URL is built from the session group number held by
            // GroupSessionFacade rather than mGroupNumber, plus the message type.
            String reportUrl = H5PageUrls.getInstance().buildClientUrl(context,
                    H5PageUrls.getInstance().reportSetupUrlFormat,
                    GroupSessionFacade.getGroupNumber(),
                    mMessageType);
            intent = ViewWebPage.newIntent(context, context.getString(R.string.summary_setting), reportUrl);
            ViewWebPage.putGroupInfo(intent, mGroupId, mGroupNumber, mGroupName, mGroupType, mMessageType);
        } else if (R.id.add_report_layout == id) {
            // The add-report page uses the list URL format with this screen's group number. Both
            // report pages open under the summary-setting title with the same group info attached.
            String reportAddUrl = H5PageUrls.getInstance().buildClientUrl(context,
                    H5PageUrls.getInstance().reportSetupListUrlFormat,
                    mGroupNumber,
                    mMessageType);
            intent = ViewWebPage.newIntent(context, context.getString(R.string.summary_setting), reportAddUrl);
            ViewWebPage.putGroupInfo(intent, mGroupId, mGroupNumber, mGroupName, mGroupType, mMessageType);
        } else {
            // Rows not handled here are left to the base class and skip the shared start.
            super.onClick(v);
            return;
        }

        // Reached only by the three branches above that build a page intent.
        startActivity(intent);
    }

    /**
     * Checks message-type and group-type pairs in order, and the first match wins, so the order
     * decides overlapping cases. Example: message type 1235 with group type "1" opens
     * LeaveSettingFragment. With a group type that CommCheck.isTypeTwo accepts, it opens
     * ClassLeaveSettingFragment. Otherwise, when CommCheck.isType5 accepts the group type,
     * createTypedIntent picks SchoolLeaveSettingFragment.
     */
    private void launchMessageTypeActivity() {
        Intent intent = null;
        if ("1055".equals(mMessageType)) {
            // Message type 1055 opens the message selector with the group number and the flag
            // true, then carries the message type along as an extra.
            intent = PublishEnterSelectMessageFragment.newIntent(context
                    , mGroupNumber
                    , true,
                    null);
            intent.putExtra("message_type", mMessageType);
        } else if ("1186".equals(mMessageType)) {
            // For message type 1186, group type "5" gets the recite settings screen; every other
            // group type gets the generic app settings intent with its last flag set to true.
            if ("5".equals(mGroupType)) {
                intent = ReciteAppSettingFragment.createIntent(context,
                        mGroupNumber, mGroupId, mGroupName, mGroupType, mMessageType);
            } else {
                intent = NormalActivity.createAppSettingIntent(context,
                        mGroupId ,
                        mGroupNumber,
                        mGroupName,
                        mGroupType,
                        mMessageType,
                        true);
            }
        } else if ("1073".equals(mMessageType)
                && "5".equals(mGroupType)) {
            intent = VcLibSettingFragment.newIntent(context, mGroupId, mGroupNumber, mGroupName, mGroupType);
            intent.putExtra("message_type", mMessageType);
        } else if ("1002".equals(mMessageType) && "5".equals(mGroupType)) {
            intent = HomeWorkAppSettingFragment.createIntent(context,
                    mGroupNumber, mGroupId, mGroupName, mGroupType, mMessageType);
        } else if ("1235".equals(mMessageType)
                && "1".equals(mGroupType)) {
            intent = LeaveSettingFragment.createIntent(context,
                    mGroupNumber, mGroupName, mGroupId);
        } else if ("1001".equals(mMessageType)) {

            // For message type 1001, groups that isType5 accepts get the approval item list. Other
            // groups get the default-handler screen, which also receives group id and group name
            // extras.
            if (CommCheck.isType5(mGroupType)) {
                intent = NormalActivity.createGroupFragmentIntent(context,
                        mGroupType,
                        mGroupNumber,
                        ApprovalItemFragment.class);
            } else {
                intent = NormalActivity.createGroupFragmentIntent(context,
                        mGroupType,
                        mGroupNumber,
                        ApprovalDefaultHandlerFragment.class);
                intent.putExtra("group_id", mGroupId);
                intent.putExtra("group_name", mGroupName);
            }

        } else if ("1105".equals(mMessageType) && !"5".equals(mGroupType)) {
            // The approval editor takes one int per label, here two labels with {1, 1}; message
            // type 1211 below passes a single receiver label with {1}.
            intent = EditAppSelectApprovalFragment.newIntent(context, new String[]{context.getString(R.string.default_approval_person), context.getString(R.string.default_delivery_person)},
                    mMessageType, mGroupNumber, mGroupName, mGroupId, new int[]{1, 1});
        } else if ("1104".equals(mMessageType) && !"5".equals(mGroupType)) {
            intent = EditAppSelectApprovalFragment.newIntent(context, new String[]{context.getString(R.string.default_approval_person), context.getString(R.string.default_delivery_person)},
                    mMessageType, mGroupNumber, mGroupName, mGroupId, new int[]{1, 1});
        } else if ("1211".equals(mMessageType) && !"5".equals(mGroupType)) {
            intent = EditAppSelectApprovalFragment.newIntent(context, new String[]{context.getString(R.string.default_receive_person)}, mMessageType, mGroupNumber, mGroupName, mGroupId, new int[] { 1 });
        } else if ("1236".equals(mMessageType) && !"5".equals(mGroupType)) { //新品上架
            intent = EditAppSelectApprovalFragment.newIntent(context, new String[]{context.getString(R.string.default_approval_person), context.getString(R.string.default_new_product_delivery_person)},
                    mMessageType, mGroupNumber, mGroupName, mGroupId, new int[]{1, 1});
        } else if (("1287".equals(mMessageType) || "1291".equals(
                mMessageType)) && !"5".equals(mGroupType)) {
            // Message types 1287 and 1291 share the approval-person sorting screen, but only
            // outside group type "5".
            intent = SortApprovalPersonFragment.newIntent(context, mMessageType, mGroupNumber, mGroupName, mGroupId);
        }  else if ("1248".equals(mMessageType)) { // 公文审批
            if (CommCheck.isType5(mGroupType)) {
                // Message type 1248 in a group that isType5 accepts opens the sign settings with
                // the type fixed to "1248"; other groups open the document default-handler screen.
                intent = BaseApprovalSignSettingFragment.createIntent(context, mGroupNumber, "1248");
            } else {
                intent = SetDocumentGroupDefaultHandlerFragment.newIntent(context, mGroupId, mGroupName, mGroupNumber);
            }
        } else if ("1039".equals(mMessageType)) {
            // The last argument is 1 when CommCheck.isType5 accepts the group type and 2
            // otherwise.
            intent = ProjectListFragment.newIntent(context, null, null, mGroupId, mGroupNumber, mGroupName, CommCheck.isType5(mGroupType) ? 1 : 2);
        } else if ("1203".equals(mMessageType)
                || "1306".equals(mMessageType)) {
            // Search options carry group identity, message type, current user and title; mForWard
            // then picks the scope.
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(mGroupId, mGroupNumber, mGroupType, mGroupName);
            options.setMessageType(mMessageType);
            options.setUserId(getCurrentUserId());
            options.setTitle(mTitle);
            // "creator" uses scope 20, and "executor" uses scope 21 with status "4"; both set
            // from_where to "3". Any other mForWard leaves intent null, which leads to the
            // empty-hint page.
            if ("creator".equals(mForWard)) {
                options.setScope(20);
                intent = SearchMessage.createOptionsIntent(context, options);
                intent.putExtra("from_where", String.valueOf(3));
            } else if ("executor".equals(mForWard)) {
                options.setScope(21);
                options.setStatus("4");
                intent = SearchMessage.createOptionsIntent(context, options);
                intent.putExtra("from_where", String.valueOf(3));
            }
        } else if ("1246".equals(mMessageType)) {
            // Message type 1246 re-reads group info through the settings URI. With no record the
            // method returns without opening anything, unlike other misses, which show the empty
            // hint.
            ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.findByNumber(context,
                    getSettingUri(), mGroupNumber, getCurrentUserId());
            if (gi == null) {
                return;
            }
            intent = VSreenAppSettingFragment.createIntent(context, gi.getPId(), mGroupNumber);
        } else if ("1184".equals(mMessageType) || "1142".equals(mMessageType)) {
            // Message type 1142 maps to notice type "112", and 1184 maps to "138".
            String noticeType = "1142".equals(mMessageType) ? "112" : "138";
            intent = NoticeBoardSettingFragment.newIntent(getActivity(),
                    mGroupName, mGroupNumber, mGroupId, mGroupType, mMessageType, noticeType);
        } else if ("1313".equals(mMessageType)
                || "1312".equals(mMessageType)) {
            intent = AutoRecordSettingListFragment.createIntent(getActivity(),
                    mGroupNumber, mMessageType);
        } else if ("1322".equals(mMessageType)) {
            intent = SelectAutoRecordSettingListFragment.createIntent(getActivity(), mGroupNumber);
        } else if ("1235".equals(mMessageType)
                && CommCheck.isTypeTwo(mGroupType)) {
            intent = ClassLeaveSettingFragment.newIntent(getActivity(), mGroupNumber);
        } else if (CommCheck.isType5(mGroupType)) {
            intent = createTypedIntent();
        }
        // A null from any branch, including createTypedIntent's null results, falls back to the
        // empty-hint page. A tap therefore opens a screen in every case except the early return
        // for a missing 1246 record.
        if (intent == null) {
            intent = NormalActivity.createIntent(context, AppSettingEmptyHintFragment.class);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Maps message types to screens for groups that isType5 accepts, and is called only when no
     * earlier pair in launchMessageTypeActivity matched. It returns null for unknown types, for
     * 1162 when hasStudentSetting is false, and for device types whose group record is missing.
     */
    private Intent createTypedIntent() {
        Intent intent = null;
        if ("1162".equals(mMessageType)) {
            // 学生风采
            if (hasStudentSetting) {
                intent = StudentStyleSettingFragment.createIntent(context, mGroupNumber);
            }
        } else if ("1207".equals(mMessageType)) {
            // Message types 1207, 1246, 1131 and 1204 each read the group PId fresh through the
            // settings URI with userId. A missing record returns null, which the caller turns into
            // the empty-hint page.
            ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.findByNumber(context,
                    getSettingUri(), mGroupNumber, userId);
            if (gi == null) {
                return null;
            }
            intent = VIotAppSettingFragment.newIntent(context, gi.getPId());
        } else if ("1246".equals(mMessageType)) {
            ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.findByNumber(context,
                    getSettingUri(), mGroupNumber, userId);
            if (gi == null) {
                return null;
            }
            intent = VSreenAppSettingFragment.createIntent(context, gi.getPId(), mGroupNumber);
        } else if ("1131".equals(mMessageType)) {
            ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.findByNumber(context,
                    getSettingUri(), mGroupNumber, userId);
            if (gi == null) {
                return null;
            }
            intent = VCardSettingFragment.start(context, gi.getPId());
        } else if ("1221".equals(mMessageType)) {
            // Message type 1221 opens locker settings without any group data.
            intent = VLockerSettingsFragment.createIntent(context);
        } else if ("1204".equals(mMessageType)) {
            ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.findByNumber(context,
                    getSettingUri(), mGroupNumber, userId);
            if (gi == null) {
                return null;
            }
            intent = VpadSettingFragment.newIntent(context, gi.getPId(), mGroupName);
        } else if ("1279".equals(mMessageType)) {
            intent = EvroVexSettingFragment.newIntent(context, mGroupNumber);
        } else if ("1281".equals(mMessageType)) {
            intent = MonitoringOpenFragment.newIntent(context, mGroupNumber, mGroupName);
        } else if ("1234".equals(mMessageType)) {
            intent = CourseSettingFragment.createIntent(context, mGroupNumber);
        } else if ("1002".equals(mMessageType)) {
            intent = HomeWorkAppSettingFragment.createIntent(context,
                    mGroupNumber, mGroupId, mGroupName, mGroupType, mMessageType);
        } else if (Utility.isOnlineCourseCode(mMessageType) && CommCheck.isType5(mGroupType)
                && "item_type_setting".equals(mForWard)) { // 5类型群公共第三方APP
            intent = ThirdPartAppSettingFragment.newIntent(context,
                    mGroupNumber,
                    mMessageType);
        } else if ("1235".equals(mMessageType)) {
            intent = SchoolLeaveSettingFragment.createIntent(context, mGroupNumber);
        } else if ("10038".equals(mMessageType)) {
            intent = InsituInfoSettingFragment.createIntent(context, mGroupNumber);
        } else if ("1237".equals(mMessageType)) {
            intent = WorkSettingFragment.newIntent(context, mMessageType, mGroupType, mGroupNumber);
        } else if ("1301".equals(mMessageType)) {
            intent = AccumulatePointsSettingFragment.newIntent(context, mMessageType, mGroupType, mGroupNumber);
        } else if ("1051".equals(mMessageType)) {
            intent = SettingFragment.createIntent(context, PublishSettingFragment.class, mMessageType, mGroupType, mGroupNumber);
        } else if ("1172".equals(mMessageType)) {
            // The year book and place-reserve screens get resourceUrl from onActivityCreated,
            // which is null if the first lookup failed.
            intent = YearBookSettingFragment.newIntent(context, mMessageType, resourceUrl);
        } else if ("1212".equals(mMessageType)) {
            intent = PlaceReserveSettingFragment.newIntent(context, mGroupNumber, resourceUrl);
        }
        return intent;
    }

    /**
     * Per-user content URI from CommCheck.resolveUri. Every group lookup in this class uses it
     * except the fallback in onActivityCreated.
     */
    private Uri getSettingUri() {
        return CommCheck.resolveUri(getActivity(), getCurrentUserId());
    }

    @Override
    protected int popFragment() {
        return R.layout.setting_entry_layout;
    }

}
