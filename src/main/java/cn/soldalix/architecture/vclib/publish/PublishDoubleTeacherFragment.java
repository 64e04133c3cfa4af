/*
 * Builds and validates a double-teacher class message on top of PublishVcLibMessageFragment.
 * onViewCreated binds a title input, a check-time item and a target-group item before the
 * superclass sets up its views, then hides three of the inherited views. A click on the check-time
 * item opens a lazily built picker that stores minutes in checkTime. A click on the target item
 * starts a group selector under request code 301, and onActivityResult parses the returned groups
 * into mSelectedGroups and updates the label. checkBeforeSend then needs a non-empty title and a
 * selection, and fills in the message type, the optional check-time JSON, the recipients and the
 * title.
 */
package cn.soldalix.architecture.vclib.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CheckListenClassInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.PublishVcLibMessageFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 双师课堂
 */
@FragmentName("PublishDoubleTeacherFragment")
public class PublishDoubleTeacherFragment extends PublishVcLibMessageFragment {

    /**
     * Null until the selector first returns a non-empty list; it is read both for validation and
     * to preselect groups in the selector.
     */
    private List<GroupInfo> mSelectedGroups;
    private OptionPicker mCheckTimePicker;
    private TextView targetView;
    private EditText questionInput;
    private boolean selectAll;

    private TextView checkTimeView;
    /**
     * Minutes; 0 means the check is off, and no check JSON is attached.
     */
    private int checkTime;
    /**
     * The minute values offered in the picker, between the 0 "close" entry and the cancel entry.
     */
    public int[] checkTimeOptions = new int[]{3, 5, 10, 15};

    @Override
    public boolean needsGroupRelations() {
        return false;
    }

    /**
     * Returns a new list of five fixed entries on each call, each with a type code and a label.
     */
    @Override
    protected List<GroupRelationInfo> loadGroupRelations() {
        ArrayList<GroupRelationInfo> groupRelationInfos = new ArrayList<>();
        GroupRelationInfo groupRelationInfo = new GroupRelationInfo();
        groupRelationInfo.setType("1151");
        groupRelationInfo.setName("课件");
        groupRelationInfos.add(groupRelationInfo);

        groupRelationInfo = new GroupRelationInfo();
        groupRelationInfo.setType("1047");
        groupRelationInfo.setName("习题");
        groupRelationInfos.add(groupRelationInfo);

        groupRelationInfo = new GroupRelationInfo();
        groupRelationInfo.setType("1069");
        groupRelationInfo.setName("阅读");
        groupRelationInfos.add(groupRelationInfo);

        groupRelationInfo = new GroupRelationInfo();
        groupRelationInfo.setType("1072");
        groupRelationInfo.setName("资源");
        groupRelationInfos.add(groupRelationInfo);

        groupRelationInfo = new GroupRelationInfo();
        groupRelationInfo.setType("1156");
        groupRelationInfo.setName("视频");
        groupRelationInfos.add(groupRelationInfo);

        return groupRelationInfos;
    }

    @Override
    protected void loadClassroomSettings() {
    }

    /**
     * Needs checkTimeView from onViewCreated. For example, 0 shows the close text, and 5 shows
     * min_fmt formatted with 5.
     */
    public void setCheckTime(int minus) {
        checkTime = minus;
        if (checkTime == 0) {
            checkTimeView.setText(R.string.close);
        } else {
            checkTimeView.setText(getString(R.string.min_fmt, minus));
        }
    }

