/*
 * A variant of the attendance publishing screen that reports itself as after-school, fills each
 * default record from the member's relation info, and puts a centered tip row at the top of the
 * list once the view exists.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.HealthRecord;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PublishAfterSchoolFragment")
public class PublishAfterSchoolFragment extends PublishAttendanceFragment {

    /**
     * Assigned in onViewCreated; showEmptyTip inflates with it, so it must run after that
     * assignment.
     */
    private Context mContext;

    @Override
    public boolean isAfterSchool() {
        return true;
    }

    private void showEmptyTip() {
        // Inflated against listView without attaching, so list layout params apply; addHeaderView
        // does the actual insertion, and the tip stays as a header whether or not the list has
        // rows.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_section_item, listView, false);
        TextView emptyView = (TextView) view.findViewById(R.id.section_title);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.publish_after_school_tip);
        listView.addHeaderView(view);
    }

    @Override
    protected void fillDefaultItem(String date, String time, HealthRecord record, GroupRelationInfo info) {
        // Base defaults are applied first and then overridden: the date goes into type, the time
        // into data, and the formatted value is cleared. Long.parseLong throws
        // NumberFormatException if the user id is not numeric.
        super.fillDefaultItem(date, time, record, info);
        record.setUserId(Long.parseLong(info.getUserId()));
        record.setName(info.getName());
        record.setType(date);
        record.setData(time);
        record.setFmtValue(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        UIAction.setTitleRes(this, R.string.publish_after_school_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // Called last so mContext and the parent's listView are both ready.
        showEmptyTip();
    }
}
