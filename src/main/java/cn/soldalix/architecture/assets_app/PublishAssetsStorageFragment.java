/*
 * Builds and sends an asset storage form: the user first chooses fixed or cost assets, then adds
 * items one by one through CreateStorageGoodsFragment, and taps a row to edit or delete it. Each
 * item lives both as a row in storageContainer, tagged with its JSON and its key and value
 * TextViews, and as an entry in goodsMap keyed by categoryId. Changing the asset type rebuilds the
 * rows from goodsMap, showing only entries of the new type. buildMessage requires a type and at
 * least one item, then sends copies of every map entry, without their display names, as the applys
 * list in the extension JSON.
 */
package cn.soldalix.architecture.assets_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AssetBorrowInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.OptionListDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发表资产入库单
 */
@FragmentName("PublishAssetsStorageFragment")
public class PublishAssetsStorageFragment extends BaseContentFragment {

    private TextView assetsTypeView;

    //资产类型的值
    private int assetsType;

    private OptionListDialog typePicker;

    /**
     * Option ids for the type picker; the chosen id becomes assetsType and, as a string, is
     * compared with each item's asseType.
     */
    public int fixType = 1;

    public int costType = 2;

    private LinearLayout storageContainer;

    /**
     * One entry per categoryId, so a later item with the same categoryId replaces the earlier
     * entry; buildMessage sends the map, not the rows.
     */
    private Map<Long, AssetBorrowInfo> goodsMap = new HashMap<Long, AssetBorrowInfo>();

    private String categoryType;

    public static Intent newIntent(Context context, String type) {
        return NormalActivityIntents.createIntent(context, PublishAssetsStorageFragment.class)
                .putExtra("category_type", type);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.assets_storage_layout;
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
     * 1-based row number taken from the tapped row's current position.
     */
    private int editingIndex;

    /**
     * Appends one row for the item and records it in goodsMap, returning the row so the caller can
     * tag it with the item's JSON.
     */
    public View addAssetItem(AssetBorrowInfo info) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View item = inflater.inflate(R.layout.pref_item_a, storageContainer, false);
        // The shared id routes every asset row to the custom_item branch of onClick.
        item.setId(R.id.custom_item);
        item.setOnClickListener(this);
        TextView key = (TextView) item.findViewById(R.id.key);
        StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
        builder.appendAll(new String[]{info.pName, "\n", info.categoryName});
        String result = builder.build();
        key.setText(result);
        TextView value = (TextView) item.findViewById(R.id.value);
        value.setSingleLine(false);
        // Fixed assets show model and serial number on two lines; any other type shows the
        // requested amount, for example applyAmount 5 shows as 5.
        if (assetsType == fixType) {
            StringBuilders.ChainStringBuilder valueBuilder = StringBuilders.newBuilder();
            valueBuilder.appendAll(new String[]{info.modelName, "\n", info.serialNumber});
            String valueText = valueBuilder.build();
            value.setText(valueText);
        } else {
            int applyAmount = info.applyAmount;
            String valueText = String.valueOf(applyAmount);
            value.setText(valueText);
        }
        // The TextViews are kept as keyed tags so the edit callback can update the row text
        // without looking them up again.
        item.setTag(R.id.key, key);
        item.setTag(R.id.value, value);
        // Records the row's 1-based position at insertion: with two rows already present, the new
        // row gets 3.
        item.setTag(R.id.custom_item, storageContainer.getChildCount() + 1);
        storageContainer.addView(item);

        goodsMap.put(info.categoryId, info);
        return item;
    }

