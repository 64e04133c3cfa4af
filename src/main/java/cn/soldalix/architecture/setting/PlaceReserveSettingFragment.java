/*
 * Shows one checkbox that controls whether booking a place needs approval. onActivityCreated
 * queries the saved setting by group number. The reply with id 10767 checks the box when the first
 * stored value is "1", and only then attaches the change listener. Each later toggle sends one
 * MetaData of type "m_place_subscribe_check" through GroupManager, with the parent id as user id
 * and "1" or "0" as value. A progress indicator covers the save until the reply with id 285
 * arrives.
 */
package cn.soldalix.architecture.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.PlaceReserveManager;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

/**
 * 班级场地预订的设置
 */
@FragmentName("PlaceReserveSettingFragment")
public class PlaceReserveSettingFragment extends TitleBarFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Created unchecked and without a listener. The listener is attached only once the saved value
     * has been applied.
     */
    private CheckBox reserveCheckBox;
    /**
     * Parsed with Long.parseLong on every toggle, so it must be a numeric string.
     */
    private String parentId;
    private String groupNumber;

    /**
     * Created lazily on the first toggle and reused for later ones.
     */
    private GroupManager reserveRequest;

    /**
     * The extra keys must match the ones onCreate reads back.
     */
    public static Intent newIntent(Context context, String groupNumber, String parentId) {
        return NormalActivityIntents.createIntent(context, PlaceReserveSettingFragment.class)
                .putExtra("group_number", groupNumber)
                .putExtra("parent_id", parentId);
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();

        switch (requestId) {
            case 10767:
                dismissProgress();
                MetaData metaData = (MetaData) response.getData();
                ArrayList<MetaData> subscribes = metaData.metaDatas;
                // With no stored value, the box stays unchecked, but the listener is still
                // attached so the user can change it.
                if (Utility.isEmpty(subscribes)) {
                    reserveCheckBox.setOnCheckedChangeListener(this);
                    return;
                }
                // Only the first entry counts. For example, obj "1" checks the box, while "0" or
                // null leaves it unchecked; "1".equals also tolerates null.
                metaData = subscribes.get(0);
                reserveCheckBox.setChecked("1".equals(metaData.getObj()));
                // Attaching the listener after setChecked keeps the restored value from being sent
                // back to the server as a user change.
                reserveCheckBox.setOnCheckedChangeListener(this);
                break;
            // Ends the progress indicator that onCheckedChanged showed before saving.
            case 285:
                dismissProgress();
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the query uses this manager, so it is not kept. The reply is handled under id
        // 10767.
        new PlaceReserveManager(getAppContext()).querySubscribeSetting(groupNumber, getWeakListener());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Example: checking the box builds one MetaData with type "m_place_subscribe_check",
        // userId equal to parentId, and obj "1". Unchecking sends obj "0".
        GroupResp d = new GroupResp();
        ArrayList<MetaData> mds = new ArrayList<MetaData>(1);
        MetaData md = new MetaData();
        md.setMetaType("m_place_subscribe_check");
        md.setUserId(Long.parseLong(parentId));
        md.setObj(isChecked ? "1" : "0");
        mds.add(md);
        d.setMetaDatas(mds);
        showLoadingRes(R.string.please_wait);
        if (reserveRequest == null) {
            reserveRequest = new GroupManager(getAppContext());
        }
        // The save is sent on behalf of the current user. The indicator stays up until id 285 is
        // handled.
        reserveRequest.addGroupMetaData(d, getCurrentUserId(), getWeakListener());

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        parentId = args.getString("parent_id");
        groupNumber = args.getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.exam_score_grade_set);

        // The initial unchecked state does not trigger a save because no listener is set yet.
        reserveCheckBox = UIAction.setCheckBoxItem(view, R.id.approval_item, R.string.place_reserve_need_approval, false);
    }

    @Override
    protected int popFragment() {
        return R.layout.place_reserve_setting_layout;
    }
}
