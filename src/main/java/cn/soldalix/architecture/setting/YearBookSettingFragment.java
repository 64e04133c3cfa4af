/*
 * Lists yearbook options as rows with checkboxes and saves each toggle right away. parentId is
 * filled from the "parent_id" argument and serves both as the query key and as the school id on
 * saves. onActivityCreated creates the GrowRecordLogic and queries the options, and the reply with
 * id 9997 replaces the adapter data. Each toggle updates the row's item, then sends one ConfigItem
 * through addOption. The reply with id 9998 closes the progress indicator. onCheckedChanged relies
 * on the logic instance created in onActivityCreated.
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
import cn.soldalix.groups.logic.GrowRecordLogic;
import cn.soldalix.groups.logic.transport.data.SchoolConfigResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 年鉴选项设置页面
 */
@FragmentName("YearBookSettingFragment")
public class YearBookSettingFragment extends BaseListFragment<SchoolConfigResp.ConfigItem> implements CompoundButton.OnCheckedChangeListener {

    /**
     * Injected from the "parent_id" argument. It is the query key and the schoolId of every saved
     * option.
     */
    @SimpleAutowire("parent_id")
    String parentId;

    /**
     * Assigned in onActivityCreated and reused by onCheckedChanged for saves.
     */
    private GrowRecordLogic request;

    public static Intent newIntent(Context context, String id, String name) {
        Intent intent = NormalActivityIntents.createIntent(context, YearBookSettingFragment.class);
        ArgumentInjector.injectIntent(intent, YearBookSettingFragment.class, id, name);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, SchoolConfigResp.ConfigItem item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, StringUtils.emptyIfNull(item.name));
        CheckBox is_work_on = (CheckBox) helper.getView(R.id.chk_is_work_on);
        // Recycled rows keep their old listener. Clearing it first stops setChecked from firing
        // onCheckedChanged and saving a change the user never made.
        is_work_on.setOnCheckedChangeListener(null);
        // Only "1" counts as selected. The "d" written for unselected options, or null, shows
        // unchecked.
        is_work_on.setChecked("1".equals(item.isSelect));
        // The tag tells onCheckedChanged which option this checkbox belongs to.
        is_work_on.setTag(item);
        is_work_on.setOnCheckedChangeListener(this);
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 9997:
                dismissProgress();
                SchoolConfigResp op = (SchoolConfigResp) response.getData();
                // Replaces the whole list with the options from the reply.
                adapter.setNewData(op.options);
                break;
            case 9998:
                // Closes the progress indicator shown for an addOption save.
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
        request = new GrowRecordLogic(getAppContext());
        request.queryYearBookOptions(parentId, getWeakListener());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SchoolConfigResp.ConfigItem item = (SchoolConfigResp.ConfigItem) buttonView.getTag();
        // A checkbox without a bound item is ignored.
        if (item == null) {
            return;
        }
        // Updating the shown item keeps the row correct when it is rebound after scrolling. An
        // unselected option is stored as "d".
        item.isSelect = isChecked ? "1" : "d";
        showLoadingRes(R.string.please_wait);
        // The request body holds a single new ConfigItem. For example, checking option 7 sends
        // optionId 7, status "1" and schoolId parentId.
        SchoolConfigResp response = new SchoolConfigResp();
        response.configs = new ArrayList<SchoolConfigResp.ConfigItem>();
        SchoolConfigResp.ConfigItem configItem = new SchoolConfigResp.ConfigItem();
        response.configs.add(configItem);
        configItem.optionId = item.id;
        configItem.status = isChecked ? "1" : "d";
        configItem.schoolId = parentId;
        request.addOption(response,  getWeakListener());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.exam_score_grade_set);
    }
}
