/*
 * Publishes a staff attendance punch for one group. onCreate reads the group number and name from
 * the arguments; loadAttendanceData asks for roll-type settings by the parent group's number and
 * for the user's records by the group number. Each matched record becomes a
 * TeacherWorkAttendanceReq in the inherited dataList, and a holder click sends dataList as JSON in
 * one Message; location, dataList and reply handling come from
 * PublishStaffAttendanceNoGroupFragment.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.AttendanceRollResponse;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.TeacherWorkAttendanceReq;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.NumberParser;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

@FragmentName("PublishStaffAttendanceFragment")
public class StaffAttendanceFragment extends PublishStaffAttendanceNoGroupFragment {

    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String fromUserId) {
        Intent intent = NormalActivityIntents.createIntent(context, StaffAttendanceFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        // Extras use the keys onCreate reads; fromUserId is stored under message_type.
        intent.putExtra("message_type", fromUserId);
        return intent;
    }

    private String groupNumber;
    private String groupName;

    @Override
    protected void loadAttendanceData() {
        // The parent group must exist for this user and group; its number keys the roll-type
        // request.
        String parentNumber = Utility.findParentGroup(getActivity(), getCurrentUserId(), groupNumber).getNumber();
        attendanceLogic.listRollTypeSetting(parentNumber, getWeakListener());
        attendanceLogic.listTeacherWorkAttendance(groupNumber, getCurrentUserId(), getWeakListener());
    }

    @Override
    protected void onHolderClick() {
        // Until records are loaded, a click only shows a waiting toast.
        if (Utility.isEmpty(dataList)) {
            showShortToast(R.string.waiting_data);
            return;
        }
        Message message = new Message();
        Utility.fillMessageOwner(message);
        message.setType("123701");
        // The message targets the group number, not the group_id extra.
        message.setGroupId(groupNumber);

        // A position is added only when a location is known; without one the message carries no
        // positions.
        if (location != null) {
            List<Position> positions = new ArrayList<>();
            Position position = new Position();
            position.setLatitude(String.valueOf(location.getLatitude()));
            position.setLongitude(String.valueOf(location.getLongitude()));
            position.setName(location.getAddress());
            position.setType("1");
            positions.add(position);
            message.setPositions(positions);
        }

        // All matched records go into one message as a JSON array.
        message.setMsgJson(GsonUtil.getGson().toJson(dataList));
        message.setMsgType("leya");
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).saveMessage(message, getCurrentUserId(), getWeakListener());
    }

    @Override
    protected void onRecordMatched(AttendanceRollResponse.AttendanceLocation dataItem) {
        super.onRecordMatched(dataItem);

        TeacherWorkAttendanceReq attendanceRoll = new TeacherWorkAttendanceReq();
        attendanceRoll.method = "3";
        // 考勤方式
        attendanceRoll.childMethod = dataItem.childType;
        attendanceRoll.groupId = groupNumber;
        // The user id is parsed from the current user's id string.
        attendanceRoll.userId = NumberParser.parseLong(getCurrentUserId());
        UserInfo info = UserInfo.getInstance();
        attendanceRoll.name = info.getRoleName();
        attendanceRoll.punchAddress = dataItem.name;
        // Coordinates are added only for GPS punches with a known location; other types carry just
        // the place name.
        if ("GPS".equals(dataItem.childType)) {
            if (location != null) {
                attendanceRoll.longitude = String.valueOf(location.getLongitude());
                attendanceRoll.latitude = String.valueOf(location.getLatitude());
            }
        }
        // Each match appends, so two matches on the same place add two records.
        dataList.add(attendanceRoll);
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null here. Only group_number and group_name are kept; the other
        // reads are discarded.
        Bundle arguments = getArguments();
        arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        arguments.getString("group_type");
        arguments.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.publish_work_child_title);
        // The group name is shown as a long toast, empty when it is null.
        showLongToast(StringUtils.nullToEmpty(groupName));
    }
}
