/*
 * Loads the categories for the given school IDs through ScanManager and lists them in sections,
 * one per distinct extension value. onCreate reads clientId (closing the screen if it is empty),
 * schoolIds and status. onActivityCreated attaches CategoryAdapter and sends the request, and
 * handleResponse passes the categories of a successful reply to bindCategories. Section headers
 * are extra Category objects that have only a name, and the adapter tells them apart by their
 * missing id or schoolId. Tapping a real category opens a further screen with request code 1, and
 * an OK result from that screen is handed back unchanged as this fragment's own result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ScanManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SelectVScreenCategoryFragment")
public class SelectVScreenCategoryFragment extends PrefListFragment implements View.OnClickListener {

    private String clientId;
    private String schoolIds;
    private String status;
    private CategoryAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        clientId = arguments.getString("clientId");
        if (StringUtils.isEmpty(clientId)) {
            finishCurrent();
            return;
        }
        schoolIds = arguments.getString("schoolIds");
        // An empty schoolIds returns before status is read, so status stays null for the category
        // screens opened later.
        if (StringUtils.isEmpty(schoolIds)) {
            return;
        }
        status = arguments.getString("status");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached before the request is sent, so the reply only has to update its
        // items.
        listView.setAdapter(getAdapter());
        ensureHandler();
        new ScanManager(getActivity().getApplicationContext()).loadVScreenCategories(schoolIds, new WeakRefResponseListener(SelectVScreenCategoryFragment.this));
    }

    @Override
    protected int getTitleResId() {
        return R.string.scan_v_screen_category_title;
    }

    private CategoryAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CategoryAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Groups the categories by extension, each group preceded by a section header item.
     */
    private void bindCategories(List<CategoryResp.Category> categories) {
        CategoryAdapter adapter = getAdapter();
        List<Object> items = new ArrayList<>();
        if (categories != null && !categories.isEmpty()) {
            // LinkedHashMap keeps the extensions in the order they first appear, so the sections
            // follow the server's order: with extensions A, B, A the list becomes header A, items
            // 1 and 3, then header B, item 2.
            Map<String, ArrayList<CategoryResp.Category>> tmp = new LinkedHashMap<>();
            for (CategoryResp.Category cate : categories) {
                String extension = cate.getExtension();
                if (!tmp.containsKey(extension)) {
                    // A null extension is also a valid key here; those categories get a header
                    // with a null name, which the adapter shows as empty text.
                    tmp.put(extension, new ArrayList<CategoryResp.Category>());
                }
                tmp.get(extension).add(cate);
            }
            if (!tmp.isEmpty()) {
                for (Map.Entry<String, ArrayList<CategoryResp.Category>> entry : tmp.entrySet()) {
                    String title = entry.getKey();
                    ArrayList<CategoryResp.Category> cs = entry.getValue();
                    if (cs == null || cs.isEmpty()) continue;
                    // The header is a fresh Category with only a name set; its null id and
                    // schoolId are what make getItemViewType treat it as a section row.
                    CategoryResp.Category category = new CategoryResp.Category();
                    category.setName(title);
                    items.add(category);
                    items.addAll(cs);
                }
            }
        }
        // Null or empty input still reaches this point with no items, so the list is cleared
        // rather than left stale.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int headerViewsCount = listView.getHeaderViewsCount();
            // Header-view taps are passed on to the superclass instead of being read as
            // categories.
            if ((position - headerViewsCount) < 0) {
                super.onItemClick(parent, view, position, id);
                return;
            }
        }
        CategoryResp.Category cate = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Section rows have a null id, so they stop here as well, in addition to being disabled by
        // isEnabled.
        if (cate == null || cate.getId() == null || cate.getSchoolId() == null) {
            return;
        }
        String schoolId = String.valueOf(cate.getSchoolId());
        String id2 = String.valueOf(cate.getId());
        // Request code 1 is the one onActivityResult forwards as this screen's result.
        startActivityForResult(NormalActivity.getVScreenCategoryIntent(getActivity(), clientId, schoolId, id2, status), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The chosen value from the category screen is passed back unchanged and this
                    // screen closes, so both screens leave together.
                    setResultAndFinish(data);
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
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 10759) {
            ScreenLoginData loginData = (ScreenLoginData) response.getData();
            if (loginData != null && (loginData.getCode() == 1)) {
                bindCategories(loginData.getCategories());
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Renders two row kinds from one item list: section headers and selectable categories. Which
     * kind a row is depends only on the category's id and schoolId.
     */
    public class CategoryAdapter extends DividerListAdapter {
        private LayoutInflater inflater;

        public CategoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            CategoryResp.Category cate = (CategoryResp.Category) getItem(position);
            TextView text;
            switch (viewType) {
                case 0: {
                    GridItemViews.SectionViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new GridItemViews.SectionViewHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.section_title);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }
                    text = holder.titleView;
                }
                break;
                case 1: {
                    GridItemViews.ItemViewHolder2 holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder = new GridItemViews.ItemViewHolder2();
                        holder.init(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.ItemViewHolder2) convertView.getTag();
                    }
                    text = holder.textView;
                }
                break;
                default:
                    return convertView;
            }
            // A null name is drawn as empty text, which also covers headers made from a null
            // extension.
            text.setText(StringUtils.nullToEmpty(cate.getName()));
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Must stay equal to the number of distinct values getItemViewType returns, here 0 and
            // 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            CategoryResp.Category cate = (CategoryResp.Category) getItem(position);
            // A category missing either id or schoolId is drawn as a section header, even if it
            // came from the server.
            if (cate.getId() == null || cate.getSchoolId() == null) {
                return 0;
            }
            return 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked, so onItemClick only receives real categories from
            // normal taps.
            return getItemViewType(position) != 0;
        }
    }
}
