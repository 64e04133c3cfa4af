/*
 * Lets the user pick assets to scrap in one of two modes chosen by action_type: "1" toggles
 * individual inventory items with checkboxes, "2" lets the user type a count for each item.
 * onActivityCreated restores any previous selection passed in as JSON and requests the allowed
 * list, and the 1335 response flattens the returned groups into section headers followed by their
 * items. A search bar narrows the shown list by asset name, and the confirm button returns the
 * selection as JSON under "text". Mode 1 keeps selectedItems and selectedIds in step, while mode 2
 * gathers counts in selectedMap and copies them into selectedItems only on confirm.
 */
package cn.soldalix.architecture.assets_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.ModelListResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 选择报废资产Fragment
 */
@FragmentName("SelectScappedAssetsTypeFragment")
public class SelectScappedAssetsTypeFragment extends SectionAndContentFragment<ModelListResp.ModelGroup.InventoryItem> implements SearchBar.OnSearchListener {

    @SimpleAutowire("json")
    String json;

    @SimpleAutowire("action_type")
    String type;

    /**
     * The full flattened list with headers, kept so that clearing the search can restore it.
     */
    private List<ModelListResp.ModelGroup.InventoryItem> allItems;

    private List<ModelListResp.ModelGroup.InventoryItem> selectedItems = new ArrayList<>();    //1 选项
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Keyed by item id; a row's count is only stored here once a valid number has been typed.
     */
    private Map<Long, ModelListResp.ModelGroup.InventoryItem> selectedMap = new HashMap<>(2); //2 选项

    public static Intent newIntent(Context context, String json, String type) {
        Intent intent = NormalActivityIntents.createIntent(context, SelectScappedAssetsTypeFragment.class);
        // The json and type values go through ArgumentInjector; the receiving fields carry the
        // matching SimpleAutowire keys.
        ArgumentInjector.injectIntent(intent, SelectScappedAssetsTypeFragment.class, json, type);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        // Mode "2" needs an editable value for the count; every other type uses the checkbox row.
        if ("2".equals(type)) {
            return R.layout.pref_item_edit_text;
        }
        return R.layout.pref_item_with_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, final ModelListResp.ModelGroup.InventoryItem item) {
        super.convertItem(holder, item);
        if ("1".equals(type)) {
            holder.setText(R.id.key, getString(R.string.scap_asse_type, item.asseName, item.modelName));
            CheckableLinearLayout layout = (CheckableLinearLayout) holder.getView(R.id.group);
            layout.setCheckableChild((Checkable) holder.getView(R.id.checkbox));
            // The checked state is derived from selectedIds on every bind, so toggling only has to
            // update the lists and refresh the adapter.
            layout.setChecked(selectedIds.contains(item.id));
            holder.setText(R.id.value, item.serialNumber);
        } else if ("2".equals(type)) {
            holder.setText(R.id.key, item.asseName);
            EditText editText = (EditText) holder.getView(R.id.value);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The previous watcher is kept in the view's tag so it can be removed before a watcher
            // for the current item is added.
            TextWatcher watcher = (TextWatcher) editText.getTag();
            if (watcher != null) {
                editText.removeTextChangedListener(watcher);
            }
            watcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    if (numberListener != null) {
                        numberListener.onNumberChanged(item, s.toString());
                    }
                }
            };
            editText.setTag(watcher);
            editText.addTextChangedListener(watcher);
            // The hint shows the item's currentNumber as the most that may be entered.
            editText.setHint(getString(R.string.most_input_hint, item.currentNumber));
            editText.setOnClickListener(this);

