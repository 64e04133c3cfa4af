/*
 * Lets the user choose sign-in and sign-out addresses from a position list and returns the choice
 * as JSON. onCreate reads the arguments, onViewCreated installs the adapter and header rows, and
 * onActivityCreated restores prior selections, shows a cached list and then requests a fresh one.
 * Both lists go through showAddresses, which groups the items under section titles. Taps in
 * onItemClick toggle entries in selectedAddresses, allowing one per type and checking modify times
 * against lastSelected. The adapter draws each checkbox from that map, and the right title button
 * returns the selected items in the "text" extra.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PositionManager;
import cn.soldalix.groups.logic.transport.data.DataListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.DateTimeUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择签到地址
 */
@FragmentName("SelectSignPositionFragment")
public class SelectSignPositionFragment extends PrefListFragment {

    private String messageType;
    private String groupNumber;
    private String title;
    /**
     * Text from the "text" argument, shown in the address header row.
     */
    private String initialAddress;
    private TextView addressView;
    /**
     * JSON array of previously selected items from the "category_name" argument; onActivityCreated
     * parses it into selectedAddresses.
     */
    private String categoryName;
    private AddressAdapter addressAdapter;
    /*已经选择的地址*/
    private Map<Long, DataListResp.DataItem> selectedAddresses;
    /**
     * Item accepted by the most recent successful tap. It is set to null when an item is
     * deselected, so the next pick skips the time checks.
     */
    private DataListResp.DataItem lastSelected;

