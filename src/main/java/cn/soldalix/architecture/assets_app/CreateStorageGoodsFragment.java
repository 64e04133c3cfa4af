/*
 * A form for adding or editing one stock entry, either a fixed asset or a consumable. A fixed
 * asset needs a serial number and model, and its amount is forced to 1. A consumable needs only an
 * amount. Arguments arrive through SimpleAutowire fields, and a non-empty json argument prefills
 * the form once the views exist. The category comes from a SelectAssetsTypeFragment callback that
 * sets categoryId and parentName. Confirming validates the visible inputs, builds an
 * AssetBorrowInfo and returns it as "text" JSON. In edit mode a delete button instead returns
 * category_id with IS_DELETED set to true.
 */
package cn.soldalix.architecture.assets_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AssetBorrowInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soldalix.SimpleAutowire;

/**
 * 新增商品页面
 */
@FragmentName("CreateStorageGoodsFragment")
public class CreateStorageGoodsFragment extends TitleBarFragment{

    /**
     * 是否是固定资产
     */
    @SimpleAutowire("address")
    boolean isFixed;

    /**
     * 是否是编辑入库
     */
    @SimpleAutowire("can_modify")
    boolean isModify;

    /**
     * A serialised AssetBorrowInfo used only to prefill the form; when empty, the form starts
     * blank.
     */
    @SimpleAutowire("json")
    String json;

    /**
     * 选中类型id
     */
    private Long categoryId;
    /**
     * Parent category name. It is set by the prefill or the category picker, and copied into pName
     * of the result.
     */
    private String parentName;
    private TextView categoryView;
    /**
     * modelInput and serialInput are created only when isFixed is true, and amountInput only when
     * it is false; the input for the other mode stays null.
     */
    private EditText modelInput;
    private EditText amountInput;
    private EditText serialInput;


    public static Intent createIntent(Context context,String param,boolean isFixed,boolean isModify){
        Intent intent = NormalActivityIntents.createIntent(context,CreateStorageGoodsFragment.class);
        ArgumentInjector.injectIntent(intent,CreateStorageGoodsFragment.class,param,isFixed,isModify);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.create_storage_goods_layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated has created the inputs that fillFromJson writes into.
        fillFromJson();
    }

    private void fillFromJson(){
        if (StringUtils.isEmpty(json)) {
            return;
        }
        Gson gson = GsonUtil.getGson();
        AssetBorrowInfo info = gson.fromJson(json,AssetBorrowInfo.class);
        if (info == null){
            return;
        }
        parentName = info.pName;
        categoryView.setText(info.categoryName);
        categoryId = info.categoryId;

        // In fixed mode the JSON must carry serialNumber and modelName, because their lengths are
        // read to place the cursor at the end.
        if (isFixed){
            serialInput.setText(info.serialNumber);
            serialInput.setSelection(info.serialNumber.length());
            modelInput.setText(info.modelName);
            modelInput.setSelection(info.modelName.length());
        }else {
            // The amount is shown as text. An applyAmount of 5 becomes "5", and the cursor is set
            // after it.
            String t = String.valueOf(info.applyAmount);
            amountInput.setText(t);
            amountInput.setSelection(t.length());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.add);
        categoryView = setupTextView(R.id.assets_type_layout, R.string.assets_type, false);
        // Fixed mode hides the amount row; consumable mode hides the model and serial rows.
        if (isFixed){
            ViewUtil.hideViews(view,new int[]{R.id.input_num_layout});
            modelInput = (EditText) setupTextView(R.id.input_model_layout, R.string.model_str, false);
            serialInput = (EditText) setupTextView(R.id.input_assets_num_layout, R.string.assets_num, false);
        }else {
            ViewUtil.hideViews(view,new int[]{R.id.input_model_layout,R.id.input_assets_num_layout});
            amountInput = (EditText) setupTextView(R.id.input_num_layout, R.string.crm_contract_num, false);
        }

        // The delete button is wired and shown only when editing.
        if (isModify){
            View del = view.findViewById(R.id.del);
            del.setOnClickListener(this);
            del.setVisibility(View.VISIBLE);
        }

        UIAction.setRightImageButton(view, R.drawable.ic_ok,this);
    }

    @Override
    public void onClick(View v) {
        if (R.id.assets_type_layout == v.getId()){
            // The picker's "text" result must contain name, parentName and id; these become the
            // displayed category, parentName and categoryId.
            startActivityWithCallback(SelectAssetsTypeFragment.createIntent(getActivity(), null),
                    36866, new BaseFragment.ResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            JsonObject jsonObject = JsonUtil.parseJson(data.getStringExtra("text")).getAsJsonObject();
                            String strName = jsonObject.get("name").getAsString();
                            parentName = jsonObject.get("parentName").getAsString();
                            categoryView.setText(strName);
                            categoryId = jsonObject.get("id").getAsLong();
                        }
                    });

        }else if (R.id.del == v.getId()){
            // The delete result carries only the category id and the flag, so the caller has to
            // identify the entry by its category.
            Intent intent = new Intent();
            intent.putExtra("category_id",categoryId);
            intent.putExtra("IS_DELETED",true);
            setResultAndFinish(intent);
        }else{
            super.onClick(v);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        super.onRightImageClicked(v, position);
        String categoryString = categoryView.getText().toString().trim();
        // validateInput returning true means the input was rejected, so every check stops the
        // method at the first failure.
        if (validateInput(categoryString, 0, R.string.assets_type)) {
            return;
        }
        String serialNumber=null;
        String modelNumber=null;
        String applyNumber=null;
        if (isFixed){
            serialNumber = serialInput.getText().toString();
            modelNumber = modelInput.getText().toString();

            if (validateInput(serialNumber, 0, R.string.assets_num)) {
                return;
            }

            if (validateInput(modelNumber, 0, R.string.model_str)) {
                return;
            }
        }else {
            applyNumber = amountInput.getText().toString();

            if (validateInput(applyNumber, 0, R.string.crm_contract_num)) {
                return;
            }
        }
        AssetBorrowInfo assetsInfo = new AssetBorrowInfo();
        // type is always "1" here. asseType is "1" for fixed assets and "2" for consumables.
        assetsInfo.type ="1";
        assetsInfo.groupId = GroupSessionFacade.getGroupNumber();
        assetsInfo.asseType = isFixed?"1":"2";
        assetsInfo.fromUserId = getCurrentUserId();
        assetsInfo.categoryId = categoryId;
        assetsInfo.categoryName = categoryString;
        assetsInfo.pName = parentName;
        if (isFixed){
            // A fixed asset is a single numbered unit, so its amount is always 1.
            assetsInfo.applyAmount = 1;
            assetsInfo.serialNumber = serialNumber;
            assetsInfo.modelName = modelNumber;
        }else {
            try {
                // Non-numeric input such as "abc", or a value above Integer.MAX_VALUE such as
                // "9999999999", shows a toast and keeps the form open.
                assetsInfo.applyAmount = Integer.parseInt(applyNumber);
            } catch (NumberFormatException e) {
                showShortToast2(R.string.crm_contract_num);
                return;
            }
        }

        // The caller gets the whole entry under "text"; nothing is saved from this screen.
        Intent intent = new Intent();
        Gson gson = GsonUtil.getGson();
        intent.putExtra("text", gson.toJson(assetsInfo));
        setResultAndFinish(intent);
    }
}
