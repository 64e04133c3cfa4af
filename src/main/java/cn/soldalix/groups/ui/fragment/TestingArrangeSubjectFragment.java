/*
 * Lists exam subjects with their time ranges, taken from a JSON array passed under the "text"
 * argument. onActivityCreated parses the array into ExamSeatInfo items and hands them to the
 * inherited adapter, or closes the screen when the argument is empty. Each row shows the subject
 * name as its title and the formatted start and end times as its value.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReexamData;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("TestingArrangeSubjectFragment")
public class TestingArrangeSubjectFragment extends BaseListFragment2<ReexamData.ExamSeatInfo> {

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    protected String getItemTitle(ReexamData.ExamSeatInfo item) {
        return StringUtils.nullToEmpty(item.subjectName);
    }
    @Override
    protected String getItemValue(ReexamData.ExamSeatInfo item) {
        // Null start or end dates become empty strings before formatting, so a missing time never
        // reaches the formatter as null.
        return getString(R.string.testing_arrage_test_time_extent,
                TimeFormatUtil.formatParsedDateTime(getActivity(), StringUtils.nullToEmpty(item.startDate)),
                TimeFormatUtil.formatParsedDateTime(getActivity(), StringUtils.nullToEmpty(item.endDate)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be present, because getArguments is read without a null check.
        String response = bundle.getString("text");
        if (StringUtils.isEmpty(response)) {
            finishCurrent();
        } else {
            List<ReexamData.ExamSeatInfo> list = Utility.parseArrayList(response, ReexamData.ExamSeatInfo.class);
            adapter.setData(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.testing_arrage_test_time);
    }

}
