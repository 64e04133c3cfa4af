/*
 * Builds a new model from a fixed list of four device kinds, each shown as a row with a check box,
 * plus a header field for the model name. onActivityCreated creates the VIotStyle for the school
 * passed to start() and fills its relations list, which the adapter shows directly. Ticking a box
 * therefore writes "1" or "0" straight into the object that will be sent. The confirm image reads
 * the name, attaches the style to a request body and posts it through VIotManager, and the
 * response with request id 17675 closes the screen.
 */
package cn.soldalix.architecture.viot;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VIotRequestBody;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;

@FragmentName("AddVIotModelFragment")
public class AddVIotModelFragment extends BaseListFragment<VIotsResp.VIot> implements CompoundButton.OnCheckedChangeListener {

    private TextView modelNameView;

    /**
     * Set from the "school_id" extra in start(). It must be a decimal number string, since
     * onActivityCreated converts it with Long.valueOf, which throws on anything else, including
     * null.
     */
    @SimpleAutowire("school_id")
    private String mSchoolId;

    private VIotManager requester;
    /**
     * Created in onActivityCreated and sent as it is on confirm; its relations list is the same
     * list the adapter displays.
     */
    private VIotRequestBody.VIotStyle viotStyle;

    public static void start(Fragment fragment, String schoolId, int reqCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), AddVIotModelFragment.class);
        intent.putExtra("school_id", schoolId);
        fragment.startActivityForResult(intent, reqCode);
    }


    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, VIotsResp.VIot item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));

        CheckBox cb = (CheckBox) helper.getView(R.id.chk_is_work_on);
        cb.setOnCheckedChangeListener(null);
        cb.setTag(item);
        cb.setChecked("1".equals(item.getIsopen()));
        cb.setOnCheckedChangeListener(this);
    }

    @Override
    protected void handleResponse(Response response) {

        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        switch (requestId) {
            // Only 17675 is handled here: the loading dialog from onRightImageClicked is dismissed
            // and the screen finishes with an empty result intent.
            case 17675:
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            default:
                super.handleResponse(response);
                break;
        }

    }

    @Override
    protected void onRightImageClicked(View target, int position) {
        super.onRightImageClicked(target, position);

        VIotRequestBody requestBody = new VIotRequestBody();
        viotStyle.setStyleName(modelNameView.getText().toString());
        requestBody.viotStyle = viotStyle;
        showLoadingRes(R.string.submitting_data);
        requester.addVIotStyle(requestBody, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requester = new VIotManager(getAppContext());
        ensureHandler();

        // The name field lives in a header view inflated against recyclerView without attaching
        // it; the adapter then places it above the rows.
        View modelView = LayoutInflater.from(getActivity()).inflate(R.layout.viot_header_model_name, recyclerView, false);
        modelNameView = setupTextView(modelView, R.id.item_viot_model_name, R.string.viot_model_name, false);
        adapter.addHeaderView(modelView);

        viotStyle = new VIotRequestBody.VIotStyle();
        viotStyle.setSchoolId(Long.valueOf(mSchoolId));
        ArrayList<VIotsResp.VIot> relations = new ArrayList<VIotsResp.VIot>();
        viotStyle.relations = relations;
        // Each entry starts unchecked with isopen "0" and carries the fixed category type set next
        // to its name.
        VIotsResp.VIot viot = new VIotsResp.VIot();
        viot.setName(AppResources.getString(R.string.viot_model_light));
        viot.setIsopen("0");
        viot.setCategoryType("7");
        relations.add(viot);
        VIotsResp.VIot viot2 = new VIotsResp.VIot();
        viot2.setName(AppResources.getString(R.string.viot_model_curtain));
        viot2.setCategoryType("8");
        viot2.setIsopen("0");
        relations.add(viot2);
        VIotsResp.VIot viot3 = new VIotsResp.VIot();
        viot3.setName(AppResources.getString(R.string.viot_model_fan));
        viot3.setCategoryType("6");
        viot3.setIsopen("0");
        relations.add(viot3);
        VIotsResp.VIot viot4 = new VIotsResp.VIot();
        viot4.setName(AppResources.getString(R.string.viot_model_air));
        viot4.setCategoryType("2");
        viot4.setIsopen("0");
        relations.add(viot4);
        // Passing the very list the style holds means check box changes land in the request body
        // without any copying.
        adapter.setNewData(viotStyle.relations);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag was set in convertItem; the item's isopen becomes "1" when ticked and "0" when
        // cleared.
        VIotsResp.VIot viot = (VIotsResp.VIot) buttonView.getTag();
        viot.setIsopen(isChecked ? "1" : "0");
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.viot_model_add);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }


    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
