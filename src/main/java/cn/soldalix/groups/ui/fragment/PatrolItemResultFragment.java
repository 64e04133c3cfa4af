/*
 * Edits the result of one patrol item: normal or abnormal, a text note, media, and the related
 * classes and members. Its input is the item JSON, an optional earlier message and the earlier
 * class and member selections, all taken from the arguments. Class and member pickers are opened
 * for result, and their JSON replaces the stored lists and counts. buildMessage turns the state
 * into a Message whose recipients are the classes and members. Earlier recipients are appended and
 * marked "d". The message, status, selection JSON and item ids go back to the caller in the result
 * intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.DetailListResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 巡查项结果
 */
@FragmentName("PatrolItemResultFragment")
public class PatrolItemResultFragment extends BaseContentFragment {

    /**
     * Parsed from "json_string"; a null value ends the screen in onCreate, and the later callbacks
     * return early on it.
     */
    private DetailListResp.DetailItem resultInfo;
    private CheckableLinearLayout normalLayout;
    private CheckableLinearLayout unnormalLayout;
    private ButtonDrawableCenterCheckbox normalCheckbox;
    private ButtonDrawableCenterCheckbox unnormalCheckbox;

    private View classItem;
    private View userItem;
    private TextView classCountView;
    private TextView memberCountView;
    /**
     * Looked up from the class tree content by group number and current user, then passed to the
     * class picker.
     */
    private String classFormId;
    /**
     * Classes restored from the earlier message, each holding only the copied group id; used as
     * the picker input while classList is empty.
     */
    private List<GroupInfo> classGroups;
    private List<PraiseInfo> memberItems;

    private Message sourceMessage;

    /**
     * Raw picker JSON kept so the pickers can reopen with the current selection and the caller
     * gets it back in finishWithResult.
     */
    private String classJson;
    private String memberJson;

    private final String logTag = PatrolItemResultFragment.class.getSimpleName();

    /**
     * The flattened list of every member across all keys of memberRelationMap; buildMessage turns
     * each entry into a recipient and a notify id.
     */
    private List<GroupRelationInfo> memberRelations = new ArrayList<GroupRelationInfo>();
    private HashMap<Integer, ArrayList<GroupRelationInfo>> memberRelationMap
            = new HashMap<Integer, ArrayList<GroupRelationInfo>>();

