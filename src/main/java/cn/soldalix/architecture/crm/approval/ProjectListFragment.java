/*
 * Shows a group's approval categories as a list that works in one of three modes, held in type and
 * read from the fragment arguments in onCreate. Mode 0 hands the tapped category back to the
 * caller as JSON. Mode 1 lets categories be edited or deleted and attaches a RemindDataReceiver to
 * the list. Mode 2 shows approver counts and opens WorkProjectApproveFragment for the tapped
 * entry. Data is fetched in onStart through ApprovalLogic, and onResponse turns reply 9740 into
 * list items whose id is set to their category id; an OK result with request code 16386 from the
 * mode-2 screen reloads the list.
 */
package cn.soldalix.architecture.crm.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SelectApprovalTypeFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批类别列表
 */
@FragmentName("ProjectListFragment")
public class ProjectListFragment extends SelectApprovalTypeFragment{
    /**
     * Created only in mode 1, in onActivityCreated, and unregistered in onDestroyView; in other
     * modes it stays null, which is why onDestroyView checks it.
     */
    private RemindDataReceiver listController;
    /**
     * Screen mode: 0 picks a category, 1 edits the list, 2 starts a work order, and any other
     * value makes item taps do nothing. Set in onCreate from the "type" argument with a default of
     * 0, before the later lifecycle callbacks read it.
     */
    public int type;
    /**
     * Last tapped item; in mode 0 it is serialized with toJson and returned as the "text" extra.
     */
    private CategoryResp.Category selectedCategory;
    /**
     * A non-empty selectedId is wrapped in a one-element list under "selected_ids_in", while a
     * null or empty one adds no such extra. The mode goes under "type", the message type is fixed
     * at "1039", "is_first" is false, and group identity is attached by
     * NormalActivity.putGroupExtras.
     */
    public static final Intent newIntent(Context context, String selectedId, String category,
                                         String groupId, String groupNumber, String groupName, int type) {
        Intent i = NormalActivity.newIntent(context, ProjectListFragment.class);
        if (!StringUtil.isEmpty(selectedId)) {
            ArrayList<String> selectedIds = new ArrayList<String>();
            selectedIds.add(selectedId);
            i.putExtra("selected_ids_in", selectedIds);
        }
        i.putExtra("category_name", category);
        i.putExtra("is_first", false);
        i.putExtra("message_type", "1039");
        i.putExtra("type", type);
        NormalActivity.putGroupExtras(i, groupId, groupNumber, groupName, null);
        return i;
    }
    @Override
    protected boolean shouldSkipListBinding() {
        return true;
    }

    @Override
    protected boolean isDeletable() {
        // Deleting categories is allowed only in mode 1.
        return 1 == type;
    }

    @Override
    protected void setupListContext(Context context) {

    }

    @Override
    public void onBindItemText(TextView nameView, CategoryResp.Category category) {
        // Only mode 2 changes the label, treating each item as an ApprovalPerson. With no
        // approvers the default-approver prompt is shown; otherwise a count is shown, e.g. three
        // users fill the count format with 3.
        if(type == 2) {
            // 设置审批人
            List<ApprovalMetaData> members = ((ApprovalResp.ApprovalPerson) category).getToUsers();
            if (Utility.isEmpty(members)) {
                nameView.setText(R.string.set_work_default_approval_person);
            } else {
                nameView.setText(getString(R.string.group_info_count_fmt, members.size()));
            }
        }
    }

