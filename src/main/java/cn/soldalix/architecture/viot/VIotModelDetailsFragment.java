/*
 * Shows one VIot style for editing: its name in a header field, its related devices as rows with
 * on/off checkboxes, and an unbind button in the footer. onActivityCreated requests the style by
 * id and builds the header and footer. bindStyle stores the style in styleBody, and the adapter
 * shows that object's relations list. Checkbox changes write straight into those relation items.
 * The OK button therefore sends styleBody with the edited name and switch states, while unbind
 * sends it with status "d". Both actions go through addVIotStyle.
 */
package cn.soldalix.architecture.viot;

import android.app.Activity;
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
import cn.soldalix.groups.logic.transport.data.VIotRequestBody;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

@FragmentName("VIotModelDetailsFragment")
public class VIotModelDetailsFragment extends BaseListFragment<VIotsResp.VIot> implements CompoundButton.OnCheckedChangeListener {
    /**
     * Comes from the "data" extra set by start; only its id is used, to load the full style.
     */
    @SimpleAutowire("data")
    private VIotsResp.VIotStyle mVIotStyle;
    private VIotManager viotLoader;
    private String styleId;
    /**
     * Null until a style reply is bound; both save actions return early while it is null.
     */
    private VIotRequestBody.VIotStyle styleBody;
    /**
     * Created in onActivityCreated from the header layout; bindStyle writes to it and the OK
     * action reads its text back.
     */
    private TextView nameView;

    /**
     * Started for a result, so the caller receives the requestCode it passed when this page
     * finishes.
     */
    public static void start(Fragment fragment, VIotsResp.VIotStyle vIotStyle, int requestCode) {
        Activity activity = fragment.getActivity();
        Intent intent = TitleBarFragment.newNormalIntent(activity, VIotModelDetailsFragment.class);
        intent.putExtra("data", vIotStyle);
        fragment.startActivityForResult(intent, requestCode);
    }

    private void bindStyle(VIotsResp resp) {
        styleBody = resp.getStyle();
        if (styleBody != null) {
            nameView.setText(StringUtils.emptyIfNull(styleBody.getStyleName()));
            // The adapter shows the relations list itself, so checkbox edits change the same
            // objects that are later sent in styleBody.
            adapter.setNewData(styleBody.relations);
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, VIotsResp.VIot item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, StringUtils.emptyIfNull(item.getName()));
        CheckBox checkBox = (CheckBox) holder.getView(R.id.chk_is_work_on);
        // detach the listener so rebinding does not report a change
        checkBox.setOnCheckedChangeListener(null);
        // The tag carries the row's item, so onCheckedChanged updates the right relation.
        checkBox.setTag(item);
        // Only the string "1" counts as on; any other value, null included, shows as unchecked.
        checkBox.setChecked("1".equals(item.getIsopen()));
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    protected void handleResponse(Response resp) {
        if (!isAdded()) {
            return;
        }

        int requestId = resp.getRequestInfo().getRequestId();
        Object result = resp.getData();
        // 17674 is bound as the style; 17675 ends the page by passing an empty intent to
        // setResultAndFinish.
        switch (requestId) {
            case 17674:
                dismissProgress();
                bindStyle((VIotsResp) result);
                break;
            case 17675:
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            default:
                super.handleResponse(resp);
                break;
        }
    }

    @Override
    protected void onRightImageClicked(View v, int index) {
        super.onRightImageClicked(v, index);
        if (styleBody == null) {
            return;
        }
        VIotRequestBody viotRequestBody = new VIotRequestBody();
        // The edited header text overwrites the style name before the style is sent.
        styleBody.setStyleName(nameView.getText().toString());
        viotRequestBody.viotStyle = styleBody;
        showLoadingRes(R.string.submitting_data);
        viotLoader.addVIotStyle(viotRequestBody, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viotLoader = new VIotManager(getAppContext());
        ensureHandler();

        showLoadingRes(R.string.loading_data);
        // Kept in a field for the obtainHelper key in onPostActivityCreated.
        styleId = String.valueOf(mVIotStyle.getId());
        viotLoader.getStyleById(styleId, new WeakRefResponseListener(this));

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.viot_header_model_name, recyclerView, false);
        nameView = setupTextView(headerView, R.id.item_viot_model_name, R.string.viot_model_name, false);
        adapter.addHeaderView(headerView);

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.viot_foot_model, recyclerView, false);
        // Clicks on the button go to this fragment's onClick, which handles unbind.
        footerView.findViewById(R.id.unbind_btn).setOnClickListener(this);
        adapter.addFooterView(footerView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        VIotsResp.VIot object = (VIotsResp.VIot) buttonView.getTag();
        // Stores "1" or "0", the same encoding that convertItem reads.
        object.setIsopen(isChecked ? "1" : "0");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.unbind_btn) {
            if (styleBody == null) {
                return;
            }
            // Unlike the OK action, this path does not copy the header text into the name.
            VIotRequestBody viotRequestBody = new VIotRequestBody();
            // status "d" marks the style as deleted
            styleBody.setStatus("d");
            viotRequestBody.viotStyle = styleBody;
            showLoadingRes(R.string.submitting_data);
            viotLoader.addVIotStyle(viotRequestBody, new WeakRefResponseListener(this));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.viot_model_detail);
        // The tick button routes to onRightImageClicked, which sends the save.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // Keyed by the request id as text and styleId.
        final VIotsResp resp = obtainHelper(VIotsResp.class, new String[]{Integer.toString(17674), styleId});
        if (resp != null) {
            bindStyle(resp);
        }
    }
}