    /*
     * Adds a divider and the address row as list headers.
     */
    private void setupHeaderViews() {
        // divider header with padding
        View header = new View(getActivity());
        header.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.pref_item_margin_v));
        // Added as non-selectable, so it only adds spacing above the address row.
        listView.addHeaderView(header, null, false);

        addressView = getAddressView();
        addressView.setText(StringUtils.orEmpty(initialAddress));
    }

    private TextView getAddressView() {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_a, listView, false);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.client_place);
        TextView valueView = (TextView) item.findViewById(R.id.value);
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);
        // The address row is also non-selectable; only its value TextView is kept, so
        // initialAddress can be shown in it.
        listView.addHeaderView(item, listView, false);
        return valueView;
    }

    private AddressAdapter getAddressAdapter() {
        // Created lazily. onViewCreated calls this before onActivityCreated, where showAddresses
        // uses the field directly, so the field is set by the time any list arrives.
        if (addressAdapter == null) {
            addressAdapter = new AddressAdapter(getActivity());
        }
        return addressAdapter;
    }

    private void showAddresses(DataListResp resp) {

        List<DataListResp.DataItem> signAddress = new ArrayList<DataListResp.DataItem>();

        List<DataListResp.DataItem> datas = resp.getDatas();
        // An empty or missing list returns before touching the adapter, so whatever is already
        // shown stays; for example, the cached list stays when the fresh reply is empty.
        if (Utility.isEmpty((Collection<?>) datas)) {
            return;
        }

        for (DataListResp.DataItem item : datas) {
            // Items whose type is "1" go into the sign-in section.
            if(String.valueOf(1).equals(item.type)){
               signAddress.add(item);
            }
        }

        DataListResp.DataItem signIn = new DataListResp.DataItem();
        // The sign-in title is added only when such items exist. For example, datas [A type 1, B
        // type 2, C type 1] become [sign-in title, A, C, sign-out title, B]; with no type "1"
        // items, the list is [sign-out title, all items].
        if(!signAddress.isEmpty()){
            signIn.name = getString(R.string.sign_in_address_title);
            signAddress.add(0,signIn);
            // The sign-in items are removed from datas, so addAll below does not repeat them after
            // the sign-out title.
            datas.removeAll(signAddress);
        }

        // The sign-out title is always added, even when no items remain after it.
        DataListResp.DataItem signOut = new DataListResp.DataItem();
        signOut.name = getString(R.string.sign_out_address_title);
        signAddress.add(signOut);

        signAddress.addAll(datas);

        addressAdapter.setItems(signAddress);
        addressAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        int id = response.getRequestInfo().getRequestId();
        // Only request id 10240 is handled here; other ids go to the base class.
        if (id != 10240) {
            super.onResponse(response);
            return;
        }
        DataListResp resp = (DataListResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            showAddresses(resp);
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created only when missing, so selections already in the map are kept if this runs again.
        if (selectedAddresses == null) {
            selectedAddresses = new HashMap<Long, DataListResp.DataItem>();
        }

        if (!StringUtils.isEmpty(categoryName)) {

            List<DataListResp.DataItem> initAddress = Utility.parseArrayList(categoryName, DataListResp.DataItem.class);
            for (DataListResp.DataItem item : initAddress) {
                // Keyed by id, so items in the restored JSON that share an id collapse to one
                // entry. lastSelected stays null, so the first new pick is not time-checked.
                selectedAddresses.put(item.getId(), item);
            }
        }

        String currentUserId = getCurrentUserId();
        // The cache key is built from the same message type, group and user as the request below,
        // so the cached list is shown first.
        String fileKey = PositionManager.buildPositionFileName(messageType, null, groupNumber, currentUserId);
        DataListResp response = Utility.readCacheFile(getActivity(), currentUserId, fileKey,
                DataListResp.class);
        if (response != null && response.getCode() == 1) {
            showAddresses(response);
        }

        ensureHandler();
        PositionManager manager = new PositionManager(getActivity().getApplicationContext());
        manager.requestPositionList(messageType, groupNumber, currentUserId, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the location search, passing this screen's title, with request code 32769.
            case R.id.item:
                Intent intent = BaseSearchLocation.newIntent(getActivity());
                intent.putExtra("title", title);
                startActivityForResult(intent, 32769);
                break;
            case R.id.title_right_img_btn:

                // At least one address must be selected before the result can be returned.
                if(selectedAddresses.isEmpty()){
                    showShortToast(getString(R.string.please_select_sign_in_or_out_address));
                    return;
                }

                Collection<DataListResp.DataItem> values = selectedAddresses.values();
                // HashMap values have no defined order, so the JSON array follows the map's
                // iteration order, not the order of selection.
                ArrayList<DataListResp.DataItem> list = new ArrayList<DataListResp.DataItem>(values);

                Intent data = new Intent();
                data.putExtra("text", GsonUtil.getGson().toJson(list));
                setResultAndFinish(data);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        messageType = bundle.getString("message_type");
        groupNumber = bundle.getString("group_number");
        title = bundle.getString("title");

        if (bundle.containsKey("text")) {
            initialAddress = bundle.getString("text");
        }
        if (bundle.containsKey("category_name")) {
            categoryName = bundle.getString("category_name");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include header rows, so a negative offset means a header was tapped.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        DataListResp.DataItem address = (DataListResp.DataItem) parent.getItemAtPosition(position);
        // Section titles have a null id, so taps on them stop here.
        if (address == null || address.getId() == null) {
            return;
        }

        // marked items cannot be selected
        if (address.isSelect != null) {
            return;
        }

        // Tapping a selected item deselects it; address becomes null so lastSelected is cleared at
        // the end.
        if (selectedAddresses.containsKey(address.getId())) {
            selectedAddresses.remove(address.getId());
            address = null;
        } else {

            //如果等于类型是相同的 那么提示掉 每个类型只能选一个
            Collection<DataListResp.DataItem> values = selectedAddresses.values();
            // One item per type: with a type "1" item already chosen, another type "1" item is
            // refused, and the rows are redrawn so every checkbox again matches the map.
            for (DataListResp.DataItem value : values) {
                if (address.type.equals(value.type)) {
                    showShortToast(R.string.visit_toast_muilt);
                    addressAdapter.notifyDataSetChanged();
                    return;
                }
            }

            // On the first pick, or after a deselect, the item is added with no time check.
            if (lastSelected == null) {
                selectedAddresses.put(address.getId(), address);
            } else {

                String preTime = lastSelected.getModifyTime();
                Date lastDate = DateTimeUtil.parseDate(getActivity(), preTime);

                String curTime = address.getModifyTime();
                Date selectDate = DateTimeUtil.parseDate(getActivity(), curTime);

                Calendar lastCal = Calendar.getInstance();
                Calendar selectCal = Calendar.getInstance();

                lastCal.setTime(lastDate);
                selectCal.setTime(selectDate);

                // Calendar.DATE is the day of the month, so two times count as different days here
                // only when their day-of-month numbers differ.
                int preD = lastCal.get(Calendar.DATE);
                int curD = selectCal.get(Calendar.DATE);

                // Example: the last pick was modified late on day 5. A new item from day 4 is
                // earlier and on a different day, so it is refused with the first message. A new
                // item from earlier on day 5 passes this check but is caught by the next one.
                if (preD != curD && selectDate.before(lastDate)) {

                    //日期不一样 那么肯定不能选之前的
                    showShortToast(R.string.visit_toast);
                    addressAdapter.notifyDataSetChanged();
                    return;
                }

                // On the same day, an item modified earlier than the last pick is refused unless
                // it is the same item.
                if (selectDate.before(lastDate) && !lastSelected.getId().equals(address.getId())) {

                    //时间要比上次之后
                    showShortToast(R.string.please_select_sign_before_out_address);
                    addressAdapter.notifyDataSetChanged();
                    return;
                }

                //如果当前选择的比上次选择的时候 晚
                selectedAddresses.put(address.getId(), address);
            }
        }

        // Every accepted tap records its item here; after a deselect, this stores null.
        lastSelected = address;
        addressAdapter.notifyDataSetChanged();
    }

    @Override
    protected int popFragment() {
        return 0;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.orEmpty(title));
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // The ListView tracks no checked state; the adapter draws each checkmark from
        // selectedAddresses.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setAdapter(getAddressAdapter());
        setupHeaderViews();
    }

    /**
     * Draws section titles and address rows from one item list; getItemViewType tells them apart
     * by whether the item has an id (0 for a title, 1 for an address).
     */
    private class AddressAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public AddressAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            DataListResp.DataItem item = (DataListResp.DataItem) getItem(position);
            // Type 0 is a section title, which shows only its name.
            if (type == 0) {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    GridItemViews.SectionViewHolder holder = new GridItemViews.SectionViewHolder();
                    holder.bind(convertView);
                    convertView.setTag(holder);
                }
                GridItemViews.SectionViewHolder holder = (GridItemViews.SectionViewHolder) convertView.getTag();
                holder.titleView.setText(StringUtils.orEmpty(item.name));
            } else {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.pref_item_with_check, parent, false);

                    GridItemViews.AddressViewHolder holder = new GridItemViews.AddressViewHolder();

                    View tempView = convertView.findViewById(R.id.group);
                    // The row height is set to wrap content so the key text, allowed two lines
                    // below, is not clipped.
                    ViewGroup.LayoutParams lp = tempView.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tempView.setLayoutParams(lp);

                    holder.keyView = (TextView) convertView.findViewById(R.id.key);
                    holder.keyView.setMaxLines(2);
                    holder.keyView.setSingleLine(false);
                    holder.keyView.setEllipsize(TextUtils.TruncateAt.END);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    convertView.setTag(holder);
                }

                GridItemViews.AddressViewHolder holder = (GridItemViews.AddressViewHolder) convertView.getTag();
                String modifyTime = item.getModifyTime();
                String time = "";
                // A modify time longer than 12 characters shows its first 10 characters before the
                // title; for example, a 19-character time shows 10 characters. Times of 12 or
                // fewer characters show no time.
                if (modifyTime.length() > 12) {
                    time = modifyTime.substring(0, 10);
                }
                holder.keyView.setText(time + getString(R.string.space) + StringUtils.orEmpty(item.getTitle()));

                // Marked items get a hidden checkbox and the secondary text colour, matching
                // onItemClick, which refuses to select them.
                holder.checkBox.setVisibility(item.isSelect != null ? View.INVISIBLE : View.VISIBLE);
                holder.keyView.setTextColor(item.isSelect != null ? getResources().getColor(R.color.second_text_color) : getResources().getColor(R.color.first_text_color));
                if (selectedAddresses != null) {
                    // The checked state comes from the map on every bind, so recycled rows never
                    // keep a stale check.
                    holder.checkBox.setChecked(selectedAddresses.containsKey(item.getId()));
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            DataListResp.DataItem item = (DataListResp.DataItem) getItem(position);
            //如果ID为空就是标题
            return item.getId() != null ? 1 : 0;
        }
    }
}
