/*
 * Creates a virtual screen category from a single name field. start opens it for a result with the
 * group id injected. The title-bar confirm checks the name, wraps it in a one-item
 * ScreenCategoriesResp and sends modifyVScreenType. onResponse returns the first category from the
 * reply under "data" and finishes. apiClient is created in onViewCreated, so confirm works only
 * after the view exists.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ScreenCategoriesResp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;

@FragmentName("NewVSreenTypeFragment")
public class NewVSreenTypeFragment extends TitleBarFragment {

    @SimpleAutowire("group_id")
    private String mGroupId;

    private EditText nameEditText;

    private TerminalRequests apiClient;

    /**
     * ArgumentInjector places the group id in the intent for the SimpleAutowire field; the new
     * category comes back to the caller's onActivityResult under requestCode.
     */
    public static void start(Fragment fragment, String mGroupId, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(),
                NewVSreenTypeFragment.class);
        ArgumentInjector.injectIntent(intent, NewVSreenTypeFragment.class, mGroupId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 17158:
                dismissProgress();
                BaseResp baseResp = (BaseResp) response.getData();
                // A null body or any code other than 1 shows the server message and keeps the
                // screen open for another try.
                if (baseResp == null || baseResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // The same body is read again as ScreenCategoriesResp, so this branch relies on
                // the reply being of that type.
                ScreenCategoriesResp responseData = (ScreenCategoriesResp) response.getData();
                // When the reply has no categories, progress is cleared but nothing is returned
                // and the screen stays open.
                if (Utility.isNotEmpty(responseData.getCategories())) {
                    VScreenSpacesResp.Category category = responseData.getCategories().get(0);
                    Intent intent = new Intent();
                    intent.putExtra("data", category);
                    setResultAndFinish(intent);
                }

                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);
        if (ViewUtil.isEmptyText(nameEditText)) {
            ToastUtils.showToast(getActivity(), R.string.smart_terminal_info_vscreen_type_empty);
            return;
        }

        // The request body reuses the response type: a single-element list holding the group id
        // and the trimmed-free raw name, with null passed as the first argument.
        ScreenCategoriesResp responseData = new ScreenCategoriesResp();
        ArrayList<VScreenSpacesResp.Category> resources = new ArrayList<>();
        VScreenSpacesResp.Category resource = new VScreenSpacesResp.Category();
        resource.setGroupId(mGroupId);
        resource.setName(nameEditText.getText().toString());
        resources.add(resource);
        responseData.setCategories(resources);
        showLoadingWithId(R.string.submitting_data, true);
        ensureHandler();
        apiClient.modifyVScreenType(null, responseData, new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_add_vscreen_type);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        nameEditText = (EditText) findViewInRoot(R.id.school_door_edit_text);
        nameEditText.requestFocus();
        apiClient = new TerminalRequests(getActivity().getApplicationContext());
    }

    /**
     * Supplies the layout resource for this screen; its text field has the id
     * school_door_edit_text.
     */
    @Override
    protected int popFragment() {
        return R.layout.fragment_new_school_door;
    }
}
