/*
 * A form for publishing a check-in task with a title, a time period, a visibility checkbox, an
 * optional question list and, in type-5 groups, a set of target groups. The period comes back from
 * ClockPeriodFragment through onActivityResult with request code 1. Questions and targets come
 * back through result callbacks registered with action ids 16386 and 45083. buildMessage validates
 * the form and serialises period, categories and questions into a PunchQuestionnaireResp JSON with
 * version "2". submitMessage reverses this to refill the form from an existing message. Question
 * type "10" on the form is stored as "4" in the message, and the two methods swap it in place.
 */
package cn.soldalix.architecture.clock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.publish_to_vscreen.SelectPublishClassFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.PunchQuestionnaireResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 发布打卡
 */
@FragmentName("PublishClockFragment")
public class PublishClockFragment extends TemplateFragment {
    //时间周期
    private TextView dateText;
    //打卡标题
    private TextView titleText;
    //打卡对象
    private TextView objectText;
    //内容
    private TextView contentText;
    //是否可见
    private CheckBox clockVisibleBox;
    /**
     * Shared by buildMessage, submitMessage and the content callback. Type codes are changed in
     * place on these same objects, so after a build the list holds "4" where it held "10".
     */
    private List<QuestionInfo.QuestionItem> questions;
    /**
     * Null until a period is picked or a message is loaded; the second validateInput call stops
     * buildMessage while it is missing.
     */
    private ActivityData reservationTime;
    private List<CategoryResp.Category> punchCategories;
    /**
     * Used only in type-5 groups. On a partial selection, entries of type "3" or "4" are removed
     * from this list in place.
     */
    private List<GroupInfo> groups;

