/*
 * Shows a sectioned list of maintenance categories and returns the one the user taps to the
 * caller. When the activity is created, the fragment requests the category groups for code "236"
 * through CategoryRequestManager. The response with request id 1331 goes through showProjects,
 * which flattens the groups into header rows (itemType 1), each followed by that group's child
 * items, and hands the rows to the adapter. onPostActivityCreated also renders any ItemListResp
 * that obtainHelper returns for the same code. Tapping a non-header row serializes it to JSON and
 * finishes with it in the "text" extra of the result intent.
 */
package cn.soldalix.architecture.maintenance_worksheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.ItemListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ChooseMaintenancePorjectFragment")
public class ChooseMaintenanceProjectFragment extends SectionAndContentFragment<ItemListResp.ValueItem> {

    /**
     * Builds the intent that PublishMaintenanceWorksheetFragment starts with a result callback;
     * that callback reads the "text" extra this screen sets in onItemClick.
     */
    public static Intent createIntent(Context context) {
        return NormalActivityIntents.createIntent(context, ChooseMaintenanceProjectFragment.class);
    }

    private void showProjects(ItemListResp resp) {
        List<ItemListResp.ItemGroup> serviDatas = resp.data;
        // An empty group list returns early, so the adapter keeps whatever rows it already shows.
        if (Utility.isEmpty(serviDatas)) return;
        List<ItemListResp.ValueItem> valueItems = new ArrayList<>();
        for (ItemListResp.ItemGroup itemGroup : serviDatas) {
            // each group is shown as a section header followed by its child categories
            ItemListResp.ValueItem sectionTitle = new ItemListResp.ValueItem();
            // itemType 1 marks a header row, and onItemClick ignores taps on it. Example: group A
            // with two children and group B with one child produce five rows: header A, two
            // children, header B, one child.
            sectionTitle.itemType = 1;
            sectionTitle.name = itemGroup.name;
            valueItems.add(sectionTitle);
            valueItems.addAll(itemGroup.childenCategorys);
        }
        // setNewData replaces the whole list, so a later response or cached result overwrites the
        // rows instead of appending to them.
        adapter.setNewData(valueItems);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, ItemListResp.ValueItem item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.name);
    }

    @Override
    public void onContentItemClick(BaseRVHolderWrapper holder, ItemListResp.ValueItem item) {
        super.onContentItemClick(holder, item);
        holder.setText(R.id.section_title, item.name);
    }

    @Override
    public void onResponse(Response response) {
        // Only request id 1331 is handled here; every other id falls through to the base class.
        switch (response.getRequestInfo().getRequestId()) {
            case 1331:
                dismissProgress();
                ItemListResp resp = (ItemListResp) response.getData();
                showProjects(resp);
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getAppContext());
        // The code "236" selects which category groups are requested, and the same string keys the
        // obtainHelper lookup in onPostActivityCreated.
        manager.getRepairType("236", getCurrentUserId(), getWeakListener());
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        ItemListResp.ValueItem item = (ItemListResp.ValueItem) adapter.getItem(position);
        // Header rows carry only a name and cannot be chosen.
        if (item.getItemType() == 1) return;
        String jsonStr = GsonUtil.getGson().toJson(item);
        // The chosen item travels as a Gson JSON string, which the publishing screen parses back
        // into a ValueItem.
        setResultAndFinish(createResultIntent().putExtra("text", jsonStr));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.publish_group_evaluate_remark_category);
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // A non-null result is shown immediately. A null result leaves the list to be filled by
        // the 1331 response.
        ItemListResp resp = obtainHelper(ItemListResp.class, "236");
        if (resp != null) {
            showProjects(resp);
        }
    }
}
