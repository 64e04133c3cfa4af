/*
 * Adds a status filter to SearchMessageFragment, picked from a dialog that the right title button
 * opens. onCreate builds three fixed choices: all with a null status, completed with "8", and
 * uncompleted with "4". Choosing one stores its status in statusFilter, updates the subtitle,
 * deletes the rows at the list's content URI, sets or removes "status" in the request params and
 * calls refreshMessages. The starting filter comes from options.getApprover in onActivityCreated.
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表
 */
@FragmentName("WorkMessageListFragment")
public class WorkMessageListFragment extends SearchMessageFragment {

    /**
     * Created on the first picker request and released in onDestroyView.
     */
    private OptionPicker optionDialog;
    private List<CategoryResp.Category> categories;
    /**
     * Null means no status filter; any other value is compared with each category's status.
     */
    private String statusFilter = null;


    /**
     * Builds three choices with ids 1 to 3, in the order all, completed, uncompleted.
     */
    private void  initCategories(){
        categories= new ArrayList<CategoryResp.Category>();
        int size = 3;
        for (int i =0 ;i < size ;i++){
            CategoryResp.Category category = new CategoryResp.Category();
            category.setId((long)(i+1));
            if (i== 0 ){
                category.setName(getString(R.string.all));
                category.setStatus(null);
            }else if (i ==1){
                category.setName(getString(R.string.menu_item_completed));
                category.setStatus("8");
            }else if (i==2){
                category.setName(getString(R.string.menu_item_un_completed));
                category.setStatus("4");
            }
            categories.add(category);
        }
    }

    /**
     * Returns early while the dialog is showing, so repeated taps do not open it twice.
     */
    private void showStatusPicker(){
        if (categories == null || categories.isEmpty()){
            return;
        }
        if (optionDialog != null && optionDialog.isShowing()){
            return;
        }
        // The listener is attached only when the dialog is created; the same instance and listener
        // are reused on later shows.
        if(optionDialog == null){
            optionDialog = new OptionPicker(getActivity());
            optionDialog.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
                    CategoryResp.Category category = (CategoryResp.Category) item.getData();
                    if (category == null){
                        return;
                    }
                    statusFilter = category.getStatus();
                    UIAction.setSubTitleText(WorkMessageListFragment.this, StringUtils.emptyIfNull(category.getName()));

                    // All rows at the content URI are deleted before the refresh, so the list is
                    // reloaded only under the new filter.
                    getActivity().getContentResolver().delete(getContentUri(), null, null);
                    // The shared request params are changed in place, so the "status" value
                    // persists into later refreshes.
                    JsonObject jsonObject = request.getParams();
                    if (StringUtils.isEmpty(statusFilter)){
                        jsonObject.remove("status");
                    }else {
                        jsonObject.addProperty("status",statusFilter);
                    }
                    refreshMessages();
                }
            });
        }
        // Items are rebuilt on every show and the current filter is skipped; with statusFilter
        // "4", the other two choices get indexes 0 and 1.
        optionDialog.clearItems();

        int index = 0;
        for (CategoryResp.Category category:categories){
            if (StringUtils.isEqual(category.getStatus(),statusFilter)){
                continue;
            }
            optionDialog.addItem(index,category.getName(),category);
            index++;
        }
        optionDialog.show();

    }

    /** {@inheritDoc} */
    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> list, View empty) {
        if (list == null || list.isEmpty()) {
            ViewUtil.hideIfVisible(getListView());
            if (empty != null) {
                ViewUtil.setVisibleIfHidden(empty);
            }
        } else {
            ViewUtil.setVisibleIfHidden(getListView());
            if (empty != null) {
                ViewUtil.hideIfVisible(empty);
            }
        }
    }

    /**
     * Without options the filter stays null; otherwise the approver value becomes the starting
     * status, and only "4" is labelled uncompleted, with every other value labelled all.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (options == null ){
            return;
        }
        statusFilter = options.getApprover();

        UIAction.setSubTitleText(this, statusFilter != null && statusFilter.equals("4")?
                getString(R.string.menu_item_un_completed):getString(R.string.all));
    }

    /**
     * The choices are built before any view exists, so the picker always has data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCategories();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_more, this);
    }


    /**
     * Dismissing and dropping the dialog keeps it from outliving the view; a new one is built on
     * the next show.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (optionDialog !=null){
            optionDialog.dismiss();
            optionDialog = null;
        }
    }

    @Override
    protected void setupEmptyView(View view) {
        if (view == null) {
            return;
        }
        UIAction.setEmptyTextRes(view, R.string.empty_list);
    }

    @Override
    protected int getListType() {
        return 9;
    }

    /**
     * Only the right title button is handled here; every other click goes to the superclass.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn){
            showStatusPicker();
        }else {
            super.onClick(v);
        }
    }
}
