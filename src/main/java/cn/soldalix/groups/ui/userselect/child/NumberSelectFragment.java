/*
 * Shows each user labelled by name and student number and, on load, sorts the list in place by
 * student number compared as text, with users lacking a number placed at the end.
 */
package cn.soldalix.groups.ui.userselect.child;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.userselect.fragment2.UserSelectListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@FragmentName("StudentNumberSelectChildFragment")
public class NumberSelectFragment extends UserSelectListFragment {
    @Override
    protected String getItemName(GroupRelationInfo item) {
        // String concatenation turns a null number into the text "null", so a user without a
        // number is labelled name_null.
        return item.getName()+"_"+item.getStudentNo();
    }

    @Override
    public void onUsersLoaded(List<GroupRelationInfo> datas) {

        // The sort reorders the passed list itself and is the only work done on load.
        Collections.sort(datas, new NumberComparator());
    }
    /**
     * Compares numbers as text, so "10" sorts before "9". An empty number sorts after every
     * non-empty number.
     */
    public class NumberComparator implements Comparator<GroupRelationInfo> {
        @Override
        public int compare(GroupRelationInfo o1, GroupRelationInfo o2) {
            String no1 = o1.getStudentNo();
            String no2 = o2.getStudentNo();
            // missing numbers sort last
            if (StringUtils.isEmpty(no1) || StringUtils.isEmpty(no2)) return Boolean.compare(StringUtils.isEmpty(no1), StringUtils.isEmpty(no2));
            no1 = StringUtils.isEmpty(no1) ? String.valueOf(Long.MAX_VALUE) : no1;
            no2 = StringUtils.isEmpty(no2) ? String.valueOf(Long.MAX_VALUE) : no2;
            return no1.compareTo(no2);
        }
    }

}
