/*
 * Shows and edits two duty settings of the current group, the time type and the loop type, stored
 * as group metadata. On creation queryMetaData is sent; the 5126 reply fills the two text rows and
 * tags each row with its MetaData. Tapping a row fills one shared OptionPicker with two options
 * whose ids, 1 or 2, become the new value, and picking one sends it through
 * GroupManager.addGroupMetaData. A 285 reply with code 1 sets settingChanged and reloads, so a
 * later other click finishes with a result.
 */
package app.duty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DutyManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("DutyStudentsSettingFragment")
public class DutyStudentsSettingFragment extends TitleBarFragment {
    private DutyManager dutyService;
    private TextView cycleText;
    private TextView typeText;
    private View cycleView;
    private View typeView;
    /**
     * Set only after a save reply with code 1. From then on, clicks outside the two rows finish
     * the screen with a result instead of the default handling.
     */
    private boolean settingChanged;
    /**
     * Created on the first row tap and reused for both rows, so its items are cleared before each
     * use.
     */
    private OptionPicker popupMenu;
    /**
     * Created lazily inside the picker callback on the first save.
     */
    private GroupManager dutySaver;

    public static Intent newIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, DutyStudentsSettingFragment.class);
    }

    private void loadSettings() {
        dutyService.queryMetaData(GroupSessionFacade.getGroupNumber(), getCurrentUserId(), getWeakListener());
    }

    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Code 1 counts as a successful save. Any other reply only dismisses the progress and
            // leaves the shown values unchanged.
            case 285:
                GroupResp resp = (GroupResp) response.getData();
                dismissProgress();
                if (resp != null && resp.getCode() == 1) {
                    settingChanged = true;
                    loadSettings();
                }
                break;
            case 5126:
                MetaData data = (MetaData) response.getData();
                // A null payload returns without passing the response to the base class.
                if (data == null) {
                    return;
                }
                ArrayList<MetaData> metaDatas = data.metaDatas;
                if (Utility.isNotEmpty(metaDatas)) {
                    String key, value;
                    View anchor;
                    for (MetaData item : metaDatas) {
                        key = item.getKey();
                        value = item.getObj();
                        if ("m_class_duty_time_type".equals(key)) {
                            // A value of "1" shows "all"; any other value, such as "2", shows the
                            // am/pm option. The loop type below follows the same rule.
                            typeText.setText("1".equals(value) ? R.string.duty_time_type_all : R.string.duty_time_type_am_pm);
                            anchor = typeView;
                        } else if ("m_class_duty_loop_type".equals(key)) {
                            cycleText.setText("1".equals(value) ? R.string.loop_type_single : R.string.loop_type_double);
                            anchor = cycleView;
                        } else {
                            continue;
                        }
                        // The picker reads the current setting from the row's tag
                        anchor.setTag(item);
                    }
                }
                break;
            default:
                // Only unhandled ids reach the base class; 285 and 5126 are consumed here.
                super.onRequestResponse(response);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        dutyService = new DutyManager(getAppContext());
        loadSettings();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.cycle_style:
            case R.id.type:

                if (popupMenu != null) {
                    popupMenu.clear();
                }
                if (popupMenu == null) {
                    OptionPicker picker = OptionPicker.create(getActivity());
                    picker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                        @Override
                        public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                            // The option data is the tapped row's tag. It is null if no 5126 reply
                            // has tagged the row yet, in which case nothing is sent.
                            MetaData data = (MetaData) item.getData();
                            if (data == null) {
                                return;
                            }
                            // The option id becomes the stored value. Picking the second option on
                            // the cycle row sends "2", which the next 5126 reply shows as the
                            // double loop type.
                            int v = item.getId();
                            String key = data.getKey();//m_class_duty_loop_type m_class_duty_time_type
                            GroupResp resp = new GroupResp();
                            MetaData send = new MetaData();
                            // An existing metadata id is carried over, so the same entry is sent
                            // again with the new value.
                            if (data != null && data.getId() != null) {
                                send.setId(data.getId());
                            }
                            send.setGroupNumber(GroupSessionFacade.getGroupNumber());
                            send.setKey(key);
                            send.setObj(String.valueOf(v));
                            List<MetaData> list = new ArrayList<MetaData>();
                            list.add(send);
                            resp.setMetaDatas(list);
                            showLoadingRes(R.string.please_wait);
                            // Makes sure the handler exists before the save request.
                            ensureHandler();
                            if (dutySaver == null) {
                                dutySaver = new GroupManager(getActivity().getApplicationContext());
                            }
                            dutySaver.addGroupMetaData(resp, getCurrentUserId(), getWeakListener());
                        }
                    });
                    popupMenu = picker;
                }

                Object tag = v.getTag();

                OptionPicker picker = popupMenu;
                // Both options carry the same row tag. Only their text depends on which row was
                // tapped.
                picker.addItem(1, (id == R.id.type) ? R.string.duty_time_type_all : R.string.loop_type_single, tag);
                picker.addItem(2, (id == R.id.type) ? R.string.duty_time_type_am_pm : R.string.loop_type_double, tag);
                popupMenu = picker;
                popupMenu.show();
                break;
            default:
                // Any other click, after a successful save, finishes with an empty result intent,
                // which the roster screen's callback answers by reloading.
                if (settingChanged) {
                    setResultAndFinish(new Intent());
                    return;
                }
                super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.set_duty_title);
        typeView = view.findViewById(R.id.type);
        cycleView = view.findViewById(R.id.cycle_style);
        typeText = findClickableBarText(R.id.type, R.string.duty_time_type);
        cycleText = findClickableBarText(R.id.cycle_style, R.string.loop_type);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return false;
    }

    @Override
    protected int popFragment() {
        return R.layout.duty_setting_layout;
    }
}
