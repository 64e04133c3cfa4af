/*
 * Shows a checkable list of the group's products, split into hardware and software sections, and
 * returns the ones chosen. onActivityCreated attaches the adapter and requests the product list.
 * onResponse fixes up each product's fields, drops names passed in the "data" argument, and builds
 * one flat list. In that list, section headers are placeholder products that carry only a
 * projectName. Tapping a row toggles it in a map keyed by product name, and the confirm button
 * returns the map's values as a JSON array under "text".
 */
package cn.soldalix.architecture.crm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@FragmentName("AddCRMProductFragment")
public class AddCrmProductFragment extends PrefListFragment {

    private String groupNumber;
    /**
     * Product names to leave out, taken from the "data" argument; filterByType needs this to be
     * non-null.
     */
    private ArrayList<String> excludedNames;
    private ProductAdapter productAdapter;
    //选择产品项
    private Map<String,ContractDetail.ContractProduct> selectedItems;

    /**
     * Keeps products whose type equals the given one and whose name is not in excludedNames,
     * preserving the server's order.
     */
    private List<ContractDetail.ContractProduct> filterByType(List<ContractDetail.ContractProduct> source, String type) {
        List<ContractDetail.ContractProduct> hardwares = new ArrayList<>();
        for (ContractDetail.ContractProduct detail : source) {
            if (type.equals(detail.type) && !excludedNames.contains(detail.productName)) {
                hardwares.add(detail);
            }
        }
        return hardwares;
    }

    /**
     * Appends a header row followed by the matching products. When nothing matches, nothing is
     * added, so an empty section gets no header. The header is a bare ContractProduct with only
     * projectName set, and the adapter recognises it by its empty productName.
     */
    private void addSection(List<ContractDetail.ContractProduct> source, List<ContractDetail.ContractProduct> dest, String type, int titleRid) {
        List<ContractDetail.ContractProduct> data = filterByType(source, type);
        if (Utility.isNotEmpty(data)) {
            ContractDetail.ContractProduct pp = new ContractDetail.ContractProduct();
            pp.projectName = getString(titleRid);
            dest.add(pp);
            dest.addAll(data);
        }
    }

    /**
     * Works in place: it copies name into productName and categoryId into productId, then clears
     * the category fields. It must run before filtering, because filtering, display and selection
     * all key on productName.
     */
    private void clearItemFields(List<ContractDetail.ContractProduct> data) {
        if (Utility.isNotEmpty(data)) {
            for (ContractDetail.ContractProduct cp : data) {
                cp.setProductName(cp.getName());
                cp.setProductId(cp.getCategoryId());
                cp.setCategoryId(null);
                cp.setCategoryName(null);
            }
        }
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 3866:
                ContractDetail resp = (ContractDetail) response.getData();
                if (null == resp || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    List<ContractDetail.ContractProduct> manageList = resp.getProductManages();
                    // An empty product list returns without touching the adapter, so any rows
                    // already shown stay.
                    if(Utility.isEmpty(manageList)) return;
                    clearItemFields(manageList);
                    ArrayList<ContractDetail.ContractProduct> temp = new ArrayList<>();
                    //addSection() 顺序加载硬件项目
                    addSection(manageList,temp,"2",R.string.add_product_hardware);
                    // Type "2" products come first, then type "1"; products of any other type are
                    // not shown.
                    addSection(manageList,temp,"1",R.string.add_product_soft);
                    productAdapter.setItems(temp);
                    productAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ListView listView = getListView();
        this.productAdapter = new ProductAdapter(getActivity());
        listView.setAdapter(productAdapter);

        ensureHandler();
        CrmManager cm = new CrmManager(getActivity().getApplicationContext());
        cm.getCRMProducts(groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Before any tap selectedItems is null, and the confirm button does nothing. A map emptied by
     * toggling still returns an empty JSON array, in first-tap order when not empty.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_img_btn) {
            if (null != selectedItems) {
                Collection<ContractDetail.ContractProduct> products = selectedItems.values();
                String productJson = GsonUtil.getGson().toJson(products);
                Intent intent = new Intent();
                intent.putExtra("text", productJson);
                setResultAndFinish(intent);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        groupNumber = mBundle.getString("group_number");
        excludedNames = mBundle.getStringArrayList("data");
    }

    /**
     * Header rows have an empty productName and are ignored. Tapping toggles by name, so two
     * products sharing a name share one selection entry.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContractDetail.ContractProduct item = (ContractDetail.ContractProduct) parent.getItemAtPosition(position);
        if (null == item || StringUtils.isEmpty(item.getProductName())) {
            return;
        }
        if (null == this.selectedItems) {
            selectedItems = new LinkedHashMap<>();
        }
        String key = item.getProductName();
        if (selectedItems.containsKey(key)) {
            selectedItems.remove(key);
        } else {
            selectedItems.put(key, item);
        }
        productAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, R.string.add_category_course_title);
    }

    /**
     * Uses view type 0 for section headers, which have an empty productName, and view type 1 for
     * products.
     */
    private class ProductAdapter extends DividerListAdapter {
        private LayoutInflater inflater;

        public ProductAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            ContractDetail.ContractProduct item = (ContractDetail.ContractProduct) getItem(position);
            return StringUtils.isEmpty(item.productName) ? 0 : 1;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int itemViewType) {
            View view = convertView;
            ContractDetail.ContractProduct item = (ContractDetail.ContractProduct) getItem(position);

            if (itemViewType == 0) {
                if (view == null) {
                    view = inflater.inflate(R.layout.list_section_item, parent, false);
                    GridItemViews.SectionViewHolder holder = new GridItemViews.SectionViewHolder();
                    holder.bind(view);
                    view.setTag(holder);
                }
                GridItemViews.SectionViewHolder holder = (GridItemViews.SectionViewHolder) view.getTag();
                TextView key = holder.titleView;
                String t = StringUtils.nullToEmpty(item.projectName);
                key.setText(t);
            } else {
                if (view == null) {
                    view = inflater.inflate(R.layout.pref_item_with_check, parent, false);
                    GridItemViews.AddressViewHolder holder = new GridItemViews.AddressViewHolder();
                    holder.keyView = (TextView) view.findViewById(R.id.key);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    view.setTag(holder);
                }
                GridItemViews.AddressViewHolder holder = (GridItemViews.AddressViewHolder) view.getTag();
                TextView key = holder.keyView;
                String value = item.productName;
                key.setText(value);

                // Check state is worked out from the selection map on each bind, so a recycled
                // product row reflects the current selection.
                if (null != selectedItems) {
                    holder.checkBox.setChecked(selectedItems.containsValue(item));
                }
            }
            return view;
        }
    }
}
