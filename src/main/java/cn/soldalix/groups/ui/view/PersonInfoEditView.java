/*
 * Shows and edits the current user's own settings within a group: group nickname, whether the
 * mobile number is shown, do-not-disturb, and optionally the user's member type. The child views
 * are looked up in onFinishInflate, so the view must be inflated from a layout before bind is
 * called. bind loads the member record and the latest stored meta entry for each switch. A tap on
 * a switch sends one metadata update through ClassGroupLogic; the reply comes back through
 * onResponse and is passed to a Handler before handleResponse reports any failure. Editing the
 * nickname opens an edit screen for a result, and handleActivityResult reloads the member when it
 * returns.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.EditGroupNickNameFragment;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;

public class PersonInfoEditView extends LinearLayout implements
        View.OnClickListener, Response.ResponseListener {

    private TextView nicknameValue;

    private View nicknameLayout;

    private ImageView arrow;

    /**
     * Fragment used to start screens and to show response messages. It is set by bind.
     */
    private BaseFragment host;

    /**
     * Latest member record for this group. It is reloaded by bind and after a successful nickname
     * edit.
     */
    private ContentQueries.GroupMember member;

    /**
     * Built by bind with the Handler(Callback) constructor, so it uses the looper of the thread
     * that calls bind. Network replies are moved onto that thread before handleResponse runs.
     */
    private Handler handler;

    private String groupNumber;

    private String userType;

    private View mobileOnLayout;
    private CheckBox mobileOnCheck;
    /**
     * Stored meta entries for the show-mobile switch. Only the last entry is read, and only the
     * last entry is referenced when the switch changes.
     */
    private ArrayList<ContentQueries.MessageExt> mobileShowItems;
    private String schoolId;
    private TextView nicknameKey;
    /**
     * True when the member's own type is "1" or the group's isMN flag equals the enabled toggle
     * value. It decides whether the nickname row can be tapped.
     */
    private boolean canEdit = false;
    private TextView userTypeValue;
    private View userTypeRow;
    /**
     * Set by setDisplayUserType and read only in bind, so it must be set before bind to take
     * effect.
     */
    private boolean showUserType = false;
    private String memberType;

    private View disturbOnLayout;
    private CheckBox disturbOnCheck;
    /**
     * Stored meta entries for the do-not-disturb switch, used the same way as mobileShowItems.
     */
    private ArrayList<ContentQueries.MessageExt> disturbOnItems;

    public PersonInfoEditView(Context context) {
        super(context);
    }

    public PersonInfoEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonInfoEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PersonInfoEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only request code 1001, the one used when the nickname editor is launched, is handled. A
     * cancelled or failed result changes nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1001: {
                if (schoolId != null) {
                    member = ContentQueries.GroupMember.findLatestMember(getContext(), schoolId, groupNumber, userType);
                    if (member != null) {
                        nicknameValue.setText(StringUtils.nullToEmpty(member.getName()));
                    }
                }
                break;
            }
        }
    }

    /**
     * Only request id 2055 is checked. A missing body or any code other than 1 is reported through
     * UIAction; success shows nothing. In both cases the checkbox is left as the user set it.
     */
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 2055: {
                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(host, getContext(), response, 0);
                }
            }
            break;
        }
    }

    public void bind(BaseFragment fragment, String groupNumber, String userType, String schoolId, String memberType) {
        // Member types other than "2", "1" and "23" hide the whole view and return early, leaving
        // every field, the handler included, untouched.
        if (!"2".equals(memberType) && !"1".equals(memberType) && !"23".equals(memberType)) {
            setVisibility(View.GONE);
            return;
        }

        // The handler is created once and reused across rebinds.
        if (handler == null) {
            handler = new Handler(new ResponseMessageCallback());
        }
        this.host = fragment;
        this.groupNumber = groupNumber;
        this.schoolId = schoolId;
        this.memberType = memberType;
        this.userType = userType;
        member = ContentQueries.GroupMember.findLatestMember(getContext(), this.schoolId, this.groupNumber, this.userType);
        // When there is no member record the view is hidden and the switch states are not loaded.
        if (member == null) {
            setVisibility(GONE);
        } else {
            ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getContext(),
                    ClassTreeContract.GUris.gUri, this.schoolId, this.userType);
            // Example: a member whose type is "2" can still edit when the group record exists and
            // its isMN equals ENABLED. Otherwise the arrow is hidden and taps on the row do
            // nothing.
            canEdit = "1".equals(member.getType())
                    || (groupInfo2 != null &&
                    Constants.ToggleFlag.ENABLED.intValue() == groupInfo2.getIsMN());
            if (canEdit) {
                nicknameLayout.setOnClickListener(this);
                arrow.setVisibility(View.VISIBLE);
            } else {
                nicknameLayout.setOnClickListener(null);
                arrow.setVisibility(View.GONE);
            }
            setVisibility(VISIBLE);
            nicknameValue.setText(member.getName());

            // Several entries may match, and the last one in the result wins. The switch is on
            // only for "TRUE" in any letter case. No entry, or a null entry, defaults to shown.
            mobileShowItems = ContentQueries.MessageExt.queryByCidTypeEx(getContext(), userType, "m_show_mobile", userType, this.schoolId);
            if (mobileShowItems != null && !mobileShowItems.isEmpty()) {
                ContentQueries.MessageExt ext = mobileShowItems.get(mobileShowItems.size()-1);
                if (ext != null) {
                    String value = ext.getObj();
                    mobileOnCheck.setChecked("TRUE".equalsIgnoreCase(value));
                } else {
                    mobileOnCheck.setChecked(true);
                }
            } else {
                mobileOnCheck.setChecked(true);
            }

            // Type 23 members never see the mobile switch, although its state is still loaded.
            if (CommCheck.isType23(this.memberType)) {
                ViewUtil.hideIfVisible(mobileOnLayout);
            }
            // Same lookup as for the mobile switch, but missing data defaults to off.
            disturbOnItems = ContentQueries.MessageExt.queryByCidTypeEx(getContext(), userType, "m_disturb_on", userType, this.schoolId);
            if (disturbOnItems != null && !disturbOnItems.isEmpty()) {
                ContentQueries.MessageExt ext = disturbOnItems.get(disturbOnItems.size()-1);
                if (ext != null) {
                    String value = ext.getObj();
                    disturbOnCheck.setChecked("TRUE".equalsIgnoreCase(value));
                } else {
                    disturbOnCheck.setChecked(false);
                }
            } else {
                disturbOnCheck.setChecked(false);
            }

            if (CommCheck.isType23(this.memberType)) {
                ViewUtil.hideIfVisible(disturbOnLayout);
            }

            // The row stays hidden from onFinishInflate unless display was requested. User types
            // "2", "4" and "3" map to the teacher, student and parent labels; any other value gets
            // the generic members label.
            if (showUserType) {
                userTypeRow.setVisibility(View.VISIBLE);
                String type = member.getUserType();

                if ("2".equals(type)) {
                    userTypeValue.setText(R.string.group_members_teacher);
                } else if ("4".equals(type)) {
                    userTypeValue.setText(R.string.user_base_info_student);
                } else if ("3".equals(type)) {
                    userTypeValue.setText(R.string.group_members_parent);
                } else {
                    userTypeValue.setText(R.string.members);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.group_nickname_layout) {
            if (member == null) {
                return;
            }
            // Without a school id the edit intent cannot be built, so the tap is ignored.
            String schoolId = this.schoolId;
            if (schoolId == null) {
                return;
            }
            String gNumber = member.getRecordId();
            Intent intent = NormalActivity.createEditInfoIntent(getContext(),
                    gNumber,
                    schoolId,
                  this.member.getPersonId(), this.member.getName(),
                   this.member.getUserType(),this.memberType,
                    EditGroupNickNameFragment.class);
            // Fills the editor with the row's label and the current nickname. The numeric and
            // boolean arguments are passed to EditSingleText as they stand.
            EditSingleText.putTextExtras(intent, nicknameKey.getText().toString(), this.member.getName(),
                    getContext().getString(R.string.set_my_info_in_group_hint_name),
                    R.string.set_my_info_in_group_hint_name,
                    getContext().getString(R.string.set_my_info_in_group_hint_name),
                    1, true, 20);
            // This request code must match the case in handleActivityResult, or the nickname will
            // not refresh.
            host.startActivityForResult(intent, 1001);
        } else if (id == R.id.disturb_on_layout || id == R.id.disturb_on) {
            // A tap on the checkbox itself has already toggled it, so only a tap on the
            // surrounding row toggles it here. Either way, isChecked then reads the new state.
            if (id == R.id.disturb_on_layout) {
                disturbOnCheck.toggle();
            }
            boolean isChecked = disturbOnCheck.isChecked();
            String value = isChecked ? "true" : "false";
            if (member == null) {
                return;
            }
            // The update carries the member's record id, with userType in the user id slot and
            // schoolId as the group id.
            UserInfo2 userInfo2 = new UserInfo2();
            userInfo2.setId(member.getRecordId());
            userInfo2.setUserId(userType);
            userInfo2.setGroupId(schoolId);
            userInfo2.setUserType(member.getUserType());

            ContentQueries.MessageExt ext = null;
            if (disturbOnItems != null && !disturbOnItems.isEmpty()) {
                ext = disturbOnItems.get(disturbOnItems.size()-1);
            }

            UserInfo2.MetaData2 metaData = new UserInfo2.MetaData2();
            // With a stored entry, its mId is put into the metadata so that entry is referenced.
            // With none, schoolId is set as the extension instead. Checking the switch sends obj
            // "true"; unchecking sends "false".
            if (ext != null) {
                metaData.setId(ext.getMId());
                metaData.setMetaType("m_disturb_on");
                metaData.setUserId(userType);
            } else {
                metaData.setMetaType("m_disturb_on");
                metaData.setUserId(userType);
                metaData.setExtension(schoolId);
            }
            metaData.setObj(value);

            ArrayList<UserInfo2.MetaData2> metaDatas = new ArrayList<>();
            metaDatas.add(metaData);
            userInfo2.setMetaDatas(metaDatas);

            ArrayList<UserInfo2> list = new ArrayList<>();
            list.add(userInfo2);
            ClassGroupLogic classGroupLogic = new ClassGroupLogic(getContext());
            // The reply reaches onResponse, which posts it to the handler.
            classGroupLogic.modifyUserInfos(list, memberType, userType, new WeakRefResponseListener(this));
        } else {
            if (id == R.id.mobile_on_layout) {
                mobileOnCheck.toggle();
            }
            boolean isChecked = mobileOnCheck.isChecked();
            String value = isChecked ? "true" : "false";

            if (member == null) {
                return;
            }
            UserInfo2 userInfo2 = new UserInfo2();
            userInfo2.setId(member.getRecordId());
            userInfo2.setUserId(userType);
            userInfo2.setGroupId(schoolId);
            userInfo2.setUserType(member.getUserType());

            ContentQueries.MessageExt ext = null;
            if (mobileShowItems != null && !mobileShowItems.isEmpty()) {
                ext = mobileShowItems.get(mobileShowItems.size()-1);
            }

            UserInfo2.MetaData2 metaData = new UserInfo2.MetaData2();
            if (ext != null) {
                metaData.setId(ext.getMId());
                metaData.setMetaType("m_show_mobile");
                metaData.setUserId(userType);
            } else {
                metaData.setMetaType("m_show_mobile");
                metaData.setUserId(userType);
                metaData.setExtension(schoolId);
            }
            metaData.setObj(value);

            ArrayList<UserInfo2.MetaData2> metaDatas = new ArrayList<>();
            metaDatas.add(metaData);
            userInfo2.setMetaDatas(metaDatas);

            ArrayList<UserInfo2> list = new ArrayList<>();
            list.add(userInfo2);
            ClassGroupLogic classGroupLogic = new ClassGroupLogic(getContext());
            classGroupLogic.modifyUserInfos(list, memberType, userType, new WeakRefResponseListener(this));
        }
    }

    /**
     * Looks up every child view and wires click handling for both switch rows and both checkboxes.
     * The nickname row is wired later, in bind, depending on canEdit. The user type row starts
     * hidden.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nicknameValue = (TextView) findViewById(R.id.group_my_nickname);
        nicknameKey = (TextView) findViewById(R.id.group_nickname_key);
        nicknameKey.setText(getContext().getString(R.string.group_info_my_nickname));
        nicknameLayout = findViewById(R.id.group_nickname_layout);
        arrow = (ImageView) nicknameLayout.findViewById(R.id.arrow);
        mobileOnLayout = findViewById(R.id.mobile_on_layout);
        mobileOnLayout.setOnClickListener(this);
        mobileOnCheck = (CheckBox) findViewById(R.id.mobile_on);
        mobileOnCheck.setOnClickListener(this);
        disturbOnLayout = findViewById(R.id.disturb_on_layout);
        disturbOnLayout.setOnClickListener(this);
        disturbOnCheck = (CheckBox) findViewById(R.id.disturb_on);
        disturbOnCheck.setOnClickListener(this);
        View userView = findViewById(R.id.my_group_relation);
        TextView tv = ((TextView) userView.findViewById(R.id.key));
        tv.setText(R.string.group_info_my_usertype);
        userTypeValue = (TextView) userView.findViewById(R.id.value);
        userTypeValue.setGravity(Gravity.RIGHT);
        userTypeRow = userView;
        userTypeRow.setVisibility(GONE);
    }

    /**
     * Replies that arrive before bind has created the handler are dropped.
     */
    @Override
    public void onResponse(Response response) {
        if (handler != null) {
            handler.obtainMessage(0, response).sendToTarget();
        }
    }

    public void setDisplayUserType(boolean displayType) {
        showUserType = displayType;
    }

    /**
     * Runs on the handler's thread and always reports the message as handled.
     */
    private class ResponseMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Response response = (Response) msg.obj;
            handleResponse(response);
            return true;
        }
    }
}
