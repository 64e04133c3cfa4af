/*
 * Lets the user pick a category for one contact's archive and submits it at once. onCreate reads
 * the contact, the relation and archive ids, and a base type from the arguments. A tap on a
 * category with an id calls submitCategory, which wraps the choice in a PersonalArchive under the
 * family, father or mother slot. It sends the archive as JSON through UserManager with a blocking
 * progress dialog. handleResponse closes the screen when request id 10 succeeds and otherwise
 * shows the server message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.PersonalArchive;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("SelectStudentBaseCategoryFragment")
public class SelectStudentBaseCategoryFragment extends SelectCategoryBaseFragment {

    private String contactId;
    /**
     * Chooses the archive slot: 1 is the father, 2 the mother, and 3 (the default when the
     * argument is absent) the family. Any other value submits an archive with no category set.
     */
    private int baseType;
    private String relationId;
    private String archiveId;
    private String contactName;

    /**
     * The new category carries relationId as its own id when one was given, the chosen item's id
     * as categoryId, and status "1". contactId must be a decimal string; a null or non-numeric
     * value makes Long.parseLong throw before anything is sent. A non-blank relationId or
     * archiveId that is not numeric throws the same way.
     */
    private void submitCategory(CategoryResp.Category item) {
        CategoryResp.Category category = new CategoryResp.Category();
        if (!StringUtils.isBlank(relationId)) {
            category.setId(Long.parseLong(relationId));
        }
        category.setCategoryId(item.getId());
        category.setName(item.getName());
        category.setStatus("1");
        CategorySubmitReq req = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq reqItem = new CategorySubmitReq.CategoryItemReq();
        reqItem.setUserId(Long.parseLong(contactId));
        PersonalArchive base = new PersonalArchive();
        if (!StringUtils.isBlank(archiveId)) {
            base.setArchivesId(Long.parseLong(archiveId));
        }
        if (baseType == 3) {
            base.setFamilyCategory(category);
        } else if (baseType == 1) {
            base.setFatherCategory(category);
        } else if (baseType == 2) {
            base.setMotherCategory(category);
        }
        reqItem.setUserJson(base.toJsonString());
        reqItem.setType("1");
        req.setUser(reqItem);

        ensureHandler();
        // Shown as non-cancelable; the request id 10 branch of handleResponse dismisses it
        // whatever the outcome.
        showLoadingWithId(R.string.submitting_data, false);
        Context applicationContext = getActivity().getApplicationContext();
        new UserManager(applicationContext)
                .sendRegisterWithText(req, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Other request ids go to the base class, which keeps loading the category list.
        if (requestId != 10) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            BaseResp resp = (BaseResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                finishCurrent();
            } else {
                UIAction.showResponseMessage(SelectStudentBaseCategoryFragment.this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        contactId = bundle.getString("contact_id");
        contactName = bundle.getString("contact_name");
        baseType = bundle.getInt("base_type", 3);
        relationId = bundle.getString("relation_id");
        archiveId = bundle.getString("ArchiveId");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent instanceof ListView) {
            if ((position - ((ListView) parent).getHeaderViewsCount()) < 0) {
                return;
            }
        }

        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Rows without an id are skipped so that setCategoryId never receives null.
        if (item == null || item.getId() == null) {
            return;
        }

        submitCategory(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(contactName));
    }
}
