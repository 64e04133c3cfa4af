/*
 * Shows a course group's details, taken from a local content query, and lets the current user
 * manage group settings. Managers (role "1") can also edit the group's avatar, name and info.
 * onCreate reads the group id, number and type from the arguments. onActivityCreated then calls
 * loadCourseInfo, which fills the views and stores the shared state: courseInfo, groupMember and
 * the two settings lists. Click handlers use that state either to start editor or viewer screens
 * or to send server requests with a weak listener; onActivityResult and onResponse then refresh
 * the views. Views are bound in onViewCreated, which runs before onActivityCreated, so
 * loadCourseInfo always finds them in place.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ManagerAvatarsBar;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

/**
 * 大学课程详情
 */
@FragmentName("CourseInfoDetailFragment")
public class CourseInfoDetailFragment extends BaseFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener

        , ImagePicker.PickCallback, ImagePicker.ResultCallback
{
    /**
     * Created lazily by finishActivity and reused, so image pick, capture and crop results reach
     * the same picker; cancelled and cleared in onDestroyView.
     */
    private ImagePicker avatarSelector;
    private View avatarItem;
    private ImageView avatarImage;
    private ImageView avatarArrow;
    /**
     * avatarUrl is the logo currently shown and opened in the viewer; newAvatarUrl holds an
     * uploaded path until a successful response for request 263 copies it into avatarUrl.
     */
    private String avatarUrl;
    private String newAvatarUrl;

    private View nameItem;
    private TextView nameText;
    private ImageView nameArrow;
    private TextView numberText;

    private View infoItem;
    private TextView infoText;
    private ImageView infoArrow;

    /**
     * Read from the fragment arguments in onCreate; groupNumber is overwritten with the number
     * from the local group record whenever loadCourseInfo finds one.
     */
    private String groupId;
    private String groupNumber;
    private String groupType;

    private TextView courseTitle;
    /**
     * Stays null until loadCourseInfo finds the group; the managers, titles and score click
     * handlers return early while it is null.
     */
    private ContentQueries.GroupInfo2 courseInfo;

    /**
     * Built once in showMenu, then reused until onDestroyView dismisses and clears it.
     */
    private OptionPicker menuDialog;

    private View disturbOnLayout;
    private CheckBox disturbOnCheck;

    private ManagerAvatarsBar managerAvatarsBar;

    private View managersLayout;

    /**
     * 我在群中的昵称
     */
    private TextView myNickname;
    /**
     * The current user's membership row in this group; the role check, nickname, settings updates
     * and exit all depend on it and do nothing while it is null.
     */
    private ContentQueries.GroupMember groupMember;
    private TextView nicknameKey;

    /**
     * 是否显示手机号
     */
    private CheckBox mobileOnCheck;

    /**
     * 群号二维码图标
     */
    private ImageView qrCodeView;
    private ImageView numberArrow;
    private View numberView;
    /**
     * Local rows for the do-not-disturb and show-mobile settings; the last element is read as the
     * current value, and its id is sent back when the user changes the setting.
     */
    private ArrayList<ContentQueries.MessageExt> disturbOnSettings;
    private ArrayList<ContentQueries.MessageExt> mobileOnSettings;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.course_detail, container, false);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back and more buttons both route to onClick through this listener and are told apart
        // by their ids.
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.info_course_title);
        UIAction.setRightImageButton(view, R.drawable.ic_more, this);

        avatarItem = view.findViewById(R.id.avatar_item);
        avatarImage = (ImageView) view.findViewById(R.id.avatar);
        avatarArrow = (ImageView) view.findViewById(R.id.avatar_arrow);
        // The edit arrows start hidden; loadCourseInfo shows them only when the current member is
        // a manager.
        avatarArrow.setVisibility(View.GONE);

        nameItem = view.findViewById(R.id.name_item);
        nameText = (TextView) view.findViewById(R.id.name);
        nameArrow = (ImageView) view.findViewById(R.id.name_arrow);
        nameArrow.setVisibility(View.GONE);
        numberText = (TextView) view.findViewById(R.id.number);

        infoItem = view.findViewById(R.id.info_item);
        infoText = (TextView) view.findViewById(R.id.info);
        infoArrow = (ImageView) view.findViewById(R.id.info_arrow);
        infoArrow.setVisibility(View.GONE);

        managersLayout = view.findViewById(R.id.managers_layout);
        managersLayout.setOnClickListener(this);

        view.findViewById(R.id.course_score_layout).setOnClickListener(this);

        view.findViewById(R.id.course_title_layout).setOnClickListener(this);
        courseTitle = (TextView) view.findViewById(R.id.course_title);

        disturbOnLayout = view.findViewById(R.id.disturb_on_layout);
        disturbOnLayout.setOnClickListener(this);
        // The do-not-disturb row is hidden here, while its layout and check box still get click
        // handling in onClick.
        disturbOnLayout.setVisibility(View.GONE);
        disturbOnCheck = (CheckBox) view.findViewById(R.id.disturb_on);
        disturbOnCheck.setOnClickListener(this);


        // Manager avatars are requested in onActivityCreated, once the stored group number is
        // known, and released in onDestroyView.
        managerAvatarsBar = (ManagerAvatarsBar) view.findViewById(R.id.manager_avatars);

        view.findViewById(R.id.group_nickname_layout).setOnClickListener(this);
        nicknameKey = (TextView) view.findViewById(R.id.group_nickname_key);
        nicknameKey.setText(R.string.info_group_nick_name);

        myNickname = (TextView) view.findViewById(R.id.group_my_nickname);
        view.findViewById(R.id.mobile_on_layout).setOnClickListener(this);
        TextView mobileOnKey = (TextView) view.findViewById(R.id.mobile_on_key);
        mobileOnCheck = (CheckBox) view.findViewById(R.id.mobile_on);
        mobileOnCheck.setOnClickListener(this);
        // updateQrCodeVisibility shows and hides the QR icon, the arrow and the number row's click
        // listener together.
        qrCodeView = (ImageView) view.findViewById(R.id.group_q_code);
        numberArrow = (ImageView) view.findViewById(R.id.group_number_arrow);
        numberView = view.findViewById(R.id.group_number_view);

        view.findViewById(R.id.exit_view).setOnClickListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty group_id closes the fragment at once; group_number and group_type may
        // still be null at this point.
        Bundle data = getArguments();
        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupType = data.getString("group_type");

        if (StringUtils.isEmpty(groupId)) {
            finishCurrent();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The managers request is sent only when the local group record exists, so it uses the
        // group number that loadCourseInfo just stored.
        if (loadCourseInfo()) {
            if (managerAvatarsBar != null) {
                managerAvatarsBar.requestManagers(groupNumber, getCurrentUserId());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the helpers that could still call back or hold a window, so nothing touches
        // views or the dialog after the view is gone.
        super.onDestroyView();
        if (managerAvatarsBar != null) {
            managerAvatarsBar.release();
        }
        if (avatarSelector != null) {
            avatarSelector.cancel();
            avatarSelector = null;
        }
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment has been detached are dropped.
        if (!isAdded()) {
            return;
        }
        // image pick, capture and crop results go to the avatar picker
        if (requestCode == 7001
                || requestCode == 7002
                || requestCode == 7003) {
            // These results are forwarded whatever the result code, so cancels also reach the
            // picker; finishActivity recreates the picker if it is null.
            finishActivity().onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            // Request 1 comes back from the name and info editor, and request 5 from the nickname
            // editor; both are started in onClick.
            switch (requestCode) {
                case 1: {
                    // The whole group record is reloaded so that an edited name or info appears.
                    loadCourseInfo();
                    break;
                }
                case 5: {
                    if (groupNumber != null) {
                        // Only the membership row is re-read, to refresh the displayed nickname.
                        groupMember = ContentQueries.GroupMember.query(getActivity(),
                                groupNumber, getCurrentUserId(), getCurrentUserId());
                        if (groupMember != null) {
                            myNickname.setText(StringUtils.emptyIfNull(groupMember.getName()));
                        }
                    }
                    break;
                }
            }
        } else {
            // Non-OK results go to the base class; OK results with any other request code are
            // ignored.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            showMenu();
        } else if (id == R.id.avatar_item) {
            // The avatar picker needs external storage; without it the click returns and does
            // nothing more.
            if (!Utility.checkSdcardAvailable((Context) getActivity())) {
                return;
            }
            // Reached only for managers, since loadCourseInfo registers this row's listener for
            // managers alone.
            ImagePicker imagePicker = finishActivity();
            imagePicker.showSheet();
        } else if (id == R.id.name_item || id == R.id.info_item) {
            TextView t;
            String hint;
            String title;
            int type;
            // The name row uses type 1 with a 16-character limit and passes the hint as an extra.
            // The info row uses type 3 with a 100-character limit and passes null. For example, a
            // name edit gets the title course_info_name, the formatted hint, type 1 and max 16.
            if (id == R.id.name_item) {
                t = nameText;
                if (t == null) {
                    return;
                }
                title = getString(R.string.course_info_name);
                type = 1;
            } else {
                t = infoText;
                if (t == null) {
                    return;
                }
                title = getString(R.string.course_info_info);
                type = 3;
            }
            String init = t.getText().toString();
            hint = getString(R.string.hint_input_what, title);

            int max = type == 1 ? 16 : 100;
            // The second argument selects the field: 0 for the name and 1 for the info; the edited
            // text comes back as request 1.
            Intent intent = NormalActivity.editCourseInfo(getActivity(),
                    id == R.id.name_item ? 0 : 1, groupId, groupNumber);
            EditSingleText.putTextExtras(intent, title, init, hint, 0,
                    id == R.id.name_item ? hint : null, type, true, max);
            startActivityForResult(intent, 1);
        } else if (id == R.id.avatar) {
            // Opens the current logo in a read-only viewer; when there is no URL, the default
            // cover drawable is shown instead.
            ViewImage content = new ViewImage();
            if (StringUtils.isEmpty(avatarUrl)) {
                content.setDrawableResId(R.drawable.bg_default_subscriber_cover_image);
            } else {
                content.setRemoteUri(avatarUrl);
            }
            ArrayList<ViewImage> images = new ArrayList<>();
            images.add(content);
            Intent intent = ViewImages.newIntentForImages(getActivity(), images, 0);
            ViewImages.setReadOnly(intent, true);
            startActivity(intent);
        } else if (id == R.id.managers_layout) {
            if (courseInfo == null) {
                return;
            }
            Intent intent = NormalActivity.groupManagers(getActivity(),
                    courseInfo.getId(), courseInfo.getNumber(),
                    courseInfo.getName(),
                    courseInfo.getType());
            startActivity(intent);
        } else if (id == R.id.course_title_layout) {
            if (courseInfo == null) {
                return;
            }
            Intent intent = NormalActivity.courseTitles(getActivity(),
                    courseInfo.getNumber(), courseInfo.getName());
            startActivity(intent);
        } else if (id == R.id.course_score_layout) {
            if (courseInfo == null) {
                return;
            }
            // The path template has a string slot and a decimal slot, which this class does not
            // fill in itself.
            Intent intent = NormalActivity.webPage(getActivity(), courseInfo.getNumber(),
                    getString(R.string.college_course_score_title),
                    "/rest/subjectmerge/query/user/score/%1$s.json?ts=%2$d");
            startActivity(intent);
        } else if (id == R.id.disturb_on_layout || id == R.id.disturb_on) {
            // A click on the CheckBox toggles it before onClick runs, so this reads the new state.
            // A click on the surrounding layout toggles the box here.
            if (id == R.id.disturb_on_layout) {
                disturbOnCheck.toggle();
            }
            // The state is read before the groupMember check, so the box has already changed even
            // when no update is sent.
            boolean disturbOn = disturbOnCheck.isChecked();
            if (groupMember == null) {
                return;
            }
            UserInfo2 userInfo = new UserInfo2();
            userInfo.setId(groupMember.getRecordId());
            userInfo.setUserId(getCurrentUserId());
            userInfo.setGroupNumber(groupNumber);
            userInfo.setUserType(groupMember.getUserType());

            // When a stored setting exists, the update carries the id of its last row. Without
            // one, it carries the group number instead. For example, with three stored rows, the
            // third row's id is sent.
            ContentQueries.MessageExt lastSetting = null;
            if (disturbOnSettings != null && !disturbOnSettings.isEmpty()) {
                lastSetting = disturbOnSettings.get(disturbOnSettings.size() - 1);
            }
            UserInfo2.MetaData2 metaData = new UserInfo2.MetaData2();
            if (lastSetting != null) {
                metaData.setId(String.valueOf(lastSetting.getId()));
                metaData.setKey("m_disturb_on");
                metaData.setUserId(getCurrentUserId());
            } else {
                metaData.setKey("m_disturb_on");
                metaData.setUserId(getCurrentUserId());
                metaData.setGroupNumber(groupNumber);
            }
            // The value is sent as lowercase "true" or "false"; loadCourseInfo compares
            // case-insensitively, so it reads either form.
            metaData.setValue(disturbOn ? "true" : "false");

            ArrayList<UserInfo2.MetaData2> metaDatas = new ArrayList<>();
            metaDatas.add(metaData);
            userInfo.setMetaDatas(metaDatas);
            ArrayList<UserInfo2> infos = new ArrayList<>();
            infos.add(userInfo);

            ClassGroupLogic logic = new ClassGroupLogic(getActivity().getApplicationContext());
            // The reply comes back through onResponse; because the listener is weak, a pending
            // request does not keep the fragment alive.
            logic.modifyUserInfos(infos, groupType, getCurrentUserId(), new WeakRefResponseListener(this));
        } else if (id == R.id.group_switch_layout) {
            if (courseInfo == null) {
                return;
            }
        } else if (id == R.id.mobile_on_layout || id == R.id.mobile_on) {
            // This branch mirrors the do-not-disturb branch but writes the m_show_mobile key,
            // taking its id from mobileOnSettings.
            if (id == R.id.mobile_on_layout) {
                mobileOnCheck.toggle();
            }
            boolean mobileOn = mobileOnCheck.isChecked();

            if (groupMember == null) {
                return;
            }
            UserInfo2 userInfo = new UserInfo2();
            userInfo.setId(groupMember.getRecordId());
            userInfo.setUserId(getCurrentUserId());
            userInfo.setGroupNumber(groupNumber);
            userInfo.setUserType(groupMember.getUserType());

            ContentQueries.MessageExt lastSetting = null;
            if (mobileOnSettings != null && !mobileOnSettings.isEmpty()) {
                lastSetting = mobileOnSettings.get(mobileOnSettings.size() - 1);
            }
            UserInfo2.MetaData2 metaData = new UserInfo2.MetaData2();
            if (lastSetting != null) {
                metaData.setId(String.valueOf(lastSetting.getId()));
                metaData.setKey("m_show_mobile");
                metaData.setUserId(getCurrentUserId());
            } else {
                metaData.setKey("m_show_mobile");
                metaData.setUserId(getCurrentUserId());
                metaData.setGroupNumber(groupNumber);
            }
            metaData.setValue(mobileOn ? "true" : "false");

            ArrayList<UserInfo2.MetaData2> metaDatas = new ArrayList<>();
            metaDatas.add(metaData);
            userInfo.setMetaDatas(metaDatas);
            ArrayList<UserInfo2> infos = new ArrayList<>();
            infos.add(userInfo);

            ClassGroupLogic logic = new ClassGroupLogic(getActivity().getApplicationContext());
            logic.modifyUserInfos(infos, groupType, getCurrentUserId(), new WeakRefResponseListener(this));
        } else if (id == R.id.group_nickname_layout) {
            // Editing the nickname needs the group id, the group number and the membership row; if
            // any of them is missing, the click is ignored.
            if (groupId == null || groupNumber == null || groupMember == null) {
                return;
            }
            // This local holds the membership record id, which the editor receives as its first
            // argument.
            String nickName = groupMember.getRecordId();
            Intent intent = NormalActivity.editMemberInfo(getActivity(),
                    nickName, groupNumber, groupMember.getUserId(), groupMember.getName(),
                    groupMember.getUserType(), groupType, EditGroupNickNameFragment.class);
            // The editor's title is the nickname label and its initial text is the current
            // nickname, with a 20-character limit; the result returns as request 5.
            EditSingleText.putTextExtras(intent, nicknameKey.getText().toString(), groupMember.getName(),
                    getString(R.string.set_my_info_in_group_hint_name),
                    R.string.set_my_info_in_group_hint_name,
                    getString(R.string.set_my_info_in_group_hint_name),
                    1,
                    true, 20);
            startActivityForResult(intent, 5);
        } else if (id == R.id.group_number_view) {
            // This row has a listener only when the group has a QR code, as set by
            // updateQrCodeVisibility.
            Intent intent = NormalActivity.groupQrCode(getActivity(), groupNumber, ClassTreeContract.GUris.gUri);
            startActivity(intent);
        } else if (id == R.id.exit_view) {
            // Exiting sends the exit request straight away, with no confirmation, just as the
            // menu's option 0 does.
            popFragment();
        }
    }

    @Override
    public void onPicked(ImagePicker from, String path) {
        // The picked file goes back to the picker with the uploading message; the outcome arrives
        // in onResult.
        from.checkImage(path, R.string.uploading_avatar, false);
    }

    @Override
    public void onResult(ImagePicker from, String path, final Response response) {
        // A non-empty path is stored in newAvatarUrl and sent as the group logo. An empty path
        // dismisses the progress and shows the response's message. Long.parseLong throws if
        // groupId is not numeric.
        if (!StringUtils.isEmpty(path)) {
            String userId = getCurrentUserId();
            newAvatarUrl = path;
            UserBrief userBrief = new UserBrief();
            userBrief.setUserId(userId);
            userBrief.setAvatar(newAvatarUrl);
            ensureHandler();
            GroupManager manager = new GroupManager(getActivity()
                    .getApplicationContext());
            manager.updateGroupLogo(Long.parseLong(groupId), newAvatarUrl, userId,
                    new WeakRefResponseListener(this));
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onResponse(Response response) {
        // Responses that arrive after the fragment has been detached are ignored.
        if (!isAdded()) {
            return;
        }
        // Requests are told apart by id; 260 is the id that popFragment passes to exitGroups.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A successful exit (code 1) closes this fragment; a failure falls through to the
            // shared message at the end.
            case 260: {
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    finishCurrent();
                    return;
                }
                break;
            }
            // On code 1, an empty result intent is set and the screen finishes; otherwise the
            // shared message is shown.
            case 3585: {
                BaseResp resp = (SubscriberResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    dismissProgress();
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            }
            // On code 1 nothing is shown; any other outcome falls through to the shared message.
            case 2055: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    return;
                }
                break;
            }
            // On code 1 the new avatar is displayed and newAvatarUrl becomes avatarUrl; this case
            // always returns, so the shared message below never runs twice.
            case 263: {
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ImageLoaderUtils.displaySubscriberAvatar(avatarImage, newAvatarUrl);
                    avatarUrl = newAvatarUrl;
                    showShortToast(R.string.action_successful);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                return;
            }
            default: {
                super.onResponse(response);
                return;
            }
        }

        // Reached for each handled request id whose response is null or whose code is not 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    private void popFragment() {
        ensureHandler();
        // Exiting needs the membership record id; without a membership row, nothing happens.
        String memId = groupMember != null ? groupMember.getRecordId() : null;
        if (memId != null) {
            try {
                ensureHandler();
                GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
                // If the record id does not parse as a long, the exception is caught and logged,
                // and no progress dialog is shown because showProgress comes after the call.
                groupManager.exitGroups(new long[]{Long.parseLong(memId)}, groupNumber, 260,
                        new WeakRefResponseListener(this));
                showProgress(R.string.group_info_exiting, false);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("CourseInfoDetailFragment", "exitGroup error", e);
            }
        }
    }

    private void showMenu() {
        // Taps while the menu is showing are ignored; once built, the dialog is reused.
        if (menuDialog != null && menuDialog.isShowing()) {
            return;
        }
        if (menuDialog == null) {
            menuDialog = new OptionPicker(getActivity());
            menuDialog.setOnOptionSelectedListener(this);
            menuDialog.addItem(0, R.string.exit_course);
            menuDialog.addItem(1, R.string.cancel);
        }
        menuDialog.show();
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Only option 0 (exit) acts; option 1 (cancel) has no branch here.
        if (menuDialog == picker) {
            switch (item.getId()) {
                case 0: {
                    popFragment();
                    break;
                }
            }
        }
    }

    /**
     * Creates the picker on first use, passing this fragment as all three callbacks, and then
     * returns the same instance, so that onActivityResult reaches the picker that started the
     * request.
     */
    private ImagePicker finishActivity() {
        if (avatarSelector == null) {
            avatarSelector = new ImagePicker(getActivity(), this, this, this);
            avatarSelector.setCropSize(64, 45);
        }
        return avatarSelector;
    }

    private boolean loadCourseInfo() {
        // Returns false when no local record exists; in that case courseInfo stays null and the
        // views keep their defaults.
        ContentQueries.GroupInfo2 grpInfo = ContentQueries.GroupInfo2.query(getActivity(),
                ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
        if (grpInfo == null) {
            return false;
        }
        // Replaces the argument value, so the member and settings queries below use the stored
        // number.
        groupNumber = grpInfo.getNumber();
        avatarUrl = grpInfo.getAvatar();
        ImageLoaderUtils.displaySubscriberAvatar(avatarImage, avatarUrl);
        avatarImage.setOnClickListener(this);
        nameText.setText(StringUtils.emptyIfNull(grpInfo.getName()));
        numberText.setText(StringUtils.emptyIfNull(grpInfo.getNumber()));
        infoText.setText(StringUtils.emptyIfNull(grpInfo.getInfo()));
        courseTitle.setText(StringUtils.emptyIfNull(grpInfo.getCourseTitle()));

        groupMember = ContentQueries.GroupMember.query(getActivity(),
                groupNumber, getCurrentUserId(), getCurrentUserId());
        String qCode = grpInfo.getQrCode();
        updateQrCodeVisibility(qCode);

        boolean isManager = false;
        if (groupMember != null) {
            // Role "1" marks a manager; without a membership row, the user is treated as a
            // non-manager.
            isManager = "1".equals(groupMember.getRole());
            myNickname.setText(StringUtils.emptyIfNull(groupMember.getName()));
        }

        // Managers get visible arrows and click listeners on the avatar, name and info rows; other
        // users get arrows hidden and the rows set not clickable.
        if (isManager) {
            avatarArrow.setVisibility(View.VISIBLE);
            nameArrow.setVisibility(View.VISIBLE);
            infoArrow.setVisibility(View.VISIBLE);
            avatarItem.setOnClickListener(this);
            nameItem.setOnClickListener(this);
            infoItem.setOnClickListener(this);
        } else {
            avatarArrow.setVisibility(View.GONE);
            nameArrow.setVisibility(View.GONE);
            infoArrow.setVisibility(View.GONE);
            avatarItem.setClickable(false);
            nameItem.setClickable(false);
            infoItem.setClickable(false);
        }
        // courseInfo is set only after the views are filled, and only on success, so the null
        // checks in onClick mean the group is not loaded yet.
        courseInfo = grpInfo;

        disturbOnSettings = ContentQueries.MessageExt.query(getActivity(), getCurrentUserId(),
                "m_disturb_on", getCurrentUserId(), groupNumber);
        // Do-not-disturb defaults to off. Otherwise it is on only when the last row's value equals
        // "true" ignoring case. For example, "TRUE" turns it on and "yes" leaves it off.
        if (disturbOnSettings == null || disturbOnSettings.isEmpty()) {
            disturbOnCheck.setChecked(false);
        } else {
            ContentQueries.MessageExt m = disturbOnSettings.get(disturbOnSettings.size() - 1);
            if (m != null && "TRUE".equalsIgnoreCase(m.getValue())) {
                disturbOnCheck.setChecked(true);
            } else {
                disturbOnCheck.setChecked(false);
            }
        }

        mobileOnSettings = ContentQueries.MessageExt.query(getActivity(), getCurrentUserId(),
                "m_show_mobile", getCurrentUserId(), groupNumber);
        // Show-mobile defaults to on when there are no rows or the last row is null. Otherwise it
        // follows the value, so "False" turns it off.
        if (mobileOnSettings == null || mobileOnSettings.isEmpty()) {
            mobileOnCheck.setChecked(true);
        } else {
            ContentQueries.MessageExt m = mobileOnSettings.get(mobileOnSettings.size() - 1);
            if (m != null) {
                String showMobile = m.getValue();
                mobileOnCheck.setChecked("TRUE".equalsIgnoreCase(showMobile));
            } else {
                mobileOnCheck.setChecked(true);
            }
        }

        return true;
    }

    private void updateQrCodeVisibility(String qCode) {
        // A null or empty code hides the QR icon and the arrow and removes the number row's
        // listener, so tapping the number does nothing.
        if (StringUtils.isEmpty(qCode)) {
            qrCodeView.setVisibility(View.GONE);
            numberArrow.setVisibility(View.GONE);
            numberView.setOnClickListener(null);
        } else {
            qrCodeView.setVisibility(View.VISIBLE);
            numberArrow.setVisibility(View.VISIBLE);
            numberView.setOnClickListener(this);
        }
    }

}
