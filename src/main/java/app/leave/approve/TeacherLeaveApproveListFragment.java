/*
 * Edits a group's lists of leave approvers (type "to") and executors (type "executor"), shown as a
 * sectioned list whose people can be dragged to reorder them. onCreate reads the arguments that
 * createIntent packs. onViewCreated then fills the list, either from a cached copy followed by a
 * server request or from a JSON string passed in. Tapping a section's add icon opens a member
 * picker, and the picked people replace that type's entries in both the flat item list and the
 * matching relation list. The confirm button either returns one list as JSON to the caller or
 * submits both lists to the server.
 */
package app.leave.approve;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.TeacherLeaveData;
import cn.soldalix.groups.logic.transport.data.SectionIcon;
import cn.soldalix.groups.logic.transport.data.SectionData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.GroupMemberAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.SwipeDeleteCallback;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@FragmentName("TeacherLeaveApproveListFragment")
public class TeacherLeaveApproveListFragment extends BaseFragment implements View.OnClickListener, GroupMemberAdapter.OnItemClickListener {

    /**
     * 0 shows both sections and submits them to the server; 1 shows only the "to" section and 2
     * only the "executor" section, and each returns its list to the caller instead.
     */
    public int categoryType;

    private String title;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String jsonString;

    /**
     * Holds the "to" people in display order, kept in step with their entries in items so that the
     * list that is returned or submitted matches what is shown.
     */
    private List<GroupRelationInfo> toRelations = new LinkedList<>();
    private List<GroupRelationInfo> executorRelations = new LinkedList<>();

    private RecyclerView recyclerView;
    private GroupMemberAdapter adapter;
    /**
     * Flat adapter list laid out as section header, that section's people, then its add icon, once
     * per visible section; onActivityResult relies on this layout to find where to insert.
     */
    private List<Object> items;
    /**
     * Type of the add icon last tapped, read when the picker result comes back to decide which
     * list it replaces.
     */
    private String currentType;

