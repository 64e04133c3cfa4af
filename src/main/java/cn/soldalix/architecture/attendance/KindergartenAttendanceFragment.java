/*
 * Shows the attendance screen of PublishAttendanceFragment for a given class and day. The class
 * number and the day come from the intent arguments, not from the current session. getCurDate is
 * overridden so the parent works with the passed day, and the day switcher starts on it.
 */
package cn.soldalix.architecture.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;

/**
 * 幼儿园考勤
 */
@FragmentName("KindergartenAttendanceDetailFragment")
public class KindergartenAttendanceFragment extends PublishAttendanceFragment {

    /**
     * Day passed as "show_time"; it stays null when the argument is absent.
     */
    private String showTime;

    public static Intent newIntent(Context context, String showTime, String groupNumber) {
        Intent intent = NormalActivityIntents.createIntent(context, KindergartenAttendanceFragment.class);
        intent.putExtra("show_time", showTime);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    protected String getCurDate() {
        // Makes the parent use the passed day instead of its own current date.
        return showTime;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        GroupSessionFacade.getGroupId();
        // Takes the class number from the arguments, so this screen can show a class other than
        // the session's current group.
        groupNumber = data.getString("group_number");
        groupName = GroupSessionFacade.getGroupName();
        GroupSessionFacade.getGroupType();
        showTime = data.getString("show_time", null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.attendance_title);
        // Moves the day switcher to the passed day so it matches what getCurDate returns.
        dayswitcher.setDate(showTime);
    }


}
