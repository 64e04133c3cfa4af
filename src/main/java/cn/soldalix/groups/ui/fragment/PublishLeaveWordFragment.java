/*
 * Publishes a leave-word message of type "1159" through BaseContentFragment. It adds a chosen
 * recipient and, for some users, a chosen sender. The recipient starts as a placeholder with no
 * id, named after the group, and picker result 306 replaces it. The sender row appears only when
 * the current user's latest member record has user type "3", and picker result 307 replaces it.
 * buildMessage adds the group ids, a "to" PraiseInfo and a mention title only for a recipient with
 * an id. fillMessageInfo and onPrepareMessage then copy the sender's avatar, name and numeric id
 * onto the message. Views are bound in onViewCreated and used later by onActivityCreated and the
 * result handlers.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能: 发布留言
 */
@FragmentName("PublishLeaveWordFragment")
public class PublishLeaveWordFragment extends BaseContentFragment {

    /**
     * Value text of the recipient row, updated whenever targetPerson changes.
     */
    private TextView nameView;
    /**
     * Sender row. It stays hidden unless onActivityCreated finds user type "3".
     */
    private View fromPersonView;

    /**
     * Recipient. Before a pick it holds the group-name placeholder with no id, which hasContent
     * and buildMessage both ignore.
     */
    private GroupRelationInfo targetPerson;
    /** 谁留的留言 */
    private GroupRelationInfo fromPerson;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_leave_word;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_leave_word_hint;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_leave_word_title;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_leave_word_toast;
    }

    @Override
    protected String getMessageType() {
        // Message type code handed to the base class.
        return "1159";
    }

    @Override
    protected boolean hasContent() {
        // The default target set in onActivityCreated carries no id, so only a picked target or
        // editor input counts as content.
        return (targetPerson != null && targetPerson.getId() != null) || super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected Message buildMessage(boolean isData) {
        // 如果没有选择留言给谁
        if (targetPerson == null) {
            // The toast fills the generic "please select" format with the recipient tip.
            // targetPerson is only null before onActivityCreated has run.
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast,
                    R.string.select_publish_leave_word_person_tip));
            return null;
        }

        // A null from the base class ends publishing here too.
        Message msg = super.buildMessage(isData);
        if (msg == null) {
            return null;
        }

        // With the placeholder recipient, the message is sent without group ids, to-users or a
        // mention title.
        if (targetPerson != null && targetPerson.getId() != null) {
            ArrayList<String> groupIds = new ArrayList<String>();
            // The group id list carries the recipient's user id, not its id field.
            groupIds.add(targetPerson.getUserId());
            msg.setGroupIds(groupIds);

            List<PraiseInfo> persons = new ArrayList<PraiseInfo>();
            PraiseInfo praise = new PraiseInfo();
            praise.setUserType(targetPerson.getUserType());
            praise.setType("to");
            praise.setAvatar(targetPerson.getAvatar());
            praise.setName(targetPerson.getName());
            String userId = targetPerson.getUserId();
            // An empty user id leaves the PraiseInfo user id unset, and the other fields are still
            // filled.
            if (!StringUtils.isEmpty(userId)) {
                praise.setUserId(Long.parseLong(userId));
            }

            persons.add(praise);
            msg.setToUsers(persons);

            // The title fills the leave-word format with mention markup built from the recipient's
            // name and user id.
            msg.setTitle(getString(R.string.publish_leave_at_fmt, "" + MentionUtils.buildMentionMarkup(targetPerson.getName(), targetPerson.getUserId(), true)));
        }

        return msg;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        // Unlike the evaluation screens, this one runs the base class's local check.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The placeholder takes the group's name and type but no id, so it shows a name without
        // counting as a chosen recipient.
        targetPerson = new GroupRelationInfo();
        String groupName = getGroupName();
        targetPerson.setName(groupName);
        targetPerson.setType(getGroupType());
        nameView.setText(StringUtils.nullToEmpty(targetPerson.getName()));

        // Looks up the current user's own latest record in this group to decide the default
        // sender.
        ContentQueries.GroupMember m = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        if (m == null) {
            fromPersonView.setVisibility(View.GONE);
        } else {
            String userType = m.getUserType();
            // Only user type "3" shows the sender row and creates a default sender. For any other
            // type, or no record, fromPerson stays null and no sender fields are added.
            if ("3".equals(userType)) {
                fromPersonView.setVisibility(View.VISIBLE);
                UIAction.setValueText(fromPersonView, StringUtils.nullToEmpty(m.getName()));

                // The default sender copies the name, user id and type but no avatar, so
                // fillMessageInfo passes a null avatar unless picker 307 supplied one.
                fromPerson = new GroupRelationInfo();
                fromPerson.setName(m.getName());
                fromPerson.setUserId(m.getUserId());
                fromPerson.setType(m.getUserType());

            } else {
                fromPersonView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 填充留言的来源信息。
     */
    @Override
    protected void fillMessageInfo(Message msg) {
        super.fillMessageInfo(msg);

        // Without a sender, the base class's sender fields are left as they are.
        if (fromPerson != null) {
            // 设置来源用户头像、用户名
            msg.setFromUserAvatar(fromPerson.getAvatar());
            msg.setFromUserName(fromPerson.getName());
        }
    }

    /**
     * 处理留言的来源ID。
     */
    @Override
    protected void onPrepareMessage(Message msg) {
        super.onPrepareMessage(msg);

        if (fromPerson != null) {
            String fromUserId = fromPerson.getUserId();
            // An empty user id leaves the message's sender id as the base class set it.
            if (!StringUtils.isEmpty(fromUserId)) {
                msg.setFromUserId(Long.parseLong(fromUserId));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Recipient picker result. Missing data, empty text or a null parse keeps the
                // current recipient.
                case 306:
                    if (data == null) {
                        return;
                    }
                    String v = data.getStringExtra("text");
                    if (StringUtils.isEmpty(v)) {
                        return;
                    }

                    GroupRelationInfo info = GroupRelationInfo.fromJson(v);
                    if (info == null) {
                        return;
                    }

                    targetPerson = info;
                    nameView.setText(StringUtils.nullToEmpty(targetPerson.getName()));
                    break;

                // Sender picker result. It follows the same rules as 306, but updates fromPerson
                // and the sender row.
                case 307:
                    if (data == null) {
                        return;
                    }
                    String v2 = data.getStringExtra("text");
                    if (StringUtils.isEmpty(v2)) {
                        return;
                    }

                    GroupRelationInfo info2 = GroupRelationInfo.fromJson(v2);
                    if (info2 == null) {
                        return;
                    }

                    fromPerson = info2;
                    UIAction.setValueText(fromPersonView, StringUtils.nullToEmpty(fromPerson.getName()));
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            // Non-OK results for every request code go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.person_item: {
                // Result code 306 comes back to the recipient branch of onActivityResult.
                Intent intent = NormalActivity.getSelectPersonIntent(getActivity(), getGroupId(), getGroupType(),getGroupNumber(), getGroupName());
                startActivityForResult(intent, 306);
                break;
            }

            case R.id.from_person_item: {
                // Result code 307 comes back to the sender branch of onActivityResult.
                Intent intent = NormalActivity.getSelectFromPersonIntent(getActivity(), getGroupId(), getGroupType(), getGroupNumber(), getGroupName());
                startActivityForResult(intent, 307);
                break;
            }

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 处理来源对象
        fromPersonView = view.findViewById(R.id.from_person_item);
        // The row starts hidden, and onActivityCreated decides whether to show it.
        UIAction.setKeyTextRes(fromPersonView, R.string.publish_leave_word_from_person_title);
        fromPersonView.setVisibility(View.GONE);
        fromPersonView.setOnClickListener(this);

        // 群组类型为 "5" 时隐藏箭头，不可选择留言对象
        View personView = view.findViewById(R.id.person_item);
        UIAction.setKeyTextRes(personView, R.string.publish_leave_word_person_title);
        // Without a click listener in group type "5", the recipient stays the group placeholder.
        if ("5".equals(getGroupType())) {
            personView.findViewById(R.id.arrow).setVisibility(View.GONE);
        } else {
            personView.setOnClickListener(this);
        }

        // Editor input is limited by Utility.ByteLengthFilter with a limit of 300.
        getEditor().setFilters(new InputFilter[] { new Utility.ByteLengthFilter(getActivity(), 300) });

        // Bound here because onActivityCreated and the 306 handler write the recipient name into
        // it.
        nameView = (TextView) personView.findViewById(R.id.value);
    }
}
