/*
 * Lets a user compose a home-visit message by picking target members and a visit date, and by
 * viewing a questionnaire loaded from the server. onActivityCreated requests the questions, and
 * onRequestResponse keeps only those that count and shows their total on the content row. Target
 * members come back from the user picker in onActivityResult, and the date comes from the
 * DateHourPicker through onConfirm. buildMessage builds nothing until both are set, then stores
 * the date as the extension and, unless all members were chosen, adds the private recipient list.
 */
package app.homevisit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.userselect.fragment.MultipleSelectUserFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

@FragmentName("PublishHomeVisitsMessage")
public class PublishHomeVisitsFragment extends TemplateFragment implements PickerBase.PickerListener{

    /**
     * Filled from the questionnaire response, minus unselected questions that carry a default;
     * null until that response arrives, and while it is null or empty a tap on the content row
     * does nothing.
     */
    private List<QuestionInfo.QuestionItem> questions ;
    private TextView  targetView ;
    private TextView  dateView;
    private TextView contentView;
    private DateHourPicker datePicker;
    /**
     * Null until the member picker returns a result; buildMessage rejects a message while this is
     * missing.
     */
    private List<GroupRelationInfo> targets;
    /**
     * Set only through setSelectedDate, so it stays null until the user confirms a date.
     */
    private Date selectedDate;
    /**
     * Starts true and is overwritten by the picker's select_all extra; when true, the message gets
     * no explicit recipient list.
     */
    private boolean selectAll =true;


