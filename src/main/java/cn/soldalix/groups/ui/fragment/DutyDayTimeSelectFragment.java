/*
 * Offers eight DutyTime entries built by TimeFormatUtil from the current date at offsets 0 to 7 as
 * a checkable multi-select list. Selection is keyed by title, both for taps and for any
 * preselection restored from the "text" argument. The OK button returns the chosen items as
 * CalendarResp JSON in the "text" extra.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CalendarResp;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@FragmentName("DutyDayTimeSelectFragment")
public class DutyDayTimeSelectFragment extends PrefListFragment implements CheckableListAdapter.ItemProvider<DutyTime> {

    /**
     * Created lazily by getOrCreateAdapter; the list, data loading and tap handling all share the
     * one instance.
     */
    private CheckableListAdapter<DutyTime> itemAdapter;
    /**
     * Title to item, used to build the result; kept in step with selectedKeys.
     */
    private HashMap<String, DutyTime> selectedItems;
    /**
     * Checked titles, read by isItemChecked to draw each row's checkbox.
     */
    private ArrayList<String> selectedKeys;

    @Override
    protected int getTitleResId() {

        return R.string.duty_time_title;
    }
    /**
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header views map to negative data positions and are ignored.
        if (parent instanceof ListView) {
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        DutyTime item = (DutyTime) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        if (selectedKeys == null) {
            selectedKeys = new ArrayList<>();
        }

        if (selectedItems == null) {
            selectedItems = new HashMap<>();
        }

        // A tap toggles the selection by title. Two items with the same title share one
        // selection state.
        String key = item.getTitle();
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
            selectedItems.remove(key);
        } else {
            selectedKeys.add(key);
            selectedItems.put(key, item);
        }
        // Redraw so isItemChecked is asked again for every visible row.
        getOrCreateAdapter().notifyDataSetChanged();
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        listView.setAdapter(getOrCreateAdapter());


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments must be non-null here. A preselection passed in "text" is restored by title, so
        // list items with matching titles start checked.
        if (args.containsKey("text")) {
            String text = args.getString("text");
            if (StringUtils.isEmpty(text)) {
                return;
            }
            // JSON that fails to parse leaves nothing preselected.
            CalendarResp respDay= CalendarResp.parse(text);
            if (respDay==null)
                return;
            List<DutyTime> items = respDay.getDates();
            if (selectedItems == null) {
                selectedItems = new HashMap<>();
            }
            if (items != null && !items.isEmpty()) {
                // Keys are created only when there are preset items; otherwise they stay null and
                // every row starts unchecked.
                selectedKeys = new ArrayList<>();
                for (DutyTime item : items) {
                    String key = item.getTitle();
                    selectedKeys.add(key);
                    selectedItems.put(key, item);
                }
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<DutyTime> dataList = new ArrayList<>();
        // One Date is taken up front, so all eight offsets count from the same moment.
        int day = 8;
        Date initDay=new Date();
        for (int i = 0; i < day; ++i) {
            DutyTime currentTime=TimeFormatUtil.getWeekRangeOfDate( getActivity(), initDay, i,false);
            dataList.add(currentTime);
        }
        CheckableListAdapter<DutyTime> adapter = getOrCreateAdapter();
        adapter.setData(dataList);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_img_btn: {
                // An empty selection shows a toast and keeps the screen open.
                if (selectedItems == null || selectedItems.isEmpty()) {
                    showShortToast(R.string.duty_time_select_toast);
                    return;
                }

                // HashMap iteration order is unspecified, so the returned list need not follow
                // on-screen order.
                Iterator<Map.Entry<String, DutyTime>> it = selectedItems.entrySet().iterator();
                List<DutyTime> items = new ArrayList<>();
                while (it.hasNext()) {
                    Map.Entry<String, DutyTime> mapEntry = it.next();
                    items.add(mapEntry.getValue());
                }
                CalendarResp respDay = new CalendarResp();
                respDay.setDates(items);
                String text=respDay.toJsonString();
                Intent data=new Intent();
                data.putExtra("text",text);
                setResultAndFinish(data);
                break;
            }
            default:
                super.onClick(v);
        }

    }
    @Override
    public CharSequence getItemText(DutyTime item) {
        return StringUtils.nonNull(item.getTitle());
    }

    @Override
    public boolean isItemChecked(DutyTime item) {
        // A null selectedKeys means nothing is checked.
        String key = item.getTitle();
        return selectedKeys != null && selectedKeys.contains(key);
    }
    private CheckableListAdapter<DutyTime> getOrCreateAdapter() {
        if (itemAdapter == null) {
            itemAdapter = new CheckableListAdapter<>(getActivity(), R.layout.select_list_item, false);
            itemAdapter.setItemProvider(this);
            itemAdapter.setShowCheckbox(true);
        }
        return itemAdapter;
    }
}
