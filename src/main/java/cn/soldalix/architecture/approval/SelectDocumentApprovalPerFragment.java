/*
 * Builds the rows of a document approval picker, grouped by approval order. loadInitialData parses
 * the JSON argument into GroupRelationInfo entries. For each order it emits a header row, then
 * that order's approvers, then an add/delete row. At least three orders are produced.
 */
package cn.soldalix.architecture.approval;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.adapter.RVSectionAndContentAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 按审批顺序分组选择审批人
 */
@FragmentName("SelectDocumenApprovalPerFragment")
public class SelectDocumentApprovalPerFragment extends AbsSelectApprovalPerFragment {

    /**
     * Recreated on every loadInitialData call, and that same list object is what the method
     * returns.
     */
    private List<GroupRelationInfo> sectionList;

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    protected void bindAdapter(RVSectionAndContentAdapter<GroupRelationInfo> adapter) {
        // Item type 3 is the add/delete row that loadInitialData appends after each order's
        // approvers.
        adapter.addItemLayout(3, R.layout.group_member_header_item);
    }

    @Override
    protected List<GroupRelationInfo> loadInitialData(String text) {
        List<GroupRelationInfo> list = Utility.parseArrayList(text, GroupRelationInfo.class);
        sectionList = new ArrayList<>();
        // Nothing parsed: three empty sections for orders 1 to 3 are built through addSection, so
        // the user can still start adding approvers.
        if (Utility.isEmpty(list)) {
            addSection(sectionList, null, 1);
            addSection(sectionList, null, 2);
            addSection(sectionList, null, 3);
            return sectionList;
        }

        int maxOrder = 0;
        for (GroupRelationInfo groupRelationInfo : list) {
            Integer approveOrder = groupRelationInfo.approveOrder;
            // The Integer is unboxed for the comparison, so every parsed entry is expected to
            // carry an approveOrder.
            if (approveOrder > maxOrder) {
                maxOrder = approveOrder;
            }
        }
        // The section count is the highest order found, raised to at least 3. Orders {1, 2} give
        // three sections, and orders {1, 5} give five.
        if (maxOrder < 3) {
            maxOrder = 3;
        }

        // 每个审批顺序：分组标题、该顺序的审批人、添加/删除项
        for (int i = 0; i < maxOrder; i++) {
            final int absoluteIndex = i + 1;
            GroupRelationInfo section = new GroupRelationInfo();
            section.itemType = 1;
            section.approveOrder = absoluteIndex;
            sectionList.add(section);

            // The whole list is scanned once per order. Entries with an order below 1 match no
            // section and are dropped.
            for (GroupRelationInfo groupRelationInfo : list) {
                if (absoluteIndex == groupRelationInfo.approveOrder) {
                    sectionList.add(groupRelationInfo);
                }
            }

            GroupRelationInfo info = new GroupRelationInfo();
            info.name = getString(R.string.approval_item_add_or_del);
            info.itemType = 3;
            info.approveOrder = absoluteIndex;
            sectionList.add(info);
        }

        return sectionList;
    }
}
