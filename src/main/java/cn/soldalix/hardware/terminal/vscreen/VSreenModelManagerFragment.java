/*
 * Shows the payment modes of one category and lets each mode be switched on or off.
 * onActivityCreated sends the list request for the category, and handleResponse puts reply 17166
 * into the adapter. Before that, onPostActivityCreated shows whatever obtainHelper returns for the
 * same request id, school id and category id. Each row's check box carries its PaymentMode as its
 * tag. A toggle, made directly or through a row tap, changes that item's status and posts a save
 * for that single mode through the logic field. That field is created only in onActivityCreated.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp.Category;
import cn.soldalix.groups.logic.transport.data.VSModeData;
import cn.soldalix.groups.logic.transport.data.VSModeData.PaymentMode;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("VSreenModelManagerFragment")
@SuppressWarnings({"unchecked", "ConstantConditions"})
public class VSreenModelManagerFragment extends BaseListFragment<VSModeData.PaymentMode> implements
        CompoundButton.OnCheckedChangeListener {

    // Filled from the "data" extra that start puts in. Both the cached lookup and the list request
    // dereference it, so it must be non-null by onActivityCreated.
    @SimpleAutowire("data")
    private Category mCategory;
    // Set in onActivityCreated and reused by onCheckedChanged for every save.
    private TerminalRequests logic;

    // Puts the category under "data", the key the autowired mCategory reads.
    public static void start(Context context, Category category){
        Intent intent = TitleBarFragment.newNormalIntent(context, VSreenModelManagerFragment.class);
        intent.putExtra("data", category);
        context.startActivity(intent);
    }

    private void showModels(VSModeData data){
        adapter.setNewData(data.getModes());
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_vsreen_model_manager;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, VSModeData.PaymentMode item) {
        super.convertItem(holder, item);
        holder.setText(R.id.modelNameTextView, StringUtils.nullToEmpty(item.getName()));
        holder.setText(R.id.descriptionTextView, StringUtils.nullToEmpty(item.getDescription()));
        CheckBox modelStatusCheckBox = holder.getView(R.id.modelStatusCheckBox);
        // The listener is detached before setChecked, so binding a recycled row does not reach
        // onCheckedChanged and send a save for a status the user never touched.
        modelStatusCheckBox.setOnCheckedChangeListener(null);
        // Only the status "1" shows as checked; any other value, including null, shows unchecked.
        modelStatusCheckBox.setChecked("1".equals(item.getStatus()));
        // The tag lets onCheckedChanged find the row's item without knowing its adapter position.
        modelStatusCheckBox.setTag(item);
        modelStatusCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The ids are passed here as school id then category id, while getVSModeList takes
        // category id then school id.
        VSModeData vsModeData = obtainHelper(VSModeData.class, Integer.toString(17166),  Long.toString(mCategory.getSchoolId()), Long.toString(mCategory.getId()));
        if (vsModeData != null) {
            showModels(vsModeData);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is no longer added are dropped without touching
        // the adapter or the progress UI.
        if (!isAdded()) { return; }
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        Object data  = response.getData();
        switch (requestId) {
            case 17166:
                dismissProgress();
                // The cast assumes the data of request 17166 is a VSModeData.
                showModels((VSModeData) data);
                break;
            // A save reply only closes the progress indicator. The item's status was already
            // changed locally, so the list is not reloaded.
            case 17167:
                dismissProgress();
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_vscreen_category_setting_item_model_manager);
        // Row taps go to onItemClick, which flips the row's check box.
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        logic = new TerminalRequests(getAppContext());
        logic.getVSModeList(Long.toString(mCategory.getId()), Long.toString(mCategory.getSchoolId()), new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CheckBox modelStatusCheckBox = view.findViewById(R.id.modelStatusCheckBox);
        // Flipping the box fires onCheckedChanged because convertItem attached the listener, so a
        // row tap also sends a save.
        modelStatusCheckBox.setChecked(!modelStatusCheckBox.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object object = buttonView.getTag();
        // Boxes whose tag is not a PaymentMode are ignored, and nothing is sent.
        if (!(object instanceof PaymentMode)) {
            return;
        }
        PaymentMode item = (PaymentMode) object;
        // The shared item is updated in place, so a later rebind already shows the new state
        // before the server replies.
        item.setStatus(isChecked ? "1" : "0");
        //提示信息
        showLoadingRes(R.string.submitting_data);
        // 构建数据
        VSModeData vsModeData = new VSModeData();
        vsModeData.setCategoryId(mCategory.getId());
        vsModeData.setSchoolId(mCategory.getSchoolId());
        List<PaymentMode> paymentModes = new ArrayList();
        // The copy carries only status, type, id and mode id. For example, checking a box sends
        // one mode with status "1" together with the category id and school id, and leaves out the
        // name and description.
        PaymentMode paymentMode = new PaymentMode();
        paymentMode.setStatus(item.getStatus());
        paymentMode.setType(item.getType());
        paymentMode.setId(item.getId());
        paymentMode.setModeId(item.getModeId());
        paymentModes.add(paymentMode);
        vsModeData.setModes(paymentModes);
        // 提交请求
        logic.saveVSMode(vsModeData, new WeakRefResponseListener(this));
    }
}