    /**
     * Passed back to the class-selection screen so it can restore the all-selected state.
     */
    private boolean selectAll;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_clock_fragment;
    }

    @Override
    protected void setupRecommendCheckbox(View view) {
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_commuter_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected Message buildMessage(boolean back) {
        String msgTitle = titleText.getText().toString();
        // A true result from either check ends the build with null; the title is checked before
        // the period.
        if (validateInput(msgTitle, 0, R.string.questionnaire_title) ||
                validateInput(reservationTime, 1, R.string.reservation_time)) {
            return null;
        }

        // Type-5 groups need at least one target group before the message can be built.
        if (CommCheck.isType5(groupType)
                && Utility.isEmpty(groups)) {
            showMessage(getStringWithArg(R.string.teacher_development_archive_input, R.string.publish_clock_obj));
            return null;
        }

        Message message = super.buildMessage(back);
        if (message == null) {
            return null;
        }
        // The remark stores visibility as "1" or "0"; submitMessage restores the checkbox from
        // "1".
        boolean clockVisible = clockVisibleBox.isChecked();
        message.setTitle(msgTitle);
        message.setRemark(clockVisible ? "1" : "0");
        PunchQuestionnaireResp jsonObject = new PunchQuestionnaireResp();
        jsonObject.count = reservationTime.getCount();
        jsonObject.notifyTime = reservationTime.getNotifyTime();
        jsonObject.punchCategorys = reservationTime.punchCategorys;

        // 选题
        if (Utility.isNotEmpty(questions)) {
            QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
            jsonObject.questionnaire = questionnaire;
            questionnaire.setQuestions(questions);
            // For example, an item of type "10" becomes "4" in the serialised questionnaire.
            for (QuestionInfo.QuestionItem item : questions) {
                if ("10".equals(item.getType())) {
                    item.setType("4");
                }
            }
        }
        if (CommCheck.isType5(groupType)
                && Utility.isNotEmpty(groups)) {
            // Recipients are derived from the selected groups only in type-5 groups.
            List<PraiseInfo> praiseInfos = GroupInfo.toRecords(groups);
            message.setToUsers(praiseInfos);
        }
        message.version = "2";
        message.setMsgJson(GsonUtil.getGson().toJson(jsonObject));
        return message;
    }

    @Override
    protected void submitMessage(@NonNull Message message) {
        // Refills the title first, using an empty string when the message has none.
        String msgTitle = StringUtils.nullToEmpty(message.getTitle());
        titleText.setText(msgTitle);

        if(message != null){
            // Parses the message JSON written by buildMessage to rebuild reservationTime and the
            // period text.
            PunchQuestionnaireResp jsonObject =  GsonUtil.getGson().fromJson(message.getMsgJson(),PunchQuestionnaireResp.class);
            reservationTime = new ActivityData();
            reservationTime.setCount(jsonObject.count);
            reservationTime.punchCategorys = jsonObject.punchCategorys;
            reservationTime.setNotifyTime(jsonObject.notifyTime);
            String contentText = reservationTime.getCount();
            dateText.setText(getString(R.string.task_time_input_fmt, contentText));

            // The categories are stored and the visibility checkbox is restored only when the
            // category list is non-empty.
            List<CategoryResp.Category> categories = reservationTime.punchCategorys;
            if (Utility.isNotEmpty(categories)) {
                punchCategories = categories;
                List<CategoryResp.Category> categoryList = new ArrayList<>();
                for (CategoryResp.Category category : punchCategories) {
                    categoryList.add(category);
                }
                clockVisibleBox.setChecked("1".equals( message.getRemark()));
            }

            //选题
            QuestionInfo.Questionnaire questionnaire = jsonObject.questionnaire;
            if (questionnaire != null ) {
                questions = questionnaire.getQuestions();
                if (Utility.isNotEmpty(questions)) {
                    this.contentText.setText(R.string.select_count_title);
                    // Turns stored type "4" back into the form's "10", in place.
                    for (QuestionInfo.QuestionItem qusetion : questions) {
                        if ("4".equals(qusetion.getType())) {
                            qusetion.setType("10");
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        int actionId = 0;
        BaseFragment.ResultCallback callback = null;
        if (id == R.id.clock_date) {
            // The period picker uses request code 1, which onActivityResult handles. The early
            // return skips the callback-based start at the end of this method.
            intent = ClockPeriodFragment.newIntent(getActivity());
            if (reservationTime != null) {
                intent.putExtra("json_string", reservationTime.toJson());
            }
            startActivityForResult(intent, 1);
            return;
        } else if (id == R.id.clock_content) {
            String contentJson = null;
            // Current questions are sent as JSON so the picker opens with them; the value is null
            // when there are none.
            if (Utility.isNotEmpty(questions)) {
                contentJson = GsonUtil.getGson().toJson(questions);
            }
            intent = ClockContentFragment.createIntent(getActivity(), contentJson);
            actionId = 16386;
            callback = new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int action, int resultCode, Intent data) {
                    String n = Utility.getTextExtra(data);
                    if (StringUtils.isEmpty(n)) {
                        return;
                    }
                    // questions is replaced before the emptiness check, so an empty parsed list
                    // clears any earlier selection while the label stays unchanged.
                    questions = Utility.parseArrayList(n, QuestionInfo.QuestionItem.class);
                    if (Utility.isEmpty(questions)) {
                        return;
                    }
                    contentText.setText(R.string.select_count_title);
                }
            };
        } else if (id == R.id.public_clock_obj) {
            // Collects group ids as strings with duplicates removed, so ids 7, 7, 9 give
            // ["7","9"]. When no groups are chosen yet, null is passed.
            ArrayList<String> groupNumbers = null;
            if (groups != null) {
                groupNumbers = new ArrayList<String>();
                for (GroupInfo groupInfo : groups) {
                    Long groupId = groupInfo.getId();
                    if (groupNumbers.contains(String.valueOf(groupId))) {
                        continue;
                    }
                    groupNumbers.add(String.valueOf(groupId));
                }
            }
            intent = SelectPublishClassFragment.createIntent(getActivity(), groupNumbers, messageType, groupNumber, selectAll, true);
            actionId = 45083;
            callback = new BaseFragment.ResultCallback() {

                @Override
                public void onResult(int action, int resultCode, Intent data) {
                    String n = data.getStringExtra("text");
                    if (StringUtils.isEmpty(n)) {
                        return;
                    }
                    GroupSelection2 groups2 = GsonUtil.getGson().fromJson(n, GroupSelection2.class);
                    if (groups2 == null) {
                        return;
                    }

                    List<GroupInfo> groups1 = groups2.data;
                    // An empty selection clears the label but keeps the previously stored groups
                    // and selectAll values.
                    if (Utility.isEmpty(groups1)) {
                        objectText.setText("");
                        return;
                    }

                    groups = groups1;
                    selectAll = groups2.selectAll;

                    // On "all", the full list is kept. Otherwise entries of type "3" or "4" are
                    // removed and the rest are counted: five groups with two of type "3" leave
                    // three, and the label shows 3. If none remain, the label is cleared and
                    // groups is left as an empty list.
                    if (selectAll) {
                        objectText.setText(R.string.all);
                    } else {
                        int count = 0;
                        for (Iterator<GroupInfo> iterator = groups.iterator(); iterator.hasNext(); ) {
                            GroupInfo info = iterator.next();
                            if ("3".equals(info.getType()) || "4".equals(info.getType())) {
                                iterator.remove();
                            } else {
                                count++;
                            }
                        }
                        if (count > 0) {
                            objectText.setText(getString(R.string.publish_school_notice_class_members_fmt, count));
                        } else {
                            objectText.setText("");
                        }
                    }

                }
            };
        } else {
            // Every other view goes to the base fragment.
            super.onClick(v);
            intent = null;
        }
        if (intent != null) {
            startActivityWithCallback(intent, actionId, callback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results are left to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1:
                if (data != null) {
                    String json = data.getStringExtra("json_string");
                    if (StringUtils.isNotEmpty(json)) {
                        // The period text shows the count held by the parsed ActivityData.
                        reservationTime = ActivityData.parse(json);
                        String contentText = reservationTime.getCount();
                        dateText.setText(getString(R.string.task_time_input_fmt, contentText));
                    }
                    punchCategories = reservationTime.punchCategorys;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, and also passed to the class-selection screen in onClick.
        messageType = "1255";
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = UIAction.bindRequiredValueItem(view, R.id.clock_title, R.string.questionnaire_title, this, false);
        dateText = UIAction.bindRequiredValueItem(view, R.id.clock_date, R.string.reservation_time, this, false);
        clockVisibleBox = UIAction.setCheckBoxItem(view, R.id.clock_visible, R.string.clock_visible, true);
        contentText = UIAction.bindRequiredValueItem(view, R.id.clock_content, R.string.clock_content, this, true);
        // objectText is bound only in type-5 groups, and the groups checks in buildMessage apply
        // only to that type.
        if (CommCheck.isType5(groupType)) {
            objectText = UIAction.bindRequiredValueItem(view, R.id.public_clock_obj, R.string.publish_clock_obj, this, false);
            ViewUtil.showViews(view, R.id.public_clock_obj);
        }
    }
}
