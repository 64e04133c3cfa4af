/*
 * Shows day periods as a check list and returns which days an app's TimeSet applies to.
 * onActivityCreated checks each period whose day index is already in that TimeSet, sorts the list
 * and gives it to the adapter. onItemClick toggles a row and writes the state back to its
 * DefaultPeriod. The OK button gathers the checked day indexes, stores them in the TimeSet and
 * returns it under "data".
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp.DefaultPeriod;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分类显示时间设置
 */

@FragmentName("VScreenAppPeriodsSettingsFragment")
public class VScreenAppPeriodsSettingsFragment extends BaseListFragment<VScreenCategorySetsResp.DefaultPeriod> {

    /**
     * Periods to choose from, taken from the "datas" extra; this screen changes their check flags
     * in place.
     */
    @SimpleAutowire("datas")
    private ArrayList<DefaultPeriod> mDefaultPeriods;

    /**
     * App whose TimeSet supplies the initial days and receives the chosen ones.
     */
    @SimpleAutowire("data")
    private VScreenCategorySetsResp.SchoolScreenApp mSchoolScreenApp;

    public static void start(Fragment fragment, ArrayList<VScreenCategorySetsResp.DefaultPeriod> datas, VScreenCategorySetsResp.SchoolScreenApp app, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VScreenAppPeriodsSettingsFragment.class);
        intent.putExtra("datas", datas);
        intent.putExtra("data", app);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_vscreen_select_periods);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    /**
     * Row state comes from the item's flag, which onItemClick keeps in step with the check box, so
     * a rebound row shows the right state.
     */
    @Override
    public void convertItem(BaseRVHolderWrapper helper, VScreenCategorySetsResp.DefaultPeriod item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, item.getDayName());
        ((CheckBox) helper.getView(R.id.checkbox)).setChecked(item.isCheck());
    }

    @Override
    protected void onRightImageClicked(View v, int index) {
        super.onRightImageClicked(v, index);
        List<DefaultPeriod> defaultPeriods = adapter.getData();
        List<Integer> days = new ArrayList<>();
        for (DefaultPeriod dp : defaultPeriods) {
            if (dp.isCheck()) {
                days.add(dp.getDayIndex());
            }
        }
        Collections.sort(days);
        VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet;
        if (mSchoolScreenApp == null)
            return;
        timeSet = mSchoolScreenApp.getTimeSet();
        if (timeSet == null) {
            return;
        }
        timeSet.setDays(days);
        Intent intent = new Intent();
        intent.putExtra("data", timeSet);
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without either extra the list is never filled.
        if (mSchoolScreenApp == null || mDefaultPeriods == null) {
            return;
        }
        VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet = mSchoolScreenApp.getTimeSet();
        if (timeSet != null) {
            List<Integer> days = timeSet.getDays();
            // Only sets flags to true, so periods already flagged in the passed list stay checked
            // even if their day is absent from the TimeSet.
            if (Utility.isNotEmpty(mDefaultPeriods) && Utility.isNotEmpty(days)) {
                for (DefaultPeriod dp : mDefaultPeriods) {
                    if (days.contains(dp.getDayIndex())) {
                        dp.setCheck(true);
                    }
                }
            }
        }
        // Collections.sort uses the natural ordering, so DefaultPeriod must be Comparable.
        Collections.sort(mDefaultPeriods);
        adapter.setNewData(mDefaultPeriods);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // position indexes the adapter's data. The check box in the clicked row is toggled and its
        // new state copied to the item, so the OK handler and later rebinds see it.
        super.onItemClick(adapter, view, position);
        DefaultPeriod item = this.adapter.getData().get(position);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.toggle();
        item.setCheck(checkBox.isChecked());
    }
}
