/*
 * Shows group members in one alphabetical list with section headers and lets a voice phrase select
 * matching names. filterLists merges four role lists into fresh lists and hands one of them to
 * refreshUsers; onUsersLoaded sorts by a prefixed sort key and builds the section index from the
 * same key rules. SortKeyResolver produces the keys, SectionKeyResolver maps a key to a section
 * letter or marker, and SectionTitleResolver turns markers into header text.
 */
package cn.soldalix.groups.ui.userselect.child;

import android.support.v4.app.Fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.userselect.fragment2.UserSelectListFragment;
import cn.soldalix.groups.ui.userselect.fragment2.UserSelectTabFragment;
import cn.soldalix.groups.ui.userselect.listener.ItemClickHandler;
import cn.soldalix.groups.ui.userselect.util.SelectionUtils;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.SectionIndex;
import cn.soldalix.groups.utils.SectionBuilder;
import cn.soldalix.groups.utils.Utility;

import com.iflytek.cloud.RecognizerResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@FragmentName("UserListSelectChildFragment")
public class UserListSelectFragment extends UserSelectListFragment {
    /**
     * Both lists receive the same entries in filterLists; filteredList is what getUsers returns
     * and userList2 is what gets shown and sectioned.
     */
    List<GroupRelationInfo> filteredList;
    List<GroupRelationInfo> userList2;

    @Override
    public List<GroupRelationInfo> getUsers() {
        return filteredList;
    }

