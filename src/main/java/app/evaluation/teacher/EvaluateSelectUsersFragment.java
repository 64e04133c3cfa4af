/*
 * Lets a teacher pick several group members to encourage and then opens the encouragement screen
 * for them. newIntent sets up the multiple-select picker with manager and teacher roles and voice
 * input on. Both the right-hand image button and a submitted search keyword call startEncourage
 * with the current selection, which splits it into teachers and students and hands both lists on.
 * A broadcast receiver registered in onActivityCreated closes this screen when the close action
 * arrives, until onDestroyView unregisters it.
 */
package app.evaluation.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.userselect.fragment.MultipleSelectUserFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 选择鼓励对象页面
 */
@FragmentName("EvaluateSelectUsersFragment")
public class EvaluateSelectUsersFragment extends MultipleSelectUserFragment {

    /**
     * Live from onActivityCreated to onDestroyView; null outside that span.
     */
    private MGReceiver mReceiver;

    /**
     * groupId, userType, groupName and userId are passed to setIds in that order, with the
     * encourage string as the query title.
     */
    public static Intent newIntent(Context context, String groupId, String userId, String userType, String groupName) {
        UserSelectOption.Builder builder = UserSelectOption.Builder.create();
        builder.setIds(groupId, userType, groupName, userId,
                        context.getResources().getString(R.string.encourage_title), groupName)
                .setMultipleSelect(true).addManagerRole().addTeacherRole();
        Intent intent = UserSelectOption.createIntent(context, builder.build(),
                EvaluateSelectUsersFragment.class);
        // Asks the picker to offer voice input.
        intent.putExtra("user_voice_input", true);
        return intent;
    }

    /**
     * An empty or null selection only shows a toast. Otherwise the selection is copied into a new
     * set so members can be removed while iterating: members of type "18" move to the teacher list
     * and the rest stay as students. Example: {A of type 18, B, C} gives teachers [A] and students
     * [B, C] in no fixed order.
     */
    protected void startEncourage(Set<GroupRelationInfo> groupResponse, boolean voiceInput, String voiceInputContent) {
        ArrayList<GroupRelationInfo> teachers = new ArrayList<GroupRelationInfo>();
        if (Utility.isNotEmpty(groupResponse)) {
            Set<GroupRelationInfo> students = new HashSet<GroupRelationInfo>(groupResponse);
            Iterator<GroupRelationInfo> iterator = students.iterator();
            while (iterator.hasNext()) {
                GroupRelationInfo r = iterator.next();
                if ("18".equals(r.getType())) {
                    teachers.add(r);
                    iterator.remove();
                }
                // These fields are cleared on every selected member, teachers included; the copied
                // set holds the same objects, so the caller's selection is changed too.
                r.setMetaDatas(null);
                r.setUserRelations(null);
                r.setCommonJson(null);
                r.setDescription(null);
                r.setIsAudit(null);
                r.setExtension(null);
                r.setPinyin(null);
                r.setCreateTime(null);
                r.setModifyTime(null);
            }

            ArrayList<GroupRelationInfo> studentList = new ArrayList<GroupRelationInfo>(students.size());
            studentList.addAll(students);
            // Passes the picker's user type, user id and group id with "1005" and both lists; the
            // voice or search text is added as "text" only when non-empty.
            Intent intent = NormalActivity.createEncourageIntent(getActivity(), getOption().userType, getOption().userId,
                            getOption().groupId, "1005", studentList, teachers);
            if (StringUtils.isNotEmpty(voiceInputContent)) {
                intent.putExtra("text", voiceInputContent);
            }
            startActivity(intent);
        } else {
            showShortToast(R.string.please_select_encourage_person_tip);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any broadcast with the close action finishes this screen, whatever its id.
        mReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int id) {
                finishCurrent();
            }
        }, "cn.soldalix.classtree.action.CLOSE_FRAGMENT");
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        // The image button starts encouragement without text.
        startEncourage(getSelectedSet(), isVoiceListEnabled(), null);
    }

    @Override
    public void onSearchKeyword(String keyword) {
        super.onSearchKeyword(keyword);
        // A submitted keyword is sent on as the encouragement text along with the current
        // selection.
        startEncourage(getSelectedSet(), isVoiceListEnabled(), keyword);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field after unregistering keeps a second call from unregistering twice.
        if (mReceiver != null) {
            mReceiver.unregister();
            mReceiver = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