    /**
     * The extra keys set here must match the ones finishActivity reads back in onCreate, or those
     * fields stay null or 0.
     */
    @NonNull
    public static Intent createIntent(@NonNull String title,
                                      @NonNull String groupName,
                                      @NonNull String groupNumber,
                                      @NonNull String groupId, int categoryType, String jsonString, Context context) {
        Intent intent = NormalActivity.newIntent(context, TeacherLeaveApproveListFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("category_type", categoryType);
        intent.putExtra("json_string", jsonString);
        return intent;
    }

    /**
     * Passes an empty JSON string, so with a nonzero categoryType onViewCreated finds nothing to
     * parse and leaves the list empty.
     */
    public static void start(@NonNull Context context,
                             @NonNull String title,
                             @NonNull String groupName,
                             @NonNull String groupNumber,
                             @NonNull String groupId,
                             int categoryType) {
        Intent startIntent = createIntent(title, groupName, groupNumber, groupId, categoryType, "", context);
        context.startActivity(startIntent);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_leave_approve_list, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment is detached, and getString or getActivity would
        // then fail, so they are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // approve person list request
            case 9732: {
                TeacherLeaveData res = (TeacherLeaveData) response.getData();
                // A non-null body with code 1 counts as success; anything else shows the server's
                // message and leaves the list as it was.
                if (res != null && res.getCode() == 1) {
                    bindRelations(res.getTeacherLeavePersons());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }

            }
            break;
            // submit approve persons request
            case 9733: {
                // Closes the loading indicator that popFragment opened before sending the request.
                dismissProgress();
                TeacherLeaveData res = (TeacherLeaveData) response.getData();
                if (res != null && res.getCode() == 1) {
                    // Reports success with an empty result intent; the saved people stay on the
                    // server rather than being sent back.
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 4097: {
                    String jsonStr = data.getStringExtra("text");
                    // A missing or empty "text" extra becomes "[]", so clearing every person in
                    // the picker empties the section instead of being ignored.
                    if (StringUtils.isEmpty(jsonStr)) {
                        jsonStr = "[]";
                    }

                    List<GroupRelationInfo> groupRelationInfoList = Utility.parseArrayList(jsonStr, GroupRelationInfo.class);
                    if (groupRelationInfoList == null) {
                        return;
                    }

                    // Any value other than "to" is handled as executor, so the old entries of that
                    // type are dropped from both lists and the picked ones are tagged with the
                    // type that collectIdsByType, removeItemsOfType and onMove filter on.
                    if ("to".equals(currentType)) {
                        toRelations.clear();
                        removeItemsOfType("to");
                        toRelations.addAll(groupRelationInfoList);
                        assignRelationType(groupRelationInfoList, "to");
                    } else {
                        executorRelations.clear();
                        removeItemsOfType("executor");
                        executorRelations.addAll(groupRelationInfoList);
                        assignRelationType(groupRelationInfoList, "executor");
                    }

                    //更新列表数据
                    int toSectionIconIndex = 0, formTitleSectionIndex = 0;
                    // Finds the index of the first SectionIcon. With both sections shown, after
                    // removal the items might be [header, to-icon, header, e1, exec-icon], which
                    // gives 1. If there is no icon, the index stays 0.
                    for (Object item : items) {

                        if (item instanceof SectionIcon) {
                            toSectionIconIndex = formTitleSectionIndex;
                            break;
                        }
                        formTitleSectionIndex++;
                    }

                    if ("to".equals(currentType)) {
                        //插入数据
                        items.addAll(toSectionIconIndex, groupRelationInfoList);
                    } else {
                        // Inserts before the last item, which is the executor add icon whenever
                        // the executor section is shown, since it is always appended last.
                        items.addAll(items.size() - 1, groupRelationInfoList);
                    }

                    adapter.notifyDataSetChanged();
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
            }
            break;
            case R.id.title_right_img_btn: {
                Intent intent;
                // Types 1 and 2 silently ignore the tap while their list is empty, and otherwise
                // finish with that list serialized as JSON under "text"; every other type falls
                // through to the server submit.
                switch (categoryType) {
                    case 1: {
                        if (toRelations.isEmpty()) return;
                        intent = new Intent();
                        intent.putExtra("text", GroupRelationInfo.toJsonList(toRelations));
                        setResultAndFinish(intent);
                        return;
                    }
                    case 2: {
                        if (executorRelations.isEmpty()) return;
                        intent = new Intent();
                        intent.putExtra("text", GroupRelationInfo.toJsonList(executorRelations));
                        setResultAndFinish(intent);
                        return;
                    }
                }

                popFragment();
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, which uses title, groupName, categoryType and jsonString.
        finishActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        UIAction.setTitleText(this, title);
        UIAction.setSubTitleText(this, groupName);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        // The list is created empty and handed to the adapter before any data arrives, so
        // bindRelations and onActivityResult can fill it and notify the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new GroupMemberAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        ItemTouchHelper helper = new ItemTouchHelper(new LeaveApproveTouchCallback());
        helper.attachToRecyclerView(recyclerView);
        adapter.setOnItemClickListener(this);

        items = new LinkedList<>();
        adapter.setItems(items);

        // Shows the cached copy at once if one exists, then asks the server; the reply rebuilds
        // the list through bindRelations in handleResponse.
        if (categoryType == 0) {
            String fileName = TeacherManager.teacherFileName(Integer.valueOf(9732));
            TeacherLeaveData res = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, TeacherLeaveData.class);
            if (res != null) {
                bindRelations(res.getTeacherLeavePersons());
            }
            fetchRelations();
        } else {
            if (StringUtils.isEmpty(jsonString)) {
                return;
            }
            List<GroupRelationInfo> groupInfoList = GroupRelationInfo.fromJsonList(jsonString);
            bindRelations(groupInfoList);
        }
    }



    @Override
    public void onItemClick(int position) {
        Object obj = adapter.items.get(position);
        // Assumes only add-icon rows report clicks; any other row type would fail this cast.
        SectionIcon data = (SectionIcon) obj;
        currentType = data.type;

        // Passes the user IDs already listed under the tapped type to the picker.
        ArrayList<String> unselectedIds = new ArrayList<>();
        collectIdsByType(unselectedIds, currentType);

        Intent intent = GroupMembers.newPickerIntent(getActivity(),
                groupId,
                groupNumber, groupName,
                true, unselectedIds, null);

        GroupMembers.putSelectType(intent, 1);
        GroupMembers.putSelectAll(intent, false);
        GroupMembers.putShowSelectAll(intent, false);
        // Caps the picker at 5 people, with a limit message that depends on whether the approver
        // or the executor section was tapped.
        GroupMembers.putMaxCount(intent, 5, currentType.equals("to") ? R.string.publish_approval_person_limit_tip: R.string.publish_approval_executor_limit_tip);
        GroupMembers.putAllowEmpty(intent, true);
        startActivityForResult(intent, 4097);
    }

    /**
     * Empty or null data leaves just the header followed directly by the add icon.
     */
    private void addGroupSection(SectionData sectionData, SectionIcon icon, List<GroupRelationInfo> data) {
        items.add(sectionData);
        if (Utility.isNotEmpty(data)) {
            items.addAll(data);
        }
        items.add(icon);
    }

    private void collectIdsByType(ArrayList<String> unselectedIds, String toType) {
        for (Object item : items) {
            if (item instanceof GroupRelationInfo) {
                GroupRelationInfo groupRelationInfo = (GroupRelationInfo) item;
                // Relies on every GroupRelationInfo in items having a non-null type, which
                // bindRelations' split and assignRelationType both give them.
                if (groupRelationInfo.getType().equals(toType)) {
                    unselectedIds.add(groupRelationInfo.getUserId());
                }
            }
        }
    }

    private void assignRelationType(List<GroupRelationInfo> groupRelationInfoList, String toType) {
        for (GroupRelationInfo groupRelationInfo : groupRelationInfoList) {
            groupRelationInfo.setType(toType);
        }
    }


    /**
     * Lets only holders whose view type is neither 1 nor 2 be dragged, and only up or down; swipe
     * directions are 0, so nothing can be swiped away here.
     */
    private abstract class ApproveTouchHelperCallback extends SwipeDeleteCallback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            BaseRVHolderWrapper baseViewHolder = (BaseRVHolderWrapper) viewHolder;
            int flags;
            switch (baseViewHolder.viewType) {
                case 1:
                case 2:
                    flags = 0;
                    break;
                default:
                    flags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                    break;
            }
            return flags;
        }
    }


    private class LeaveApproveTouchCallback extends ApproveTouchHelperCallback {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            //不允许拖拽 section
            int fromPosition;
            BaseRVHolderWrapper sourceBaseViewHolder = (BaseRVHolderWrapper) source;
            BaseRVHolderWrapper targetBaseViewHolder = (BaseRVHolderWrapper) target;

            // Refuses the move when either the dragged row or the row it is over has view type 1
            // or 2, so the headers and icons stay where they are.
            switch (sourceBaseViewHolder.viewType) {
                case 1:
                case 2:
                    return false;
                default:
                    break;
            }

            switch (targetBaseViewHolder.viewType) {
                case 1:
                case 2:
                    return false;
            }


            GroupRelationInfo sourceData = (GroupRelationInfo) items.get(source.getAdapterPosition());
            GroupRelationInfo targetData = (GroupRelationInfo) items.get(target.getAdapterPosition());

            // Keeps each person inside their own section; dragging an approver onto an executor is
            // refused.
            if (!sourceData.getType().equals(targetData.getType())) {
                return false;
            }

            // Each call swaps two adjacent rows, so a long drag becomes a chain of single swaps,
            // and each one is mirrored in the per-type list below.
            Collections.swap(adapter.items, source.getAdapterPosition(), target.getAdapterPosition());
            adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

            int toPosition;
            List<GroupRelationInfo> groupInfoList = null;
            if ("to".equals(sourceData.getType())) {
                // Looks up positions by equality in the relation list, because adapter positions
                // include headers and icons and do not match indexes there.
                fromPosition = toRelations.indexOf(sourceData);
                toPosition = toRelations.indexOf(targetData);
                groupInfoList = toRelations;
            } else if ("executor".equals(sourceData.getType())) {
                fromPosition = executorRelations.indexOf(sourceData);
                toPosition = executorRelations.indexOf(targetData);
                groupInfoList = executorRelations;
            } else {
                toPosition = 0;
                fromPosition = 0;
            }
            Collections.swap(groupInfoList, fromPosition, toPosition);

            return true;
        }
    }


