/*
 * Lets the user pick a student's class posts or school posts and submit the change to the archive.
 * Injected arguments give the post kind, the archive and contact ids, a parent id, and a JSON list
 * of posts already held. onActivityCreated requests the position list and turns that JSON into the
 * old categories and their ids. The position response fills the list and pre-checks those ids.
 * Tapping an item toggles it, and the confirm button sends the difference between old and checked
 * posts. A successful submit response closes the screen.
 */
package cn.soldalix.architecture.student_records;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Checkable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.PersonalArchive;
import cn.soldalix.groups.logic.transport.data.PositionListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 选择学生职务
 */
@FragmentName("SelectStudenPositionFragment")
public class SelectStudenPositionFragment extends BaseListFragment<PositionListResp.PositionItem> {

    /**
     * A value of 2 selects class posts and 1 selects school posts. It chooses the title, the empty
     * hint and which archive field submit fills; any other value fills neither field.
     */
    @SimpleAutowire("category_type")
    public int type = 2;

    @SimpleAutowire("ArchiveId")
    private String mArchiveId;

    @SimpleAutowire("contact_id")
    private String mContactId;

    /**
     * A JSON array of CategoryResp.Category posts already held, parsed in onActivityCreated.
     */
    @SimpleAutowire("selected_ids")
    String json;

    @SimpleAutowire("parent_id")
    String parentId;

    /**
     * Ids taken from json, used to pre-check items in showPositions. The list stays null when json
     * is empty.
     */
    private List<Long> selectedIds;
    /**
     * The currently checked items, matched by the item's equals in both contains and remove.
     */
    private List<PositionListResp.PositionItem> selectedItems;
    private CategoryRequestManager requestManager;
    /**
     * Posts held before editing, used as the base of the difference in submit. The list stays null
     * when json is empty.
     */
    private List<CategoryResp.Category> categories;

    public static Intent newIntent(Context context, String json, int type, String ArchiveId, String contactId,String parentId,String objectName) {
        Intent intent = NormalActivityIntents.createIntent(context,SelectStudenPositionFragment.class);
        ArgumentInjector.injectIntent(intent,SelectStudenPositionFragment.class,json,type,ArchiveId,contactId,parentId,objectName);
        return intent;
    }
    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, PositionListResp.PositionItem item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, item.name);
        CheckableLinearLayout layout = (CheckableLinearLayout) helper.getView(R.id.group);
        layout.setCheckableChild((Checkable) helper.getView(R.id.checkbox));
        // The check state is recomputed from selectedItems on each bind, so notifyDataSetChanged
        // is enough to redraw it after a toggle.
        layout.setChecked(selectedItems.contains(item));
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        super.onRightImageClicked(v, position);
        // With nothing checked, a hint is shown and nothing is submitted.
        if (Utility.isEmpty((Collection<?>) selectedItems)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, type == 2 ?
                    R.string.student_class_job : R.string.student_school_job));
            return;
        }
        submit();
    }

    private void submit() {
        CategorySubmitReq base = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq req = new CategorySubmitReq.CategoryItemReq();
        // mContactId must parse as a long, or parseLong throws. The archive id is optional and is
        // set only when present.
        req.setUserId(Long.valueOf(Long.parseLong(mContactId)));
        PersonalArchive archive = new PersonalArchive();
        if (!StringUtil.isEmpty(mArchiveId)) {
            archive.setArchivesId(Long.valueOf(Long.parseLong(mArchiveId)));
        }
        List<CategoryResp.Category> categorys = new ArrayList<>();
        List<PositionListResp.PositionItem> newItems = new ArrayList<>(selectedItems);
        //找到点击不选中的
        if (Utility.isNotEmpty((Collection<?>) categories)) {
            // Each old category whose id matches a selected item removes that item from a copy
            // of selectedItems. An old category with no match is sent as "d", and whatever is left in
            // the copy is sent as new with "1". For example, old {3,5} and selected {5,7}
            // send 3 as "d" and 7 as "1". Post 5 is not sent at all.
            for (CategoryResp.Category category : categories) {
                boolean hasDelete = false;
                Iterator<PositionListResp.PositionItem> i = newItems.iterator();
                while (i.hasNext()) {
                    if (category.getCategoryId().equals(i.next().id)) {
                        hasDelete = true;
                        i.remove();
                        break;
                    }
                }
                //需要删除的
                if (!hasDelete) {
                    category.setStatus("d");
                    categorys.add(category);
                }

            }
        }
        //新增的
        for (PositionListResp.PositionItem item : newItems) {
            CategoryResp.Category ocategory = new CategoryResp.Category();
            ocategory.setCategoryId(item.id);
            ocategory.setName(item.name);
            ocategory.setStatus("1");
            categorys.add(ocategory);
        }
        // With a type other than 1 or 2, the built list is attached to neither post field.
        if (type == 2) {
            archive.setClassPost(categorys);
        } else if (type == 1) {
            archive.setSchoolPost(categorys);
        }

        // The archive goes to the server as serialized JSON inside the request.
        req.setUserJson(archive.toJsonString());
        req.setType("1");
        base.setUser(req);
        ensureHandler();
        // The loading view is dismissed when request 10 comes back in onResponse.
        showLoadingWithId(R.string.submitting_data, false);
        UserManager manager = new UserManager(getActivity().getApplicationContext());
        manager.sendRegisterWithText(base, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, type == 2 ? R.string.student_class_job : R.string.student_school_job);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        PositionListResp.PositionItem item = (PositionListResp.PositionItem) adapter.getItem(position);
        // Tapping toggles the item in or out of the selection.
        if (!selectedItems.contains(item)) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        this.adapter.notifyDataSetChanged();
    }

    protected void showPositions(PositionListResp resp) {
        // Only the first position whose categoryType equals "92" and has children is used. Its
        // children replace the list data, and every later group is skipped.
        for (PositionListResp.PositionItem item : resp.positions) {
            if(!"92".equals(item.categoryType))
                continue;
            List<PositionListResp.PositionItem> childs = item.categorys;
            if(childs == null || childs.isEmpty()) continue;
            for (PositionListResp.PositionItem child : childs) {
                // Children whose id appears in selectedIds start out checked.
                if (Utility.isNotEmpty(selectedIds) && selectedIds.contains(child.id)) {
                    selectedItems.add(child);
                }
            }
            adapter.setNewData(childs);
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before the request is sent, because convertItem, onItemClick and showPositions
        // all read it.
        selectedItems = new ArrayList<>();
        ensureHandler();
        requestManager = new CategoryRequestManager(getAppContext());
        loadPositions();
        // If json is empty, categories stays null, and submit then sends only the newly checked
        // posts.
        if (StringUtil.isNotEmpty(json)) {
            categories = Utility.parseArrayList(this.json, CategoryResp.Category.class);
            selectedIds = new ArrayList<>();
            for (CategoryResp.Category category : categories) {
                selectedIds.add(category.getCategoryId());
            }
        }
    }

    private void loadPositions() {
        requestManager.getSchoolPositions(parentId, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            // A code of 1 closes the screen and then falls through to the base handler. Any other
            // result shows the server message and returns.
            case 10:
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    finishCurrent();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                break;
            // The position list is shown and the method returns without calling the base handler.
            case 1325:
                PositionListResp resp1 = (PositionListResp) response.getData();
                showPositions(resp1);
                return;
        }
        // Other request ids, and a successful submit, continue to BaseListFragment.
        super.onResponse(response);
    }
}
