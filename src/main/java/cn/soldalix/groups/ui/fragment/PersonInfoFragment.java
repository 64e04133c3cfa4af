/*
 * Shows one contact's profile inside a group and decides, from the caller's and the contact's
 * membership records, which parts of the page the caller may see and use. onCreate reads the
 * contact and group ids, onViewCreated binds the views, and onActivityCreated closes the page
 * unless both ids and the caller's group record exist, then registers a content observer and
 * starts attachment loader 2. Every change the observer reports reaches the handler as message 1
 * and reruns popFragment, which rereads the records and resets the visibility of the chat entry,
 * header, media strip, parent list and more button. The more menu can remove the member or toggle
 * the head-teacher flag through GroupManager; those responses come back through handleResponse. A
 * local MODIFY_INFO broadcast becomes message 2 and reloads the header, and onDestroyView undoes
 * the observer, loader, dialog and receiver registrations.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.FeatureFlags;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.loader.AttachmentLoader;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.UserState;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.ParentView;
import cn.soldalix.groups.ui.view.PersonCardHeaderView;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives its own clicks, handler messages, attachment loader results, option menu
 * picks, parent list picks and the header's status and relation callbacks, so all of them share
 * the fields below.
 */
@FragmentName("PersonInfoFragment")
public class PersonInfoFragment extends BaseFragment implements View.OnClickListener,
        Handler.Callback, LoaderManager.LoaderCallbacks, OptionPicker.OnOptionSelectedListener,
        ParentView.OnParentSelectListener,
        PersonCardHeaderView.StatusCallback, PersonCardHeaderView.RelationInfoCallback {

    private TextView titleText;

    private PersonCardHeaderView headerView;

    /**
     * Latest membership record of the viewed contact, reread on each popFragment pass; while null,
     * most of the page is hidden and the menu actions return early.
     */
    private GroupMember memberInfo;

    /**
     * Set only in onActivityCreated, when the caller's own record has type "1", and never reset;
     * it gates the more button for other people and the head-teacher menu entries.
     */
    private boolean canEdit;

    private ImageButton moreButton;

    private View chatItem;

    private View mediasView;

    private String contactId;
    private String groupNumber;
    /**
     * Role from the caller's group record; "1" and "2" choose the removal label, and "2" also
     * allows the head-teacher entries.
     */
    private String role;
    /**
     * Viewed member's user type, assigned only when the contact is not the caller, so it stays
     * null or keeps an earlier value while the caller views themself.
     */
    private String userRole;

    /**
     * Sends message 1 to the handler when the observed uri changes; registered in
     * onActivityCreated and unregistered in onDestroyView.
     */
    private HandlerContentObserver contactObserver;

    private OptionPicker menuDialog;

    /**
     * Created only when the caller is a group manager; stays null otherwise, which
     * unregisterModifyReceiver allows for.
     */
    private ModifyInfoReceiver receiver;

    private ImageView media1View, media2View, media3View;

    private GroupInfo2 personRecord;

    /**
     * Last non-null state passed to onUserState; the user_state click copies its fields into the
     * intent and does nothing while it is null.
     */
    private UserState userState;
    private View userStateView;
    private TextView stateText;

    protected DatePickerBase datePicker;

    /**
     * When set, a media strip click closes this page instead of opening the media page.
     */
    private boolean fromPersonSpace;

    /**
     * Sends messages 1 and 2 from the content observer and the modify receiver into handleMessage.
     */
    private Handler handler = new Handler(this);

    /**
     * Caller's own membership record; while it is null the chat entry stays hidden and moreButton
     * is never created.
     */
    private GroupMember selfInfo;

    private ParentView parentView;
    private LinearLayout teacherDevItem;

    /**
     * Turns the MODIFY_INFO local broadcast into message 2 on the handler, so the header reload
     * runs through handleMessage and its isAdded check rather than inside onReceive.
     */
    private class ModifyInfoReceiver extends BroadcastReceiver {

        private Handler mHandler;

        public ModifyInfoReceiver(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.MODIFY_INFO".equals(action)) {
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.person_info, container, false);
    }

    /**
     * Saves the relation's name as teacher info for contactId, then reveals the development
     * archive row when the user type passes CommCheck.isTypeTwo2; nothing here hides the row
     * again.
     */
    @Override
    public void onRelationInfo(GroupRelationInfo info) {
        if(info == null) {
            return;
        }
        //保存老师信息
        AppPrefs.saveTeacherInfo(getActivity(), contactId, info.getName(), "2");
        String userType = info.getUserType();

        if(!StringUtils.isEmpty(userType) && CommCheck.isTypeTwo2(userType)) {
            teacherDevItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early until onViewCreated has bound the views. A null state hides the row and clears
     * its text but leaves userState unchanged, and an empty state string also hides the row.
     */
    @Override
    public void onUserState(UserState userInfo) {
        if(userStateView == null) {
            return;
        }
        if(userInfo == null) {
            userStateView.setVisibility(View.GONE);
            stateText.setText("");
            return;
        }
        userState = userInfo;
        String statusTxt = userInfo.getState();
        if(StringUtils.isEmpty(statusTxt)) {
            userStateView.setVisibility(View.GONE);
        } else {
            userStateView.setVisibility(View.VISIBLE);
            stateText.setText(statusTxt);
        }

    }

    /**
     * Item ids match those added in showMenuDialog: 0 removes the member, 2 and 3 set or clear the
     * head-teacher flag, and 1 (cancel) has no branch.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        int itemId = item.getId();
        if(0 == itemId) {
            if(memberInfo != null) {
                String memberId = memberInfo.getRecordId();
                if(memberId != null) {
                    // A record id that does not parse as a long throws here, and the catch drops
                    // it, so no request is sent and no loading is shown.
                    try {
                        ensureHandler();
                        final String myId = getCurrentUserId();
                        // 260 is used when StringUtils.isManagerOf accepts the caller for this
                        // contact, otherwise 268; handleResponse sends the DELETE_PERSON broadcast
                        // only for 268 and 301.
                        int sessionType = 260;
                        if(!StringUtils.isManagerOf(myId, contactId)) {
                            sessionType = 268;
                        }
                        new GroupManager(getActivity().getApplicationContext()).exitGroups(new long[]{Long.parseLong(memberId)}, groupNumber, sessionType, new WeakRefResponseListener(this));
                        // The loading shown here is dismissed in handleResponse on failure; on
                        // success the page finishes instead.
                        showLoadingWithId(R.string.remove_loading, false);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

        } else if (2 == itemId) {
            // The string value of ENABLED is also what showMenuDialog compares getITeacher against
            // to pick which entry to offer.
            updateRelation(String.valueOf(Constants.ToggleFlag.ENABLED));
        } else if (3 == itemId) {
            updateRelation(String.valueOf(Constants.ToggleFlag.DISABLED));
        }
    }

    @Override
    public void onParentSelected(String parentId) {
        // Replaces this page with the chosen parent's page and passes along the same group and
        // fromPersonSpace.
        startActivityAndFinish(NormalActivity.createPersonIntent(getActivity(), parentId, groupNumber,null,fromPersonSpace));
    }

    /**
     * The member's record id must parse as a long; the flag value is sent through
     * joinGroupRelation with the caller's id, and no loading is shown here.
     */
    private void updateRelation(String teacher) {
        if(memberInfo == null) {
            return;
        }
        GroupRelationInfo info = new GroupRelationInfo();
        info.setId(Long.valueOf(Long.parseLong(memberInfo.getRecordId())));
        info.setIsHeadteacher(teacher);
        ensureHandler();
        new GroupManager(getActivity().getApplicationContext()).joinGroupRelation(info, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Rebuilds the page's visibility from the database; it runs once during setup and again on
     * every message 1, so each branch sets visibility explicitly instead of relying on earlier
     * state.
     */
    private void popFragment () {
        final String currentUserId = getCurrentUserId();
        personRecord = GroupInfo2.findByNumber(getActivity(), CommCheck.resolveUri(getActivity(),getCurrentUserId()), groupNumber, currentUserId);
        if (null == personRecord) {
            // If the caller's group record has disappeared, the page closes instead of showing
            // stale data.
            finishCurrent();
            return;
        }
        role = personRecord.getRole();
        memberInfo = GroupMember.findLatestMember(getActivity(), groupNumber, contactId, currentUserId);
        if(memberInfo == null) {
            if(chatItem != null) {
                chatItem.setVisibility(View.GONE);
            }
            if(headerView != null) {
                headerView.setVisibility(View.GONE);
            }
            if(mediasView != null) {
                mediasView.setVisibility(View.GONE);
            }
            if(moreButton != null) {
                moreButton.setVisibility(View.GONE);
            }
        } else {
            // On the caller's own page, parentView is hidden for types "2" and "4" and shown again
            // only for type "4" with the feature flag on; for other types its visibility is left
            // as it was.
            if (StringUtils.isSameUser(contactId, currentUserId)) {
                if("2".equals(memberInfo.getUserType()) || "4".equals(memberInfo.getUserType())){
                    parentView.setVisibility(View.GONE);
                    if(FeatureFlags.isFeatureEnabled()){
                        if("4".equals(memberInfo.getUserType())) {
                            parentView.setVisibility(View.VISIBLE);
                            parentView.bind(contactId, groupNumber, getCurrentUserId(), this);
                        }
                    }
                }
                if(moreButton != null) {
                    moreButton.setVisibility(View.VISIBLE);
                }
            } else {
                // On someone else's page the title follows the viewed type: "1" and unknown types
                // get the person title, "3" the parent title, "2" the teacher title, and "4" the
                // student title plus the parent list.
                userRole = memberInfo.getUserType();
                parentView.setVisibility(View.GONE);
                if("1".equals(userRole)) {
                    titleText.setText(R.string.person_info_title);
                } else if("3".equals(userRole)){
                    titleText.setText(R.string.parent_info_title);
                }else if("4".equals(userRole)){
                    titleText.setText(R.string.student_info_title);
                    parentView.setVisibility(View.VISIBLE);
                    parentView.bind(contactId, groupNumber, getCurrentUserId(), this);
                }else if("2".equals(userRole)) {
                    titleText.setText(R.string.teacher_info_title);
                } else {
                    titleText.setText(R.string.person_info_title);
                }

                //管理员才能修改其他人信息
                if (canEdit) {
                    if(moreButton != null) {
                        moreButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Example: when the caller is type "4" and the permission value is "1", a type "2"
            // target shows chat, and a type "3" target shows it only if hasMember finds that
            // contact for the caller; any other target is hidden, and isShow stays true so the
            // fallback below is skipped.
            if(chatItem != null) {
                if (selfInfo != null) {
                    boolean isShow = "4".equals(selfInfo.getUserType());

                    if (isShow){// 自己是学生,查看聊天发起权限
                        String pId = personRecord.getPId();
                        String permission = ContentQueries.MessageExt.getValueByTypeAndEx(getActivity(), currentUserId, "m_im_permission", pId);
                        if(!StringUtils.isEmpty(permission) && !String.valueOf(0).equals(permission)){
                            //根据权限做聊天跳转屏蔽
                            String userType = memberInfo.getUserType();
                            if ("2".equals(userType) ||
                                    ("3".equals(userType)
                                            && ContentQueries.GroupMember.hasMember(getActivity(), currentUserId, contactId, currentUserId))){
                                isShow = true;
                                chatItem.setVisibility(View.VISIBLE);
                            }else {
                                chatItem.setVisibility(View.GONE);
                            }
                        }else{//其他权限可以聊天，没有限制
                            isShow = true;
                            chatItem.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reached only when the caller is not type "4". A type "4" target needs status
                    // "1", a different user and openAccount equal to ENABLED; any other target
                    // only needs to be a different user.
                    if(!isShow) {
                        if ("4".equals(memberInfo.getUserType())) {
                            isShow = "1".equals(memberInfo.getStatus()) && !StringUtils.isSameUser(contactId,currentUserId) && (memberInfo.getOpenAccount() == Constants.ToggleFlag.ENABLED.intValue());
                        } else {
                            isShow = !StringUtils.isSameUser(contactId,  currentUserId);
                        }

                        if(isShow) {
                            chatItem.setVisibility(View.VISIBLE);
                        } else {
                            chatItem.setVisibility(View.GONE);
                        }
                    }
                } else {
                    chatItem.setVisibility(View.GONE);
                }
            }

            if(headerView != null) {
                //过期或者注销的学生个人信息 不可见
                if("4".equals(memberInfo.getUserType()) && !"1".equals(memberInfo.getStatus()) && StringUtils.isSameUser(contactId, currentUserId)) {
                    headerView.setVisibility(View.GONE);
                } else {
                    headerView.setVisibility(View.VISIBLE);
                }
            }

            if(mediasView != null) {
                mediasView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Registers the MODIFY_INFO receiver at most once because of the null guard; onDestroyView
     * unregisters it through unregisterModifyReceiver.
     */
    private void finishActivity() { //监听修改信息是否成功
        if (null == receiver) {
            receiver = new ModifyInfoReceiver(handler);
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.MODIFY_INFO");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
    }

    /**
     * Reuses one dialog, returning if it is already showing and clearing its items otherwise, so
     * the head-teacher entry reflects the current memberInfo each time the menu opens.
     */
    private void showMenuDialog() {
        if (menuDialog != null) {
            if(menuDialog.isShowing()) {
                return;
            }
        }
        if (menuDialog == null) {
            menuDialog = new OptionPicker(getActivity());
            menuDialog.setOnOptionSelectedListener(this);
        } else {
            menuDialog.clear();
        }
        //根据登录者的班级角色来获取 是否有班主任
        if(("2").equals(role) && !"4".equals(userRole)
                && !"3".equals(userRole)
                && canEdit && memberInfo != null) {
            //不是学生或家长 ， 登录者有权限操作  ， 选中成员信息已加载完成

            String headerTeacher = memberInfo.getITeacher();
            if(String.valueOf(Constants.ToggleFlag.ENABLED).equals(headerTeacher)) {
                menuDialog.addItem(3, R.string.setting_cancel_class_teacher);
            } else {
                menuDialog.addItem(2, R.string.setting_class_teacher);
            }
        }
        int resId;
        if("1".equals(role)) {
            resId = R.string.remove_group;
        } else if("2".equals(role)) {
            resId = R.string.remove_class;
        } else {
            resId = R.string.remove_title;
        }
        // Removal (id 0) and cancel (id 1) are always added last, after any head-teacher entry.
        menuDialog.addItem(0, resId);
        menuDialog.addItem(1, R.string.cancel);
        menuDialog.show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // Forwards the denial to the header's avatar-change helper so a pending avatar request can
        // react.
        headerView.getChangeAvatarUtil().onPermissionsDenied(requestCode, perms);
    }

    /**
     * For 260, 268 and 301, a GroupResp with code 1 counts as success and closes the page with no
     * result data; anything else dismisses the loading and shows the response message. Other
     * request ids go to the base class.
     */
    @Override
    protected void handleResponse(Response response) {
        if(!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 260 || requestId == 268
                || requestId == 301) {
            GroupResp resp = (GroupResp)response.getData();
            if (resp != null && resp.getCode() == 1) {
                Intent intent = null;
                setResultAndFinish(null);
                // Only 268 and 301 send DELETE_PERSON; a 260 success closes the page without a
                // broadcast.
                if(requestId == 268 || requestId == 301) { //删除对象 - 群时，发送的广播不同
                   intent = new Intent("cn.soldalix.classtree.action.DELETE_PERSON");
                }
                if(intent != null) {
                    GroupManager.sendBroadcast2(getActivity(), intent);
                }
            } else {
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Ignored once the fragment is detached. Message 1 reruns popFragment and reports it as
     * handled; message 2 reloads the header but still returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1:
                popFragment();
                return true;
            case 2:
                if(headerView != null) {
                    headerView.reload();
                }
                break;
        }
        return false;
    }

    /**
     * The order matters: both ids must be present, the group record must exist, and selfInfo and
     * canEdit must be known before popFragment and headerView.bind use them. The observer and
     * loader registered before the record check are released in onDestroyView if the page closes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(StringUtils.isEmpty(groupNumber) || StringUtils.isEmpty(contactId)) {
            finishCurrent();
            return;
        }
        // Only managers get the arrow, the click on the state row and the modify receiver.
        if (ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId())) {
            userStateView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
            userStateView.setOnClickListener(this);
            finishActivity();
        }
        final String currentUserId = getCurrentUserId();
        if(StringUtils.isSameUser(contactId, currentUserId)) {
            titleText.setText(R.string.person_info_my_title);
        }
        contactObserver = new HandlerContentObserver(handler, 1, 200);
        getActivity().getContentResolver()
                .registerContentObserver(ClassTreeContract.GrUris.contentUri, false, contactObserver);
        getLoaderManager().initLoader(2, null, this);

        personRecord = GroupInfo2.findByNumber(getActivity(), CommCheck.resolveUri(getActivity(),getCurrentUserId()), groupNumber, currentUserId);
        if (null == personRecord) {
            finishCurrent();
            return;
        }
        role = personRecord.getRole();
        selfInfo = GroupMember.findLatestMember(getActivity(),groupNumber, currentUserId, currentUserId);
        if(selfInfo != null){
            if ("1".equals(selfInfo.getType())){
                canEdit = true;
            }
            // moreButton is created only when the caller has a member record, and it starts hidden
            // until popFragment decides; without a record the null checks in popFragment skip it.
            moreButton = UIAction.setRightImageButton(getView(), R.drawable.ic_more, this);
            moreButton.setVisibility(View.GONE);
        }

        popFragment();
        final String s = ContentQueries.GroupMember.getLatestUserType(getActivity(), groupNumber, contactId, getCurrentUserId());
        if (StringUtils.isEmpty(s)) {
            GroupMember member = ContentQueries.GroupMember.findLatestMember(getActivity(),groupNumber, contactId, getCurrentUserId());
            if (member != null) {
                member.getUserType();
            }
        }
        // The header is bound last so it receives the final role and canEdit values.
        headerView.setDatePicker(datePicker);
        headerView.bind(contactId, currentUserId, groupNumber, role, this, canEdit);
        headerView.setCallBack(this);
    }

    /**
     * Results other than RESULT_OK go to the base class; OK results with request codes 7001 to
     * 7003 go to the header, and any other code also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 7001:
            case 7002:
            case 7003: {
                if (headerView != null) {
                    headerView.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Branches that set no intent return early, so startActivity at the end only runs with an
     * intent from one of the cases that break.
     */
    @Override
    public void onClick(View v) {
        int resId = v.getId();
        Intent intent = null;
        switch (resId) {
            case R.id.title_left_img_btn: {
                FragmentActivity activity = getActivity();
                activity.onBackPressed();
                return;
            }

            case R.id.chat_item: {

                String memberName = null;
                String memberAvatar = null;
                if(memberInfo != null) {
                    memberName = memberInfo.getName();
                    memberAvatar = memberInfo.getAvatar();
                }
                intent = Chat.newChatIntent(getActivity(), contactId, "1", memberName, memberAvatar, groupNumber, null, false);
                break;
            }

            case R.id.medias_view:

                if(fromPersonSpace){
                    finishCurrent();
                    return;
                }

                if(groupNumber == null || personRecord == null || memberInfo == null) {
                    return;
                }
                intent = NormalActivity.createMediaIntent(getActivity(), contactId, groupNumber,
                        personRecord.getFullName(), personRecord.getPhone(), memberInfo.getName(),"", role);
                break;

            case R.id.title_right_img_btn:
                showMenuDialog();
                return;

            // onViewCreated gives teacherDevItem the id custom_id, so its clicks arrive in this
            // case.
            case R.id.custom_id:
                intent = NormalActivity.createCustomIntent(getActivity());
                break;
            case R.id.user_state:
                if(userState == null) {
                    return;
                }
                // Copies the state into the UserBaseInfoResp type that createUserStateIntent
                // accepts.
                UserBaseInfoResp.UserState stateCopy = new UserBaseInfoResp.UserState();
                stateCopy.setState(userState.getState());
                stateCopy.setBeginTime(userState.getBeginTime());
                stateCopy.setEndTime(userState.getEndTime());
                intent = NormalActivity.createUserStateIntent(getActivity(), contactId,
                        groupNumber, stateCopy);
                break;

            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * A missing argument bundle leaves contactId and groupNumber null, and onActivityCreated then
     * closes the page.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            contactId = data.getString("contact_id");
            groupNumber = data.getString("group_number");
            data.getString("title");
            fromPersonSpace = data.getBoolean("from_person_space",false);
        }
    }

    /**
     * The id is not checked because loader 2 is the only one this fragment starts.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new AttachmentLoader(this.getActivity(), groupNumber, getCurrentUserId(), contactId);
    }

    /**
     * Releases everything set up in onActivityCreated and the dialog, so a recreated view can
     * register them again without duplicates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contactObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactObserver);
            contactObserver = null;
        }
        getLoaderManager().destroyLoader(2);
        if(headerView != null) {
            headerView.release();
        }
        if(menuDialog != null) {
            menuDialog.release();
            menuDialog = null;
        }
        unregisterModifyReceiver();
    }

    /**
     * Example: one attachment shows media1View only, two show the first two views, and three or
     * more show all three. A local file is used when it exists, else a thumbnail url from the
     * remote uri, else an empty path. After the third attachment, i keeps growing, so a fourth or
     * fifth attachment is also loaded into media3View.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<Attachment> attachmentList = (ArrayList<Attachment>) data;
        if (attachmentList == null || attachmentList.isEmpty()) {
            media1View.setVisibility(View.GONE);
            media2View.setVisibility(View.GONE);
            media3View.setVisibility(View.GONE);
            return;
        }
        final int size = attachmentList.size();
        if (size == 1) {
            media1View.setVisibility(View.VISIBLE);
            media2View.setVisibility(View.GONE);
            media3View.setVisibility(View.GONE);
        } else if (size == 2) {
            media1View.setVisibility(View.VISIBLE);
            media2View.setVisibility(View.VISIBLE);
            media3View.setVisibility(View.GONE);
        } else {
            media1View.setVisibility(View.VISIBLE);
            media2View.setVisibility(View.VISIBLE);
            media3View.setVisibility(View.VISIBLE);
        }
        int i = 1;
        for (Attachment att : attachmentList) {
            ImageView target;
            if (i == 1) {
                target = media1View;
            } else if (i == 2) {
                target = media2View;
            } else {
                target = media3View;
            }

            String localPath = att.getLocalUri();
            String attUri = att.getRemoteUri();
            if (StringUtils.isEmpty(localPath) || !new File(localPath).exists()) {
                if (!StringUtils.isEmpty(attUri)) {
                    localPath = UrlHelper.getThumbUrl(attUri);
                } else {
                    localPath = "";
                }
            }

            ImageLoaderUtils.displayImageWithoutOptions(target, localPath);
            i ++;
        }
    }

    /**
     * Nothing here keeps a reference to the loader's data, so there is nothing to clear.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * The chat entry starts hidden until popFragment decides, and teacherDevItem starts hidden
     * until onRelationInfo reveals it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        titleText = (TextView) view.findViewById(R.id.title_text);
        headerView = (PersonCardHeaderView) view.findViewById(R.id.person_header_view);
        headerView.setStatusListener(this);
        chatItem = view.findViewById(R.id.chat_item);
        chatItem.setOnClickListener(this);
        chatItem.setVisibility(View.GONE);
        mediasView = view.findViewById(R.id.medias_view);
        mediasView.setOnClickListener(this);
        userStateView = view.findViewById(R.id.user_state);
        media1View = (ImageView) view.findViewById(R.id.media1);
        media2View = (ImageView) view.findViewById(R.id.media2);
        media3View = (ImageView) view.findViewById(R.id.media3);
        parentView = (ParentView) view.findViewById(R.id.parent_view);
        stateText = (TextView) view.findViewById(R.id.state);

        teacherDevItem = (LinearLayout) view.findViewById(R.id.teacher_dev_item);
        teacherDevItem.setOnClickListener(this);
        // Replacing the layout id is what routes this row's clicks to the custom_id case in
        // onClick.
        teacherDevItem.setId(R.id.custom_id);
        teacherDevItem.setVisibility(View.GONE);

        TextView teacherDevKe = (TextView) teacherDevItem.findViewById(R.id.key);
        teacherDevKe.setText(R.string.teacher_development_archive_title);
    }

    /**
     * Safe to call repeatedly or when no receiver was ever registered, because of the null check
     * and reset.
     */
    private void unregisterModifyReceiver() {
        if(receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
