/*
 * Fragment for publishing a live session: it collects a name, start time, place, audience and
 * settings, and turns them into the outgoing Message in buildMessage. Pickers are launched from
 * onClick and report back through onActivityResult with request code 1 for members, 2 for classes
 * and groups, and 3 for the place. The settings screen is started with code 4, and its edits
 * arrive through the local broadcast caught by settingsReceiver, which replaces uploadPath and
 * settings. When a cover image is chosen but not yet uploaded, buildMessage starts an upload and
 * returns null. onResultsLoaded then stores the cover id and calls doSend, and from then on
 * buildMessage skips the upload because coverUrl is set.
 */
package cn.soldalix.architecture.live;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.architecture.live.setting.LiveActionSettings;
import cn.soldalix.architecture.live.setting.PublishLiveSettingsFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.RelationLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@FragmentName("PublishLiveFragment")
public class PublishLiveFragment extends BaseContentFragment implements PickerBase.PickerEventListener, RelationLoader.ResultCallback
{
    protected EditText liveNameEdit;
    protected TextView startTimeView;
    protected DateHourPicker datePicker;

    protected TextView livePlaceView;
    /**
     * Looked up from the group number in onCreate and passed to PlaceSelectFragment.newIntent when
     * the place picker opens.
     */
    private String livePlaceId;

    /**
     * True when the whole audience is chosen. buildMessage then adds no recipients and leaves
     * isPrivate null.
     */
    private boolean selectAll;
    protected TextView personView;
    /**
     * Members returned by request code 1; they are the audience when groupType is not "5".
     */
    private List<GroupRelationInfo> selectedRelations;
    /**
     * Classes and groups returned by request code 2; they are the audience when groupType is "5".
     */
    private List<GroupInfo> selectedGroups;

    protected TextView settingView;

    /**
     * Starts as LiveActionSettings(true) in onCreate and can be replaced by a settings broadcast;
     * buildMessage copies its five flags into the activity JSON as strings.
     */
    protected LiveActionSettings settings;

    /**
     * Local path of the chosen cover image, taken from the "path" extra of the settings broadcast
     * and also handed back to the settings screen.
     */
    protected String uploadPath;
    /**
     * Server file id of the uploaded cover. While it is empty and uploadPath is set, buildMessage
     * uploads instead of returning a message.
     */
    public String coverUrl;
    /**
     * Written only by showStartTime, so it holds a time that was not in the past when the picker
     * confirmed it.
     */
    protected Date startTime;


