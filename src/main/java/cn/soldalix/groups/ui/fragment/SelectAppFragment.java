/*
 * Shows a list of apps that can be published into a group and opens the matching publish screen
 * for the one the user taps. The group and message-type arguments are read in onCreate, the app
 * entries are loaded and arranged into sections in onActivityCreated, and SelectAppAdapter draws
 * them as section headers and item rows. A tap either starts a screen chosen by the entry's type,
 * or, for the type with child entries, opens an OptionPicker whose choice starts a publish screen.
 * When a started screen returns RESULT_OK with data, the fragment passes that data on and
 * finishes.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.renmebex.PublishRenmeBexFragment;
import cn.soldalix.architecture.crm.authorize.PublishAuthorizeFragment;
import cn.soldalix.architecture.crm.delivery.PublishReturnGoodsFragment;
import cn.soldalix.architecture.crm.delivery.PublishScrapOrEnterGoodsFragment;
import cn.soldalix.architecture.crm.exchange.PublishCrmExchangeFragment;
import cn.soldalix.architecture.crm.open_an_account.PublishOpenAnAccountFragment;
import cn.soldalix.architecture.crm.purchase.PublishPurchaseFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.CreateGroup;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 应用选择
 */
@FragmentName("SelectAppFragment")
public class SelectAppFragment extends BaseListFragment implements OptionPicker.OnOptionSelectedListener {

    /**
     * Request code for every screen started from a tap or picker choice; onActivityResult only
     * finishes on a RESULT_OK with data for this code.
     */
    private static final int REQUEST_SHOW = 1;
    /**
     * Id of the picker's cancel row. Option ids run from 0 upward, so with 1000 or more child
     * entries one of them would equal this id and be ignored like cancel.
     */
    private static final int OPTION_CANCEL = 1000;

    /**
     * Built once, on the first tap of the type that shows a picker, and then reused with the same
     * options.
     */
    private OptionPicker optionDialog;
    private String messageType;
    private String appName;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    /**
     * Created lazily by getAppAdapter, so onViewCreated and onActivityCreated share one instance
     * whichever runs first.
     */
    private SelectAppAdapter adapter;

