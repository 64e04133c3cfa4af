/*
 * Shows and edits the people attached to a group category: recipients when type is "1" and
 * executors when type is "2", picked with a member picker and shown in a grid. onActivityCreated
 * first fills the grid from a cached ApprovalResp and then requests a fresh list. Each reply goes
 * through handleResponse into updateApprovers, which stores the list in approvalUsers. Picker
 * results and delete taps are turned into ApprovalMetaData entries marked "1" to add or "d" to
 * remove and then submitted. A successful submission reloads the list. A messageType of "1039"
 * switches every load and submit to the work order principal calls.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@FragmentName("EditApprovalPersonFragment")
public class ApprovalPersonFragment2 extends BaseFragment implements View.OnClickListener, MemberGridView.OnGridItemClickListener {

    /**
     * Grid adapter over ApprovalMetaData items that shows each name and avatar, plus a delete icon
     * that is visible only while bit 4 is set in the grid flags.
     */
    public static class MetaDataAdapter extends MemberGridAdapter {

        private List<ApprovalMetaData> members;
        private LayoutInflater inflater;

        public MetaDataAdapter(Context context, String currentUserId) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * The fragment sets itself here, so a delete tap reaches its onClick with the view id
         * R.id.delete.
         */
        private View.OnClickListener deleteListener;

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            GridItemViews.MemberViewHolder2 holder;
            // Recycled cells keep their holder in the view tag, so the view lookups run only when
            // a cell is first inflated.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.grid_item_del, parent, false);
                holder = new GridItemViews.MemberViewHolder2();
                convertView.setTag(holder);

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
            } else {
                holder = (GridItemViews.MemberViewHolder2) convertView.getTag();
            }


            // Position is bounded by getCount, so this read needs setMembers to have been given
            // the same non-null list.
            ApprovalMetaData metaData = getItem(position);

            holder.name.setText(StringUtils.nullToEmpty(metaData.getName()));
            ImageLoaderUtils.displayAvatar(holder.icon, metaData.getAvatar());

            if (holder.deleteIcon != null) {
                holder.deleteIcon.setImageResource(R.drawable.ic_grid_item_delete);
                if (deleteListener != null) {
                    holder.deleteIcon.setOnClickListener(deleteListener);
                    // The tag carries the item so onClick can tell which member to delete; it is
                    // set only when a listener exists.
                    holder.deleteIcon.setTag(metaData);
                }
                // flag 4: delete buttons are shown
                if ((getFlags() & 4) != 0) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public void setDeleteListener(View.OnClickListener deleteListener) {
            this.deleteListener = deleteListener;
        }

        public void setMembers(List<ApprovalMetaData> members) {
            this.members = members;
        }

        @Override
        public int getCount() {
            // Before the first setMembers, and after setMembers(null), the grid is empty.
            return members != null ? members.size() : 0;
        }

        @Override
        public ApprovalMetaData getItem(int position) {
            return members.get(position);
        }
    }

    /**
     * The fragment's fields are filled lazily by popFragment and finishActivity or from the
     * arguments in onCreate.
     */
    private MemberGridExtGridView gridView;
    private ApprovalLogic service;
    private MetaDataAdapter adapter;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_title_grid, container, false);
    }

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String categoryId;

    private String subTitle;
    private String type;

    /**
     * "1039" selects the work order principal requests in place of the approval person requests.
     */
    private String messageType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // This relies on the arguments bundle being non-null.
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        bundle.getString("group_type");
        categoryId = bundle.getString("category_id");
        subTitle = bundle.getString("sub_title");
        type = bundle.getString("type");
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if ("1".equals(type)) {
            UIAction.setTitleRes(this, R.string.work_to_title);
        } else if ("2".equals(type)) {
            UIAction.setTitleRes(this, R.string.approval_executor_title);
        }
        UIAction.setSubTitleText(this, subTitle);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        gridView = (MemberGridExtGridView) view.findViewById(R.id.grid);
        // The adapter is bound while still empty; updateApprovers fills it once cached or loaded
        // data arrives.
        gridView.setMembers(finishActivity());
        gridView.setOnGridItemClickListener(this);
        gridView.setOtherItemViewFactory(new GroupMembersFragment.GridItemFactory());
        // The grid starts with flags 3, which lacks bit 4, so delete icons stay hidden until the
        // delete-mode item is clicked.
        gridView.setFlags(3);
    }

    /**
     * Creates one ApprovalLogic on the application context and reuses it for loads and for
     * submissions from the picker.
     */
    private ApprovalLogic popFragment() {
        if (service == null) {
            service = new ApprovalLogic(getActivity().getApplicationContext());
        }
        return service;
    }

    /**
     * One shared adapter, wired to this fragment as delete listener, so onViewCreated and
     * updateApprovers always work on the same instance.
     */
    private MetaDataAdapter finishActivity() {
        if (adapter == null) {
            adapter = new MetaDataAdapter(getActivity(), getCurrentUserId());
            adapter.setDeleteListener(this);
        }
        return adapter;
    }

    private void loadApprovers() {
        ensureHandler();
        if ("1039".equals(messageType)) {
            popFragment().getWorkOrderPrincipalList(getCurrentUserId(), categoryId, groupNumber, type, true, new WeakRefResponseListener(this));
        } else {
            popFragment().getApprovalPerson(getCurrentUserId(), categoryId, groupNumber, type, true, new WeakRefResponseListener(this));
        }
    }


    @Override
    public boolean onGridItemClick(MemberGridView view, int position, int action, View coverView, Object data) {
        // action 0: add button, 1: delete mode button, 2: member item
        if (action == 0) {
            // Ids of the current approvers are passed so the picker can preselect them; the list
            // stays null when there are none.
            ArrayList<String> userIds = null;
            List<ApprovalMetaData> approvalUsers = this.approvalUsers;
            if (approvalUsers != null && !approvalUsers.isEmpty()) {
                userIds = new ArrayList<String>();
                for (ApprovalMetaData person : approvalUsers) {
                    userIds.add(String.valueOf(person.getUserId()));
                }
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true,
                    userIds, null);
            GroupMembers.putSelectType(intent, 1);
            // The picker is capped at 5 people, with a limit tip that depends on messageType; the
            // choice comes back to onActivityResult under 16386.
            GroupMembers.putMaxCount(intent, 5, ("1039".equals(messageType) ? R.string.publish_awork_person_limit_tip : R.string.publish_approval_person_limit_tip));
            GroupMembers.putShowSelectAll(intent, false);
            startActivityForResult(intent, 16386);
        } else if (action == 1) {
            int flag = gridView.getFlags();
            // ORing in bit 4 keeps the grid's other flag bits and makes the adapter show the
            // delete icons.
            flag |= 4;
            gridView.setFlags(flag);
        } else if (action == 2) {
            // For a member cell, data is that cell's ApprovalMetaData, and its profile is opened.
            ApprovalMetaData metaData = (ApprovalMetaData) data;
            if (metaData == null) {
                return false;
            }
            startActivity(NormalActivity.newUserProfileIntent(getActivity(), String.valueOf(metaData.getUserId()), groupNumber, metaData.getName(), false));
        }
        // All branches report the click as not consumed.
        return false;
    }

    private void updateApprovers(ApprovalResp data) {
        // Only the first ApprovalPerson is read. Its to-users or executor-users list, chosen by
        // type, becomes approvalUsers. For any other type, approvalUsers keeps its earlier value
        // and is shown again. An empty or null list leaves userList null, which empties the grid.
        List<ApprovalResp.ApprovalPerson> list = data.getTreatDefaults();
        MetaDataAdapter adapter = finishActivity();
        List<ApprovalMetaData> userList = null;
        if (list != null && !list.isEmpty()) {
            ApprovalResp.ApprovalPerson person = list.get(0);
            if ("1".equals(type)) {// 抄送
                userList = person.getToUsers();
                this.approvalUsers = userList;
            } else if ("2".equals(type)) {// 审批人
                userList = person.getExecutorUsers();
                this.approvalUsers = userList;
            }
            userList = approvalUsers;
        }

        adapter.setMembers(userList);
        gridView.refresh();

    }

    /**
     * The list last shown in the grid; the picker preselection and the add/remove diff in
     * onActivityResult are both built from it.
     */
    private List<ApprovalMetaData> approvalUsers;

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached, when it has no activity to update.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 9730:
                ApprovalResp data = (ApprovalResp) response.getData();
                // A reply whose code is not 1 is dropped silently and leaves the current grid as
                // it is.
                if (data == null || data.getCode() != 1) {
                    return;
                }
                updateApprovers(data);
                break;
            case 9729:
                // This case closes the progress dialog opened by a submission; on success it
                // reloads the list so the grid matches the server.
                dismissProgress();
                BaseResp data1 = (ApprovalResp) response.getData();
                if (data1 == null || data1.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                } else {
                    loadApprovers();
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();

        // The cached reply is keyed by user, group number, category and type, so it appears at
        // once before the network reload replaces it.
        String key = ApprovalLogic.buildApprovalFileKey(userId, groupNumber, categoryId, type);
        ApprovalResp resp = Utility.readCacheFile(getActivity(), userId, key, ApprovalResp.class);
        if (resp != null && resp.getCode() == 1) {
            updateApprovers(resp);
        }

        loadApprovers();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.delete: {
                // The item was placed in the tag by the adapter's getView.
                ApprovalMetaData metaData = (ApprovalMetaData) v.getTag();
                if (metaData == null) {
                    return;
                }

                // This is the same object held in approvalUsers, so its status also changes
                // locally before the one-item "d" request is sent.
                metaData.setStatus("d");
                ApprovalResp approvalResp = new ApprovalResp();
                List<ApprovalMetaData> list = new ArrayList<>();
                list.add(metaData);
                approvalResp.setMetaDatas(list);
                showProgressDialog(R.string.submitting_data, false);
                if ("1039".equals(messageType)) {
                    new ApprovalLogic(getActivity()).addWorkOrderPrincipal(getCurrentUserId(), approvalResp, new WeakRefResponseListener(this));
                } else {
                    new ApprovalLogic(getActivity()).addApprovalPerson(groupNumber, getCurrentUserId(), approvalResp, new WeakRefResponseListener(this));
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled or empty results are passed to the superclass untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 16386: {
                // The "text" extra holds a JSON array of GroupRelationInfo.
                String jsonGroupIds = data.getStringExtra("text");
                if (StringUtils.isEmpty(jsonGroupIds)) {
                    return;
                }
                Type listType = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                ArrayList<GroupRelationInfo> groupRelationInfos = null;
                try {
                    // If parsing fails, the selection is treated as empty, so every current
                    // approver is marked "d".
                    groupRelationInfos = (ArrayList<GroupRelationInfo>) GsonUtil.getGson().fromJson(jsonGroupIds, listType);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("EditApprovalPersonFragment", " fromJson error", e);
                }

                ApprovalResp approvalResp = new ApprovalResp();

                // The copy lets matched entries be removed without changing approvalUsers;
                // whatever is left afterwards is the set to delete.
                List<ApprovalMetaData> currentApprovalMetas = approvalUsers != null && !approvalUsers.isEmpty() ?
                        new ArrayList<>() : null;
                if (currentApprovalMetas != null) {
                    currentApprovalMetas.addAll(approvalUsers);
                }
                List<ApprovalMetaData> metaList = new ArrayList<>();
                // Example: current [A, B] and picked [B, C]. B is found and skipped, and C is
                // added with status "1". A is left over and marked "d", so metaList is [C, A].
                if (groupRelationInfos != null && !groupRelationInfos.isEmpty()) {
                    for (GroupRelationInfo info : groupRelationInfos) {
                        ApprovalMetaData metaData = null;
                        if (currentApprovalMetas != null && !currentApprovalMetas.isEmpty()) {
                            boolean isFind = false;
                            for (ApprovalMetaData meta : currentApprovalMetas) {
                                if (StringUtils.isEqual(String.valueOf(meta.getUserId()), info.getUserId())) {
                                    // Breaking right after the removal stops the for-each before
                                    // it can touch the changed list again.
                                    currentApprovalMetas.remove(meta);
                                    isFind = true;
                                    break;
                                }
                            }
                            if (isFind) {
                                continue;
                            }
                            metaData = new ApprovalMetaData();
                        } else {
                            metaData = new ApprovalMetaData();
                        }

                        // New entries carry the category as obj, the group number as extension and
                        // type as key, with status "1" meaning add.
                        metaData.setUserId(info.getUserIdLong());
                        metaData.setObj(categoryId);
                        metaData.setExtension(groupNumber);
                        metaData.setMetaType("m_group_audit_default_type");
                        metaData.setKey(type);
                        metaData.setStatus("1");
                        metaList.add(metaData);
                    }
                    if (currentApprovalMetas != null && !currentApprovalMetas.isEmpty()) {
                        for (ApprovalMetaData addInfo : currentApprovalMetas) {
                            addInfo.setStatus("d");
                            metaList.add(addInfo);
                        }
                    }
                } else {
                    if (currentApprovalMetas != null && !currentApprovalMetas.isEmpty()) {
                        for (ApprovalMetaData addInfo : currentApprovalMetas) {
                            addInfo.setStatus("d");
                            metaList.add(addInfo);
                        }
                    } else {
                        // Nothing was picked and nothing exists, so no request is made.
                        return;
                    }
                }

                // If the picked set equals the current one, metaList stays empty and nothing is
                // submitted.
                if (!metaList.isEmpty()) {
                    approvalResp.setMetaDatas(metaList);
                    showProgressDialog(R.string.submitting_data, false);
                    ensureHandler();
                    if ("1039".equals(messageType)) {
                        popFragment().addWorkOrderPrincipal(getCurrentUserId(), approvalResp, new WeakRefResponseListener(this));
                    } else {
                        popFragment().addApprovalPerson(groupNumber, getCurrentUserId(), approvalResp, new WeakRefResponseListener(this));
                    }
                }

            }

            break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
            break;
        }
    }

}