            // The text is cleared first, so rows with no entry in selectedMap show no number. setText
            // fires the watcher, which writes the same count back.
            editText.setText("");
            // Rows with no entry in selectedMap return here after being cleared, so a reused row
            // never shows another item's count.
            if (Utility.isMapNotEmpty(selectedMap)) { //不为空
                ModelListResp.ModelGroup.InventoryItem item2 = selectedMap.get(item.id);
                if (item2 == null) {
                    return;
                }
                // A stored count of 3 becomes "3", and the cursor is placed after it.
                String s = String.valueOf(item2.count);
                editText.setText(s);
                editText.setSelection(s.length());
            }
        }
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        adapter.setNewData(allItems);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String filter) {
        // Searching before the list has loaded does nothing.
        if (allItems == null) {
            return;
        }
        List<ModelListResp.ModelGroup.InventoryItem> searchItems = new ArrayList<>();
        for (ModelListResp.ModelGroup.InventoryItem category : allItems) {
            // Plain substring match on asseName, so matching is case-sensitive.
            if (null != category.asseName && category.asseName.contains(filter)) {
                searchItems.add(category);
            }
        }
        // When nothing matches, the current list stays on screen rather than showing an empty one.
        if (Utility.isNotEmpty(searchItems)) {
            adapter.setNewData(searchItems);
        }
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, ModelListResp.ModelGroup.InventoryItem item) {
        super.convertSection(holder, item);
        holder.setText(R.id.section_title, item.asseParentName);
    }

    @Override
    protected void handleResponse(Response response) {
        if (response.getRequestInfo().getRequestId() != 1335) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            ModelListResp resp = (ModelListResp) response.getData();
            List<ModelListResp.ModelGroup> items = resp.modelNames;
            // A null or empty group list leaves both allItems and the adapter unchanged.
            if (Utility.isEmpty(items)) {
                return;
            }
            allItems = new ArrayList<>();
            for (ModelListResp.ModelGroup modelGroup : items) {
                // Each group contributes one header with itemType 1 carrying the group's name,
                // which convertSection shows. For example, groups of 2 and 3 items flatten to 7
                // entries.
                ModelListResp.ModelGroup.InventoryItem header = new ModelListResp.ModelGroup.InventoryItem();
                header.itemType = 1;
                header.asseParentName = modelGroup.categoryName;
                List<ModelListResp.ModelGroup.InventoryItem> itemsInner = modelGroup.inventorys;
                allItems.add(header);
                allItems.addAll(itemsInner);
            }
            adapter.setNewData(allItems);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);
        if ("1".equals(type)) {
            // Mode 1 needs at least one checked item before it can return.
            if (Utility.isEmpty(selectedItems)) {
                showShortToast(getStringWithArg(R.string.hint_input_what, R.string.srapped_type));
                return;
            }
        } else {
            if (Utility.isMapEmpty(selectedMap)) {
                showShortToast(getStringWithArg(R.string.hint_input_what, R.string.srapped_type));
                return;
            }
            // In count mode the map's values replace selectedItems, so only items with a valid
            // typed count are returned.
            selectedItems.clear();
            selectedItems.addAll(selectedMap.values());
        }

        Intent data = new Intent();
        // The caller reads this JSON list back from the "text" extra.
        data.putExtra("text", GsonUtil.getGson().toJson(selectedItems));
        setResultAndFinish(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both selectedIds and selectedMap are filled from the restored items whichever mode is
        // active, so checks or counts reappear when the rows are bound.
        if (StringUtils.isNotEmpty(json)) { // 数据回显
            selectedItems = Utility.parseArrayList(json, ModelListResp.ModelGroup.InventoryItem.class);
            for (ModelListResp.ModelGroup.InventoryItem item : selectedItems) {
                selectedIds.add(item.id);
                selectedMap.put(item.id, item);
            }
        }
        ensureHandler();
        Map<String, String> map = new HashMap<>(2);
        // The request carries the group number under groupId together with the mode as asseType.
        map.put("groupId", GroupSessionFacade.getGroupNumber());
        map.put("asseType", type);
        CategoryRequestManager manager = new CategoryRequestManager(getAppContext());
        manager.queryAllowScrapAsseList(getCurrentUserId(), map, getWeakListener());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        if ("2".equals(type)) {
        } else {
            ModelListResp.ModelGroup.InventoryItem item = (ModelListResp.ModelGroup.InventoryItem) adapter.getItem(position);
            // Null positions and section headers (itemType 1) cannot be selected.
            if (item == null || item.getItemType() == 1) {
                return;
            }
            if ("1".equals(type)) {
                if (selectedIds.contains(item.id)) {
                    // item.id is a Long object, so this calls remove(Object) and removes the id
                    // value rather than an element at an index.
                    selectedIds.remove(item.id);
                    for (Iterator<ModelListResp.ModelGroup.InventoryItem> iterator = selectedItems.iterator(); iterator.hasNext(); ) {
                        // Matching is by id rather than by reference, because items restored from
                        // JSON are different objects from those in the adapter.
                        if (iterator.next().id.equals(item.id)) {
                            iterator.remove();
                            break;
                        }
                    }
                } else {
                    selectedItems.add(item);
                    selectedIds.add(item.id);
                }
                // Redraws all rows so their checkboxes reflect the new selectedIds.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.srapped_type);
        // The window resizes when the keyboard opens so the count fields stay visible, and the
        // keyboard starts hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        View header = addHeader(R.layout.search_bar_with_summary);
        SearchBar searchBar = (SearchBar) header.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        // The empty view is made visible right away, before any data arrives.
        updateEmptyView();
        adapter.getEmptyView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
    }

    private interface NumberChangeListener {
        void onNumberChanged(ModelListResp.ModelGroup.InventoryItem item, String number);
    }

    /**
     * Receives every text change from a count field. Empty text is ignored, so clearing a field
     * keeps the last stored count. Text above totalNumber, or text that does not parse, shows a
     * toast and leaves the stored count unchanged. For example, with totalNumber 5, typing 7 shows
     * the toast and typing 3 stores 3.
     */
    private NumberChangeListener numberListener = new NumberChangeListener() {
        @Override
        public void onNumberChanged(ModelListResp.ModelGroup.InventoryItem item, String number) {
            if (StringUtils.isEmpty(number)) {
                return;
            }
            try {
                if (Integer.parseInt(number) > item.totalNumber) {
                    showShortToast(R.string.hint_input_right_num);
                    return;
                }
            } catch (NumberFormatException e) {
                showShortToast(R.string.hint_input_right_num);
                return;
            }
            ModelListResp.ModelGroup.InventoryItem temp = selectedMap.get(item.id);
            if (temp == null) {
                // The first valid number stores the row's own item object, so the count below is
                // written onto that object and is later serialized from selectedMap's values.
                selectedMap.put(item.id, item);
                temp = selectedMap.get(item.id);
            }
            temp.count = Integer.parseInt(number);
        }
    };


}