    private SelectAppAdapter getAppAdapter() {
        if (adapter == null) {
            adapter = new SelectAppAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * 移除类型为 1238、1224、1225 的应用
     * @param list 应用列表
     * @return 调整后的列表
     */
    private List<ContentQueries.AppEntry> removeUnsupportedItems(List<ContentQueries.AppEntry> list) {
        // Iterator.remove edits the passed list in place, so it must be a modifiable list; the
        // same list is returned.
        String[] t = {"1238", "1224", "1225"};
        Iterator<ContentQueries.AppEntry> iterator = list.iterator();
        while (iterator.hasNext()) {
            ContentQueries.AppEntry e = iterator.next();
            String type = e.getType();
            for (String aT : t) {
                if (type.equals(aT)) {
                    iterator.remove();
                    break;
                }
            }
        }
        return list;
    }

    /**
     * 只保留类型为 1238、1224、1225 的应用
     * @param list 应用列表
     * @return 调整后的列表
     */
    private List<ContentQueries.AppEntry> keepSupportedItems(List<ContentQueries.AppEntry> list) {
        // Unlike the removal above, this builds a new list, leaves the input untouched and skips
        // entries with an empty type.
        String[] t = {"1238", "1224", "1225"};
        List<ContentQueries.AppEntry> realItems = new ArrayList<ContentQueries.AppEntry>();
        if (list != null && !list.isEmpty()) {
            for (ContentQueries.AppEntry e : list) {
                String type = e.getType();
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
                for (String aT : t) {
                    if (type.equals(aT)) {
                        realItems.add(e);
                        break;
                    }
                }
            }
        }
        return realItems;
    }

    /**
     * 显示选项对话框
     */
    private void showOptionDialog(String pid) {
        // Does nothing while the dialog is already showing, so a repeated tap cannot stack a
        // second dialog.
        if (optionDialog == null || !optionDialog.isShowing()) {
            if (optionDialog == null) {
                // The child entries are those whose parent id equals the tapped entry's type. If
                // there are none, no dialog is created and the next tap queries again.
                List<ContentQueries.AppEntry> childItemList = ContentQueries.AppEntry.queryByPIdOfType(getActivity(), getCurrentUserId(), pid);
                if (childItemList == null || childItemList.isEmpty()) {
                    return;
                }
                optionDialog = new OptionPicker(getActivity());
                optionDialog.setOnOptionSelectedListener((OptionPicker.OnOptionSelectedListener) this);

                int i = 0;
                for (ContentQueries.AppEntry appEntry : childItemList) {
                    // Each option carries its AppEntry as data so onOptionSelected can read the
                    // chosen entry's type back.
                    optionDialog.addOption(i, appEntry.getName(), appEntry);
                    i++;
                }
                optionDialog.addOptionRes(OPTION_CANCEL, R.string.cancel);
            }
            if (optionDialog != null) {
                optionDialog.show();
            }
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem optionItem) {
        // Ignores events from any other picker and the cancel row.
        if (picker == optionDialog && optionItem.getId() != OPTION_CANCEL) {
            ContentQueries.AppEntry entry = (ContentQueries.AppEntry) optionItem.getData();
            if (entry == null) {
                return;
            }
            // Stops when the module check for this type returns false; the check is given this
            // fragment as an argument.
            if (!Utility.checkModuleAvailable(getActivity(), entry.getType(), true, this)) {
                return;
            }
            startActivityForResult(PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber,
                    groupName, groupType, entry.getType()), REQUEST_SHOW);
        }
    }

    /**
     * Returns null for null or empty input, which leaves the adapter with a count of zero.
     */
    protected ArrayList<ContentQueries.AppEntry> groupAndSortItems(List<ContentQueries.AppEntry> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        // Only for message type "1046" are the three types 1238, 1224 and 1225 filtered: kept
        // alone when the group type is "5", removed for any other group type.
        if ("1046".equals(messageType)) {
            // 组类型为 "5" 时只保留这些应用，其他组类型则移除它们
            if ("5".equals(groupType)) {
                items = keepSupportedItems(items);
            } else {
                items = removeUnsupportedItems(items);
            }
        }
        // Entries are grouped by description, with null mapped to "", and the map keeps the groups
        // in ascending string order.
        TreeMap<String, ArrayList<ContentQueries.AppEntry>> treeMap =
                new TreeMap<String, ArrayList<ContentQueries.AppEntry>>(new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareTo(rhs);
                    }
                });


        for (ContentQueries.AppEntry entry : items) {
            String desc = StringUtils.nullToEmpty(entry.getDesc());
            ArrayList<ContentQueries.AppEntry> appEntries = treeMap.get(desc);
            if (appEntries == null) {
                appEntries = new ArrayList<ContentQueries.AppEntry>();
                treeMap.put(desc, appEntries);
            }
            appEntries.add(entry);
        }

        // The result flattens the groups in key order. For descriptions "b", "a" and null, the
        // order is the "" entries, then a header named "a" with the "a" entries ordered by
        // getSort, then a header "b" with its entries ordered the same way.
        Set<Map.Entry<String, ArrayList<ContentQueries.AppEntry>>> entrySet = treeMap.entrySet();
        ArrayList<ContentQueries.AppEntry> results = new ArrayList<ContentQueries.AppEntry>();
        Iterator<Map.Entry<String, ArrayList<ContentQueries.AppEntry>>> iterator = entrySet.iterator();
        Comparator<ContentQueries.AppEntry> comparator = new Comparator<ContentQueries.AppEntry>() {
            @Override
            public int compare(ContentQueries.AppEntry lhs, ContentQueries.AppEntry rhs) {
                return lhs.getSort() - rhs.getSort();
            }
        };

        while (iterator.hasNext()) {
            Map.Entry<String, ArrayList<ContentQueries.AppEntry>> entry = iterator.next();
            ArrayList<ContentQueries.AppEntry> values = entry.getValue();
            String key = entry.getKey();

            if (values != null && !values.isEmpty()) {
                // Groups after the first get a header row carrying only the group key as its name,
                // and the adapter draws entries with an empty type as section headers.
                if (!results.isEmpty()) {
                    ContentQueries.AppEntry headListItem = new ContentQueries.AppEntry();
                    headListItem.setName(key);
                    results.add(headListItem);
                    Collections.sort(values, comparator);
                }
                results.addAll(values);
            }
        }

        return results;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The fragment's message type is used as the parent id, so the list holds the children of
        // that type for the current user.
        List<ContentQueries.AppEntry> appItems = ContentQueries.AppEntry.queryByPIdOfType(getActivity(), userId, messageType);
        appItems = groupAndSortItems(appItems);
        SelectAppAdapter ad = getAppAdapter();
        ad.setItems(appItems);
        ad.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped, because finishing needs
        // an attached host.
        if (!isAdded()) {
            return;
        }
        // Anything other than a RESULT_OK with data for REQUEST_SHOW is left to the base class.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                case REQUEST_SHOW:
                    setResultAndFinish(data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created; a missing bundle would throw here.
        // Any missing key just leaves its field null.
        Bundle bundle = getArguments();
        messageType = bundle.getString("message_type");
        appName = bundle.getString("app_name");
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            // Positions include list header views, so these are skipped before reading the adapter
            // item.
            if (position - list.getHeaderViewsCount() < 0) { // Clicked on
                // header.
                return;
            }
        }

        ContentQueries.AppEntry item = (ContentQueries.AppEntry) parent.getItemAtPosition(position);
        // Rows with no app id, such as the inserted section headers, do nothing when tapped.
        if (item.getAppId() == null) {
            return;
        }
        FragmentActivity context = getActivity();
        Intent intent = null;
        final String type = item.getType();
        // Each known type maps to its own screen builder. Any unlisted type falls through to the
        // generic PublishMessage screen after the module check.
        if ("1062".equals(type)) {
            intent = CreateGroup.newIntent(context);
            // The group id must be a decimal number here; a null or non-numeric value makes
            // parseLong throw NumberFormatException.
            CreateGroup.putParentExtras(intent, Long.parseLong(groupId), groupName);
            CreateGroup.putParentGroupNumber(intent, groupNumber);
        } else if ("1080".equals(type) || "1087".equals(type)) {
            intent = NormalActivity.newMessageTypeIntent(context, groupNumber, groupName, type);
        } else if ("1079".equals(type)) {
            intent = NormalActivity.addChannelIntent(context, groupId, groupNumber, groupName, groupType);
        } else if ("1080".equals(type)) {
            intent = NormalActivity.newMessageTypeIntent(context, groupNumber, groupName, messageType);
        } else if ("106501".equals(type)) {
            intent = NormalActivity.newGroupTypeIntent(context, groupId, groupNumber, groupType, groupName);
        } else if ("1093".equals(type)) {
            intent = NormalActivity.newGroupMessageIntent(context, groupId, groupNumber, groupName, groupType, type);
        } else if ("1102".equals(type)) {
            intent = NormalActivity.newGroupPublishIntent(context, groupId, groupNumber, groupName, groupType, type);
        } else if ("1211".equals(type)) { // 销售端-仓库出库
            intent = PublishReturnGoodsFragment.buildIntent(context, groupNumber, groupId, groupName, groupType, type);
        } else if ("1224".equals(type) || "1225".equals(type)) { // 销售端-库存调整
            intent = PublishScrapOrEnterGoodsFragment.createIntent(context, groupNumber, groupId, groupName, groupType, type);
        } else if ("1103".equals(type)) {
            // This type opens the child-option picker instead of a screen, so it returns before
            // the shared startActivityForResult.
            showOptionDialog(type);
            return;
        } else if ("1236".equals(type)) { // 申请换货
            intent = PublishCrmExchangeFragment.createIntent(context, groupNumber, groupId, groupName, groupType);
        } else if ("1238".equals(type)) { // 申请采购
            intent = PublishPurchaseFragment.createIntent(context, groupNumber, groupId, groupName, groupType);
        } else if ("1266".equals(type)) { // 客户端授权
            intent = PublishAuthorizeFragment.newIntent(context, groupNumber, groupId, groupName);
        } else if ("1287".equals(type)) { // 申请开户
            intent = PublishOpenAnAccountFragment.createIntent(context, groupId, groupNumber, groupName, groupType);
        }else if ("1290".equals(type)) { // 重点任务跟进
            intent = PublishRenmeBexFragment.newIntent(context, groupId, groupNumber, groupName, groupType, type);
        } else {
            if (!Utility.checkModuleAvailable(context, type, true, this)) {
                return;
            }
            intent = PublishMessage.createIntentWithMessageType(context, groupId, groupNumber, groupName, groupType, type);
        }

        // Guards against a builder that returned no intent.
        if (intent == null) {
            return;
        }
        startActivityForResult(intent, REQUEST_SHOW);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is filled from a format string with the app name, using "" when no name was
        // passed.
        UIAction.setTitleText(this, getString(R.string.add_option_fmt, StringUtils.nullToEmpty(appName)));
        listView.setAdapter(getAppAdapter());
    }