    /**
     * Each entry whose name contains the text, or is contained in it, goes to the click handler
     * with position 0; an empty name is contained in any text and always matches. Example: the
     * text "Li Ming" selects a user named "Li".
     */
    @Override
    protected void onVoiceResult(RecognizerResult result, final String text) {
        super.onVoiceResult(result, text);
        boolean isOk = false;
        ItemClickHandler handler = getItemClickHandler();
        List<GroupRelationInfo> datas = adapter.getData();
        // select every user whose name matches the recognized text
        if (Utility.isNotEmpty(datas)) {
            for (GroupRelationInfo t : datas) {
                if (text.contains(t.getName())|| t.getName().contains(text)) {
                    if (handler != null) {
                        handler.onItemSelected(t, this, 0);
                        isOk = true;
                    }
                }
            }
        }
        // isOk is set only when a handler took a match; then, after 500 ms, the text goes to
        // onSearchKeyword of the UserSelectTabFragment in content_frame, if that is the fragment
        // there.
        if (isOk) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (f != null && f instanceof UserSelectTabFragment) {
                        ((UserSelectTabFragment) f).onSearchKeyword(text);
                    }
                }
            }, 500);
        }
    }
    /**
     * Rebuilds both lists from scratch on each call, appending in teacher, class, other, name
     * order; a list is skipped when filterTypes contains the role its check names or when it is
     * empty.
     */
    public void filterLists(ArrayList<String> filterTypes,List<GroupRelationInfo> teacherList, List<GroupRelationInfo> classList, List<GroupRelationInfo> otherList, List<GroupRelationInfo> nameList) {
        filteredList=new ArrayList<>();
        userList2=new ArrayList<>();
        if(!SelectionUtils.containsParentRole(filterTypes) &&  Utility.isNotEmpty(teacherList)) {

            filteredList.addAll(teacherList);
            userList2.addAll(teacherList);
        }
        if(!SelectionUtils.containsManagerRole(filterTypes) && Utility.isNotEmpty(classList) ){
            filteredList.addAll(classList);
            userList2.addAll(classList);
        }

        if(!SelectionUtils.containsTeacherRole(filterTypes) && Utility.isNotEmpty(otherList)){
            filteredList.addAll(otherList);
            userList2.addAll(otherList);
        }
        if(!SelectionUtils.containsStudentRole(filterTypes)&&  Utility.isNotEmpty(nameList)){
            filteredList.addAll(nameList);
            userList2.addAll(nameList);
        }
        refreshUsers(userList2);
    }
    @Override
    public void onUsersLoaded(List<GroupRelationInfo> datas) {
        // Sorts the loaded list in place by sort key, then builds the section index over userList2
        // with the same key rules.
        Collections.sort(datas, new SortComparator(new SortKeyResolver()));
        SortKeyResolver keyResolver = new SortKeyResolver();
        final SectionIndex sectionIndex = new SectionIndex(false);
        SectionBuilder.buildSections(sectionIndex, userList2, keyResolver, new SectionKeyResolver(), new SectionTitleResolver());
        addSectionIndexer(sectionIndex);
    }
    /**
     * Key prefix "01" gives section "*", "00" gives "@", "10" gives the first letter after the
     * prefix, and anything else gives "#". Example: key "10ZHANG" falls in section "Z".
     */
    public class SectionKeyResolver implements SectionBuilder.SectionResolver<GroupRelationInfo> {

        @Override
        public String resolveSection(GroupRelationInfo entity, String sortKey) {
            if (sortKey != null && sortKey.startsWith("01")) {
                return "*";
            }
            else if (sortKey != null && sortKey.startsWith("00")) {
                return "@";
            }
            else if (sortKey != null && sortKey.startsWith("10")) {
                return String.valueOf(sortKey.charAt(2));
            }
            return "#";
        }
    }
    /**
     * 排序比较器
     */
    class SortComparator implements Comparator<GroupRelationInfo> {

        private SortKeyResolver keyResolver;

        // 是否优先老师排在前面
        private boolean prioritizeTeacher;

        public SortComparator(SortKeyResolver resolver) {
            keyResolver = resolver;
        }

        @Override
        public int compare(GroupRelationInfo o1, GroupRelationInfo o2) {
            // Null entries sort after every non-null entry.
            if (o1 == null) {
                return 1;
            }

            if (o2 == null) {
                return -1;
            }

            if (prioritizeTeacher) {
                String type1 = o1.getUserType();
                String type2 = o2.getUserType();
                if ("2".equals(type1) && !"2".equals(type2)) {
                    return -1;
                }

                if (!"2".equals(type1) && "2".equals(type2)) {
                    return 1;
                }
            }

            // Keys compare as text, so "00" entries come first, then "01", then "10" keys in
            // letter order, then "30" keys; entries sharing "00" or "01" compare equal and keep
            // their loaded order, as Collections.sort is stable.
            String key1 = keyResolver.extractKey(o1);
            String key2 = keyResolver.extractKey(o2);
            return key1.compareTo(key2);
        }
    }

    /**
     * 排序键解析
     */
    public class SortKeyResolver implements SectionBuilder.KeyExtractor<GroupRelationInfo> {

        /**
         * Builds a two-character prefix plus the upper-cased pinyin: user type "2" gives "01" and
         * type "18" gives "00" with no pinyin; a pinyin starting with A to Z gets "10", and a
         * null, empty or other pinyin gets "30". Example: "li" becomes "10LI", "3ban" becomes
         * "303BAN".
         */
        @Override
        public String extractKey(GroupRelationInfo t) {
            if (t == null) {
                return "30";
            }
            String sortKey = t.getPinyin();
            if (sortKey != null) {
                sortKey = sortKey.toUpperCase();
            }

            if ("2".equals(t.getUserType())) {
                return "01";
            }

            if ("18".equals(t.getType())) {
                return "00";
            }

            if (sortKey == null) {
                return "30";
            }

            char c;
            String prefix;
            if (sortKey.length() < 1) {
                prefix = "30";
            } else if (((c = sortKey.charAt(0)) >= 'A' && c <= 'Z')) {
                prefix = "10";
            } else {
                prefix = "30";
            }
            return prefix + sortKey;
        }
    }

    /**
     * Marker sections "*" and "@" get string resources as header text; letter and "#" sections use
     * the section itself.
     */
    public class SectionTitleResolver implements SectionBuilder.ExtraItemProvider<GroupRelationInfo> {

        @Override
        public String createExtraItem(GroupRelationInfo entity, String sortKey, String section) {
            if ("*".equals(section)) {
                return getString(R.string.list_section_teacher);
            } else if ("@".equals(section)) {
                return getString(R.string.group_heaher_view);
            } else {
                return section;
            }
        }
    }
}
