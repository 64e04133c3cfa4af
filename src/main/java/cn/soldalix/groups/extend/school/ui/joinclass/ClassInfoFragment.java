/*
 * Shows a group's details, decoded from a JSON argument, and lets the user apply to join it.
 * onViewCreated binds the views and the join button. onActivityCreated parses the "text" argument
 * into groupInfo, fills the labels, and picks captions and visible sections by group type. A join
 * tap hands the stored groupInfo to startJoin, which opens one of two apply screens. A successful
 * result carrying data is passed straight back to this screen's caller. Subclasses can swap the
 * layout and the join button text through the two protected getters.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.ApplyJoinClass;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.oem.TreeGroupApplyJoinClassFragment;

/**
 * 班级信息，可申请加入
 */
@FragmentName("ClassInfoFragment")
public class ClassInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set only in onActivityCreated. It stays null when the "text" argument is missing, empty or
     * unparsable, and then the join button does nothing.
     */
    private GroupInfo groupInfo;

    private TextView titleText;
    private TextView classNameKey;
    private TextView className;
    private TextView classNumberKey;
    private TextView classNumber;
    private TextView classDesc;
    /**
     * The edu-date and campus rows are hidden for any group type other than "2".
     */
    private View eduDateLayout;
    private View campusLayout;
    private TextView campusName;
    private TextView groupEduDate;
    private TextView schoolName;
    private Button joinButton;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from getLayoutResId so a subclass can supply its own. Any replacement
        // must still contain every id looked up in onViewCreated.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    /**
     * Special accounts get the tree-group apply screen, which also receives the group's JSON and
     * the enabled toggle flag. Other accounts get the plain screen with only id, name and type. A
     * null group means nothing was parsed, so no screen opens.
     */
    protected void startJoin(GroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }
        Intent i;
        if (CommCheck.isSpecialAccount()){
            i= TreeGroupApplyJoinClassFragment.createIntent(getActivity(),groupInfo.getGroupId(),groupInfo.getName(),groupInfo.getType(),String.valueOf(Constants.ToggleFlag.ENABLED),groupInfo.toJson(),false);
        }else {

        i = ApplyJoinClass.createIntent(getActivity(),groupInfo.getGroupId(), groupInfo.getName(), groupInfo.getType());
        }
        // The request code is not checked in onActivityResult, so any OK result with data from
        // this launch ends the screen.
        startActivityForResult(i, 4103);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without a "text" key nothing is filled, and the views keep their layout defaults.
        if (!args.containsKey("text")) {
            return;
        }
        String json = args.getString("text");
        if (StringUtils.isEmpty(json)) {
            return;
        }

        groupInfo = GroupInfo.fromJson(json);
        if (groupInfo == null) {
            return;
        }
        String type = groupInfo.getType();

        String name = groupInfo.getName();
        titleText.setText(StringUtils.nullToEmpty(name));

        className.setText(StringUtils.nullToEmpty(groupInfo.getName()));
        classNumber.setText(StringUtils.nullToEmpty(groupInfo.getGroupId()));
        classDesc.setText(StringUtils.nullToEmpty(groupInfo.getDescription()));
        campusName.setText(String.format("%s %s", StringUtils.nullToEmpty(groupInfo.getSchoolName()), StringUtils.nullToEmpty(groupInfo.getCampus())));
        groupEduDate.setText(StringUtils.nullToEmpty(groupInfo.getYear()));
        schoolName.setText(StringUtils.nullToEmpty(groupInfo.getSchoolName()));

        // Type "2" keeps the class captions and both extra rows. Type "1" switches to group
        // captions and hides campus and edu date. Any other value, null included, gets course
        // captions with both rows hidden. For example, type "1" shows the group-name caption and
        // collapses the campus row.
        if ("2".equals(type)) {
            classNameKey.setText(R.string.class_info_class_name);
            classNumberKey.setText(R.string.class_info_class_number);
        } else if ("1".equals(type)) {
            classNameKey.setText(R.string.info_group_name);
            classNumberKey.setText(R.string.info_group_number);
            campusLayout.setVisibility(View.GONE);
            eduDateLayout.setVisibility(View.GONE);
        } else {
            classNameKey.setText(R.string.course_info_name);
            classNumberKey.setText(R.string.course_info_number);
            campusLayout.setVisibility(View.GONE);
            eduDateLayout.setVisibility(View.GONE);
        }
        // This runs after the type branch, so special accounts never see the edu-date row, even
        // for type "2".
        if (CommCheck.isSpecialAccount()){
            eduDateLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The apply screen's intent is forwarded unchanged as this screen's result. Canceled or
        // data-less results go to the base class.
        if (resultCode == Activity.RESULT_OK && data != null) {
            setResultAndFinish(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // This is the back button that UIAction.setLeftImageButton wires to this listener in
        // onViewCreated.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.join) {
            startJoin(groupInfo);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        classNameKey = (TextView) view.findViewById(R.id.class_name_key);
        className = (TextView) view.findViewById(R.id.class_name);
        classNumberKey = (TextView) view.findViewById(R.id.class_number_key);
        classNumber = (TextView) view.findViewById(R.id.class_number);
        classDesc = (TextView) view.findViewById(R.id.class_desc);
        view.findViewById(R.id.school_name_layout);

        campusLayout = view.findViewById(R.id.campus_layout);
        campusName = (TextView) view.findViewById(R.id.campus_name);
        eduDateLayout = view.findViewById(R.id.edu_date_layout);
        groupEduDate = (TextView) view.findViewById(R.id.group_edu_date);
        schoolName = (TextView) view.findViewById(R.id.school_name);

        joinButton = (Button) view.findViewById(R.id.join);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        titleText = (TextView) view.findViewById(R.id.title_text);
        // The button is forced visible here. Its label comes from the overridable
        // getJoinButtonTextResId.
        joinButton.setVisibility(View.VISIBLE);
        joinButton.setOnClickListener(this);
        joinButton.setText(getJoinButtonTextResId());

        ensureHandler();
    }

    /**
     * Default join label. Subclasses override it to change the wording.
     */
    protected int getJoinButtonTextResId() {
        return R.string.class_info_apply_join;
    }

    protected int getLayoutResId() {
        return R.layout.class_info;
    }
}
