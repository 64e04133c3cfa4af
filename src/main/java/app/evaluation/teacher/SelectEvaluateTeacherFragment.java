/*
 * Lets the user pick several group members for a teacher evaluation and then opens the evaluation
 * publishing screen with them. createIntent packs the group, the message type and the picker mode
 * into the launch intent, and onCreate reads the message type back. The inherited member picker
 * then calls finishWithSelection with the chosen members. That method splits them into entries of
 * type "18", which become the target list, and the rest, which become the student list. It clears
 * bulky fields on every entry and starts the publish screen with both lists.
 */
package app.evaluation.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SelectGroupMembersFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;

@FragmentName("SelectEvaluateTeacherFragment")
public class SelectEvaluateTeacherFragment extends SelectGroupMembersFragment {

    /**
     * Builds the launch intent for the inherited picker: select_type 6, multi_select true and
     * show_group_info true set its mode, while the group keys and message_type are read back by
     * the fragments.
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupType,
                                      boolean isAppManager, String messageType) {
        Intent intent = NormalActivity.newIntent(context, SelectEvaluateTeacherFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("select_type", 6);
        intent.putExtra("show_group_info", true);
        intent.putExtra("isAppManager", isAppManager);
        intent.putExtra("multi_select", true);
        return intent;
    }

    @Override
    protected void finishWithSelection(ArrayList<GroupRelationInfo> result, boolean selectAll) {
        Intent intent = new Intent();
        ArrayList<GroupRelationInfo> targetList = new ArrayList<>();
        // With nothing selected, only a tip toast is shown and no screen is opened.
        if(Utility.isNotEmpty(result)){
            Iterator<GroupRelationInfo> iterator = result.iterator();
            while (iterator.hasNext()){
                GroupRelationInfo info = iterator.next();
                // Type "18" entries are moved out of result through the iterator, which is the
                // only safe way to remove while looping. For example, a selection of A (type
                // "18"), B and C gives targetList [A] and result [B, C].
                if("18".equals(info.getType())){
                    targetList.add(info);
                    iterator.remove();
                }
                // These clears run on every entry, including those just moved to targetList, so
                // both lists carry the slimmed entries.
                info.setMetaDatas(null);
                info.setUserRelations(null);
                info.setCommonJson(null);
                info.setRemark(null);
                info.setIsAudit(null);
                info.setExtension(null);
                info.setPinyin(null);
                info.setCreateTime(null);
                info.setModifyTime(null);
            }
            intent.putExtra("text", GsonUtil.getGson().toJson(result));
            intent.putExtra("select_all", selectAll);
            // studentList is a new list holding the remaining entries, so later changes to result
            // do not alter what is handed to the publish screen.
            ArrayList<GroupRelationInfo> studentList = new ArrayList<>(result.size());
            studentList.addAll(result);
            // Opens the publish-evaluate screen for the same group with the fixed code "126401",
            // the remaining members as students and the type "18" members as targets.
            startActivity(cn.soldalix.groups.ui.NormalActivity.newPublishEvaluateIntent(getActivity(), groupId, groupName, groupNumber, "126401", studentList, targetList));
        }else{
            showShortToast(R.string.please_select_encourage_person_tip);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // messageType is the inherited field; the key matches the one written by createIntent.
        messageType = args.getString("message_type");
    }
}