    /**
     * Classes chosen in the class picker; null or empty means no class has been picked in this
     * session.
     */
    private List<GroupInfo> classList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String jsonString = bundle.getString("json_string");
            if (!StringUtils.isEmpty(jsonString)) {
                resultInfo = DetailListResp.DetailItem.parse(jsonString);
            }
            String msgJson = bundle.getString("msgJson_text");
            if (!StringUtils.isEmpty(msgJson)) {
                sourceMessage = Message.fromJsonString(msgJson);
            }
            classJson = bundle.getString("class_json");
            memberJson = bundle.getString("member_json");
        }
        // Runs even when no arguments were given; a null classFormId is still passed on to the
        // class picker.
        classFormId = ContentQueries.GroupInfo2.getPIdByNumberInUser(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        // finishCurrent does not stop the later lifecycle calls, so onViewCreated and
        // onActivityCreated check resultInfo again.
        if (resultInfo == null) {
            showShortToast(R.string.action_failed);
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (resultInfo == null) {
            return;
        }
        UIAction.setSubTitleText(this, resultInfo.getItemName());

        normalLayout = (CheckableLinearLayout) view.findViewById(R.id.check_normal);
        unnormalLayout = (CheckableLinearLayout) view.findViewById(R.id.check_unnormal);
        normalLayout.setOnClickListener(this);
        unnormalLayout.setOnClickListener(this);
        TextView textView = (TextView) normalLayout.findViewById(R.id.key);
        textView.setText(getString(R.string.status_normal));
        textView = (TextView) unnormalLayout.findViewById(R.id.key);
        textView.setText(getString(R.string.status_unnormal));
        normalCheckbox = (ButtonDrawableCenterCheckbox) normalLayout.findViewById(R.id.checkbox);
        unnormalCheckbox = (ButtonDrawableCenterCheckbox) unnormalLayout.findViewById(R.id.checkbox);

        classItem = view.findViewById(R.id.item_class);
        userItem = view.findViewById(R.id.item_user);
        classItem.setOnClickListener(this);
        userItem.setOnClickListener(this);
        // bindRequiredItem returns the TextView that updateClassList, updateMemberList and
        // submitMessage later fill with a count.
        classCountView = UIAction.bindRequiredItem(view, R.id.item_class, R.string.patrol_relative_class, true);
        memberCountView = UIAction.bindRequiredItem(view, R.id.item_user, R.string.action_message_relative, true);

        // Earlier selections fill the count labels first; submitMessage may overwrite them
        // afterwards from the earlier message's recipients.
        if (StringUtils.isNotEmpty(classJson)) {
            updateClassList(classJson);
        }
        if (StringUtils.isNotEmpty(memberJson)) {
            updateMemberList(memberJson);
        }
        // These lists must exist before onActivityCreated, because submitMessage adds restored
        // recipients to them.
        classGroups = new ArrayList<GroupInfo>();
        memberItems = new ArrayList<PraiseInfo>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (resultInfo == null) {
            return;
        }
        // "2" means abnormal; any other value, null included, shows the item as normal.
        if ("2".equals(resultInfo.getResult())) {
            normalCheckbox.setChecked(false);
            unnormalCheckbox.setChecked(true);
        } else {
            normalCheckbox.setChecked(true);
            unnormalCheckbox.setChecked(false);
        }
        // Fills the editor, recipient counts and media from the earlier message; a null message
        // changes nothing.
        submitMessage(sourceMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 如果没有被加入到activity， 则不处理 onActivityResult
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // The two request codes match the ones used in onClick to start the class and
                // member pickers.
                case 45083:
                    classJson = data.getStringExtra("json_string");
                    updateClassList(classJson);
                    break;
                case 45084:
                    memberJson = data.getStringExtra("json_string");
                    updateMemberList(memberJson);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces classList with the picked classes and shows their count, or clears the label when
     * the list is empty.
     */
    private void updateClassList(String jsonString) {
        classList = Utility.parseArrayList(jsonString, GroupInfo.class);
        classCountView.setText(Utility.isNotEmpty(classList) ? String.format(
                getString(R.string.patrol_class_count), classList.size()) : "");
    }

    /**
     * The member picker returns a map from an integer key to a list of relations; every list is
     * flattened into memberRelations, so a member listed under two keys is counted and sent twice.
     */
    @SuppressWarnings("unchecked")
    private void updateMemberList(String jsonString) {
        try {
            memberRelationMap = (HashMap<Integer, ArrayList<GroupRelationInfo>>)
                    GsonUtil.getGson().fromJson(jsonString, new TypeToken<Map<Integer, ArrayList<GroupRelationInfo>>>() {
                    }.getType());
        } catch (Exception e) {
            // On a parse error the previous map is kept, so the list and count are rebuilt from
            // the last good selection.
            FileLogger.errorWithThrowable(logTag, " fromJson error", e);
        }
        // A null or empty map leaves memberRelations as it was instead of clearing it, and the
        // label shows the count of that earlier list.
        if (memberRelationMap != null && !memberRelationMap.isEmpty()) {
            memberRelations.clear();
            for (ArrayList<GroupRelationInfo> relations : memberRelationMap.values()) {
                if (relations != null && !relations.isEmpty()) {
                    memberRelations.addAll(relations);
                }
            }
        }
        memberCountView.setText(Utility.isNotEmpty(memberRelations) ? String.format(
                getString(R.string.patrol_member_count), memberRelations.size()) : "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // clicking an already checked status switches to the other one
            case R.id.check_normal:
                if (!normalCheckbox.isChecked()) {
                    setStatus(v, 1);
                } else {
                    setStatus(v, 2);
                }
                break;
            case R.id.check_unnormal:
                if (unnormalCheckbox.isChecked()) {
                    setStatus(v, 1);
                } else {
                    setStatus(v, 2);
                }
                break;
            // A null message means the media are still uploading, so the screen is not finished
            // here.
            case R.id.title_right_img_btn: {
                Message message = buildMessage(false);
                if (message == null) {
                    return;
                }
                finishWithResult(message);
                break;
            }
            case R.id.item_class: {
                Intent intent;
                // With no classes picked yet, the picker opens with the classes restored from the
                // earlier message, serialized into classJson.
                if (Utility.isEmpty(classList)) {
                    classJson = GsonUtil.getGson().toJson(classGroups);
                    intent = NormalActivity.buildPatrolClassPickerIntent(getActivity(), classFormId, classJson);
                } else {
                    classJson = GsonUtil.getGson().toJson(classList);
                    intent = NormalActivity.buildPatrolClassPickerIntent(getActivity(), classFormId, classJson);
                }
                startActivityForResult(intent, 45083);
                break;
            }
            case R.id.item_user: {
                // memberJson is passed unchanged, so the picker reopens with the last member
                // selection.
                Intent intent = NormalActivity.buildPatrolMemberPickerIntent(getActivity(), groupNumber, memberJson);
                startActivityForResult(intent, 45084);
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Checks one box, clears the other, and stores the status as the string "1" or "2" in
     * resultInfo, which finishWithResult sends back.
     */
    private void setStatus(View v, int status) {
        switch (status) {
            case 1:
                normalCheckbox.setChecked(true);
                unnormalCheckbox.setChecked(false);
                break;
            case 2:
                normalCheckbox.setChecked(false);
                unnormalCheckbox.setChecked(true);
                break;
        }
        String s = String.valueOf(status);
        resultInfo.setResult(s);
    }

    /**
     * Called with a finished message; it ends the screen the same way a direct submit does.
     */
    @Override
    public void onMessageReady(Message msg, int category) {
        finishWithResult(msg);
    }

    /**
     * extra_position carries resultInfo's id so the caller can find the row; classJson and
     * memberJson may still be null when no picker was used.
     */
    private void finishWithResult(Message msg) {
        Intent data = new Intent();
        data.putExtra("text", msg.toJsonString());
        data.putExtra("status", resultInfo.getResult());
        data.putExtra("class_json", classJson);
        data.putExtra("member_json", memberJson);
        data.putExtra("extra_position", resultInfo.getId());
        data.putExtra("extra_item_id", resultInfo.getItemId());
        setResultAndFinish(data);
    }

    @Override
    protected int getTitleRes() {
        return R.string.patrol;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected int getHintRes() {
        return R.string.patrol_content_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.patrol_item_result;
    }

    @Override
    protected void setupRecommendCheckbox(View view) {
        //do nothing
    }

    /**
     * The base message supplies text and media; a null base gets an empty Message, so recipients
     * and type can still be set.
     */
    @Override
    protected Message buildMessage(boolean isNoQuickReply) {
        Message message = super.buildMessage(isNoQuickReply);
        if (message == null) {
            message = new Message();
        }
        if (resultInfo == null) {
            return message;
        }
        // Each build gets a fresh random ref id, so two submits of the same item yield different
        // ids.
        message.setRefId(MessageManager.randomId());
        fillMessageInfo(message);
        Utility.fillSenderInfo(message);
        message.setType("121602");
        message.setGroupId(groupNumber);
        message.setCategoryId(Long.valueOf(resultInfo.getItemId()));
        List<String> notify = new ArrayList<String>();
        List<PraiseInfo> toUsers = new ArrayList<PraiseInfo>();
        // Classes become recipients of user type "class"; they are not added to notify.
        if (classList != null && !classList.isEmpty()) {
            for (GroupInfo group : classList) {
                PraiseInfo info = new PraiseInfo();
                info.setUserId(group.getId());
                info.setName(group.getName());
                info.setUserType("class");
                toUsers.add(info);
            }
        }
        // A member's own user type is kept only when it is non-empty. Each member is also added to
        // notify by user id.
        if (memberRelations != null && !memberRelations.isEmpty()) {
            for (GroupRelationInfo user : memberRelations) {
                PraiseInfo info = new PraiseInfo();
                info.setUserId(user.getUserIdLong());
                info.setName(user.getName());
                info.setAvatar(user.getAvatar());
                if (!StringUtils.isEmpty(user.getUserType())) {
                    info.setUserType(user.getUserType());
                }
                toUsers.add(info);
                notify.add(user.getUserId());
            }
        }
        // Earlier recipients are appended with status "d" only when there are new recipients. For
        // example, two earlier recipients plus one class and three members give six entries, two
        // of them marked "d", and three notify ids.
        if (Utility.isNotEmpty(toUsers)) {
            List<PraiseInfo> oldToUsers = sourceMessage != null ? sourceMessage.getToUsers() : null;
            if (Utility.isNotEmpty(oldToUsers)) {
                Iterator<PraiseInfo> it = oldToUsers.iterator();
                while (it.hasNext()) {
                    PraiseInfo item = it.next();
                    item.setStatus("d");
                    toUsers.add(item);
                }
            }
            message.setToUsers(toUsers);
        }
        if (Utility.isNotEmpty(notify)) {
            message.setNotify(notify);
        }
        // With media attached, the message is parked in pendingMessage and uploaded first, and
        // null tells the caller not to finish yet.
        if (Utility.isNotEmpty(message.getMedias())) {
            showLoadingWithId(R.string.submitting_data, false);
            pendingMessage = message;
            uploadMedia();
            return null;
        }
        return message;
    }

    /**
     * Restores an earlier message into the editor and the selection state; entries marked "d" are
     * skipped because they were replaced earlier.
     */
    protected void submitMessage(Message message) {
        if (message == null) {
            return;
        }
        textEditor.setText(message.getContent());
        List<PraiseInfo> infos = message.getToUsers();
        if (infos != null) {
            int classCount = 0;
            int studentCount = 0;
            for (PraiseInfo info : infos) {
                if ("d".equals(info.getStatus())) {
                    continue;
                }
                if ("class".equals(info.getUserType())) {
                    GroupInfo groupInfo = new GroupInfo();
                    groupInfo.setGroupIdCopy(info.getUserId().toString());
                    classGroups.add(groupInfo);
                    classCount++;
                } else {
                    memberItems.add(info);
                    studentCount++;
                }
            }
            // A count overwrites the label only when greater than zero, so a label filled in
            // onViewCreated stays when the message has no live recipients of that kind.
            if (classCount > 0) {
                classCountView.setText(String.format(getString(R.string.patrol_class_count), classCount));
            }
            if (studentCount > 0) {
                memberCountView.setText(String.format(getString(R.string.patrol_member_count), studentCount));
            }
        }
        if (sourceMessage != null) {
            List<Media> medias = message.getMedias();
            if (medias != null) {
                restoreMedia(medias, true);
            }
        }
    }


    /**
     * The keyboard opens only for a new result, not when an earlier message is being edited.
     */
    protected void showKeyboard() {
        if (sourceMessage == null) {
            showKeyboardNow();
        }
    }
}