    @Override
    protected void requestCategoryList(String loadMsgIdServer, long loadMsgIdLocal, String groupNumber) {
        // Fetches the work-order audit data for the groupNumber field; the listener wraps this
        // fragment, so the reply comes back through onResponse.
        ApprovalLogic api = new ApprovalLogic(getAppContext());
        api.getWorkOrderAudit(this.groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void deleteCategory(CategoryResp.Category c) {
        this.currentCategory = c;
        ensureHandler();
        // Sends a minimal category that carries only the category id and status "d" through
        // editCategory, rather than the full item.
        CategoryResp.Category category = new CategoryResp.Category();
        category.setId(currentCategory.getCategoryId());
        category.setStatus("d");
        getCourseService().editCategory(getCurrentUserId(), getSelectType(), groupNumber, category, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Only request id 9740 is unpacked here; every other reply falls through to the base
        // class.
        if (response.getRequestInfo().getRequestId() != 9740) {
            super.onResponse(response);
        } else {
            ApprovalResp resp = (ApprovalResp) response.getData();
            // Code 1 counts as success; any other code, or a null body, shows the server message
            // through UIAction.
            if(resp != null && resp.getCode() == 1) {
                if(resp.getTreatDefaults() != null){
                    // Copies the treat defaults into a new list and sets each id to its category
                    // id, so the edit intent in onItemClick, which reads getId, receives the
                    // category id.
                    ArrayList<CategoryResp.Category> defaultCategories = new ArrayList<CategoryResp.Category>();
                    defaultCategories.addAll(resp.getTreatDefaults());
                    for (CategoryResp.Category category : defaultCategories) {
                        category.setId(category.getCategoryId());
                    }
                    applyCategories(defaultCategories);
                }else{
                    // A success with no defaults clears the list instead of keeping old items.
                    adapter.setData(null);
                    adapter.notifyDataSetChanged();
                }
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only mode 1 wires the list to a RemindDataReceiver for message type "1039", using the
        // value getPIdByNumber returns for groupNumber.
        if (1 == type) {
            listController = new RemindDataReceiver(this, getActivity(), ContentQueries.GroupInfo2.getPIdByNumber(
                    getActivity(), groupNumber), "1039", getCurrentUserId());
            listController.attachGroup(listView, -1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped, since the activity and
        // list may be gone.
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 16386 is the request code used when opening the work-order screen in mode 2; an
                // OK result there fetches the category list again.
                case 16386:
                    requestCategoryList(getCurrentUserId(), 0, groupNumber);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getArguments();
        // Arguments must be present; a missing "type" means mode 0.
        type=bundle.getInt("type",0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listController != null) {
            listController.unregister();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent instanceof ListView){
            // Taps on header rows give a negative adjusted position and are ignored; e.g. with one
            // header, position 0 gives -1.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        selectedCategory=(CategoryResp.Category)parent.getItemAtPosition(position);
        ApprovalResp.ApprovalPerson approvalPerson=(ApprovalResp.ApprovalPerson) parent.getItemAtPosition(position);
        if (selectedCategory == null) {
            return;
        }
        int code;
        switch (type){
            case 0://选择类别
                Intent intent=new Intent();
                intent.putExtra("text",selectedCategory.toJson());
                setResultAndFinish(intent);
                break;
            case 1://类别列表
                // Mode 1 opens the category editor keyed by getId, which onResponse set to the
                // category id, prefilled with the current name; its request code 1 reaches the
                // base class through the default branch of onActivityResult.
                currentCategory = (CategoryResp.Category) parent.getItemAtPosition(position);
                if (currentCategory == null) {
                    return;
                }
                intent = NormalActivity.newEditCategoryIntent(getActivity() ,groupNumber, String.valueOf(currentCategory.getId()) ,getSelectType());
                EditSingleText.putTextExtras(intent, getCourseDialogTitle(), currentCategory.getName(), getEditHint(), getEmptyToastRes(), getEmptyToastText(), 1, true, EditSingleTextFragment.INPUT_LIMIT);
                code = 1;
                startActivityForResult(intent, code);
                break;
            case 2://工单新建
                // Mode 2 passes the entry's approvers and category id to
                // WorkProjectApproveFragment; its OK result (16386) reloads the list.
                List<ApprovalMetaData> approvalMetaData=approvalPerson.toUsers;
                intent=WorkProjectApproveFragment.createIntent(getActivity(),groupNumber,groupName,groupId,approvalMetaData,String.valueOf(selectedCategory.getCategoryId()));
                code = 16386;
                startActivityForResult(intent, code);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unhandled.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so the list is fetched again whenever the fragment returns from
        // another screen.
        requestCategoryList(getCurrentUserId(), 0, groupNumber);
    }

    @Override
    protected void addFooterButton() {
        // Only mode 1 adds the footer button; in other modes this call does nothing.
        if(type==1) {
            super.addFooterButton();
        }
    }
}