    @Override
    protected Message buildMessage(boolean sendNow) {
        // Checks run in order, so a missing type is reported before an empty item list.
        if (assetsType == 0) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.assets_type));
            return null;
        }

        if (Utility.isMapEmpty(goodsMap)) {
            showShortToast(R.string.hint_add_assets);
            return null;
        }

        // Unlike the return form, the base class builds the message here and this method only adds
        // the kind and the extension.
        Message message = super.buildMessage(sendNow);
        // Kind 1 marks storage (the router opens a 130501 message of msgType 1 as a storage detail).
        message.setMsgType(String.valueOf(1));
        Collection<AssetBorrowInfo> collection = new ArrayList<AssetBorrowInfo>();
        // Names are for display only. They are cleared on copies of the map entries, so they are
        // left out of the JSON.
        for (AssetBorrowInfo entry : goodsMap.values()) {
            // The JSON round trip gives a separate object, so clearing the names below leaves the
            // map entries and rows untouched.
            AssetBorrowInfo info = GsonUtil.getGson().fromJson(GsonUtil.getGson().toJson(entry), AssetBorrowInfo.class);
            info.categoryName = null;
            info.pName = null;
            collection.add(info);
        }

        AssetBorrowInfo applyInfo = new AssetBorrowInfo();
        // The list order follows HashMap iteration over goodsMap, not the order of rows on screen.
        List<AssetBorrowInfo> applys = new ArrayList<AssetBorrowInfo>();
        applys.addAll(collection);
        applyInfo.applys = applys;
        message.setExtension(GsonUtil.getGson().toJson(applyInfo));
        return message;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_item_layout) {
            // Items are added per type, so adding is refused until a type is picked.
            if (assetsType == 0) {
                showShortToast(getStringWithArg(R.string.please_select_fmt, R.string.teacher_leave_type_title));
                return;
            }
            // The last argument tells the editor whether the item is a fixed asset, matching the
            // row format used in addAssetItem.
            Intent intent = CreateStorageGoodsFragment.createIntent(getActivity(), null, false, assetsType == fixType);
            startActivityWithCallback(intent, 24576, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    AssetBorrowInfo info = GsonUtil.getGson().fromJson(text, AssetBorrowInfo.class);
                    View item = addAssetItem(info);
                    // The row's plain tag holds the item JSON, which the edit branch hands back to
                    // the editor.
                    item.setTag(text);
                }
            });
        } else if (R.id.custom_item == id) {
            // Stored in a field because the callback runs later and needs the position of the row
            // that was tapped.
            editingIndex = storageContainer.indexOfChild(v) + 1;
            Intent intent = CreateStorageGoodsFragment.createIntent(getActivity(), (String) v.getTag(), true, assetsType == fixType);
            startActivityWithCallback(intent, 4108, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    boolean isDelete = data.getBooleanExtra("IS_DELETED", false);
                    // Looks the row up again by its saved position; editingIndex 1 maps to child
                    // 0.
                    View v = storageContainer.getChildAt(editingIndex - 1);
                    if (isDelete) {
                        storageContainer.removeView(v);
                        long categoryId = data.getLongExtra("category_id", 0L);
                        // The map entry is removed by the category_id the editor returns,
                        // defaulting to 0 when the extra is absent.
                        goodsMap.remove(Long.valueOf(categoryId));
                        return;
                    }
                    String text = data.getStringExtra("text");
                    // A result without text and without the delete flag leaves the row and map as
                    // they were.
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    AssetBorrowInfo info = GsonUtil.getGson().fromJson(text, AssetBorrowInfo.class);
                    v.setTag(text);
                    Long categoryId = info.categoryId;
                    // Stored under the returned categoryId, so an edited item replaces the map
                    // entry with that key.
                    goodsMap.put(categoryId, info);
                    TextView key = (TextView) v.getTag(R.id.key);
                    StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
                    builder.appendAll(new String[]{info.pName, "\n", info.categoryName});
                    key.setText(builder.build());

                    // Uses the same fixed-versus-other format as addAssetItem so an edited row
                    // looks like a newly added one.
                    if (assetsType == fixType) {
                        TextView value = (TextView) v.getTag(R.id.value);
                        StringBuilders.ChainStringBuilder valueBuilder = StringBuilders.newBuilder();
                        valueBuilder.appendAll(new String[]{info.modelName, "\n", info.serialNumber});
                        value.setText(valueBuilder.build());
                    } else {
                        TextView value = (TextView) v.getTag(R.id.value);
                        int applyAmount = info.applyAmount;
                        String valueText = String.valueOf(applyAmount);
                        value.setText(valueText);
                    }

                }
            });
        } else if (R.id.assets_type_layout == id) {
            // The dialog is built once and reused, so its two options and listener are set only on
            // first use.
            if (typePicker == null) {
                typePicker = new OptionListDialog(getActivity());
                typePicker.addItem(fixType, R.string.type_fix);
                typePicker.addItem(costType, R.string.type_cost);
                typePicker.setOnItemSelectedListener(new OptionListDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(OptionListDialog dialog, OptionListDialog.Item item) {
                        assetsTypeView.setText(item.getText());
                        assetsType = item.getId();
                        // goodsMap is left as is: only rows are rebuilt, showing entries whose
                        // asseType equals the new type, while buildMessage still sends every
                        // entry.
                        Collection<AssetBorrowInfo> col = goodsMap.values();
                        if (Utility.isNotEmpty(col)) {
                            storageContainer.removeAllViews();
                            String type = String.valueOf(assetsType);
                            for (AssetBorrowInfo info : col) {
                                if (type.equals(info.asseType)) {
                                    View view = addAssetItem(info);
                                    // Rebuilt rows get their JSON tag from the map entry so
                                    // editing them works like editing a newly added row.
                                    view.setTag(GsonUtil.getGson().toJson(info));
                                }
                            }
                        }
                    }
                });
            }
            typePicker.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = GroupSessionFacade.getGroupId();
        groupType = GroupSessionFacade.getGroupType();
        groupName = GroupSessionFacade.getGroupName();
        groupNumber = GroupSessionFacade.getGroupNumber();
        messageType = "130501";
        // Read from the key that newIntent puts on the intent and used in the title.
        categoryType = bundle.getString("category_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, String.format(getString(R.string.add_option_fmt), categoryType));
        assetsTypeView = UIAction.bindRequiredValueItem(view, R.id.assets_type_layout, R.string.teacher_leave_type_title, this, false);

        storageContainer = (LinearLayout) view.findViewById(R.id.storage_container_layout);
        UIAction.bindRightAlignedClickItem(view, R.id.add_item_layout, R.string.add, this);
        // textEditor is the base class's content editor; only its hint is set here.
        textEditor.setHint(R.string.input_content_please);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog may never have been created, hence the null check; dismissing here keeps it
        // from outliving this view.
        if(typePicker != null) {
            typePicker.dismiss();
        }
    }
}
