/*
 * Shows a settings screen for a group with five on/off checkboxes, plus a row that opens an IP
 * binding screen. onViewCreated builds the rows. onActivityCreated asks VcMemberManager for the
 * five setting keys, and onResponse stores each returned MetaData and ticks its box. When the user
 * toggles a box, onCheckedChanged flips the matching MetaData's value and sends only that item
 * through editSettings. The suppressCheckEvents flag is shared between these paths so that boxes
 * set from server data do not send edits back.
 */
package cn.soldalix.architecture.vclib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("VcLibSettingFragment")
public class VcLibSettingFragment extends SettingFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Created in onActivityCreated and used both for the initial load and for each single-item
     * edit.
     */
    private VcMemberManager dataService;

    /**
     * Filled from the launch arguments under these keys. onActivityCreated looks up the settings
     * owner by the group number; the id is only passed on to the IP binding screen.
     */
    @SimpleAutowire("group_id")
    public String mGroupId;

    @SimpleAutowire("group_number")
    public String mGroupNumber;

    @SimpleAutowire("group_name")
    public String mGroupName;

    private CheckBox customBgBox;
    private CheckBox answerDisplayBox;
    private CheckBox supportCompeteBox;

    private CheckBox checkReportBox;
    private CheckBox autoSendReportBox;

    /**
     * Each MetaData stays null until onResponse receives its key, and while it is null, toggling
     * its box sends nothing. The same object is edited in place and sent again on every toggle.
     */
    public MetaData customBgData;
    public MetaData answerDisplayData;
    public MetaData challengerMode;

    private MetaData checkReportData;
    private MetaData autoSendReportData;

    /**
     * True only while onResponse calls setChecked, so the listener ignores those changes instead
     * of sending them to the server as edits.
     */
    public boolean suppressCheckEvents;

    /**
     * ArgumentInjector receives the values in the order groupId, groupName, groupNumber, userId.
     */
    public static final Intent newIntent(Context context, String groupId,
                                         String groupName, String groupNumber, String userId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VcLibSettingFragment.class);
        ArgumentInjector.injectIntent(intent, VcLibSettingFragment.class, groupId, groupName, groupNumber, userId);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.vc_lib_app_setting;
    }

    @Override
    public boolean usesDefaultItems() {
        return true;
    }

    @Override
    public void onResponse(Response response) {
        // Replies are told apart by request id; any other id goes to the base class and returns
        // early.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Load reply: stores each returned item and sets its box. A null reply or a code other
            // than 1 leaves through break to the error message below.
            case 7433: {
                dismissProgress();
                CategoryResp resp = (CategoryResp) response.getData();
                if ((resp != null) && (resp.getCode() == 1)) {
                    List<MetaData> metaDatas = resp.getMetaDatas();
                    if ((Utility.isNotEmpty(metaDatas))) {
                        for (MetaData metaData : metaDatas) {
                            String key = metaData.getKey();
                            // A box is ticked only when the value equals the text of
                            // ToggleFlag.ENABLED; any other value, including null, leaves it
                            // unticked.
                            boolean enabled = isOnValue(metaData.getObj());
                            // Raised around setChecked so that onCheckedChanged returns at once; a
                            // key with no case just sets and clears the flag.
                            suppressCheckEvents = true;
                            switch (key) {
                                case "m_classroom_question_background":
                                    customBgData = metaData;
                                    customBgBox.setChecked(enabled);
                                    break;
                                case "m_classroom_show_expain":
                                    answerDisplayData = metaData;
                                    answerDisplayBox.setChecked(enabled);
                                    break;
                                case "m_classroom_challenger_mode":
                                    challengerMode = metaData;
                                    supportCompeteBox.setChecked(enabled);
                                    break;
                                case "m_allow_non_creator_query_quality_report":
                                    checkReportData = metaData;
                                    checkReportBox.setChecked(enabled);
                                    break;
                                case "m_classroom_send_quality_report_after":
                                    autoSendReportData = metaData;
                                    autoSendReportBox.setChecked(enabled);
                                    break;
                            }
                            suppressCheckEvents = false;
                        }
                    }
                    // Any reply with code 1 returns here, even one with no items.
                    return;
                }
                break;
            }
            // Edit reply: replaces the stored MetaData for the first three keys with the server's
            // copy without touching the boxes; the two report keys keep their locally edited
            // objects.
            case 7434: {
                dismissProgress();
                CategoryResp resp = (CategoryResp) response.getData();
                if ((resp != null) && (resp.getCode() == 1)) {
                    List<MetaData> metaDatas = resp.getMetaDatas();
                    if ((Utility.isNotEmpty(metaDatas))) {
                        for (MetaData metaData : metaDatas) {
                            String key = metaData.getKey();
                            switch (key) {
                                case "m_classroom_question_background":
                                    customBgData = metaData;
                                    break;
                                case "m_classroom_show_expain":
                                    answerDisplayData = metaData;
                                    break;
                                case "m_classroom_challenger_mode":
                                    challengerMode = metaData;
                                    break;
                            }
                        }
                    }
                    return;
                }
                break;
            }
            default:
                super.onResponse(response);
                return;

        }
        // Reached only through break, that is, when a handled reply was null or its code was not
        // 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Null returns false, because equals is called on the constant's string rather than on the
     * argument.
     */
    public boolean isOnValue(String onValue) {
        return String.valueOf(Constants.ToggleFlag.ENABLED).equals(onValue);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        showLoadingWithId(R.string.loading_data, false);

        dataService = new VcMemberManager(getAppContext());
        // The settings owner id is resolved from the group number for the current user, and that
        // id, not mGroupId, is what goes out with the request.
        String gid = ContentQueries.GroupInfo2.getPIdByNumberInUser(getActivity(), ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
        // These five keys match the cases in onResponse; a new key here also needs a case there
        // and a checkbox to show it.
        String[] keys = new String[]{"m_classroom_show_expain",
                "m_classroom_challenger_mode",
                "m_classroom_question_background",
                "m_allow_non_creator_query_quality_report",
                "m_classroom_send_quality_report_after"};
        dataService.loadSettings(gid, keys, new WeakRefResponseListener(this));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (suppressCheckEvents) return;
        // Finds which row fired from the id stored in the tag on its checkbox; the cast unboxes
        // the tag, so a box without that tag would fail here.
        int viewId = (int) buttonView.getTag(R.id.tag_id);

        MetaData data = null;
        // 各项设置
        if (viewId == R.id.item_custom_bg) {
            data = customBgData;
        } else if (viewId == R.id.item_answer_display) {
            data = answerDisplayData;
        } else if (viewId == R.id.item_supprot_compete) {
            data = challengerMode;
        } else if(viewId == R.id.item_supprot_check_report){
            data = checkReportData;
        } else if(viewId == R.id.item_auto_send_report){
            data = autoSendReportData;
        }
        // Setting not loaded yet: the box changes on screen but nothing is sent.
        if (data == null) return;
        // The shared MetaData is changed in place, so the stored field holds the new value before
        // the server replies.
        data.setObj(String.valueOf(isChecked ?
                Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED));
        showLoadingRes(R.string.submitting_data);
        CategoryResp resp = new CategoryResp();
        // The request holds only the changed item; the chained add relies on setMetaDatas
        // returning the list it was given.
        resp.setMetaDatas(new ArrayList<MetaData>(1)).add(data);
        dataService.editSettings(resp, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        // Only the bind-IP row is handled here; all other clicks go to SettingFragment.
        if(v.getId() == R.id.item_bind_ip){
            startActivity(NormalActivity.newBindIpIntent(getActivity(), mGroupId, mGroupNumber, mGroupName));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View root = view.findViewById(R.id.item_bind_ip);
        root.setOnClickListener(this);
        UIAction.setKeyTextRes(root, R.string.vc_ip_setting);

        // Every box starts unticked and uses this fragment as its listener; the real states arrive
        // later in onResponse.
        customBgBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_custom_bg,
                R.string.vc_bg_setting, false, this);

        answerDisplayBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_answer_display,
                R.string.vc_answer_display_setting, false, this);

        supportCompeteBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_supprot_compete,
                R.string.vc_supprot_compete_setting, false, this);

        checkReportBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_supprot_check_report,
                R.string.vc_supprot_check_report, false, this);

        autoSendReportBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_auto_send_report,
                R.string.vc_support_auto_send, false, this);
        showShortToast2(R.string.exam_score_grade_set);
    }
}