    private void bindRelations(List<GroupRelationInfo> groupRelationInfoList) {
        if (groupRelationInfoList == null) {
            return;
        }
        // Clears the old rows first, because this method runs both for the cached copy and again
        // for the server reply.
        items.clear();
        adapter.notifyDataSetChanged();

        SectionData sectionTo = new SectionData();
        sectionTo.section = getString(R.string.evaluation_approve_title);

        SectionData sectionExecutor = new SectionData();
        sectionExecutor.section = getString(R.string.approval_item_execute);

        SectionIcon icon = new SectionIcon();
        icon.type = "to";
        icon.section = getString(R.string.edit_update);
        icon.iconRes = R.drawable.ic_group_members_list_add;

        SectionIcon icon2 = new SectionIcon();
        icon2.type = "executor";
        icon2.section = getString(R.string.edit_update);
        icon2.iconRes = R.drawable.ic_group_members_list_add;

        // Replaces the lists with new ones rather than clearing them; every entry whose type is
        // not "to" goes into the executor list.
        toRelations = new LinkedList<>();
        executorRelations = new LinkedList<>();
        if (Utility.isNotEmpty(groupRelationInfoList)) {
            for (GroupRelationInfo groupRelationInfo : groupRelationInfoList) {
                (groupRelationInfo.getType().equals("to") ? toRelations : executorRelations).add(groupRelationInfo);
            }
        }

        // Type 0 shows both sections, approvers first, so the executor add icon ends up as the
        // last item.
        boolean notApprove = categoryType == 0;

        if (categoryType == 1 || notApprove) {
            addGroupSection(sectionTo, icon, toRelations);
        }

        if (categoryType == 2 || notApprove) {
            addGroupSection(sectionExecutor, icon2, executorRelations);
        }
        adapter.notifyDataSetChanged();
    }

