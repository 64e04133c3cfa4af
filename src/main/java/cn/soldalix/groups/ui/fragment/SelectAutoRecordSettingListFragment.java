/*
 * Shows two tappable rows for automatic recording settings. Each opens
 * AutoRecordSettingListFragment for the group number passed in: the course row passes code "1312"
 * and the exam row passes "1313". The rows are bound in onViewCreated with this fragment as click
 * listener, and any other click goes to the base class.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

/**
 * 自动录制的设置
 */
@FragmentName("SelectAutoRecordSettingListFragment")
public class SelectAutoRecordSettingListFragment extends TitleBarFragment {

    /**
     * Filled from the argument packed by createIntent.
     */
    @SimpleAutowire("group_number")
    String mGroupNumber;

    public static Intent createIntent(Context context, String groupNumber) {
        Intent intent = newNormalIntent(context, SelectAutoRecordSettingListFragment.class);
        ArgumentInjector.injectIntent(intent, SelectAutoRecordSettingListFragment.class, groupNumber);
        return intent;
    }

    @Override
    protected int popFragment() {
        // The layout must contain auto_record_course_item and auto_record_exam_item, which
        // onViewCreated binds by id.
        return R.layout.select_auto_record_setting;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        final int id = v.getId();
        switch (id) {
            case R.id.auto_record_course_item:
                // The group number is passed on unchanged, including when it is null.
                startActivity(AutoRecordSettingListFragment.createIntent(activity,mGroupNumber,"1312"));
                break;
            case R.id.auto_record_exam_item:
                startActivity(AutoRecordSettingListFragment.createIntent(activity,mGroupNumber,"1313"));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the app_rule_title text through showShortToast2 each time the view is created,
        // including after a view rebuild.
        showShortToast2(R.string.app_rule_title);
        UIAction.bindRightAlignedClickItem(view, R.id.auto_record_course_item, R.string.auto_record_course_title, this);
        UIAction.bindRightAlignedClickItem(view, R.id.auto_record_exam_item, R.string.auto_record_exam_title, this);
    }

}
