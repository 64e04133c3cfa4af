/*
 * Lets the user pick a CRM client category from the list screen inherited from
 * SelectCourseFragment, and saves the pick to the server before returning it. The overrides above
 * onResponse only supply titles, hints and toast texts. A click on a category stores its id and
 * name in the fields, wraps them in a single "m_category" MetaData item for the current group, and
 * sends it through CrmManager.updateMetaDatas. When the reply with request id 3843 reports code 1,
 * the screen finishes with "category_id" and "category_name" extras. Replies to any other request
 * go to the superclass.
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.SelectCourseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("SelectCrmClientCategoryFragment")
public class SelectCrmClientCategoryFragment extends SelectCourseFragment {

    /**
     * Holds the clicked category between the click and the server reply, so the result intent
     * reports the category that was submitted.
     */
    private String categoryId;
    private String categoryName2;

    @Override
    protected int getAddTitleRes() {
        return R.string.add_approval_type_title;
    }

    @Override
    protected String getDeleteText() {
        return getString(R.string.edit_category_approval_del);
    }

    @Override
    protected int getTitleRes() {
        return R.string.crm_client_info_category_title;
    }

    @Override
    protected String getCourseTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected String getCourseDialogTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected int getEmptyToastRes() {
        return R.string.edit_approval_category_toast;
    }

    @Override
    protected String getEmptyToastText() {
        return getString(R.string.edit_approval_category_toast);
    }

    @Override
    protected String getEditHint() {
        return getString(R.string.edit_approval_category_hint);
    }

    @Override
    protected String getSystemCategoryTip() {
        return getString(R.string.edit_system_category_approval_type_tip);
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, when there is no activity to show
        // messages in or finish.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only the metadata update is handled here; list loading and the other inherited requests
        // stay with SelectCourseFragment.
        if (requestId != 3843) {
            super.onResponse(response);
            return;
        }

        dismissProgress();
        // Only the response code is read, and code 1 counts as success.
        BaseResp data = (ClientResp) response.getData();
        if (data != null && data.getCode() == 1) {
            Intent intent = new Intent();
            intent.putExtra("category_id", categoryId);
            intent.putExtra("category_name", categoryName2);
            setResultAndFinish(intent);
            return;
        }

        // On failure or a missing body the screen stays open and the server's message is shown, so
        // the user can pick again.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on list header rows are ignored; with one header, position 0 gives 0 - 1 = -1 and
        // returns here.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category == null) {
            return;
        }

        Long categoryId = category.getId();
        if (categoryId == null) {
            return;
        }

        // The class-qualified name is needed because the local Long categoryId hides the field of
        // the same name.
        SelectCrmClientCategoryFragment.this.categoryId = String.valueOf(categoryId);
        categoryName2 = category.getName();

        MetaData metaData = new MetaData();
        metaData.setMetaType("m_category");
        // The group number goes in the extension slot and the category id in the user-id slot of
        // the single metadata entry.
        metaData.setExtension(getGroupNumber());
        metaData.setUserId(categoryId);
        metaData.setObj(category.getName());
        ArrayList<MetaData> data = new ArrayList<MetaData>(1);
        data.add(metaData);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        // The fragment itself is the listener, so the reply arrives in onResponse above, where the
        // progress shown just before is dismissed.
        new CrmManager(getActivity().getApplicationContext())
                .updateMetaDatas(data, getGroupNumber(), getCurrentUserId(), new WeakRefResponseListener(this));
    }

}
