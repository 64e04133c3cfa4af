/*
 * Lets the user set leave approvers in a mode chosen by defaultSelect. Modes 2 and 1 hand the
 * chosen people back to the caller as JSON. Other modes submit them to the server through
 * TeacherManager. Rows come from the argument JSON, and in mode 3 also from a cached response and
 * then a network reply for request 9732; both of these go through filterApprovers, which clears
 * and refills the shared items list. onRightImageClicked requires at least one chosen person,
 * strips the section rows and then returns or submits the result.
 */
package cn.soldalix.architecture.approval;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.TeacherLeaveData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.RVSectionAndContentAdapter;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;

/**
 * 审批人设置
 */
@FragmentName("SelectTeacherLeaveApprovalFragment")
public class SelectTeacherLeaveApprovalFragment extends AbsSelectApprovalPerFragment {

    @Override
    protected String getReserveTitle() {
        // Mode 2 shows the publish-approver title, mode 1 the record-person title, and any other
        // mode the default title.
        if (defaultSelect == 2) {
            return getString(R.string.publish_approval_person);
        } else if (defaultSelect == 1) {
            return getString(R.string.put_on_record_person_tittle);
        }
        return getString(R.string.approval_default_person_title);
    }

    @Override
    protected void onSectionItemAdded(GroupRelationInfo newData, Integer approveOrder) {
        // Order -1 marks the executor section. People added there get type "executor" and everyone
        // else gets "to"; mode 1 of filterApprovers keeps only the "executor" entries.
        newData.setType(approveOrder == -1 ? "executor" : "to");
    }

    @Override
    protected void bindAdapter(RVSectionAndContentAdapter<GroupRelationInfo> adapter) {
        adapter.addItemLayout(3, R.layout.group_member_header_item);
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, GroupRelationInfo item) {
        // The executor section shows its own name as its title, instead of the inherited
        // order-based title.
        if (item.approveOrder == -1) {
            holder.setText(R.id.section_title, item.getName());
        } else {
            super.convertSection(holder, item);
        }
    }

    @Override
    protected void handleResponse(Response r) {
        // Request 9732 uses the same id whose cache file onPostActivityCreated reads, and its
        // reply rebuilds the rows. Request 9733 is the submit call from onRightImageClicked; it
        // closes the progress dialog and finishes with an empty result intent.
        int requestCode = r.getRequestInfo().getRequestId();
        switch (requestCode) {
            case 9732:
                TeacherLeaveData responseData = (TeacherLeaveData) r.getData();
                filterApprovers(responseData.getTeacherLeavePersons());
                break;

            case 9733:
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            default:
                super.handleResponse(r);
        }
    }

    /**
     * Rebuilds items from scratch on each call and returns that list. Clearing it first keeps a
     * cached load followed by a network load from showing duplicate rows.
     */
    protected List<GroupRelationInfo> filterApprovers(List<GroupRelationInfo> list) {
        if (Utility.isNotEmpty(items)) {
            items.clear();
        }

        if (defaultSelect == 2) {
            if (Utility.isEmpty(list)) {
                addDefaultSections(list);
                return items;
            }
            List<GroupRelationInfo> filteredList = CollectionFactory.newList();
            // extractToItems fills filteredList and returns the highest order it found. That value
            // is raised to 3, matching the three default sections used for an empty list.
            int maxSectionOrder = extractToItems(list, filteredList);
            if (maxSectionOrder < 3) {
                maxSectionOrder = 3;
            }
            buildSections(filteredList, maxSectionOrder);
        } else if (defaultSelect == 1) {
            // Removes non-executor entries from the caller's list in place, so the passed-in list
            // itself is changed.
            Iterator<GroupRelationInfo> iterator = list.iterator();
            while (iterator.hasNext()) {
                // 只保留执行人
                if (!"executor".equals(iterator.next().getType())) {
                    iterator.remove();
                }
            }
            addExecutorSection(items, list);
        } else {
            // Every other mode, including 3, passes the list unchanged to ensureSections.
            ensureSections(list);
        }
        return items;
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        // select becomes true only for a row that has a non-empty user id and a null itemType,
        // meaning a real person rather than a header or add/delete row.
        boolean select = false;
        for (GroupRelationInfo groupRelationInfo : items) {
            if (StringUtils.isNotEmpty(groupRelationInfo.getUserId())) {
                if (groupRelationInfo.itemType == null) {
                    select = true;
                    break;
                }
            }
        }
        if (!select) {
            showShortToast(R.string.approval_item_toast);
            return;
        }
        // Section rows are removed first, so only people are serialised or submitted.
        removeSectionItems(items);
        if (defaultSelect == 2 || defaultSelect == 1) {// 点击了发布审批人或者是备案人流程
            Intent intent = createResultIntent();
            Gson gson = GsonUtil.getGson();
            intent.putExtra("text", gson.toJson(items));
            setResultAndFinish(intent);
        } else {

            // Submit path: the reply arrives in handleResponse as 9733, which finishes the screen.
            TeacherLeaveData data = new TeacherLeaveData();
            data.setTeacherLeavePersons(items);
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new TeacherManager(getActivity().getApplicationContext()).addLeaveApprovePersons(data, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected List<GroupRelationInfo> loadInitialData(String argText) {
        // An empty argument yields null, not an empty list, and filterApprovers is skipped.
        if (StringUtils.isEmpty(argText)) {
            return null;
        }

        List<GroupRelationInfo> list = Utility.parseArrayList(argText, GroupRelationInfo.class);
        return filterApprovers(list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Mode 3 asks the server for the current approver list for this user and group.
        if (defaultSelect == 3) {
            ensureHandler();
            new TeacherManager(getActivity().getApplicationContext()).requestLeaveApproveList(getCurrentUserId(), mParameter.groupNumber, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // If a cached copy of the 9732 response exists, its approvers are shown through the same
        // filterApprovers path that the network reply later uses.
        if (defaultSelect == 3) {
            String fileName = TeacherManager.teacherFileName(9732);
            TeacherLeaveData data = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, TeacherLeaveData.class);
            if (data != null) {
                filterApprovers(data.getTeacherLeavePersons());
            }
        }
    }
}
