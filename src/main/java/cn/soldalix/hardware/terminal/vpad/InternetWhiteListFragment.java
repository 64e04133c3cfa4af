/*
 * Lists a school's internet white-list URLs and lets the user add or delete them. The list loads
 * once the activity exists. The add button opens an InputUrlDialog, and a row's delete button
 * marks that item; both send a single-item list through submitUrl. A successful edit reloads the
 * whole list from the server, so the screen shows server state rather than local changes.
 */
package cn.soldalix.hardware.terminal.vpad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VPadSpaceResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

@FragmentName("VpadInternetWhiteListFragment")
public class InternetWhiteListFragment extends BaseListFragment<VPadSpaceResp.UrlItem> {

    /**
     * Kept as a string and parsed with Long.valueOf when a new URL item is built, which throws
     * NumberFormatException if it is not a decimal number.
     */
    public String schoolId;
    /**
     * Created anew on every loadWhiteList call. submitUrl uses whichever instance exists, which
     * relies on the load in onActivityCreated having run first.
     */
    private TerminalRequests terminalRequests;

    private InputUrlDialog urlDialog;

    private void loadWhiteList() {

        showLoadingRes(R.string.loading_data);
        terminalRequests = new TerminalRequests(getAppContext());
        terminalRequests.getVPadInternetWhiteList(schoolId,new WeakRefResponseListener(this));
    }

    public static final Intent newIntent(Context context, String schoolId, String subTitle) {
        Intent intent = TitleBarFragment.newNormalIntent(context, InternetWhiteListFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("sub_title",subTitle);
        return intent;
    }


    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_k_v_delete;
    }

    /**
     * An add sends an item with no op type, and a delete sends one marked "d". The reply comes
     * back through handleResponse.
     */
    public void submitUrl(VPadSpaceResp.UrlItem item) {
        showLoadingRes(R.string.submitting_data);
        VPadSpaceResp r = new VPadSpaceResp();
        r.urls = new ArrayList<>(1);
        r.urls.add(item);
        terminalRequests.editVpadInternetWhiteUrl(r, new WeakRefResponseListener(this));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, VPadSpaceResp.UrlItem item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, item.getKey());
        helper.setText(R.id.value, item.getValue());
        helper.addOnClickListener(R.id.delete);
    }

    /**
     * Progress is dismissed for every response, including those passed on to the base class.
     * Request id 16400 fills the list and 16401 triggers a reload. In either case a null body or a
     * code other than 1 falls through to the message at the end.
     */
    @Override
    protected void handleResponse(Response response) {
        dismissProgress();
        int id = response.getRequestInfo().getRequestId();
        if (id == 16400) {
            VPadSpaceResp result = (VPadSpaceResp) response.getData();
            if (result != null && result.getCode() == 1) {
                setData2(result.urls);
                return;
            }
        } else if (id == 16401) {
            BaseResp result = (BaseResp) response.getData();
            if (result != null && result.getCode() == 1) {
                loadWhiteList();
                return;
            }
        } else {
            super.handleResponse(response);
            return;
        }
        UIAction.showResponseMessage(this, this.getActivity(), response, 0);
    }

    @Override
    protected void onRightImageClicked(View rightImage, int tag) {
        // The dialog and its listener are created once and reused. show refills the default URL
        // each time it opens.
        if (urlDialog == null) {
            urlDialog = new InputUrlDialog(getActivity());
            urlDialog.setListener(new InputUrlDialog.UrlInputListener() {
                @Override
                public void onUrlEntered(String url) {
                    VPadSpaceResp.UrlItem item = new VPadSpaceResp.UrlItem();
                    item.setValue(url);
                    item.setSchoolId(Long.valueOf(schoolId));
                    submitUrl(item);
                }
            });
        }
        urlDialog.show();
    }

    /**
     * Loading waits until the activity exists and ensureHandler has run, and it is also the point
     * where terminalRequests is first created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        loadWhiteList();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle intentArgs = getArguments();
        schoolId = intentArgs.getString("school_id");
        intentArgs.getString("sub_title");

    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        int r = view.getId();
        // Mutates the adapter's own item. The row stays in the list until the reload after a
        // successful response replaces the data.
        if (r == R.id.delete) {
            VPadSpaceResp.UrlItem item = (VPadSpaceResp.UrlItem) getAdapter().getItem(position);
            // "d" marks the url for removal
            item.setOpType("d");
            submitUrl(item);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        UIAction.setTitleRes(this, R.string.internet_white_list);
    }
}
