/*
 * Extends the approval item list so each row shows how many handler persons its category has, and
 * tapping a row opens a person picker for that category. The group id, name and number inherited
 * from the parent fill a parameter object that is built once and reused. When the picker reports
 * back, the parent's loadApprovers refetches the list so the counts refresh.
 */
package cn.soldalix.architecture.approval;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("ApprovalDefaultHandlerFragment")
public class ApprovalDefaultHandlerFragment extends ApprovalItemFragment {


    private CategoryResp.Category selectedCategory;
    private ParameterEntity handlerParams;

    @Override
    protected String getItemValue(CategoryResp.Category category) {
        // A null list and an empty list both count as zero, which shows the plain add-handler
        // text; otherwise the count is formatted in, so three persons gives the sized string with
        // 3.
        List<GroupRelationInfo> persons = category.approveFromPersons;

        int size = 0;
        if (Utility.isNotEmpty(persons)) {
            size = persons.size();
        }
        if (size == 0) {
            return getString(R.string.approval_item_add_handler);
        }
        return getString(R.string.approval_item_add_handler_size, size);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedCategory = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (selectedCategory == null) {
            return;
        }

        if (handlerParams == null) {
            handlerParams = ParameterEntity.builder()
                    .groupId(groupId)
                    .groupName(groupName)
                    .groupNumber(groupNumber)
                    .build();
        }

            Intent intent = AbsSelectApprovalPerFragment.newIntent(getActivity(),handlerParams,GsonUtil.getGson().toJson(selectedCategory), SelectDefaultHandlerFragment.class);
            intent.putExtra("data", selectedCategory.getName());
            // The callback ignores the request code, result code and intent and simply reloads the
            // list from the server.
            startActivityWithCallback(intent,20480, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    loadApprovers();
                }
            });
    }
}
