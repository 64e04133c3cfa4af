/*
 * Shows a form for reporting assets as scrapped and sends the chosen items as a JSON message. The
 * user first picks one of two scrap types in an OptionPicker, then opens a separate selection
 * screen that returns the picked inventory items as JSON. Each type keeps its own list in
 * assetsByType, so switching type brings back that type's earlier choice. When the form is sent,
 * buildMessage turns every selected item into one apply entry and serialises them into the message
 * body.
 */
package cn.soldalix.architecture.assets_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AssetBorrowInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.ModelListResp;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报废选择主页
 */
@FragmentName("PublishScrappedFragment")
public class ScrappedAssetsFragment extends BaseContentFragment {
    /**
     * Ids given to the two picker options and stored in assetType; assetType stays 0 until the
     * user picks one, and both click handling and buildMessage treat 0 as not chosen.
     */
    public int TYPE_FIX = 1;
    public int TYPE_COST = 2;
    private int assetType;
    private String categoryType;
    private TextView scrappedTypeText,assetsTypeText;
    private OptionPicker typePicker;
    /**
     * Selected items keyed by scrap type id (1 or 2), so each type remembers its own selection;
     * initial capacity 2 matches the two picker options.
     */
    private Map<Integer, List<ModelListResp.ModelGroup.InventoryItem>> assetsByType = new HashMap<Integer, List<ModelListResp.ModelGroup.InventoryItem>>(2);
    /**
     * Points at the list stored in assetsByType for the current assetType, or null when that type
     * has nothing selected yet.
     */
    private List<ModelListResp.ModelGroup.InventoryItem> selectedAssets;

    public static Intent newIntent(Context context, String categoryType) {
        Intent intent = NormalActivityIntents.createIntent(context, ScrappedAssetsFragment.class);
        intent.putExtra("category_type", categoryType);
        return intent;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.assets_scrapped_layout;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    /**
     * Returns null, which stops the send, when no scrap type is chosen or when validateInput
     * returns true for the selected list; otherwise it adds one AssetBorrowInfo per selected item
     * to the applys list of the body.
     */
    @Override
    protected Message buildMessage(boolean done) {
        if (assetType == 0) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.teacher_leave_type_title));
            return null;
        }

        if(validateInput(selectedAssets, 1, R.string.srapped_type)){
            return null;
        }
        Message message = super.buildMessage(done);
        message.setMsgType("5");
        AssetBorrowInfo borrowInfo = new AssetBorrowInfo();
        List<AssetBorrowInfo> applyInfos = new ArrayList<AssetBorrowInfo>();
        borrowInfo.applys = applyInfos;
        // Type 1 (TYPE_FIX) is handled per unit with model and serial number; type 2 uses the item
        // count instead.
        boolean isAsset = "1".equals(String.valueOf(assetType));
        for(ModelListResp.ModelGroup.InventoryItem item :selectedAssets){
            AssetBorrowInfo applyInfo = new AssetBorrowInfo();
            applyInfo.asseType = String.valueOf(assetType);
            applyInfo.inventoryId = item.id;
            applyInfo.fromUserId = getCurrentUserId();
            applyInfo.groupId = groupNumber;
            applyInfo.type = "5";
            applyInfo.categoryId = item.categoryId;
            // Example: with assetType 2 and item.count 3, applyAmount is 3; with assetType 1 it is
            // always 1, whatever the count.
            applyInfo.applyAmount = isAsset ? 1 : item.count;//物品为数量
            if(isAsset){
                applyInfo.modelName = item.modelName;
                applyInfo.serialNumber = item.serialNumber;
            }
            applyInfos.add(applyInfo);
        }

        // Only the outer borrowInfo, which holds the applys list, is serialised; its own other
        // fields are left unset.
        message.setMsgJson(GsonUtil.getGson().toJson(borrowInfo));
        return message;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.scrapped_type_item) {//报废方式
            // The picker is built once on first click and reused, so its listener keeps updating
            // the same fields.
            if (typePicker == null) {
                typePicker = new OptionPicker((getActivity()));
                typePicker.addItem(TYPE_FIX, R.string.type_fix);
                typePicker.addItem(TYPE_COST, R.string.type_cost);
                typePicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                        scrappedTypeText.setText(item.getText());
                        assetType = item.getId();
                    // Switching type restores that type's earlier list; if there is none,
                    // selectedAssets becomes null and the count text is cleared.
                    selectedAssets = assetsByType.get(assetType);
                    assetsTypeText.setText(Utility.isEmpty(selectedAssets) ? null : getString(R.string.grow_record_item_fmt, selectedAssets.size()));
                    }
                });
            }
            typePicker.show();

        }else if(id == R.id.assets_type_layout){//报废资产选择

            // The selection screen is filtered by type, so it cannot open before a type is chosen.
            if(assetType == 0){
                showShortToast(getStringWithArg(R.string.please_select_fmt,R.string.teacher_leave_type_title));
                return;
            }
            List<ModelListResp.ModelGroup.InventoryItem> seletetedItem = assetsByType.get(assetType);
            // Passes the current type's earlier selection as JSON so the screen can show it as
            // picked; null when nothing was picked.
            String selecteds = Utility.isNotEmpty(seletetedItem) ? GsonUtil.getGson().toJson(seletetedItem) : null;
            Intent intent = SelectScappedAssetsTypeFragment.newIntent(getActivity(),selecteds,String.valueOf(assetType));
            startActivityWithCallback(intent, 36866, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String text = data.getStringExtra("text");
                    // An empty or missing result leaves the previous selection untouched.
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    List<ModelListResp.ModelGroup.InventoryItem> selectedAssetData = Utility.parseArrayList(text, ModelListResp.ModelGroup.InventoryItem.class);
                    selectedAssets = selectedAssetData;
                    // Stores the result under the type that was active when the screen opened,
                    // replacing that type's earlier list.
                    assetsByType.put(assetType, selectedAssets);

                    assetsTypeText.setText( getString(R.string.grow_record_item_fmt, selectedAssets.size()));
                }
            });
        }else{
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        groupId = GroupSessionFacade.getGroupId();
        groupType = GroupSessionFacade.getGroupType();
        groupName = GroupSessionFacade.getGroupName();
        groupNumber = GroupSessionFacade.getGroupNumber();
        messageType = "130501";

        // Reads the same "category_type" key that newIntent writes; it fills the title in
        // onViewCreated.
        categoryType = data.getString("category_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this,String.format(getString(R.string.add_option_fmt), categoryType));
        scrappedTypeText = UIAction.bindRequiredValueItem(view, R.id.scrapped_type_item, R.string.teacher_leave_type_title, this, false);
        assetsTypeText = UIAction.bindRequiredValueItem(view, R.id.assets_type_layout, R.string.srapped_type, this, false);
        textEditor.setHint(R.string.input_content_please);
    }

}
