/*
 * Category picker built on the course selector, with two extra behaviours. For select types "53"
 * and "166" it loads categories by type (request 1314) and returns the tapped category straight to
 * the caller. With the "submit" argument it instead saves choices as metadata through CrmManager
 * (request 3843). In select mode 1 a single tap saves that category; otherwise the title's right
 * image button saves all selectedCategories. A successful save finishes with the saved items as
 * JSON, or with no data in mode 1.
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.SelectCourseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("SelectCRMClientCategoryFieldFragment")
public class SelectCrmClientCategoryFieldFragment extends SelectCourseFragment {

    /**
     * The metadata key is "m_category" when the "type" argument is 5 and "m_power" otherwise,
     * including when the argument is absent and defaults to 4.
     */
    private String metaType;
    /**
     * Filled only by the multi-select submit in onClick and sent back as JSON after a successful
     * save.
     */
    private ArrayList<MetaData> selectedItems;
    /**
     * When true, selections are written to the server before finishing instead of only being
     * returned.
     */
    private boolean submit;
    private String submitGroupNumber;

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected void requestCategoryList(String groupId, long version, String tag) {
        final String type = getSelectType();
        if (type.equals("53") || type.equals("166")) {
            ensureHandler();
            new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryByType(getCurrentUserId(), groupNumber, type,
                    new WeakRefResponseListener(this));
        } else {
            super.requestCategoryList(groupId, version, tag);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 1314: {
                CategoryResp r = (CategoryResp) response.getData();
                // A good reply fills the list; a failed one falls through to the shared message at
                // the end.
                if (r != null && r.getCode() == 1) {
                    applyCategories(r.getCategorys());
                    return;
                }
                break;
            }
            case 3843: {
                ClientResp r = (ClientResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("text", GsonUtil.getGson().toJson(selectedItems));
                    // A mode 1 submit finishes with a null intent, so the unset selectedItems is
                    // never returned; otherwise the JSON list goes back under "text".
                    setResultAndFinish(submit && getSelectMode() == 1 ? null : intent);
                    return;
                }
                // The progress is dismissed only on failure, before the shared message.
                dismissProgress();
                break;
            }
            default:
                super.handleResponse(response);
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Type "53" returns the category's description as "category_id" and other types return its
     * value; the numeric id and the name go along under their own keys.
     */
    private void returnCategory(CategoryResp.Category category, String type) {
        String id = type.equals("53") ?
                category.getDescription() : category.getValue();
        String name = category.getName();

        Intent intent = new Intent();
        intent.putExtra("category_id_long", category.getId());
        intent.putExtra("category_name", name);
        intent.putExtra("category_id", id);

        setResultAndFinish(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the right image button in submit mode is handled here; every other click keeps the
        // base behaviour.
        if (!(submit && v.getId() == R.id.title_right_img_btn)) {
            super.onClick(v);
            return;
        }

        ArrayList<CategoryResp.Category> categories = selectedCategories;
        // With nothing selected nothing is saved, and no feedback is shown.
        if (categories == null || categories.isEmpty()) {
            return;
        }
        selectedItems = new ArrayList<MetaData>();
        // Creates one metadata entry per selected category, each keyed by metaType and holding the
        // category id and name.
        for (CategoryResp.Category category : categories) {
            MetaData data = new MetaData();
            data.setKey(metaType);
            data.setGroupNumber(submitGroupNumber);
            data.setValueId(category.getId());
            data.setObj(category.getName());

            selectedItems.add(data);
        }

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        new CrmManager(getActivity().getApplicationContext()).updateMetaDatas(selectedItems,
                submitGroupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data == null) {
            return;
        }
        submit = data.getBoolean("submit", false);
        submitGroupNumber = data.getString("submit_group_number");
        metaType = data.getInt("type", 4) == 5
                ?
                "m_category"
                :
                "m_power";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String type = getSelectType();
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        // With submit in mode 1, a tap saves the tapped category at once as a single entry and
        // waits for request 3843 before finishing.
        if (submit && getSelectMode() == 1) {
            if (category == null) {
                return;
            }
            MetaData data = new MetaData();
            data.setKey(metaType);
            data.setGroupNumber(submitGroupNumber);
            data.setValueId(category.getId());
            data.setObj(category.getName());

            ArrayList<MetaData> metaDatas = new ArrayList<MetaData>(1);
            metaDatas.add(data);

            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new CrmManager(getActivity().getApplicationContext()).updateMetaDatas(metaDatas,
                    submitGroupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
            return;
        }
        // Without submit in mode 1, types "53" and "166" return the category directly and other
        // types keep the base selection behaviour.
        if (type.equals("53") || type.equals("166")) {
            returnCategory(category, type);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }
}
