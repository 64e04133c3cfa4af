/*
 * Lists the course periods passed in through the intent and returns the tapped one. The caller's
 * list is put into the intent by launchPeriodPicker and read back in onCreate. onActivityCreated
 * loads it into the adapter, and onItemClick sends back the chosen period under
 * "select_course_period". The caller gets it in onActivityResult with the request code it
 * supplied.
 */
package cn.soldalix.architecture.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

@FragmentName("SelectCoursePeriodsFragment")
public class SelectCoursePeriodsFragment extends KvRecycleViewFragment<CourseTablePeriodResp.Data> {

    /**
     * Starts the picker from the given fragment so that the result returns to that fragment's
     * onActivityResult with requestCode.
     */
    public static void launchPeriodPicker(
            @NonNull Fragment fragment, int requestCode, ArrayList<CourseTablePeriodResp.Data> periodList) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), SelectCoursePeriodsFragment.class);
        intent.putExtra("period_list", periodList);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Set in onCreate and shown in onActivityCreated, which runs later, so the adapter exists by
     * then.
     */
    private ArrayList<CourseTablePeriodResp.Data> periods;

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CourseTablePeriodResp.Data item) {
        super.convertItem(holder, item);
        // A null period name is shown as empty text.
        holder.setText(R.id.key, StringUtils.nullToEmpty(item.name));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIAction.setTitleRes(this, R.string.title_select_course_periods);
        adapter.setNewData(periods);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Unchecked cast of the serialized list put into the intent by launchPeriodPicker.
        periods = (ArrayList<CourseTablePeriodResp.Data>) bundle.getSerializable("period_list");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // The period is read from this fragment's own adapter field rather than the adapter
        // parameter, using the tapped position.
        CourseTablePeriodResp.Data item = this.adapter.getData().get(position);

        Intent intent = new Intent();
        intent.putExtra("select_course_period", item);
        setResultAndFinish(intent);
    }

}
