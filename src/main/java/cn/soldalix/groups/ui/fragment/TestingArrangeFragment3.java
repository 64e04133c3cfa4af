/*
 * Shows the detail of one testing arrangement: two fixed header rows for its name and time range,
 * then a flat list of groups, each followed by its items. Group number and message id come from
 * the fragment arguments. onActivityCreated binds any cached CategoryResp at once and then
 * requests fresh data; the response comes back through onResponse into the same bindCategories.
 * The adapter asks this fragment for each row's type, title and subtitle. Tapping an item opens
 * either an image viewer or a table screen, depending on which of its fields is filled.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.adapter.SettingsListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@FragmentName("TestingArrangeFragment")
public class TestingArrangeFragment3 extends PrefListFragment implements SettingsListAdapter.ItemTypeProvider,
        SettingsListAdapter.TitleProvider, SettingsListAdapter.SubtitleProvider {

    /**
     * Value views of the two header rows. They are assigned in addHeaderViews and filled by
     * bindCategories, so they must exist before any cached or server data is bound.
     */
    private TextView timeView;
    private TextView nameView;

    private CategoryRequestManager loader;
    private SettingsListAdapter adapter;
    /**
     * Read from the "group_number" and "msg_id" arguments. Both stay null when no arguments are
     * given, and they are passed unchanged into the cache file name and the request.
     */
    private String groupNumber;
    private String messageId;

    @Override
    protected int getTitleResId() {
        return R.string.testing_arrage_title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            messageId = arguments.getString("msg_id");
            groupNumber = arguments.getString("group_number");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Headers are added here, before onActivityCreated sets the adapter. On older platform
        // versions a ListView only accepts header views added before setAdapter.
        addHeaderViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SettingsListAdapter(getActivity());
        adapter.setTypeProvider(this);
        adapter.setLayoutRes(R.layout.pref_item_a);
        adapter.setTitleProvider(this);
        adapter.setSubtitleProvider(this);
        listView.setAdapter(adapter);
        CategoryRequestManager loader = getCategoryLoader();

        // Show the cached result first, then refresh from the server
        String fileName = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber, null, null, null, messageId, null, null);
        // When no cache file is found, nothing is bound here. The two header rows stay blank and
        // the list stays empty until the server response arrives.
        CategoryResp r = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
        if (r != null) {
            bindCategories(r);
        }
        ensureHandler();
        loader.getTestingArrangeDetail(getCurrentUserId(), groupNumber, messageId,
                0L, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // A response can arrive after the fragment is detached; binding then would touch views and
        // resources of a fragment that is gone.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only responses with request id 1300 carry the arrangement detail; every other request id
        // is left to the superclass.
        if (requestId != 1300) {
            super.onResponse(response);
        } else {
            bindCategories((CategoryResp) response.getData());
        }
    }

    @Override
    public int getItemType(int position) {
        CategoryResp.Category c = (CategoryResp.Category) adapter.getItem(position);
        // Rows whose category has no extension get view type 0 and all others type 1, so the
        // adapter needs exactly two view types.
        return c.getExtension() == null ? 0 : 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows occupy the first list positions. With the two headers added here, positions
        // 0 and 1 give a negative difference and the click is ignored.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        String value = item.getValue(); // 图片url
        String data = item.getData();
        Intent intent = null;
        // A non-empty value wins: it opens a one-image viewer starting at index 0. Otherwise a
        // non-null data field opens the table screen for this item's id, the group number and the
        // item name. With neither, intent stays null and nothing starts.
        if (!StringUtils.isEmpty(value)) {
            ViewImage img = new ViewImage();
            ArrayList<ViewImage> images = new ArrayList<>();
            img.setRemoteUri(value);
            images.add(img);
            intent = ViewImages.newIntentForImages(getActivity(), images, 0);
        } else if (data != null) {
            intent = NormalActivity.newTableIntent(getActivity(), String.valueOf(item.getId()), groupNumber, item.getName(), (HashMap) null, TestingArrangeTableFragment.class);
        }
        if (intent == null) {
            return;
        }
        startActivity(intent);

    }

    @Override
    public String getTitle(int position) {
        CategoryResp.Category c = (CategoryResp.Category) adapter.getItem(position);
        return StringUtils.nullToEmpty(c.getName());
    }

    @Override
    public String getSubtitle(int position) {
        CategoryResp.Category c = (CategoryResp.Category) adapter.getItem(position);
        int id;
        // The subtitle follows the same priority as the click handler: image label for a filled
        // value, table label for filled data, and an empty string otherwise.
        if (!StringUtils.isEmpty(c.getValue())) {
            id = R.string.select_images_title;
        } else if (!StringUtils.isEmpty(c.getData())) {
            id = R.string.testing_arrange_table;
        } else {
            return "";
        }
        return getString(id);
    }

    private void addHeaderViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Both header rows reuse the list item layout with the arrow hidden, because header clicks
        // are ignored in onItemClick. The second row also drops its divider background.
        View headerView = inflater.inflate(R.layout.pref_item_a, listView, false);
        headerView.findViewById(R.id.arrow).setVisibility(View.GONE);
        TextView key = (TextView) headerView.findViewById(R.id.key);
        nameView = (TextView) headerView.findViewById(R.id.value);
        key.setText(getString(R.string.testing_arrage_test_name));
        listView.addHeaderView(headerView);

        headerView = inflater.inflate(R.layout.pref_item_a, listView, false);
        headerView.findViewById(R.id.arrow).setVisibility(View.GONE);
        ((TextView) headerView.findViewById(R.id.key)).setText(R.string.testing_arrage_test_time);
        timeView = (TextView) headerView.findViewById(R.id.value);
        headerView.setBackgroundResource(R.drawable.bg_pref_item_divider_none);
        listView.addHeaderView(headerView);


    }

    private CategoryRequestManager getCategoryLoader() {
        // Created lazily on first use and then reused, from the application context rather than
        // the activity.
        if (loader == null) {
            loader = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return loader;
    }

    private void bindCategories(CategoryResp r) {
        // Only a non-null response with code 1 is bound. Any other result leaves the headers and
        // list as they were, so previously shown cached data stays visible.
        if (r != null && r.getCode() == 1) {
            nameView.setText(StringUtils.nullToEmpty(r.getTitle()));

            String startDateText = StringUtils.nullToEmpty(r.getStartDate());
            String formatStartDate;
            // When the server date does not parse, the raw text is shown unchanged. An empty date
            // therefore yields an empty side of the time range.
            Date startDate = TimeFormatUtil.parseDate(getActivity(), startDateText);
            if (startDate != null) {
                formatStartDate = TimeFormatUtil.formatMonthDayDate(getActivity(), startDate);
            } else {
                formatStartDate = startDateText;
            }

            String endDateText = StringUtils.nullToEmpty(r.getEndDate());
            String formatEndDate;
            Date endDate = TimeFormatUtil.parseDate(getActivity(), endDateText);
            if (endDate != null) {
                formatEndDate = TimeFormatUtil.formatMonthDayDate(getActivity(), endDate);
            } else {
                formatEndDate = endDateText;
            }

            String timeText = getString(R.string.testing_arrage_test_time_extent,
                    formatStartDate, formatEndDate);
            timeView.setText(timeText);
            // Without groups, only the header rows are updated. The adapter keeps whatever items
            // it already had.
            if (r.getDatas2() == null || r.getDatas2().isEmpty()) {
                return;
            }
            List<CategoryResp.Category> list = new ArrayList<CategoryResp.Category>();
            List<CategoryResp.Category> datas = r.getDatas2();
            if (datas == null || datas.isEmpty()) {
                return;
            }
            // Each group is shown as a title row followed by its children
            for (CategoryResp.Category item : datas) {
                // Flattening example: groups A with items a1 and a2, and B with item b1, become
                // the rows A, a1, a2, B, b1. The title rows are fresh categories carrying only the
                // group's name and id.
                CategoryResp.Category c = new CategoryResp.Category();
                c.setName(item.getName());
                c.setId(item.getId());
                list.add(c);
                list.addAll(item.getDatas());
            }
            // setItems alone does not redraw the list; notifyDataSetChanged makes the ListView
            // re-query the adapter.
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
    }
}