    @Override
    protected boolean checkBeforeSend(Message message) {
        String title = questionInput.getText().toString();
        // An empty title stops sending and shows a "please input" message built from two string
        // resources.
        if (StringUtil.isEmpty(title)) {
            //请输入课题名称
            String msg = String.format(getString(R.string.please_input_fmt), getString(R.string.questionnaire_title));
            showMessage(msg);
            return false;
        }

        List<GroupInfo> mSelectedGroups = this.mSelectedGroups;
        // A selection that is null or empty stops sending with a "please select" message.
        if (Utility.isEmpty((Collection) mSelectedGroups)) {
            //请选择上课对象
            String msg = String.format(getString(R.string.please_select_fmt), getString(R.string.give_lessons_obj));
            showMessage(msg);
            return false;
        }

        //双师课堂
        message.setType("1269");
        String msgJson = null;
        // For example, checkTime 10 serializes a CheckListenClassInfo with checkTime 10. With 0,
        // msgJson stays null.
        if (checkTime > 0) {
            CheckListenClassInfo listen = new CheckListenClassInfo();
            listen.checkTime = checkTime;
            msgJson = listen.toJson54();
        }
        message.setMsgJson(msgJson);
        message.setIsPrivate("1");
        message.setToUsers(GroupInfo.toRecords(mSelectedGroups));
        message.setTitle(title);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void refreshResourceList() {

    }

    // 上课对象
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getString and the views need the fragment to be attached, so a detached fragment ignores
        // the result.
        if (!isAdded()) {
            return;
        }
        // Non-OK results, and request codes other than 301 further down, go to the superclass.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 301) {
            String userDataStr = data.getStringExtra("text");
            // An empty "text" extra returns without touching the label or the current selection.
            if (StringUtil.isEmpty(userDataStr)) {
                return;
            }
            List<GroupInfo> contactInfos = Utility.parseArrayList(userDataStr, GroupInfo.class);
            // An empty parsed list resets the label to the hint, while mSelectedGroups keeps its
            // earlier value.
            if (Utility.isEmpty((Collection) contactInfos)) {
                targetView.setText(R.string.hint_should);
                return;
            }
            mSelectedGroups = contactInfos;
            selectAll = data.getBooleanExtra("select_all", false);
            if (selectAll) {
                //全部
                targetView.setText(R.string.all);
            } else {
                // Counts the groups whose type is neither "3" nor "4". For example, types 1, 3 and
                // 2 give 2, which is shown through the members format. A count of 0 shows the
                // hint, but the list is still stored.
                int count = 0;
                for (GroupInfo item : mSelectedGroups) {
                    if (!"3".equals(item.getGroupType()) && !"4".equals(item.getGroupType())) {
                        ++count;
                    }
                }
                if (count > 0) {
                    targetView.setText(getString(R.string.publish_school_notice_class_members_fmt, count));
                } else {
                    targetView.setText(R.string.hint_should);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void refreshDesignList() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.check_time) {
            // The picker is built once and reused. Its ids are 0 for close, then 3, 5, 10 and 15,
            // then -2 for cancel.
            if (mCheckTimePicker == null) {
                mCheckTimePicker = new OptionPicker(getActivity());
                mCheckTimePicker.addItem(0, R.string.close);
                for (int checkTimeOption : this.checkTimeOptions) {
                    mCheckTimePicker.addTextItem(checkTimeOption, getString(R.string.min_fmt, checkTimeOption));
                }
                mCheckTimePicker.addItem(-2, R.string.cancel);
                mCheckTimePicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem option) {
                        int value = option.getId();
                        // -2 only dismisses the picker. Any other id, including 0, becomes the new
                        // check time.
                        if (value != -2) {
                            setCheckTime(value);
                        } else {
                            picker.dismissPicker();
                        }
                    }
                });
            }

            mCheckTimePicker.showPicker();
        } else if (id == R.id.taget_obj) {
            // Builds a de-duplicated list of the selected group ids, narrowed to int. It stays
            // null before any selection, and that null also sets the boolean passed to
            // createSelectGroupIntent.
            ArrayList<Integer> arrayList = null;
            if(mSelectedGroups != null){
                arrayList = new ArrayList<>();
                for (GroupInfo item : mSelectedGroups) {
                    Integer i = item.getId().intValue();
                    if (arrayList.contains(i)) {
                        continue;
                    }
                    arrayList.add(i);
                }
            }
            Intent intent = NormalActivity.
                    createSelectGroupIntent(getActivity(), groupNumber, arrayList == null);
            intent.putExtra("is_selected", arrayList);
            intent.putExtra("display_type", 1);
            // The result comes back to onActivityResult under the same request code, 301.
            startActivityForResult(intent, 301);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The double-teacher views are bound before super.onViewCreated runs. The three inherited
        // views are hidden only after that call.
        View doubleTeacherView = view.findViewById(R.id.double_teacher_settings);
        doubleTeacherView.setVisibility(View.VISIBLE);
        questionInput = doubleTeacherView.findViewById(R.id.title).findViewById(R.id.edit);
        questionInput.setHint(R.string.questionnaire_title);

        // Passes this fragment as the listener argument; onClick checks the same ids, check_time
        // and taget_obj.
        checkTimeView = UIAction.bindRequiredValueItem(view, R.id.check_time, R.string.check_listen_class, this, true);

        targetView = UIAction.bindRequiredValueItem(view, R.id.taget_obj, R.string.give_lessons_obj, this, true);

        super.onViewCreated(view, savedInstanceState);
        beforeClassView.setVisibility(View.GONE);
        afterClassView.setVisibility(View.GONE);
        evaluateItem.setVisibility(View.GONE);
    }
}