    /**
     * Draws two row kinds from one flat list: entries with an empty type become section titles,
     * and all others become key/value rows.
     */
    public class SelectAppAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<ContentQueries.AppEntry> items;

        private class ViewHolder {
            View itemLayout;
            TextView keyView;
            TextView valueView;
        }

        public SelectAppAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Picks the row background that sets the divider. A row gets no divider when it is last or
         * when the next row is a section header; for rows A, B, header, C, only A gets the
         * divider.
         */
        private int getDividerResId(int position) {
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            } else if (getItemViewType(position + 1) == 0) {
                return R.drawable.bg_pref_item_divider_none;
            } else {
                return R.drawable.bg_pref_item_divider;
            }
        }

        /**
         * Only stores the list; the caller must call notifyDataSetChanged afterwards, as
         * onActivityCreated does.
         */
        public void setItems(List<ContentQueries.AppEntry> items) {
            this.items = items;
        }
        
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a section header (empty type) and 1 is an item; these must match
            // getViewTypeCount and the cases in getView.
            return StringUtils.isEmpty(((ContentQueries.AppEntry) getItem(position)).getType()) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    // The list recycles views per view type, so a non-null convertView here is
                    // always a section layout.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.section_title)).setText(((ContentQueries.AppEntry) getItem(position)).getName());
                    break;
                case 1:
                    ViewHolder holder;
                    if (convertView == null) {
                        // The ViewHolder is stored as the tag, so recycled item rows can skip
                        // repeating the findViewById lookups.
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder = new ViewHolder();
                        holder.itemLayout = convertView.findViewById(R.id.item);
                        holder.keyView = (TextView) convertView.findViewById(R.id.key);
                        holder.valueView = (TextView) convertView.findViewById(R.id.value);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ContentQueries.AppEntry item = (ContentQueries.AppEntry) getItem(position);
                    holder.keyView.setText(item.getName());
                    holder.valueView.setText(StringUtils.nullToEmpty(item.getInfo()));
                    // The background is set on every bind, not only on inflate, because a recycled
                    // row may now sit just before a header or at the end of the list.
                    UIAction.setBackgroundKeepPadding(holder.itemLayout, getDividerResId(position));
                    break;
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Two, matching the 0 and 1 values returned by getItemViewType.
            return 2;
        }
    }
}
