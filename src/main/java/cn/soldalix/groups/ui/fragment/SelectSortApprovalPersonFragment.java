/*
 * Lets the user arrange approvers into numbered levels and returns every chosen approver as one
 * JSON list. Callers pass any existing relations through newIntent as JSON. onCreate reads that
 * string, and createGroups rebuilds it into one group per level plus a trailing empty group. The
 * view stored by onAddClick is the one that onRelationsSelected later fills, so an add click has
 * to come before a selection. Tapping the confirm image flattens the members of all groups into
 * one list, puts its JSON under "text" and finishes with that result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@FragmentName("SelectSortApprovalPersonFragment")
public class SelectSortApprovalPersonFragment extends BaseSelectApprovalFragment {

    /**
     * JSON of the preselected relations, read from the "datas" argument; null or empty makes
     * createGroups start from three blank levels.
     */
    private String datas;
    /**
     * Level view last used for adding. onAddClick sets it and onRelationsSelected reads it without
     * a null check, so an add click has to come first.
     */
    private SelectManagerView selectManagerView;

    /**
     * Carries the relation list as JSON under "datas" and leaves it out when the list is null or
     * empty, which makes createGroups fall back to the default levels.
     */
    public static final Intent newIntent(Context context, String groupNumber, String grouName, String groupId, List<GroupRelationInfo> datas) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectSortApprovalPersonFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", grouName);
        intent.putExtra("group_id", groupId);
        if (Utility.isNotEmpty(datas)){
            intent.putExtra("datas", GsonUtil.getGson().toJson(datas));
        }
        return intent;
    }

    @Override
    public void onAddClick(SelectManagerView view, int level) {
        super.onAddClick(view, level);
        selectManagerView = view;
    }

    @Override
    public void onMemberDelete(SelectManagerView view, SelectManagerView.ManagerMember member) {
        super.onMemberDelete(view, member);
        view.getDatas();
        // After a deletion, the right title button is switched to the submit action before the
        // member is taken out of the view.
        UIAction.setRightTitleButton(getView(), R.string.action_submit, this);
        view.removeMemberById(member.getMemberId());
        dismissProgress();
    }

    /**
     * Stamps each chosen relation with the level of the stored view, because createGroups later
     * groups relations by that field, and then adds them to that view.
     */
    @Override
    protected void onRelationsSelected(ArrayList<GroupRelationInfo> relations, int level) {
        super.onRelationsSelected(relations, level);
        for (GroupRelationInfo relationInfo : relations){
            relationInfo.level = selectManagerView.getLevel();
        }
        // 选中最后一组时再追加一个空组
        if (selectedIndex == groups.size() - 1){
            // New groups are numbered one past the current count. With three groups and the third
            // selected, group 4 is appended and the selector is refreshed, so a free level follows
            // the last one.
            int newGroupId = groups.size() + 1;
            groups.add(new SelectManagerGroup.GroupData(newGroupId, getString(R.string.leave_rule_approve_index_fmt, newGroupId)));
            groupSelector.refreshAdapter();
        }
        // The relations go in as ManagerMember objects, which compiles because GroupRelationInfo
        // is a subtype of it; onRightImageClicked casts them back.
        selectManagerView.addMembers(new ArrayList<SelectManagerView.ManagerMember>(relations));
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        // Reads the groups from the selector, so the result includes levels appended while
        // editing.
        final List<SelectManagerGroup.GroupData> datas = groupSelector.getGroupData();
        if (Utility.isNotEmpty(datas)){
            // No scheduler is given, so the chain runs synchronously on this thread. Members are
            // concatenated in group order, cast back to GroupRelationInfo and gathered into a
            // single list before the result is set.
            io.reactivex.Observable.fromIterable(datas)
                    .flatMap(new io.reactivex.functions.Function<SelectManagerGroup.GroupData, io.reactivex.Observable<SelectManagerView.ManagerMember>>() {
                        @Override
                        public io.reactivex.Observable<SelectManagerView.ManagerMember> apply(SelectManagerGroup.GroupData data) {
                            return io.reactivex.Observable.fromIterable(data.members);
                        }
                    })
                    .collect(new Callable<ArrayList<GroupRelationInfo>>() {
                        @Override
                        public ArrayList<GroupRelationInfo> call() {
                            return new ArrayList<GroupRelationInfo>();
                        }
                    }, new io.reactivex.functions.BiConsumer<ArrayList<GroupRelationInfo>, SelectManagerView.ManagerMember>() {
                        @Override
                        public void accept(ArrayList<GroupRelationInfo> list, SelectManagerView.ManagerMember member) {
                            list.add((GroupRelationInfo) member);
                        }
                    })
                    .subscribe(new io.reactivex.functions.BiConsumer<ArrayList<GroupRelationInfo>, Throwable>() {
                        @Override
                        public void accept(ArrayList<GroupRelationInfo> list, Throwable throwable) {
                            // The list's JSON is returned under "text" and the screen closes.
                            // Empty groups add nothing, so groups that are all empty give "[]".
                            Intent intent = new Intent();
                            intent.putExtra("text", GsonUtil.getGson().toJson(list));
                            setResultAndFinish(intent);
                        }
                    });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        datas = bundle.getString("datas");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        setTitleText(R.string.select_reserve_person);
    }

    /**
     * Relations whose level is null are dropped, missing lower levels are filled with empty
     * groups, and one empty group is appended at the end. For levels 1 and 3, the map gets 1, then
     * 2 and 3 from the gap fill, so the result is groups 1, 2 and 3 and an empty group 4.
     */
    @Override
    ArrayList<SelectManagerGroup.GroupData> createGroups() {
        ArrayList<SelectManagerGroup.GroupData> groups = new ArrayList<>();
        if (StringUtils.isNotEmpty(datas)){
            List<GroupRelationInfo> infos = Utility.parseArrayList(datas, GroupRelationInfo.class);
            // JSON that parses to no relations gives no groups at all, unlike the absent-JSON case
            // below.
            if (!Utility.isNotEmpty(infos)){
                return groups;
            }
            // Level of the previous relation; gaps are measured from it, so a lower level after a
            // higher one fills nothing.
            int lastGroup = 0;
            HashMap<Integer, SelectManagerGroup.GroupData> map = new HashMap<>();
            for (GroupRelationInfo info : infos) {
                Integer category = info.level;
                if (category != null) {
                    // 补齐中间缺失的级别
                    if (category != 1 && (category - lastGroup) > 1){
                        // Creates each absent level from lastGroup + 1 up to and including the
                        // current one. With lastGroup 0 and a first level of 2, levels 1 and 2 are
                        // created.
                        for (int i = lastGroup; i < category; i++) {
                            int sub = i + 1;
                            if (map.get(sub) == null) {
                                map.put(sub, new SelectManagerGroup.GroupData(sub,
                                        getString(R.string.leave_rule_approve_index_fmt, sub)));
                            }
                        }
                    }
                    lastGroup = category;
                    SelectManagerGroup.GroupData data = map.get(category);
                    if (data == null) {
                        int c = category;
                        data = new SelectManagerGroup.GroupData(c,
                                getString(R.string.leave_rule_approve_index_fmt, c));
                        map.put(category, data);
                    }
                    data.addMember(info);
                }
            }
            // If every level is null the map stays empty and no groups are returned.
            if (map.size() <= 0){
                return groups;
            }
            // Reads keys 1 through map.size() in order, which relies on the keys being exactly
            // 1..n. The gap filling keeps them that way for levels of 1 or more.
            for (int i = 0; i < map.size(); i++) {
                groups.add(map.get(i + 1));
            }
            // Trailing empty level numbered size + 1, the same rule that onRelationsSelected uses
            // when the last group is selected.
            groups.add(new SelectManagerGroup.GroupData(groups.size() + 1, getString(R.string.leave_rule_approve_index_fmt, groups.size() + 1)));
        } else {
            // Without preselected data, the screen starts with three empty levels labelled 1 to 3
            // in the same format.
            groups.add(new SelectManagerGroup.GroupData(1, getString(R.string.leave_rule_approve_index_fmt, 1)));
            groups.add(new SelectManagerGroup.GroupData(2, getString(R.string.leave_rule_approve_index_fmt, 2)));
            groups.add(new SelectManagerGroup.GroupData(3, getString(R.string.leave_rule_approve_index_fmt, 3)));
        }
        return groups;
    }
}
