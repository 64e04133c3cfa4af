/*
 * Backs a screen where approvers are picked from a group's members and arranged in approval
 * levels, with subclasses supplying the data. The group identifiers come from the fragment
 * arguments in onCreate. The presenter is built in onActivityCreated before the subclass's
 * initData runs. approveListView reports add and delete events back here. An add opens the
 * GroupMembers picker, and the returned JSON becomes GroupRelationInfo members stamped with the
 * requesting view's level. The OK button flattens every member of approveItems into one list for
 * onRelationsLoaded.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class BaseApproveListFragment extends TitleBarFragment implements SelectManagerView.ManagerEventListener {

    /**
     * The view whose add button opened the picker; onAddClick stores it so onActivityResult adds
     * the picked members to that same view.
     */
    protected SelectManagerView selectView;
    /**
     * These group identifiers are read from the arguments in onCreate and passed to the member
     * picker; each is null when its key is absent.
     */
    protected String groupNumber;
    protected String groupId;
    protected String groupName;
    /**审批信息显示列表*/
    protected SelectManagerGroup approveListView;
    /**审批数据*/
    protected List<SelectManagerGroup.GroupData> approveItems = new ArrayList<>();
    /**
     * Created in onActivityCreated just before initData, so subclasses can rely on it from
     * initData onward.
     */
    protected TeacherManager presenter;

    /**
     * Called once from onActivityCreated after presenter exists; subclasses load their approval
     * data here and show it through updateApproveList.
     */
    protected abstract void initData();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout from popFragment must hold approve_list as a SelectManagerGroup, or this cast
        // throws; registering this fragment routes add and delete events to onAddClick and
        // onMemberDelete.
        approveListView = (SelectManagerGroup) view.findViewById(R.id.approve_list);
        approveListView.setEventListener(this);
        // The OK image button reports its clicks to this fragment, which ends in
        // onRightImageClicked.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

    }

    @Override
    protected int popFragment() {
        return R.layout.base_leave_approve_list_fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation; without a bundle the getString calls throw
        // NullPointerException.
        Bundle variable = getArguments();
        groupNumber = variable.getString("group_number");
        groupId = variable.getString("group_id");
        groupName = variable.getString("group_name");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        presenter = new TeacherManager(getAppContext());
        initData();
    }

    /**
     * Called after picked members were added to {@code selectView}
     */
    protected void onSelectionChanged(SelectManagerView selectView) {
    }

    @Override
    public void onAddClick(SelectManagerView selectView, int requestCode) {
        this.selectView = selectView;
        // Members already in the view are sent as ignored ids, e.g. members 12 and 40 give
        // ["12","40"]; an empty or null member list sends an empty list.
        ArrayList<String> ignoredIds = new ArrayList<>();
        List<SelectManagerView.ManagerMember> members = this.selectView.getDatas();
        if(Utility.isNotEmpty(members)){
            for (SelectManagerView.ManagerMember member : members) {
                ignoredIds.add(String.valueOf(member.getMemberId()));
            }
        }
        Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, null, ignoredIds);
        GroupMembers.putSelectType(intent, 1);
        GroupMembers.putShowSelectAll(intent,false);
        // 16386 is the request code that onActivityResult matches to apply the pick.
        startActivityForResult(intent, 16386);
    }

    @Override
    public void onMemberDelete(SelectManagerView selectManagerView, SelectManagerView.ManagerMember member) {
        // Removal happens at once by member id; onSelectionChanged is not called for deletions.
        selectManagerView.removeMemberById(member.getMemberId());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result that arrives after the fragment is detached is dropped.
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results go to the superclass unprocessed.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        switch (requestCode) {
            case 16386:
                // The picker returns its choice as a JSON array in the "text" extra; JSON that
                // fails to parse is logged and treated as no selection.
                String r = intent.getStringExtra("text");
                ArrayList<GroupRelationInfo> visitors;
                Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                try {
                    visitors = GsonUtil.getGson().fromJson(r, type);
                } catch (Exception e) {
                    visitors = null;
                    e.printStackTrace();
                }
                // Each picked relation takes the view's level as its approveOrder before being
                // added, e.g. a view at level 2 yields members with approveOrder 2.
                if (Utility.isNotEmpty(visitors)) {
                    for (GroupRelationInfo visitor: visitors) {
                        visitor.approveOrder = selectView.getLevel();
                    }
                    selectView.addMembers(new ArrayList<SelectManagerView.ManagerMember>(visitors));
                }

                // Runs even when nothing was parsed, so subclasses are told after every OK result
                // from the picker.
                onSelectionChanged(selectView);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int direction) {
        // Members are gathered in group order, then member order. fromIterable without a scheduler
        // runs this synchronously, so onRelationsLoaded fires before this method returns, with an
        // empty list when approveItems is empty.
        Observable.fromIterable(approveItems)
                .flatMap(new Function<SelectManagerGroup.GroupData, ObservableSource<SelectManagerView.ManagerMember>>() {
                    @Override
                    public ObservableSource<SelectManagerView.ManagerMember> apply(SelectManagerGroup.GroupData groupData) {
                        return Observable.fromIterable(groupData.members);
                    }
                }).collect(new Callable<List<GroupRelationInfo>>() {
                    @Override
                    public List<GroupRelationInfo> call() {
                        return new ArrayList<>();
                    }
                }, new BiConsumer<List<GroupRelationInfo>, SelectManagerView.ManagerMember>() {
                    @Override
                    public void accept(List<GroupRelationInfo> list, SelectManagerView.ManagerMember member) {
                        // Every member must be a GroupRelationInfo, as those added in
                        // onActivityResult are; any other ManagerMember type throws
                        // ClassCastException here.
                        GroupRelationInfo gri = (GroupRelationInfo) member;
                        onRelationCollected(gri);
                        list.add(gri);
                    }
                }).subscribe(new Consumer<List<GroupRelationInfo>>() {
                    @Override
                    public void accept(List<GroupRelationInfo> groupRelationInfos) {
                        onRelationsLoaded(groupRelationInfos);
                    }
                });
    }

    /**
     * Receives the flattened list when OK is clicked; does nothing unless overridden.
     */
    public void onRelationsLoaded(List<GroupRelationInfo> relations) {
    }

    /**
     * Called for each relation before it joins the list, so a subclass can adjust it first.
     */
    protected void onRelationCollected(GroupRelationInfo gri) {

    }

    public void updateApproveList(List<SelectManagerGroup.GroupData> items) {
        // Only the displayed groups change; approveItems, which onRightImageClicked reads, is a
        // separate list and is left as is.
        approveListView.setData(items);
    }
}
