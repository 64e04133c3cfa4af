/*
 * Supplies the hooks that the parent grade-publishing screen calls for a group: it requests the
 * child groups of groupNumber, fills members from the cached group reply, sends the edited
 * homework wrapped in a one-item list, and stores answer items as ratings.
 */
package app.homework;

import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishChildGradeFragment")
public class PublishChildGradeFragment extends PublishHomeWorkGradeFragment {

    @Override
    public void requestHomeworkDetail() {
        // Asks for the child groups under the "chat" type with a zero timestamp; the reply goes to
        // a listener wrapping this fragment.
        new GroupManager(getActivity().getApplicationContext()).getChildGroups(getCurrentUserId(), groupNumber, "chat",
                true, 0L, new WeakRefResponseListener(this));
    }

    @Override
    public void loadGroupDetail() {
        String userId = getCurrentUserId();
        String fileKey = GroupManager.buildGroupFileKey(userId, "chat", groupNumber, null);
        // Reads the reply cached under the same user, "chat" type and group key; members are added
        // only when it exists and its code is 1.
        GroupResp resp = Utility.readCacheFile(getActivity(), userId, fileKey, GroupResp.class);
        if (resp != null && resp.getCode() == 1) {
            Long ts = resp.getTs();
            if (ts != null) {
                ts.longValue();
            }
            addGroupMembers(resp.getRelations());
        }
    }

    @Override
    protected void submitHomework(Homework homework) {
        // The server call takes a container Homework whose list holds the single edited item, not
        // the item itself.
        Homework data = new Homework();
        ArrayList<Homework> homeworks = new ArrayList<>();
        homeworks.add(homework);
        data.setHomeworks(homeworks);
        // The flag sent is the inverse of fromVc.
        MessageManager.getInstance(getActivity().getApplicationContext())
                .publishHomeworkGrade3(getCurrentUserId(), groupNumber, !fromVc, data, new WeakRefResponseListener(this));
    }

    @Override
    protected void setItems(Homework homework, List<Homework.Answer> itemList) {
        // Answer items go into the ratings field here.
        homework.setRatings(itemList);
    }
}
