/*
 * Extends the attendance publishing screen to post a class-work message tied to a period type
 * chosen by the user. The chosen period (selectedItem2) comes first from the per-user, per-group
 * cache. Otherwise it comes from the first item of the server's period list (request 8450), or
 * from the picker screen started with request code 12292. The server and picker paths also cache
 * the choice and reload the member list for that period type. Member loading, the cache key, the
 * message extras and the outgoing message all depend on selectedItem2, and publishing is refused
 * with a toast until a period is chosen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.HealthRecord;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.AttendancePeriodResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 课堂表现
 */
@FragmentName("PublishClassWorkMessageFragment")
public class PublishClassWorkMessageFragment extends PublishAttendanceFragment {
    /**
     * Value text of the period header row, set from the chosen period's value.
     */
    protected TextView valueText;

    /**
     * The chosen period, null until it is loaded or picked. loadAttendanceList, getGroupCacheKey,
     * prepareExtra and buildMessage each handle null by doing nothing or by refusing to build the
     * message.
     */
    protected AttendancePeriodResp.PeriodItem selectedItem2;
    protected AttendanceLogic classWorkRequester;

    @Override
    protected void onListReady(ListView listView) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.pref_item_a, listView, false);
        UIAction.setKeyTextRes(view, R.string.work_time_type);
        UIAction.setValueHintRes(view, R.string.hint_should);
        view.setOnClickListener(this);
        valueText = (TextView) view.findViewById(R.id.value);
        UIAction.setBackgroundKeepPadding(view, R.drawable.bg_pref_item_divider_none);
        listView.addHeaderView(view, listView, false);

        view = inflater.inflate(R.layout.list_section_item, listView, false);
        listView.addHeaderView(view, listView, false);
    }

    @Override
    protected void onSingleSelected(HealthRecord item) {
        AttendancePeriodResp.PeriodItem periodItem = selectedItem2;
    }

    @Override
    protected void prepareExtra(ActivityData extra) {
        // Adds the period type and value after the base fields are filled, and only when a period
        // has been chosen.
        super.prepareExtra(extra);
        if (selectedItem2 == null) {
            return;
        }
        extra.setPeriodType(selectedItem2.getType());
        extra.setPeriodValue(selectedItem2.getValue());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: the requester must exist before showHideTipDialog uses it, and both
        // steps run before the base class's onActivityCreated.
        classWorkRequester = new AttendanceLogic(getActivity().getApplicationContext());
        showHideTipDialog();
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Loads the period from UserPrefsCache if one is saved and shows its value. Otherwise it
     * requests the period list from the server, and the answer arrives in handleResponse as 8450.
     */
    protected void showHideTipDialog() {
        selectedItem2 = UserPrefsCache.loadPeriodAttendance(getActivity(), getCurrentUserId(), groupNumber);
        if (selectedItem2 == null) {
            ensureHandler();
            classWorkRequester.getPeriodInfos(getCurrentUserId(),groupNumber, new WeakRefResponseListener(this));
        } else {
            valueText.setText(StringUtils.emptyIfNull(selectedItem2.getValue()));
        }
    }


    @Override
    protected String getCategoryStatus(CategoryResp.Category category) {
        // The category whose name equals the hot string reports its status. Every other category
        // reports its value.
        if (getString(R.string.hot).equals(category.getName())) {
            return  category.getStatus();
        }
        return category.getValue();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        switch (r.getRequestId()) {
            // 8450 carries the period list. A null reply or a code other than 1 is dropped
            // silently.
            case 8450:
                AttendancePeriodResp attendancePeriodResp = (AttendancePeriodResp) response.getData();
                if (attendancePeriodResp == null || attendancePeriodResp.getCode() != 1) {
                    return;
                }
                List<AttendancePeriodResp.PeriodItem> list = attendancePeriodResp.getDatas();
                if (list != null && !list.isEmpty()) {
                    // Only the first period is used. selectedItem2 is set even when that item is
                    // null, and in that case nothing is shown or cached.
                    AttendancePeriodResp.PeriodItem info = list.get(0);
                    selectedItem2 = info;
                    if (info == null) {
                        return;
                    }
                    valueText.setText(StringUtils.emptyIfNull(info.getValue()));
                    loadAttendanceList();
                    UserPrefsCache.savePeriodAttendance(getActivity(), getCurrentUserId(), groupNumber,info);
                }
                return;
            default:
                break;
        }
        super.handleResponse(response);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only an OK result with data is handled here; everything else goes to the base class.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 12292:
                    String text = data.getStringExtra("text");
                    if (StringUtils.isNullOrEmpty(text)) {
                        return;
                    }
                    // The picker returns the period as text under "text". Empty or unparsable text
                    // is ignored.
                    AttendancePeriodResp.PeriodItem info = AttendancePeriodResp.PeriodItem.parse(text);
                    AttendancePeriodResp.PeriodItem item = info;
                    if (item == null) {
                        return;
                    }
                    valueText.setText(StringUtils.emptyIfNull(item.getValue()));
                    selectedItem2 = item;
                    // Caching the pick makes it the default the next time this screen opens for
                    // the same user and group.
                    UserPrefsCache.savePeriodAttendance(getActivity(), getCurrentUserId(), groupNumber,item);
                    loadAttendanceList();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            // Opens the period picker for this group. The result arrives in onActivityResult under
            // request code 12292.
            startActivityForResult(NormalActivity.createPeriodSelectIntent(getActivity(), groupNumber), 12292);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected String getCategoryType() {
        return "150";
    }

    /**
     * Its result becomes the message type in buildMessage.
     */
    protected String showEmptyTip() {
        return "2";
    }

    @Override
    protected void loadAttendanceList() {
        if (selectedItem2 == null) {
            return;
        }
        ensureHandler();
        // Builds a fresh AttendanceLogic on each call instead of reusing classWorkRequester. It
        // queries members by the chosen period's type.
        AttendanceLogic logic = new AttendanceLogic(getActivity().getApplicationContext());
        logic.queryClassMembersByType(getCurrentUserId(), groupNumber, selectedItem2.getType(), new WeakRefResponseListener(this));
    }

    @Override
    protected String getGroupCacheKey() {
        if (selectedItem2 == null) {
            return null;
        }
        // The key combines user, group and period type, so each period's member list is cached
        // separately.
        return AttendanceLogic.buildPeriodMembersKey(getCurrentUserId(), groupNumber, selectedItem2.getType());
    }

    @Override
    protected Message buildMessage() {
        // Publishing needs a period. Without one, a toast asks the user to pick the work time type
        // and no message is built.
        if (selectedItem2 == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.work_time_type));
            return null;
        }
        Message message = super.buildMessage();
        if (message == null) {
            return null;
        }
        // The base message is kept, but its type is replaced with the value from showEmptyTip().
        message.setMsgType(showEmptyTip());
        return message;
    }

}
