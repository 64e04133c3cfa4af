/*
 * Shows the details of one recording (a teacher or exam row, course, group and a time range) as
 * right-aligned key/value rows. setParams must be called before onCreate, because onCreate parses
 * recordId into a RecordingInfo; if the id is empty or parsing returns null, onViewCreated binds
 * nothing and the layout stays as inflated. recordType only chooses the label on the teacher row.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.RecordingInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Date;

/**
 * 直播记录详情页
 */
@FragmentName("OnlineListFragment")
public class OnlineListFragment extends TitleBarFragment {

    /**
     * Text handed to RecordingInfo.parse, which turns it into the whole record.
     */
    private String recordId;
    private String recordType;
    private RecordingInfo recordingInfo;

    @Override
    protected int popFragment() {
        return R.layout.online_record_list_detail;
    }

    /**
     * Must run before onCreate; the values live only in fields and are not put into the arguments
     * bundle, so a recreated instance starts with both null.
     */
    public void setParams(String recordType, String recordId) {
        this.recordId = recordId;
        this.recordType = recordType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty id or failed parse leave recordingInfo null, and onViewCreated then returns early.
        if(StringUtils.isEmpty(recordId)){
            return;
        }
        RecordingInfo info = RecordingInfo.parse(recordId);
        if(info == null){
            return;
        }
        recordingInfo = info;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (recordingInfo == null) {
            return;
        }
        // Any other type leaves the teacher row's label as inflated, though its value is still
        // filled below.
        if("131501".equals(recordType)){
            UIAction.bindRightAlignedItem(view, R.id.teacher_item, R.string.auto_record_detail_teacher);
        }else if ( "131601".equals(recordType)){
            UIAction.bindRightAlignedItem(view, R.id.teacher_item, R.string.auto_record_detail_exam);
        }
        UIAction.setValueText (view.findViewById(R.id.teacher_item), StringUtils.emptyIfNull(recordingInfo.getTeacherName()));
        UIAction.bindRightAlignedItem(view, R.id.course_item, R.string.auto_record_detail_course);
        UIAction.setValueText (view.findViewById(R.id.course_item), StringUtils.emptyIfNull(recordingInfo.getSubjectName()));
        UIAction.bindRightAlignedItem(view, R.id.group_item, R.string.auto_record_detail_group);
        UIAction.setValueText(view.findViewById(R.id.group_item), StringUtils.emptyIfNull(recordingInfo.getGroupName()));
        // Only the key is set through UIAction here; the value text is built below and written
        // directly.
        UIAction.setItemKeyText(view, R.id.time_item, R.string.auto_record_detail_time);
        String startTime = recordingInfo.getStartTime();
        String endTime = recordingInfo.getEndTime();
        StringBuilder builder = new StringBuilder();
        // Example: both times parse, giving "<start date and minute>-<end hour:minute>"; if the
        // start is missing only the end time shows, and if the end is missing or fails to parse
        // the text ends with "-".
        if(!StringUtils.isEmpty(startTime)) {
            Date sTime = TimeFormatUtil.parseDate(getActivity(), startTime);
            if(sTime!=null) {
                builder.append(TimeFormatUtil.formatDateMinute(sTime.getTime()));
                builder.append("-");
            }
        }
        if(!StringUtils.isEmpty(endTime)){
            Date eTime = TimeFormatUtil.parseDate(getActivity(), endTime);
            if(eTime!=null){
                builder.append(TimeFormatUtil.formatHourMinute(getActivity(), eTime));
            }
        }
        View time_parent = view.findViewById(R.id.time_item);
        TextView tv_time = (TextView)time_parent.findViewById(R.id.value);
        // Right gravity matches the other rows bound with bindRightAlignedItem.
        tv_time.setGravity(Gravity.RIGHT);
        tv_time.setText(builder.toString());
    }
}
