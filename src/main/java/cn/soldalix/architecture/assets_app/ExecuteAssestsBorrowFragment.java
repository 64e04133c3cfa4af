/*
 * Lets the handler of a borrow message pick specific serial-numbered units of fixed assets. On
 * activity creation it requests the inventory for the group and message. Reply 1337 is flattened
 * into one header row per model, each followed by that model's units. Taps toggle units in
 * selectedItems, and the checkbox state is redrawn from that list. Confirming sends the chosen
 * unit ids in a type "8" message update. Reply 1027 finishes the screen, while an error for 1027
 * redraws the list with nothing checked.
 */
package cn.soldalix.architecture.assets_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Checkable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.AssetBorrowInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ModelListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 适用于领取有序号的固定资产，分组展示
 */
@FragmentName("ExecuteAssestsBorrowFragment")
public class ExecuteAssestsBorrowFragment extends SectionAndContentFragment<ModelListResp.ModelGroup.InventoryItem> {

    @SimpleAutowire("group_number")
    String groupNumber;

    /**
     * Must parse as a long; if it does not, confirming silently does nothing.
     */
    @SimpleAutowire("msg_id")
    String msgId;

    /**
     * The selection is kept apart from the adapter data. convertItem recomputes every checkbox
     * from it, which is why each change is followed by notifyDataSetChanged.
     */
    private List<ModelListResp.ModelGroup.InventoryItem> selectedItems = new ArrayList<>();

    public static Intent createIntent(Context context, String groupNumber, String msgId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ExecuteAssestsBorrowFragment.class);
        ArgumentInjector.injectIntent(intent, ExecuteAssestsBorrowFragment.class, groupNumber, msgId);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, ModelListResp.ModelGroup.InventoryItem item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, item.serialNumber);
        CheckableLinearLayout layout = (CheckableLinearLayout) helper.getView(R.id.group);
        // Checked state is set from selectedItems on every bind, so recycled rows do not keep a
        // stale check mark.
        layout.setCheckableChild((Checkable) helper.getView(R.id.checkbox));
        layout.setChecked(selectedItems.contains(item));
    }

    @Override
    protected void onResponseError(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId){
            case 1027:
                // Clears the selection and redraws the list, then lets the base class report the
                // error.
                selectedItems.clear();
                adapter.notifyDataSetChanged();
                super.onResponseError(response);
                break;
        default:
            super.onResponseError(response);
            break;
        }
    }

    @Override
    public void convertSection(BaseRVHolderWrapper helper, ModelListResp.ModelGroup.InventoryItem item) {
        super.convertSection(helper, item);
        // Header rows carry the model name in asseParentName, as set when the 1337 reply is
        // flattened.
        helper.setText(R.id.section_title, item.asseParentName);
    }

    @Override
    protected void handleResponse(Response r) {
        int requestId = r.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1337:
                dismissProgress();
                ModelListResp resp = (ModelListResp) r.getData();
                List<ModelListResp.ModelGroup> modelNames = resp.modelNames;
                // An empty model list leaves the current rows untouched; only the progress dialog
                // is closed.
                if (Utility.isEmpty(modelNames)){
                    return;
                }
                List<ModelListResp.ModelGroup.InventoryItem> items = new ArrayList<>();

                for (ModelListResp.ModelGroup group : modelNames){
                    // A synthetic header row with itemType 1 is inserted before each model's
                    // units. Two models with 2 and 3 units give 7 rows.
                    ModelListResp.ModelGroup.InventoryItem tag = new ModelListResp.ModelGroup.InventoryItem();
                    tag.itemType = 1;
                    tag.asseParentName = group.modelName;

                    List<ModelListResp.ModelGroup.InventoryItem> mItems = group.inventorys; //一种型号下的子序号列表
                    items.add(tag);
                    items.addAll(mItems);
                }
                adapter.setNewData(items);
                break;
            case 1027:
                dismissProgress();
                finishCurrent();
                break;
            default:
                super.handleResponse(r);
                break;
        }
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        super.onRightImageClicked(v, position);
        // If no unit is selected, validation shows the hint and nothing is sent.
        if (validateInput(selectedItems, 1, R.string.select_assets_num_hint)) {
            return;
        }

        Message msg = new Message();
        msg.setType("8");
        try{
            msg.setId(Long.parseLong(msgId)); //消息id
        }catch (NumberFormatException ex) {
            return;
        }

        AssetBorrowInfo info = new AssetBorrowInfo();
        // The chained assignment stores one list both in info and in the local variable, so the
        // adds below fill info.inventoryIds.
        List<Long> inventoryIds = info.inventoryIds = new ArrayList<>();
        for (ModelListResp.ModelGroup.InventoryItem item : selectedItems){
            inventoryIds.add(item.id);
        }

        // The selection is cleared before the request is sent, so a retry after a failure needs
        // the units picked again.
        selectedItems.clear();
        // The current user id is expected to be numeric; Long.parseLong throws otherwise.
        msg.setUserId(Long.parseLong(getCurrentUserId())); //当前用户id
        Gson gson = GsonUtil.getGson();
        String text = gson.toJson(info);
        msg.setData(text);
        ensureHandler();
        showLoadingRes(R.string.please_wait);
        msg.setGroupNumber(groupNumber);
        // The reply comes back through the weak listener into handleResponse or onResponseError.
        MessageManager.getInstance(getActivity())
                .updateGroupMessage4(msg, getCurrentUserId(), 1, getWeakListener(), MessageManager.buildMessageUri(groupNumber));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // The inventory is requested once each time the activity is created; the reply is handled
        // as 1337.
        new CategoryRequestManager(getAppContext()).fixedAsseInventory(groupNumber,msgId, getWeakListener());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        ModelListResp.ModelGroup.InventoryItem item = (ModelListResp.ModelGroup.InventoryItem) adapter.getItem(position);
        // Header rows and null items cannot be selected.
        if (item == null || item.getItemType() == 1)
            return;

        if (selectedItems.contains(item)){
            selectedItems.remove(item);
        }else {
            selectedItems.add(item);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.select_assets_num_title);

        UIAction.setRightImageButton(view, R.drawable.ic_ok,this);
    }
}
