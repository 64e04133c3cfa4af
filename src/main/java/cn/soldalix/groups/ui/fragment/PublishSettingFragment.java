/*
 * Shows one check box for whether publishing needs manager approval and keeps it in sync with one
 * group meta-data entry. onActivityCreated adds the box, shows a loading state and requests the
 * current setting. Reply 363 fills the box from the first meta-data entry, where "1" means
 * checked. Later toggles write "1" or "0" into that entry and submit it.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("VScreenPublishSettingFragment")
public class PublishSettingFragment extends SettingFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Created in onActivityCreated and reused by onCheckedChanged for each submit.
     */
    private GroupManager publishManager;
    /**
     * First entry from reply 363; until it arrives, toggling the box sends nothing.
     */
    private MetaData metaData;

    private CheckBox approveCheckBox;
    /**
     * Raised around the programmatic setChecked so onCheckedChanged does not submit the value just
     * loaded.
     */
    public boolean ignoreCheck = false;

    @Override
    public void onResponse(Response response) {
        int id = response.getRequestInfo().getRequestId();
        // Replies 285 and 363 both end with dismissProgress; any other id goes to the parent and
        // returns before that dismiss.
        switch (id) {
            case 285:
                break;
            case 363:
                GroupResp resp = (GroupResp)response.getData();
                List<MetaData> metaDatas = resp.getMetaDatas();
                // A missing or empty list leaves both the box and metaData unchanged.
                if (Utility.isNotEmpty(metaDatas)) {
                    metaData = metaDatas.get(0);
                    // 回填勾选状态时不触发提交
                    ignoreCheck = true;
                    approveCheckBox.setChecked("1".equals(metaData.getObj()));
                    ignoreCheck = false;
                }
                break;
            default:
                super.onResponse(response);
                return;
        }
        dismissProgress();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        approveCheckBox = addCheckBoxItem(1, R.string.publish_need_manager_approve);
        approveCheckBox.setOnCheckedChangeListener(this);

        showLoadingRes(R.string.loading_data);
        ensureHandler();

        publishManager = new GroupManager(getAppContext());
        publishManager.getVScreenPublishSetting(groupNumber, new WeakRefResponseListener(this));
        ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreCheck) {
            return;
        }

        // The same metaData object is changed in place, so it matches the box even before the
        // server replies.
        if (metaData != null) {
            metaData.setObj(isChecked ? "1" : "0");
            GroupResp groupResp = new GroupResp();
            ArrayList<MetaData> metaDatas = new ArrayList<MetaData>();
            metaDatas.add(metaData);
            groupResp.setMetaDatas(metaDatas);
            showLoadingRes(R.string.submitting_data);
            publishManager.addGroupMetaData(groupResp, this.getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }
}
