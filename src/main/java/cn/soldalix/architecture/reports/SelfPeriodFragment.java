/*
 * Reuses the time-range list as a picker for a single entry, with no header rows and no confirm
 * button. Its request is marked isSelfPeriod. A tapped item is returned to the caller as JSON in
 * the "text" extra instead of opening a report.
 */
package cn.soldalix.architecture.reports;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.Map;

@FragmentName("SelectSelfPeriodFragment")
public class SelfPeriodFragment extends SelectTimesFragment {



    public static Intent buildIntent2(Context context, String messageType, String groupNumber, String text, String appName, String groupType, String groupName, String groupId, String timeDesc) {
        final Intent intent = NormalActivity.newNormalIntent(context, SelfPeriodFragment.class);
        // The arguments are injected against SelectTimesFragment, where the SimpleAutowire fields
        // are declared.
        ArgumentInjector.injectIntent(intent, SelectTimesFragment.class, messageType, groupNumber, text,appName,groupType,groupId,groupName,timeDesc);
        return intent;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void setupConfirmButton(View view) {

    }

    /**
     * 构建参数集合
     *
     * @param timeType 类型
     * @return 查询参数
     */
    @Override
    protected Map<String, String> buildParams(String timeType) {
        // Example: timeType "2" gives {timeType=2, isSelfPeriod=1}.
        Map<String, String> params = super.buildParams(timeType);
        params.put("isSelfPeriod","1");
        return params;
    }

    @Override
    public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
        // super is not called, so openReport does not run on a tap here; the caller's result
        // callback parses the JSON back into a TableItem.
        TableResp.TableData.TableItem item= (TableResp.TableData.TableItem) quickAdapter.getItem(position);
        if(null==item)return;
        Intent intent =new Intent();
        intent.putExtra("text", GsonUtil.getGson().toJson(item));
        setResultAndFinish(intent);

    }
}
