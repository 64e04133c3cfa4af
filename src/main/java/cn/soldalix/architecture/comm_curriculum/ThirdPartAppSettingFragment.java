/*
 * Lets the user pick the weekdays and grades for a course push and submits the choice. Grades fill
 * the main list; weekdays sit in a three-column grid added as a list header between two section
 * titles. onActivityCreated builds that layout and requests the current settings; the reply fills
 * both adapters and seeds selectedWeeks and selectedGrades, which taps then toggle. The OK button
 * checks both selections, joins them into comma-separated strings and sends them, and the
 * submission reply closes the screen.
 */
package cn.soldalix.architecture.comm_curriculum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ThirdPartAppRequests;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppPushData;
import cn.soldalix.groups.logic.transport.data.AppPushData.CoursePush;
import cn.soldalix.groups.logic.transport.data.AppPushData.CoursePush.GradeSetting;
import cn.soldalix.groups.logic.transport.data.AppPushData.CoursePush.WeekSetting;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择推送日期/年级
 */
@FragmentName("ThirdPartAppSettingFragment")
public class ThirdPartAppSettingFragment extends BaseListFragment<GradeSetting> {

    public static Intent newIntent(Context context, String groupNumber, String messageType) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ThirdPartAppSettingFragment.class);
        // ArgumentInjector gets groupNumber and messageType in the same order as the two
        // @SimpleAutowire fields below.
        ArgumentInjector.injectIntent(intent, ThirdPartAppSettingFragment.class, groupNumber, messageType);
        return intent;
    }

    @SimpleAutowire("group_number")
    String mGroupNumber;
    @SimpleAutowire("message_type")
    String mMessageType;

    private ThirdPartAppRequests courseService;
    private RemindDataReceiver remindHelper;

    /**
     * Id of the existing push from the settings reply; stays null until then and is sent back on
     * submit only when non-zero.
     */
    private Long pushId;
    /**
     * Selections kept in the order items were added; both stay null until the settings reply or
     * the first tap creates them, so the binders null-check them and the toggles create them.
     */
    private List<WeekSetting> selectedWeeks;
    private List<GradeSetting> selectedGrades;

    private void initRecyclerView(RecyclerView view) {
        view.setBackgroundColor(getResources().getColor(R.color.white));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, letting the grid span the list
        // and grow with its rows.
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

        view.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        // Week grid adapter; it must exist before the settings reply arrives, since handleResponse
        // fills it, and onActivityCreated builds it before sending the request.
        adapter2 = new SimpleAdapter<WeekSetting>(R.layout.pref_item_with_check) {
            @Override
            protected void convert(BaseRVHolderWrapper holder, WeekSetting item) {
                super.convert(holder, item);
                holder.setText(R.id.key, item.name);
                CheckableLinearLayout layout = (CheckableLinearLayout) holder.getView(R.id.group);
                layout.setCheckableChild((Checkable) holder.getView(R.id.checkbox));
                layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pref_item_divider_none));

                // The check state comes from selectedWeeks, seeded from the server flag where isSelect 1 means selected.
                // Taps change only the view and selectedWeeks, not the item.
                layout.setChecked(selectedWeeks != null && selectedWeeks.contains(item));
            }
        };
        view.setAdapter(adapter2);

        adapter2.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A tap can come before the reply creates the list, or after a reply that carried
                // no weeks.
                if (selectedWeeks == null) {
                    selectedWeeks = new ArrayList<>();
                }

                CheckableLinearLayout compoundButton = (CheckableLinearLayout) view;

                WeekSetting itemAt = (WeekSetting) adapter.getItem(position);

                // Toggles membership: an unselected day is appended, a selected one removed, and
                // the tapped view's check is set directly instead of rebinding the item.
                boolean isChecked = true;
                if (!selectedWeeks.contains(itemAt)) {
                    selectedWeeks.add(itemAt);
                } else {
                    selectedWeeks.remove(itemAt);
                    isChecked = false;
                }
                compoundButton.setChecked(isChecked);
            }
        });
    }

    private SimpleAdapter adapter2;

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GradeSetting item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.name);
        CheckableLinearLayout layout = (CheckableLinearLayout) holder.getView(R.id.group);
        layout.setCheckableChild((Checkable) holder.getView(R.id.checkbox));
        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pref_item_divider_none));
        layout.setChecked(selectedGrades != null && selectedGrades.contains(item));
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Request 16131 carries the current push settings as an AppPushData. A null
        // coursePush leaves the screen empty.
        if (requestId == 16131) {
            AppPushData responseData = (AppPushData) response.getData();
            CoursePush coursePush = responseData.coursePush;
            if (coursePush == null)
                return;

            // Kept so the submit can send the same push id back.
            pushId = coursePush.id;

            List<WeekSetting> weekSettings = coursePush.weekSettings;
            // An empty or missing week list leaves the grid and selectedWeeks untouched; grades
            // below follow the same rule.
            if (Utility.isNotEmpty(weekSettings)) {

                adapter2.setNewData(weekSettings);

                if (selectedWeeks == null) {
                    selectedWeeks = new ArrayList<>();
                }

                // Server-flagged days come first, in server order, which sets their place in the
                // submitted week string ahead of any days tapped later.
                for (WeekSetting weekSetting : weekSettings) {
                    if (weekSetting.isSelect == 1) {
                        selectedWeeks.add(weekSetting);
                    }
                }
            }

            List<GradeSetting> gradeSettings = coursePush.gradeSettings;
            if (Utility.isNotEmpty(gradeSettings)) {
                adapter.setNewData(gradeSettings);

                if (selectedGrades == null) {
                    selectedGrades = new ArrayList<>();
                }

                for (GradeSetting gradeSetting : gradeSettings) {
                    if (gradeSetting.isSelect == 1) {
                        selectedGrades.add(gradeSetting);
                    }
                }
            }
        } else if (requestId == 16132) {
            // Request 16132 hides the progress shown by showLoadingWithId on submit and closes the
            // screen.
            dismissProgress();
            finishCurrent();

        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);

        // Weeks are checked before grades, so with both empty only the week hint shows; either
        // failure returns without sending.
        if (Utility.isEmpty(selectedWeeks)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.push_every_week));
            return;
        }

        if (Utility.isEmpty(selectedGrades)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.range));
            return;
        }

        // The outer payload carries the app type; the nested push carries the group, the push flag
        // "1", and an id only for a known push.
        AppPushData payload = new AppPushData();
        CoursePush push = new CoursePush();
        payload.coursePush = push;

        payload.appType = mMessageType;
        push.groupId = mGroupNumber;
        push.ispush = "1";
        if (pushId != null && pushId != 0) {
            push.id = pushId;
        }

        // Joins ids with commas, then drops the trailing one: selected weeks with ids 2, 4 and 6
        // give "2,4,6," then "2,4,6". The checks above ensure at least one entry, so deleteCharAt
        // always has a comma to remove.
        StringBuilder builder = new StringBuilder();
        for (WeekSetting setting : selectedWeeks) {
            builder.append(setting.id).append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        push.week = builder.toString();

        // The builder is reused after clearing; grades contribute their value field, not their id.
        builder.delete(0, builder.length());
        for (GradeSetting setting : selectedGrades) {
            builder.append(setting.value).append(",");
        }
        builder.deleteCharAt(builder.length() - 1);

        push.grades = builder.toString();

        showLoadingWithId(R.string.submitting_data, false);
        // courseService is assigned in onActivityCreated, which also installs this OK button, so
        // it exists by the time this runs.
        courseService.pushMessage(payload, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIAction.setTitleRes(this, R.string.exam_score_grade_set);
        UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);

        RecyclerView header = new RecyclerView(getActivity());
        initRecyclerView(header);


        // The receiver gets the id looked up from mGroupNumber, not the number itself, and
        // attachGroup receives the grid with position -1.
        remindHelper = new RemindDataReceiver(this, getActivity(),
                ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), mGroupNumber), mMessageType, getCurrentUserId());
        remindHelper.attachGroup(header, -1);

        // Section rows reuse the list section layout with the arrow and value hidden, leaving only
        // the title.
        View titleLayout = LayoutInflater.from(getActivity()).inflate(R.layout.list_enhance_section_item, recyclerView, false);
        titleLayout.findViewById(R.id.ic_arrow).setVisibility(View.GONE);
        titleLayout.findViewById(R.id.value).setVisibility(View.GONE);
        ((TextView) titleLayout.findViewById(R.id.section_title)).setText(R.string.push_every_week);
        adapter.addHeaderView(titleLayout);

        View titleLayout2= LayoutInflater.from(getActivity()).inflate(R.layout.list_enhance_section_item, recyclerView, false);
        titleLayout2.findViewById(R.id.ic_arrow).setVisibility(View.GONE);
        titleLayout2.findViewById(R.id.value).setVisibility(View.GONE);
        ((TextView) titleLayout2.findViewById(R.id.section_title)).setText(R.string.range);

        // Headers end up in the order week title, week grid, range title, so the grade rows follow
        // the range title.
        adapter.addHeaderView(header);
        adapter.addHeaderView(titleLayout2);

        courseService = new ThirdPartAppRequests(getActivity().getApplicationContext());
        // Settings are requested last, after the headers and courseService exist, so the reply
        // finds adapter2 and the header layout ready.
        ensureHandler();

        courseService.getAppSettings(getCurrentUserId(), mGroupNumber, mMessageType, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        // Grade taps toggle selectedGrades the same way week taps toggle selectedWeeks, creating
        // the list on first use.
        if (selectedGrades == null) {
            selectedGrades = new ArrayList<>();
        }

        CheckableLinearLayout compoundButton = (CheckableLinearLayout) view;

        GradeSetting itemAt = (GradeSetting) adapter.getItem(position);

        boolean isChecked = true;
        if (!selectedGrades.contains(itemAt)) {
            selectedGrades.add(itemAt);
        } else {
            selectedGrades.remove(itemAt);
            isChecked = false;
        }
        compoundButton.setChecked(isChecked);
    }
}
