/*
 * Composes a commendation message: the user picks a commend category, the people to commend and
 * optionally a template text, then taps the next-step title button. Picker screens report back
 * through onActivityResult under request codes 404 (category), 402 (members) and 1 (template).
 * Those results fill the category and selectedMembers fields, which buildMessage reads later.
 * doSend checks that members are chosen, builds the message and hands it to a next-step screen
 * under code 403; an OK result from that screen finishes this fragment. The chosen category is
 * cached per user, group and message type, so the next open starts with it.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@FragmentName("PublishCommendFragment")
public class PublishCommendFragment extends TemplateFragment {

    /**
     * Value text views of the category and person rows, bound in onViewCreated; every method that
     * writes to them relies on the view having been created first.
     */
    private TextView categoryView;
    private TextView memberCountView;

    /**
     * Current commend category; it is null until loaded from the cache, restored from a draft or
     * picked, and each use checks for null first.
     */
    private CategoryResp.Category category;
    /**
     * Members returned by the picker as parsed GroupRelationInfo entries; single users and whole
     * classes or groups may be mixed, told apart only by their user type.
     */
    private List<GroupRelationInfo> selectedMembers;

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.please_input_commend_content;
    }

    @Override
    protected int getHintRes() {
        return R.string.commend_content;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_commend;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_commend_title;
    }

    /**
     * A non-empty member selection counts as content even when the base check finds none.
     */
    @Override
    protected boolean hasContent() {
        return (selectedMembers != null && !selectedMembers.isEmpty()) || super.hasContent();
    }

    @Override
    protected void doSend() {
        if (isSubmitted()) {
            return;
        }

        if (selectedMembers == null || selectedMembers.isEmpty()) {
            showShortToast(R.string.please_select_commend_person);
            return;
        }

        Message message = buildMessage(true);
        if (message == null) {
            return;
        }
        // The category replaces the group name only when it is set and its name is neither the
        // school-level nor the class-level label; otherwise, or when its value is null, the group
        // name is passed on. buildMessage repeats this rule, so both must change together.
        boolean isUseCategory = category != null && !getString(R.string.scholl_level).equals(category.getName())
                && !getString(R.string.class_level).equals(category.getName());
        // Request code 403 pairs with onActivityResult, which finishes this fragment when the
        // next-step screen returns OK.
        startActivityForResult(NormalActivity.createNextStepIntent(getActivity(), message,
                isUseCategory && category.getValue() != null ? category.getValue() : getGroupName(), groupNumber, getGroupType()), 403);
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected boolean shouldShowVisualRange() {
        return false;
    }

    /**
     * Only the id and name are taken from the draft; nothing here sets the category value.
     */
    @Override
    protected void restoreMessage(@NonNull Message message) {
        Long categoryId = message.getCategoryId();
        String categoryName = message.getCategoryName();
        if (categoryId != null) {
            category = new CategoryResp.Category();
            category.setName(categoryName);
            category.setId(categoryId);
            categoryView.setText(StringUtils.nullToEmpty(category.getName()));
        }
    }

    @Override
    protected Message buildMessage(boolean toList) {
        final Message message = super.buildMessage(toList);
        if (message == null) {
            return null;
        }

        hideKeyboard();

        // userIds becomes the message's notify list, notifyShowInfos the visible to-users list,
        // and notifyHiddenInfos holds only the entries that carry a user type, used to prune the
        // visible list below.
        ArrayList<String> userIds = new ArrayList<String>();
        ArrayList<PraiseInfo> notifyShowInfos = null;
        LinkedList<PraiseInfo> notifyHiddenInfos = new LinkedList<PraiseInfo>();
        if (selectedMembers != null) {
            for (GroupRelationInfo info : selectedMembers) {
                if (info == null) {
                    continue;
                }
                String userId = info.getUserId();
                String name = info.getName();
                // Members lacking an id or a name are skipped entirely and appear in neither list.
                if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(name)) {
                    continue;
                }

                userIds.add(userId);
                PraiseInfo p = new PraiseInfo();
                p.setType("to");
                p.setUserId(info.getUserIdLong());
                p.setName(name);
                p.setId(info.getId());
                p.setGroupId(info.getGroupId());
                p.setStatus("1");
                // User type "2" is sent as "class", "1" as "group" and "18" unchanged; any other
                // non-empty type still goes into the hidden list, but no user type is set on it
                // here. An empty type gives a null user type, which marks a single member in the
                // pruning step.
                String userType = info.getUserType();
                if (!StringUtils.isEmpty(userType)) {
                    if ("2".equals(userType)) {
                        userType = "class";
                        p.setUserType(userType);
                    }else if("18".equals(userType)){
                        p.setUserType(userType);
                    }else if("1".equals(userType)){
                        userType = "group";
                        p.setUserType(userType);
                    }
                    notifyHiddenInfos.add(p);
                } else {
                    p.setUserType(null);
                }
                if (notifyShowInfos == null) {
                    notifyShowInfos = new ArrayList<PraiseInfo>();
                }

                notifyShowInfos.add(p);
            }
        }

        // Each hidden entry is also in notifyShowInfos, so that list is non-null here. A visible
        // entry with a null user type is removed when it shares a group id with a typed entry.
        // Example: a class entry with group id 7 plus users A (group 7) and B (group 9) leaves the
        // class entry and B; A is dropped from the to-users but stays in userIds.
        if (!notifyHiddenInfos.isEmpty()) {
            // Drop single members whose whole class or group is already selected
            LinkedList<PraiseInfo> temp = new LinkedList<PraiseInfo>();
            for (PraiseInfo nhi : notifyHiddenInfos) {
                for (PraiseInfo nsi : notifyShowInfos) {
                    if (nhi.getGroupId().equals(nsi.getGroupId())) {
                        if (nsi.getUserType() == null) {
                            temp.add(nsi);
                        }
                    }
                }
            }

            notifyShowInfos.removeAll(temp);

            temp.clear();
            notifyHiddenInfos.clear();
        }

        // Same category rule as in doSend; the category id and name are stored only when the
        // category is used.
        boolean isUseCategory = category != null && !getString(R.string.scholl_level).equals(category.getName())
                && !getString(R.string.class_level).equals(category.getName());
        if (isUseCategory) {
            message.setCategoryId(category.getId());
            message.setCategoryName(category.getName());
        }

        message.setRefId(MessageManager.randomId());
        message.setNotify(userIds);
        Utility.fillSenderInfo(message);
        fillMessageInfo(message);
        message.setType(getMessageType());
        message.setGroupId(getGroupNumber());
        // The JSON payload repeats the display group name chosen above and carries the title
        // looked up for this message type and user.
        ActivityData activityData = new ActivityData();
        activityData.setGroupName(isUseCategory && category.getValue() != null ? category.getValue() : getGroupName());
        activityData.setGroupId(getGroupNumber());
        activityData.setGroupNumber(getGroupId());
        activityData.setGroupType(getGroupType());
        activityData.setTitle(ContentQueries.AppEntry.queryName(getActivity(), getMessageType(), getCurrentUserId()));
        message.setMsgJson(activityData.toJson());

        // To-users are appended to any list the base message already holds rather than replacing
        // it; nothing is added when no valid member was selected.
        if (notifyShowInfos != null && !notifyShowInfos.isEmpty()) {
            List<PraiseInfo> dest = message.getToUsers();
            if (dest == null) {
                dest = new ArrayList<PraiseInfo>();
                message.setToUsers(dest);
            }
            dest.addAll(notifyShowInfos);
        }
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every existing footer child is hidden and one ImageButton with id custom_id is added;
        // onClick turns its tap into the template list request with code 1.
        ViewGroup footer = (ViewGroup) getView().findViewById(R.id.footer);
        for (int i = 0; i < footer.getChildCount(); i++) {
            View v = footer.getChildAt(i);
            v.setVisibility(View.GONE);
        }

        ImageButton button = new ImageButton(getActivity());
        button.setOnClickListener(this);
        button.setId(R.id.custom_id);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = getResources().getDimensionPixelSize(R.dimen.card_message_margin_top);
        params.setMargins(padding, 0, padding, padding);
        button.setLayoutParams(params);
        button.setBackgroundResource(R.drawable.bg_select_text_temple);
        footer.addView(button);

        // Restores the category last picked for this user, group and message type, which the code
        // 404 branch of onActivityResult saves.
        CategoryResp.Category category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType());
        if (category == null) {
            return;
        }
        this.category = category;
        categoryView.setText(StringUtils.nullToEmpty(this.category.getName()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive after the fragment is detached, and then getString and view access
        // would fail.
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Template result: the returned JSON is parsed as a category, and its name
                // replaces the editor text.
                case 1: {
                    if (data == null) {
                        return;
                    }
                    String text = data.getStringExtra("text");
                    CategoryResp.Category category = GsonUtil.getGson().fromJson(StringUtils.nullToEmpty(text),
                            CategoryResp.Category.class);
                    textEditor.setText(StringUtils.nullToEmpty(category.getName()));
                }
                break;
                // The count shown leaves out entries of user type "2". For example, 5 entries with
                // 2 of that type show 3. When the result is empty or cannot be parsed, the count
                // text is cleared, but the earlier selection in selectedMembers is kept.
                case 402: { // 成员选择页面
                    if (data == null) {
                        return;
                    }
                    String text = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(text)) {
                        List<GroupRelationInfo> result = Utility.parseArrayList(text, GroupRelationInfo.class);
                        if (result != null && !result.isEmpty()) {
                            this.selectedMembers = result;
                            int classCount = 0;
                            for (GroupRelationInfo info : selectedMembers){
                                if ("2".equals(info.getUserType())){
                                    classCount++;
                                }
                            }
                            memberCountView.setText(getString(R.string.publish_notice_members_fmt, result.size()-classCount));
                            break;
                        }
                    }
                    memberCountView.setText("");
                }
                break;
                case 403:
                    finishCurrent();
                    break;
                // The picked category is shown and also cached, so onActivityCreated offers it
                // next time.
                case 404: { // 选择表彰类型
                    if (data == null) {
                        return;
                    }
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    CategoryResp.Category categoryR = CategoryResp.Category.fromJson(text);
                    if (categoryR == null) {
                        return;
                    }

                    category = categoryR;
                    categoryView.setText(StringUtils.nullToEmpty(category.getName()));

                    UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType(),
                            categoryR);
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            // Results that are not OK, and unknown request codes, are left to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        // reqCode stays -1 only on paths that return early, so the final startActivityForResult
        // always gets a real request code.
        int reqCode = -1;
        if (id == R.id.item_commend_type) {
            String categoryId = null;
            String categoryName = null;
            if (category != null) {
                categoryId = String.valueOf(category.getId());
                categoryName = category.getName();
            }
            intent = NormalActivity.createCategorySelectIntent(getActivity(), categoryId, categoryName, groupNumber,
                    false, R.string.commend_type, "108");
            reqCode = 404;
        } else if (id == R.id.item_commend_person) {
            // Group type "2" opens the avatar member picker, preselected with the distinct user
            // ids already chosen. Type "5" opens the member selector with the current selection as
            // JSON. For any other group type the person row does nothing.
            if ("2".equals(getGroupType())) {
                ArrayList<String> selectedUserIds = null;
                if (selectedMembers != null && !selectedMembers.isEmpty()) {
                    selectedUserIds = new ArrayList<String>();
                    for (GroupRelationInfo info : selectedMembers) {
                        String userId = info.getUserId();
                        if (!selectedUserIds.contains(userId)) {
                            selectedUserIds.add(userId);
                        }
                    }
                }
                intent = GroupMembers.newPickerIntentWithAvatar(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), true, selectedUserIds, null, getGroupType(), null);
                intent.putExtra("select_type", 18);
                GroupMembers.putDefaultShow(intent, 0);
                GroupMembers.putShowSelectAll(intent, true);
            } else if ("5".equals(getGroupType())) {
                String selectedMembersJsonStr = null;
                if (selectedMembers != null && !selectedMembers.isEmpty()) {
                    selectedMembersJsonStr = selectedMembers == null ? null : GsonUtil.getGson().toJson(selectedMembers);
                }
                intent = NormalActivity.createMemberSelectIntent(getActivity(), getGroupId(), getGroupNumber(),
                        selectedMembersJsonStr, false, null);
            } else {
                return;
            }
            reqCode = 402;
        } else if (id == R.id.title_right_btn) {
            // Ignore repeated taps within one second
            synchronized (this) {
                // Example: taps at 0 ms and 800 ms send once, and a third tap at 1200 ms sends
                // again, because each accepted tap resets lastSendTime; the lock makes the check
                // and update atomic for callers locking the same fragment.
                long now = System.currentTimeMillis();
                if (now - lastSendTime > 1 * 1000) {
                    lastSendTime = now;
                    doSend();
                }
            }
            return;
        } else if (id == R.id.custom_id) {
            intent = NormalActivity.createTemplateListIntent(getActivity(), groupNumber,
                    "142", null, null);
            reqCode = 1;
        } else {
            super.onClick(v);
            return;
        }
        startActivityForResult(intent, reqCode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The image right button is hidden, and a text button labelled next step takes its place,
        // with this fragment as its click handler.
        View rightButton = view.findViewById(R.id.title_right_img_btn);
        rightButton.setVisibility(View.GONE);
        UIAction.setRightTitleButton(view, R.string.next_step, this);

        // Both rows keep their value TextViews for later updates and send clicks to onClick.
        View item = view.findViewById(R.id.item_commend_type);
        UIAction.setKeyTextRes(item, R.string.commend_type);
        categoryView = (TextView) item.findViewById(R.id.value);
        UIAction.setValueHintRes(item, R.string.please_select_commend_type);
        item.setOnClickListener(this);

        item = view.findViewById(R.id.item_commend_person);
        UIAction.setKeyTextRes(item, R.string.commend_person);
        memberCountView = (TextView) item.findViewById(R.id.value);
        UIAction.setValueHintRes(item, R.string.please_select_commend_person);
        item.setOnClickListener(this);
    }
}