    private void showStartTime(Date startTime)
    {
        startTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startTime.getTime()));
        this.startTime = startTime;
    }

    @Override
    public void onConfirm()
    {
        // A picked time before now shows a toast and returns with the picker still open. A null
        // date skips the check and only hides the picker.
        Date now = new Date();
        Date startTime = datePicker.getDate();
        if (startTime != null)
        {
            if (startTime.before(now))
            {
                showShortToast(getString(R.string.start_time_toast));
                return;
            }
            showStartTime(startTime);
        }
        datePicker.hide();
    }

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the live-settings update action is handled. Each extra replaces its field only
            // when present, so a broadcast that carries just "path" keeps the current settings.
            if (intent == null || intent.getAction() == null || !"cn.soldalix.classtree.action.LIVE_SETTINGS_CONFIG_UPDATE".equals(intent.getAction()))
                return;
            if (intent.hasExtra("path"))
                uploadPath = intent.getStringExtra("path");
            if (intent.hasExtra("data"))
                settings = (LiveActionSettings) intent.getSerializableExtra("data");
        }
    };

    @Override
    public void onKeyboardShown(int keyboardHeight)
    {
        super.onKeyboardShown(keyboardHeight);
        if (datePicker != null)
            datePicker.close();
    }

    @Override
    protected Message buildMessage(boolean isDraft)
    {
        // The base class builds the message; when it returns null, this method also returns null.
        Message msg = super.buildMessage(isDraft);
        String isPrivate = null;
        if (msg == null)
            return null;
        String liveName = liveNameEdit.getText().toString();

        //做合法性校验
        boolean valid = validateInput(liveName, 0, R.string.live_name_hint);
        if (!valid)
            valid = validateInput(startTime, 1, R.string.meeting_start_time);

        if (!valid)
            valid = validateInput("5".equals(groupType) ? selectedGroups : selectedRelations,
                    1, R.string.video_meeting_person);

        if (valid)
            return null;

        //*判断图片是否需要上传*//
        if (StringUtils.isNotEmpty(uploadPath) && StringUtils.isEmpty(coverUrl))
        {
            // The first send with a pending cover returns null here. The upload reports to
            // onResultsLoaded or onFailed.
            showProgress(R.string.submitting_data);
            uploadFile(uploadPath);
            return null;
        }

        //*指定用户*//
        if (!selectAll)
        {
            // Only a partial selection gets explicit recipients. Picked members and picked groups
            // both become PraiseInfo entries of type "cc", and the message is marked private with
            // "1".
            List<PraiseInfo> toUserList = new ArrayList<>();
            if (selectedRelations != null && !selectedRelations.isEmpty())
            {
                for (GroupRelationInfo info : selectedRelations)
                {
                    PraiseInfo user = new PraiseInfo();
                    toUserList.add(user);
                    user.setUserId(info.getUserId());
                    user.setName(info.getName());
                    user.setAvatar(info.getAvatar());
                    user.setType("cc");
                    user.setUserType(info.getUserType());
                }

            }

            if (selectedGroups != null && !selectedGroups.isEmpty())
            {
                for (GroupInfo info : selectedGroups)
                {
                    String type = info.getGroupType();
                    // Groups of type "3" or "4" are left out here, just as onActivityResult leaves
                    // them out of the displayed count.
                    if ("3".equals(type) || "4".equals(type))
                        continue;
                    PraiseInfo user = new PraiseInfo();
                    toUserList.add(user);
                    user.setUserId(info.getId());
                    user.setName(info.getName());
                    user.setUserId(info.getNumber());
                    user.setType("cc");
                    // Group type "2" is sent with user type "class"; every other kept group is
                    // sent as "group".
                    user.setUserType("2".equals(info.getGroupType()) ? "class" : "group");
                }

            }
            msg.setToUsers(toUserList);
            isPrivate = "1";
        }
        msg.setIsPrivate(isPrivate);

        // The live details travel as JSON in msgJson: the title, the start time in GMT format, the
        // cover id and the five settings flags.
        ActivityData a = new ActivityData();
        a.setTitle(liveName);
        a.startTime = TimeFormatUtil.formatGmtDateTime(getActivity(), startTime);
        a.cover = coverUrl;
        a.allowReply = String.valueOf(settings.allowReply);
        a.showUserList = String.valueOf(settings.showUserList);
        a.allowSpeak = String.valueOf(settings.allowSpeak);
        a.allowShare = String.valueOf(settings.allowShare);
        a.showRecording = String.valueOf(settings.showRecording);
        msg.setMsgJson(a.toJson());

        return msg;
    }

    private void uploadFile(final String path)
    {
        // Uploads a single file whose path is both key and value. RelationLoader calls back
        // onResultsLoaded or onFailed on this fragment, and onResultsLoaded looks the result up by
        // uploadPath.
        HashMap<String, String> map = new HashMap<>(1);
        map.put(path, path);
        new RelationLoader(getActivity(), this, map, this);
    }

    /**
     * Progress is hidden before doSend runs, and the lookup key is the same uploadPath that
     * uploadFile put into the request map.
     */
    @Override
    public void onResultsLoaded(HashMap<String, FileResp.FileInfo> imagePaths)
    {
        dismissProgress();
        FileResp.FileInfo result = imagePaths.get(uploadPath);
        coverUrl = result.getId();
        doSend();
    }

    @Override
    public void onFailed()
    {
        // coverUrl stays empty on failure, so the next send starts the upload again.
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results go to the base class whatever the request code.
        if (resultCode != Activity.RESULT_OK)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode)
        {
            case 1:
            {//视频参与人
                // Missing data, or an empty "text" extra, means the whole audience: selectAll is
                // set and the member list is cleared.
                if (data == null)
                {
                    personView.setText(R.string.publish_notice_members_all);
                    selectAll = true;
                    selectedRelations = null;
                } else
                {
                    String selectedInfoString = data.getStringExtra("text");
                    if (StringUtils.isEmpty(selectedInfoString))
                    {
                        personView.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                        selectedRelations = null;
                        return;
                    }
                    selectAll = data.getBooleanExtra("select_all", false);
                    selectedRelations = Utility.parseArrayList(selectedInfoString, GroupRelationInfo.class);
                    // An explicit select_all flag or an empty parsed list also counts as everyone.
                    // Otherwise the label shows the count, so three picked members fill the
                    // members format with 3.
                    if (selectAll || selectedRelations == null || selectedRelations.isEmpty())
                    {
                        personView.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                    } else
                    {
                        personView.setText(getString(R.string.publish_notice_members_fmt, selectedRelations.size()));
                    }
                }
                break;
            }
            case 2://指定班级群组
            {
                String ids = data.getStringExtra("text");
                if (StringUtils.isEmpty(ids))
                    return;
                // The parsed list replaces selectedGroups only when it is non-empty; an empty one
                // just clears the label.
                List<GroupInfo> list = Utility.parseArrayList(ids, GroupInfo.class);
                if (Utility.isEmpty(list))
                {
                    personView.setText("");
                    return;
                }
                selectedGroups = list;
                selectAll = data.getBooleanExtra("select_all", false);
                if (selectAll)
                {
                    personView.setText(R.string.all);
                    return;
                }
                // The label counts only groups whose type is not "3" or "4", so types 1, 2 and 3
                // give 2. When every group is excluded, the label is cleared but selectedGroups
                // still holds them.
                int selectCount = 0;
                for (GroupInfo chat : selectedGroups)
                {
                    if (!"3".equals(chat.getGroupType()) && !"4".equals(chat.getGroupType()))
                        selectCount++;
                }
                if (selectCount <= 0)
                {
                    personView.setText("");
                    return;
                }
                personView.setText(getString(R.string.publish_school_notice_members_fmt, selectCount));
                break;
            }
            case 3://选择场所
                if (data != null)
                {
                    Long id = data.getLongExtra("id",0);
                    String name = data.getStringExtra("name");
                    livePlaceView.setText(StringUtils.nullToEmpty(name));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCancel()
    {
        datePicker.hide();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Every click closes the date picker first; only the start-time row opens it again.
        if (datePicker != null)
            datePicker.close();
        if (id == R.id.start_time_item)
        {
            if (datePicker != null)
                datePicker.show();
        } else if (id == R.id.live_place_item)
        {
            Intent intent = PlaceSelectFragment.newIntent(getActivity(), livePlaceId, groupNumber);
            startActivityForResult(intent, 3);
        } else if (id == R.id.person_item)
        {
            // Group type "5" opens the class and group picker with code 2; any other type opens
            // the member picker with code 1.
            if ("5".equals(groupType))
            {
                // Earlier group picks become deduplicated int ids to preselect. When nothing was
                // picked before, the list stays null and createGroupPickerIntent gets true as its
                // last argument.
                ArrayList<Integer> selectedIds = null;
                if (selectedGroups != null)
                {
                    selectedIds = new ArrayList<>();
                    for (GroupInfo info : selectedGroups)
                    {
                        Integer objId = info.getId().intValue();
                        if (selectedIds.contains(objId))
                            continue;
                        selectedIds.add(objId);
                    }
                }
                Intent intent = NormalActivity.createGroupPickerIntent(getActivity(), groupNumber, selectedIds == null);
                intent.putExtra("is_selected", selectedIds);
                startActivityForResult(intent, 2);
            } else
            {
                // Earlier member picks become deduplicated user ids that preselect the member
                // picker, which opens with select type 6 and select-all available.
                ArrayList<String> selectedIds = null;
                if (selectedRelations != null && !selectedRelations.isEmpty())
                {
                    selectedIds = new ArrayList<>();
                    for (GroupRelationInfo info : selectedRelations)
                    {
                        String userId = info.getUserId();
                        if (selectedIds.contains(userId))
                            continue;
                        selectedIds.add(userId);
                    }
                }

                Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, selectedIds, null);
                GroupMembers.putSelectType(intent, 6);
                GroupMembers.putSelectAll(intent, true);
                GroupMembers.putShowSelectAll(intent, true);
                startActivityForResult(intent, 1);
            }
        } else if (id == R.id.live_setting)
        {
            // The settings screen receives the current settings and cover path; its changes come
            // back through settingsReceiver.
            PublishLiveSettingsFragment.start(this, settings, uploadPath, 4);
        } else
        {
            super.onClick(v);
        }
    }

    @Override
    protected int getTitleRes()
    {
        return R.string.publish_live_title;
    }

    @Override
    protected int getHintRes()
    {
        return R.string.home_work_manage_input_tip;
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.publish_live_fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The receiver registered here is unregistered in onDestroy, so it stays active for the
        // fragment's whole lifetime and not just while the view exists.
        livePlaceId = ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
        settings = new LiveActionSettings(true);
        IntentFilter intentFilter = new IntentFilter("cn.soldalix.classtree.action.LIVE_SETTINGS_CONFIG_UPDATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver, intentFilter);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The name field takes focus at once. The three value rows and the settings row pass their
        // clicks to onClick.
        liveNameEdit = (EditText) UIAction.bindRequiredItem(view, R.id.live_name_item, R.string.live_name_hint, false);
        liveNameEdit.requestFocus();
        startTimeView = UIAction.bindRequiredValueItem(view, R.id.start_time_item, R.string.meeting_start_time, this, false);

        livePlaceView = UIAction.bindRequiredValueItem(view, R.id.live_place_item, R.string.live_place, this, false);

        personView = UIAction.bindRequiredValueItem(view, R.id.person_item, R.string.video_meeting_person, this, false);
        settingView = UIAction.bindRequiredValueItem(view, R.id.live_setting, R.string.live_settings, this, true);
        settingView.setHint("");
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // The picker starts at the current time and reports to onConfirm and onCancel.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
    }
}
