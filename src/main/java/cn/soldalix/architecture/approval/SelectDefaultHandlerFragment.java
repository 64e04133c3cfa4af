/*
 * Lets the user pick approvers or executors for an approval type, or edit a type's members,
 * depending on defaultSelect: 2 is approver mode, 1 is executor mode, and any other value is
 * editing. loadInitialData parses the type from JSON and builds list sections for the mode. The
 * confirm button either returns the selected members as JSON in the "text" extra (modes 1 and 2)
 * or submits them to the server, whose reply is handled in handleResponse.
 */
package cn.soldalix.architecture.approval;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.RVSectionAndContentAdapter;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@FragmentName("SelectDefaultHandlerFragment")
public class SelectDefaultHandlerFragment extends AbsSelectApprovalPerFragment {

    /**
     * Parsed in loadInitialData. While it is null, submitSelectedPersons does nothing.
     */
    private CategoryResp.Category category;

    /**
     * Read from the "data" argument. It is used as the title only when defaultSelect is neither 1
     * nor 2.
     */
    private String title;

    @Override
    protected String getReserveTitle() {

        return defaultSelect == 2 ? getString(R.string.publish_approval_person) : defaultSelect == 1 ? getString(R.string.approval_executor_title) : title;
    }

    @Override
    protected void onSectionItemAdded(GroupRelationInfo item, Integer sectionType) {
        // Section type -1 marks executor entries; every other section marks approvers as "to",
        // matching how PublishNewApprovalFragment splits members.
        item.setType(sectionType == -1 ? "executor" : "to");
    }

    @Override
    protected void bindAdapter(RVSectionAndContentAdapter<GroupRelationInfo> adapter) {
        adapter.addItemType(3, R.layout.group_member_header_item);
    }

    @Override
    public void convertSection(BaseRVHolderWrapper helper, GroupRelationInfo item) {
        // Entries whose approveOrder is -1 use their own name as the section title; all others use
        // the base class's title.
        if (item.approveOrder == -1) {
            helper.setText(R.id.section_title, item.getName());
        } else {
            super.convertSection(helper, item);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {

        // At least one real member must be selected, meaning a non-empty user id and no itemType,
        // so section entries don't count. An empty items list does nothing at all.
        if (Utility.isNotEmpty(items)) {
            boolean selected = false;
            for (GroupRelationInfo info : items) {
                String userId = info.getUserId();
                if (StringUtils.isNotEmpty(userId) && info.itemType == null) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                showShortToast(R.string.approval_item_toast);
                return;
            }

            // Section entries are stripped before the list is returned or uploaded.
            removeSectionItems(items);
            if (defaultSelect == 2 || defaultSelect == 1) {
                setResultAndFinish(createResultIntent().putExtra("text", GsonUtil.getGson().toJson(items)));
            } else {
                submitSelectedPersons();
            }
        }
    }

    @Override
    protected List<GroupRelationInfo> loadInitialData(String json) {

        category = CategoryResp.Category.fromJson(json);
        if (category == null) {
            return items;
        }

        List<GroupRelationInfo> relationInfoList = category.approveFromPersons;

        // In approver mode with no existing persons, the default sections are added. Otherwise the
        // "to" entries are extracted and laid out in at least three sections; for example, a count
        // of 1 becomes 3.
        if (defaultSelect == 2) {
            if (Utility.isEmpty((Collection<?>) relationInfoList)) {
                addDefaultSections(relationInfoList);
            } else {
                List<GroupRelationInfo> toList = CollectionFactory.newList();
                int sectionCount = extractToItems(relationInfoList, toList);
                if (sectionCount < 3) {
                    sectionCount = 3;
                }
                buildSections(toList, sectionCount);
            }
        } else if (defaultSelect == 1) {
            if (Utility.isNotEmpty(relationInfoList)) {
                // In executor mode, non-executor entries are removed in place from the type's own
                // list before the executor section is built.
                Iterator<GroupRelationInfo> iterator = relationInfoList.iterator();
                while (iterator.hasNext()) {
                    String type = iterator.next().getType();
                    if (!"executor".equals(type)) {
                        iterator.remove();
                    }
                }
            }
            addExecutorSection(items, relationInfoList);
        } else {
            ensureSections(relationInfoList);
        }
        return items;

    }

    private void submitSelectedPersons() {

        if (category == null) {
            return;
        }

        Long id = category.getId();
        // Every selected member gets the type's id as fromId and status "1" before the type is
        // wrapped as approveFrom.
        for (GroupRelationInfo item : items) {
            item.fromId = id;
            item.setStatus("1");
        }
        category.approveFromPersons = items;
        CategoryResp resp = new CategoryResp();
        resp.approveFrom = category;

        KeyboardUtils.hideSoftInput(getActivity().getWindow());
        showProgress(R.string.submitting_data, false);
        CategoryRequestManager helper = new CategoryRequestManager(getActivity().getApplicationContext());
        helper.addApprovalPerson(mParameter.groupNumber, resp, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("data");
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only request 1311 is handled here. A reply with code 1 finishes with an empty result
        // intent; any other reply shows the response message.
        if (requestId != 1311) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            BaseResp data = (CategoryResp) response.getData();
            if (data != null && data.getCode() == 1) {
                setResultAndFinish(new Intent());
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }
}