    /**
     * The message_type extra is stored here, but onCreate later sets messageType to 1260 for this
     * screen.
     */
    public static Intent newIntent(Context context, String groupNumber, String departmentId,
                                   String parentGroupName, String groupType, String messageType) {
        Intent intent = NormalActivity.createIntent(context, PublishHomeVisitsFragment.class);
        intent.putExtra("message_type", messageType);
        NormalActivity.putGroupExtras(intent, groupNumber, departmentId, parentGroupName, groupType);
        NormalActivity.markAsPublish(intent);
        return intent;
    }


    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_home_visits;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_home_visits_title;
    }

    @Override
    protected void submitMessage(@NonNull Message message) {

    }

    @Override
    public void onConfirm() {
        // A null date leaves the picker open and changes nothing, so the user must pick again or
        // cancel.
        Date date = datePicker.getDate();
        if(date == null) {
            return ;
        }
        datePicker.hide();
        setSelectedDate(date);
    }

    /**
     * Stores the date that buildMessage uses and shows it formatted on the date row; dateView must
     * already be bound, so this works only after onViewCreated.
     */
    public void  setSelectedDate(Date date) {

        selectedDate = date;
        dateView.setText(TimeFormatUtil.formatDate(getActivity(), date));
        }

    @Override
    public void onKeyboardShown(int keyboardHeight)
    {
        super.onKeyboardShown(keyboardHeight);
        // Closes the picker whenever the soft keyboard appears; the null check covers keyboard
        // events that arrive before onViewCreated binds it.
        if (datePicker != null)
        {
            datePicker.dismiss();
        }
    }
    @Override
    protected void onRequestResponse(Response response) {
        // Only request id 4376 is handled here; every other response goes to the base class.
        if (response.getRequestInfo().getRequestId() != 4376) {
            super.onRequestResponse(response);
        } else {
            QuestionnaireResp resp = (QuestionnaireResp) response.getData();
            // A missing response or a code other than 1 shows the server message and leaves the
            // questions and the count row unchanged.
            if (resp != null && resp.getCode() == 1) {
                int count = 0;
                questions = resp.questions;
                if (Utility.isNotEmpty(questions)) {
                    // The iterator removes items from the response list itself, so the filtered
                    // list is also what onClick later sends on. A null select counts as not
                    // selected. Example: five questions, two with select false and a defaultId
                    // set, give a count of 3.
                    Iterator<QuestionInfo.QuestionItem> iterator = questions.iterator();
                    while (iterator.hasNext()) {
                        QuestionInfo.QuestionItem item = iterator.next();
                        // 未选中且带有默认项的题目不计入
                        if ((item.select == null || !item.select) && item.defaultId != null) {
                            iterator.remove();
                        }
                    }
                    count = questions.size();
                }

                contentView.setText(getString(R.string.term_count_fmt, count));
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    public void showTargets(List<GroupRelationInfo> relationInfos) {

        this.targets = relationInfos;

        // Empty or null targets show the hint text; otherwise the flag set by onActivityResult
        // chooses between the member count, such as 4 selected, and the all-members text.
        if (Utility.isEmpty(targets)) {
            targetView.setText(R.string.hint_should);
        } else if(!selectAll){
            targetView.setText(getString(R.string.select_taget_fmt, targets.size()));
        }else{
            targetView.setText(R.string.publish_notice_members_all);
        }
    }
    @Override
    protected Message buildMessage(boolean tempSave) {

        // Targets are checked first, then the date; when validateInput returns true, null is
        // returned and no message is built.
        if (validateInput(targets, 1, R.string.home_visit_taget)) {
            return null;
        }
        if (validateInput(selectedDate, 1, R.string.home_visit_date)) {
            return null;
        }
        Message msg = super.buildMessage(tempSave);
        if (msg == null) {
            return null;
        }
        // The visit date travels in the extension field as a GMT date-time string.
        msg.setExtension(TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate));
        // Only a partial selection makes the message private and lists each target, tagged cc, as
        // a recipient.
        if (!selectAll) {
            msg.setToUsers(PraiseInfo.fromRelations(targets, "cc"));
            msg.setIsPrivate("1");
        }
        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        PraxisRequestService praxisRequestService = new PraxisRequestService(getAppContext());
        // The question request is sent each time the activity is created, keyed by the group's pId
        // looked up from groupNumber.
        String pId = ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
        praxisRequestService.getHomeVisitsQuestion(pId,getCurrentUserId(),new WeakRefResponseListener(this));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // 300 is the request code onClick uses to open the member picker.
            case 300:
                if (data != null) {
                    String json = data.getStringExtra("json");
                    // selectAll is updated even when json is empty; targets then keep their
                    // earlier value.
                    selectAll = data.getBooleanExtra("select_all",false);
                    if (StringUtils.isNotEmpty(json)) {
                        showTargets(GroupRelationInfo.fromJsonList(json));
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        int id =  v.getId();
        if (id == R.id.home_visit_taget) {

            // The picker offers the manager, parent and student roles within the current group.
            UserSelectOption option = UserSelectOption.Builder.create().setIds(groupNumber, groupType, groupName,
                    groupId,  getString(R.string.select_parent_title),
                    groupName)
                    .addManagerRole()
                    .addParentRole()
                    .addStudentRole()
                    .build();
            Intent intent = MultipleSelectUserFragment.createIntent(getActivity(), option);
            startActivityForResult(intent, 300);
        }else if(id == R.id.home_visit_date) {
            datePicker.show();
        }else if(id == R.id.home_visit_content){
            if(Utility.isEmpty(questions)){
                return ;
            }
            // The filtered questions go to the question screen as a JSON string.
            String json = GsonUtil.getGson().toJson(questions);
            startActivity(HomeVisitsQuestionsFragment.createIntent(getActivity(),json,groupName));
        }else{
            super.onClick(v);
        }

    }
    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set after super.onCreate, so it replaces any value the base class assigned.
        messageType = "1260";
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Boolean required = false;
        targetView = UIAction.bindRequiredValueItem(view, R.id.home_visit_taget,R.string.home_visit_taget,this,required);
        dateView = UIAction.bindRequiredValueItem(view, R.id.home_visit_date,R.string.home_visit_date,this,required);
        contentView = UIAction.bindRequiredValueItem(view, R.id.home_visit_content,R.string.home_visits_question_title,this,required);
        datePicker = (DateHourPicker)view.findViewById(R.id.date_picker);
        // The picker starts at the current time and reports to onConfirm and onCancel on this
        // fragment.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
    }
}
