/*
 * Shows the work-type categories for a group as a flat list of section rows and selectable rows,
 * and returns the tapped category to the caller. Parent id and group id come from the arguments;
 * onActivityCreated sends the request, handleResponse flattens the category tree into the adapter,
 * and onItemClick returns only type-1 rows.
 */
package app.ui.workdynamic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;

import cn.soldalix.architecture.comm.adapter.BaseMultiItemFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryListResp;
import cn.soldalix.groups.logic.transport.data.CategoryNode;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

@FragmentName("WorkTypeFragment")
public class WorkTypeFragment extends BaseMultiItemFragment<CategoryNode> implements BaseQuickAdapter.OnItemClickListener {

    private CategoryRequestManager workTypeLogic;
    private String parentId;
    private String groupId;

    /**
     * Stores both ids under "parent_id" and "group_id", the keys onCreate reads back.
     */
    public static Intent createIntent(Context context, String parentId, String groupId) {
        Intent intent = NormalActivity.createIntent(context, WorkTypeFragment.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Without arguments both ids stay null and are still passed to the request.
        if (data == null) {
            return;
        }
        parentId = data.getString("parent_id");
        groupId = data.getString("group_id");
    }

    @Override
    protected void initItemTypes(SparseArray mLayouts) {
        super.initItemTypes(mLayouts);
        mLayouts.put(0, R.layout.list_section_item);
        mLayouts.put(1, R.layout.pref_item);
    }

    @Override
    public void convert(BaseViewHolder holder, CategoryNode item) {
        super.convert(holder, item);
        switch (item.getItemType()) {
            case 0:
                holder.setText(R.id.section_title, item.getName());
                break;
            case 1:
                holder.setText(R.id.key, item.getName());
                break;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 1347:
                CategoryListResp resp = (CategoryListResp) response.getData();
                // A missing body or a code other than 1 goes to handleError and leaves the list
                // unchanged.
                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                } else {
                    // Flattens one level: each top node is followed by its children, and each
                    // child gets the top node's name as parentName. Example: A with children a1
                    // and a2, then B, gives A, a1, a2, B. Grandchildren are not added, and an
                    // empty or null result clears the list.
                    List<CategoryNode> nodes = resp.getCategorys();
                    List<CategoryNode> list = new ArrayList<>();
                    if (Utility.isNotEmpty(nodes)) {
                        for (CategoryNode childNode : nodes) {
                            list.add(childNode);
                            List<CategoryNode> childes = childNode.getChilds();
                            if (Utility.isNotEmpty(childes)) {
                                for (CategoryNode info : childes) {
                                    info.setParentName(childNode.getName());
                                    list.add(info);
                                }
                            }
                        }
                    }
                    adapter.setNewData(list);
                }
                break;
            // Consumed with no action; other ids go to the base class.
            case 81921:
                break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (workTypeLogic == null) {
            workTypeLogic = new CategoryRequestManager(getAppContext());
        }
        // Rows appear only once handleResponse fills the adapter; the click listener is attached
        // right after the request is sent.
        workTypeLogic.getWorkType("273", parentId, groupId, "1", getWeakListener());
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        int itemType = adapter.getItemViewType(position);
        switch (itemType) {
            // Only type-1 rows are returned as the result; taps on type-0 rows do nothing.
            case 1:
                CategoryNode info = (CategoryNode) adapter.getItem(position);
                setResultObject(info);
                break;
        }
    }
}