    private void removeItemsOfType(String toType) {
        Iterator<Object> iterator = items.iterator();
        // Removes through the iterator so that deleting while looping does not break the iteration
        // of the linked list.
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof GroupRelationInfo) {
                GroupRelationInfo item = (GroupRelationInfo) obj;
                if (item.getType().equals(toType)) {
                    iterator.remove();
                }
            }
        }
    }


    private void popFragment() {
        // Refuses to submit when both lists are empty and shows a hint instead.
        if (toRelations.isEmpty() && executorRelations.isEmpty()) {
            showShortToast(R.string.approval_item_toast);
            return;
        }
        TeacherLeaveData teacherLeaveData = new TeacherLeaveData();
        // The server receives one combined list, approvers first and then executors, each still
        // tagged with its type.
        List<GroupRelationInfo> mAllRelations = new ArrayList<>();
        if (Utility.isNotEmpty(toRelations)) {
            mAllRelations.addAll(toRelations);
        }
        if (Utility.isNotEmpty(executorRelations)) {
            mAllRelations.addAll(executorRelations);
        }
        teacherLeaveData.setTeacherLeavePersons(mAllRelations);
        ensureHandler();
        // The loading indicator cannot be cancelled and stays up until the submit response reaches
        // handleResponse.
        showLoadingWithId(R.string.submitting_data, false);
        TeacherManager manager = new TeacherManager(getActivity().getApplicationContext());
        manager.addLeaveApprovePersons(teacherLeaveData, new WeakRefResponseListener(this));
    }


    private void finishActivity() {
        Bundle bundle = getArguments();
        // Throws if the fragment was created without arguments, since the bundle is used without a
        // null check.
        title = bundle.getString("title");
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        categoryType = bundle.getInt("category_type");
        jsonString = bundle.getString("json_string");
    }


    private void fetchRelations() {
        ensureHandler();

        TeacherManager manager = new TeacherManager(getActivity().getApplicationContext());
        // The request is keyed by the current user and the group number; its reply is handled by
        // handleResponse through a weakly held listener.
        manager.requestLeaveApproveList(getCurrentUserId(), groupNumber, new WeakRefResponseListener(this));
    }
}
