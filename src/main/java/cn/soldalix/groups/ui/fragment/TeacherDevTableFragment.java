/*
 * Shows a teacher's teaching-process or teaching-grade table on top of SummaryFragment. It loads
 * rows for a date range or a record id and, optionally, a history list. initTitleBar sets the
 * title and also creates teacherId and the TeacherManager that loadData and requestSummary use, so
 * it has to run before either of them. selectType 10 or 11 chooses the flag passed to each request
 * and how openDetail opens the next table.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;

/**
 * 历史档案
 */
@FragmentName("TeacherDevTableFragment")
public class TeacherDevTableFragment extends SummaryFragment {

    private TeacherManager dataManager;
    private String teacherId;

    // 日期
    private String endDate;

    // 日期
    private String startDate;

    // 选中的类型10:教学过程; 11:教学成绩;
    private int selectType;

    //历史记录
    private boolean history;

    /**
     * Record id from the arguments. getLong gives 0 when the key is absent, and loadData treats 0
     * as no id.
     */
    private Long paramsId;

    /**
     * Always sends teacherId, and sends the dates and the id only when they are set. A type other
     * than 10 or 11 sends nothing. For example, type 11 with no dates and id 42 sends teacherId
     * and id "42" with the flag false.
     */
    @Override
    protected void loadData() {
        ensureHandler();
        HashMap<String,String> map = new HashMap<>();
        map.put("teacherId",teacherId);
        if(!StringUtils.isEmpty(startDate)){
            map.put("startDate",startDate);
        }
        if(!StringUtils.isEmpty(endDate)){
            map.put("endDate",endDate);
        }
        if(paramsId != null && paramsId !=0) {
            map.put("id", String.valueOf(paramsId));
        }

        switch (selectType) {
            case 10:
                dataManager.requestTeachingTableDetail(map, new WeakRefResponseListener(this), true);
                break;
            case 11:
                dataManager.requestTeachingTableDetail(map, new WeakRefResponseListener(this), false);
                break;
        }
    }

    /**
     * Opens another table screen for the tapped row, with history off. Type 10 passes the row's
     * end and start dates and no id; type 11 passes no dates and keeps the current paramsId. A row
     * without params does nothing.
     */
    @Override
    protected void openDetail(TableResp.TableData.TableItem item, String title, String groupType, String gradeName, String messageType, String groupNumber, boolean hasHistory) {
        TableResp.TableData.TableItem.TableItemParams data = item.getParams();
        if (data == null) {
            return;
        }
        startActivity(NormalActivity.newTeacherDevTableIntent(getActivity(), teacherId, selectType == 10 ?data.getEndDate():null, selectType == 10 ?data.getStartDate():null, selectType == 10 ? 10 : 11, false,selectType == 10 ? null:paramsId));
    }

    @Override
    protected void initTitleBar(View view) {
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, selectType == 10 ?
                // 教学过程
                R.string.teacher_development_archive_teaching_process :
                // 教学成绩
                R.string.teacher_development_archive_teaching_grade);

        teacherId = Utility.createUserInfoBean(getActivity()).id;
        dataManager = new TeacherManager(getActivity().getApplicationContext());

    }

    @Override
    protected void loadPushSetting(String city) {

    }

    @Override
    protected void checkPushSet(String checkKey) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        selectType = args.getInt("select_type");
        startDate = args.getString("start_time");
        endDate = args.getString("end_time");
        history = args.getBoolean("history");
        paramsId = args.getLong("paramsId");

    }

    @Override
    public void requestSummary(String year, String semester) {
        ensureHandler();
        if(!history){
            return;
        }
        if (selectType == 10) {

            dataManager.requestTeachingHistory(teacherId, new WeakRefResponseListener(this), true);

        } else {
            dataManager.requestTeachingHistory(teacherId,  new WeakRefResponseListener(this), false);

        }

    }
}
