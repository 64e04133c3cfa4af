/*
 * Shows the auto-record settings for one group and message type as a list of checkable rows, and
 * saves each change right away. onActivityCreated derives a setting code from the current user and
 * group and loads the list. A row tap flips the entry's isSelect and its checkbox, then submits
 * just that entry. When the submit succeeds, the list is loaded again with the same code, so the
 * rows match what the server returns.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AutoRecordService;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.RecordingListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("AutoRecordSettingListFragment")
public class AutoRecordSettingListFragment extends KvRecycleViewFragment<RecordingListResp.RecordingEntry> implements CompoundButton.OnCheckedChangeListener {
    @SimpleAutowire("group_number")
    String mGroupNumber;

    @SimpleAutowire("message_type")
    String mMessageType;

    /**
     * Kept from onActivityCreated so the reload after each submit uses the same code.
     */
    private String settingCode;

    private AutoRecordService requestHelper;

    /**
     * Created on first use and reused for every load and submit.
     */
    private AutoRecordService getRequestHelper() {
        if (requestHelper == null) {
            requestHelper = new AutoRecordService(getActivity().getApplicationContext());
        }
        return requestHelper;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_check;
    }

    /**
     * 提交单项的设置
     *
     * @param vo
     */

    public void onSingleSelected(RecordingListResp.RecordingEntry vo) {
        // The single entry is stamped with the current message type, wrapped in a one-element list
        // inside a RecordingListResp, and sent. The loading tip stays until the submit response
        // arrives.
        RecordingListResp req = new RecordingListResp();
        List<RecordingListResp.RecordingEntry> recordingEntries = new ArrayList<>();
        vo.setType(mMessageType);
        recordingEntries.add(vo);
        req.setDatas(recordingEntries);

        showLoadingRes(R.string.submitting_data);
        getRequestHelper().settingAutoRecord(req, getWeakListener());
    }

    /**
     * Message type "1312" gives the course title, "1313" the exam title, and anything else an
     * empty title.
     */
    private String getSettingTitle() {
        int titleResId;
        if ("1312".equals(mMessageType)) {
            titleResId = R.string.auto_record_course_setting_title;
        } else if ("1313".equals(mMessageType)) {
            titleResId = R.string.auto_record_exam_setting_title;
        } else {
            return "";
        }
        return getString(titleResId);
    }

    public static Intent createIntent(Context context, String groupNumber, String messageType) {
        Intent intent = TitleBarFragment.newNormalIntent(context, AutoRecordSettingListFragment.class);
        ArgumentInjector.injectIntent(intent, AutoRecordSettingListFragment.class, groupNumber, messageType);
        return intent;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, RecordingListResp.RecordingEntry item) {
        super.convertItem(helper, item);

        helper.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));

        CheckBox checkBox = (CheckBox) helper.getView(R.id.chk_is_work_on);
        // The checkbox itself cannot be clicked, so a tap on the row goes to onItemClick, which
        // toggles it.
        checkBox.setClickable(false);
        // The tag lets onCheckedChanged get the entry back from the checkbox.
        checkBox.setTag(item);
        // Only isSelect equal to 1 counts as checked. Null or any other value shows as unchecked.
        boolean checked = item.getIsSelect() != null && item.getIsSelect() == 1;
        checkBox.setChecked(checked);
    }

    @Override
    public void onResponse(Response response) {

        switch (response.getRequestInfo().getRequestId()) {
            // List response: only code 1 replaces the rows, and a failure goes to handleError.
            case 77825: {
                RecordingListResp data = (RecordingListResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    getAdapter().setNewData(data.getDatas());
                    getAdapter().notifyDataSetChanged();
                } else {
                    handleError(response);
                    return;
                }
                break;
            }

            // Submit response: the progress shown in onSingleSelected is dismissed first, then a
            // success triggers a reload of the settings list.
            case 77826: {
                dismissProgress();
                BaseResp baseResp = (RecordingListResp) response.getData();
                if (baseResp != null && baseResp.getCode() == 1) {
                    getRequestHelper().
                            loadAutoRecordSettings(settingCode, mMessageType, getWeakListener());
                } else {
                    handleError(response);
                    return;
                }
                break;
            }

            // Handled ids end with break or return and do not reach super.onResponse; only other
            // ids do.
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The code comes from Utility.getMediaTitle with the current user id and group number.
        settingCode = Utility.getMediaTitle(getActivity(), getCurrentUserId(), mGroupNumber);
        getRequestHelper().loadAutoRecordSettings(settingCode, mMessageType, getWeakListener());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Reads the entry stored as the tag in convertItem, records 1 or 0, and submits it.
        RecordingListResp.RecordingEntry vo = (RecordingListResp.RecordingEntry) compoundButton.getTag();
        vo.setIsSelect(isChecked ? 1 : 0);
        onSingleSelected(vo);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk_is_work_on);
        if (null != checkBox) {
            RecordingListResp.RecordingEntry vo = (RecordingListResp.RecordingEntry) adapter.getItem(position);
            // A null isSelect counts as unselected, so the tap selects the entry. Each tap sends
            // one submit request.
            if (vo.getIsSelect() != null && vo.getIsSelect() == 1) {
                checkBox.setChecked(false);
                vo.setIsSelect(0);

            } else {
                checkBox.setChecked(true);
                vo.setIsSelect(1);
            }
            onSingleSelected(vo);

        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses getSettingTitle, so the title is empty for an unknown message type.
        setTitleText(getSettingTitle());
    }
}
