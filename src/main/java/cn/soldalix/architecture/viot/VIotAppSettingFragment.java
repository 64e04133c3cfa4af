/*
 * Shows the VIot styles for one school as a list and lets the user open an existing style or add a
 * new one. onActivityCreated creates the loader and calls loadData, which sends getStyles. The
 * reply comes back through handleResponse as request 17673, and bindStyles turns it into rows that
 * always end with an extra add row. Tapping a row starts either the add page or the details page
 * with request code 1, and an OK result for that code runs loadData again. onPostActivityCreated
 * can also bind a reply that obtainHelper returns for the same request id and school id.
 */
package cn.soldalix.architecture.viot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("VIotAppSettingFragment")
public class VIotAppSettingFragment extends BaseListFragment<VIotsResp.VIotStyle> {

    /**
     * Filled from the "school_id" extra that newIntent puts; used as the request argument and as
     * part of the obtainHelper key.
     */
    @SimpleAutowire("school_id")
    private String mSchoolId;
    private VIotManager viotLoader;
    private RemindDataReceiver commHelper;

    /**
     * Depends on viotLoader, so it can only run after onActivityCreated has created it.
     */
    private void loadData() {
        showLoadingRes(R.string.loading_data);
        viotLoader.getStyles(mSchoolId, new WeakRefResponseListener(this));
    }

    public static Intent newIntent(Context context, String schoolId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VIotAppSettingFragment.class);
        intent.putExtra("school_id", schoolId);
        return intent;
    }

    /**
     * Appends the add row to the list that resp returns, or to a new list when that is null.
     * Example: three styles give four rows with the add row at position 3; a null list gives a
     * single add row.
     */
    private void bindStyles(VIotsResp resp) {
        List<VIotsResp.VIotStyle> vIotStyles = resp.getStyles();
        VIotsResp.VIotStyle itemEntity;
        if (vIotStyles != null) {
            itemEntity = new VIotsResp.VIotStyle();
        } else {
            vIotStyles = new ArrayList<>();
            itemEntity = new VIotsResp.VIotStyle();
        }
        // trailing entry that opens the "add model" page
        itemEntity.setStyleName(AppResources.getString(R.string.viot_model_add));
        itemEntity.isAddItem = true;
        vIotStyles.add(itemEntity);
        adapter.setNewData(vIotStyles);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, VIotsResp.VIotStyle item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.getStyleName());
    }

    /**
     * Replies that reach a fragment which is no longer added are dropped, so no views are touched;
     * ids other than 17673 go to the base class.
     */
    @Override
    protected void handleResponse(Response resp) {
        if (!isAdded()) {
            return;
        }

        int requestId = resp.getRequestInfo().getRequestId();
        Object result = resp.getData();
        switch (requestId) {
            case 17673:
                dismissProgress();
                bindStyles((VIotsResp) result);
                break;
            default:
                super.handleResponse(resp);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The group id looked up from the school id and the "1207" string are passed as given; the
        // receiver is unregistered in onDestroyView.
        commHelper = new RemindDataReceiver(this, getActivity(), ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), mSchoolId), "1207", getCurrentUserId());
        commHelper.attachGroup(recyclerView, -1);
        ensureHandler();
        // Created before loadData, which uses it straight away.
        viotLoader = new VIotManager(getAppContext());
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is passed to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Both child pages are started with request code 1, so an OK from either one reloads
            // the styles.
            case 1:
                loadData();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (commHelper != null) {
            commHelper.unregister();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Reads from the fragment's own adapter field; the position maps directly onto the list
        // set in bindStyles, where isAddItem is true only for the appended row.
        VIotsResp.VIotStyle itemEntity = this.adapter.getData().get(position);
        if (itemEntity.isAddItem) {
            AddVIotModelFragment.start(this, mSchoolId, 1);
        } else {
            VIotModelDetailsFragment.start(this, itemEntity, 1);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.group_switch_title);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The key is the request id as text plus the school id; a returned reply is bound right
        // away and gets the add row appended in the same way as a reply from getStyles.
        final VIotsResp resp = obtainHelper(VIotsResp.class, new String[]{Integer.toString(17673), mSchoolId});
        if (resp != null) {
            bindStyles(resp);
        }
    }
}
