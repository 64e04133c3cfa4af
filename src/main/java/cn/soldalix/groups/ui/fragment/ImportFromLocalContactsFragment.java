/*
 * Shows the phone's contacts as a sectioned, searchable, multi-select list so the user can pick
 * people to add to a group, then hands the picks to DirectAddPerson. onCreate reads the group
 * arguments, and onViewCreated builds the title bar, list, search header and section index bar.
 * onActivityCreated runs after the view exists: it looks up the group, loads cached member phone
 * numbers and fills the adapter. Each tap toggles an entry in selectedContacts. The adapter reads
 * that map when binding rows, and the confirm button shows its size. When DirectAddPerson returns
 * OK, this fragment finishes with a result.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.ui.DirectAddPerson;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.SectionIndexerView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.SectionIndex;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通过导入手机联系人，邀请其成为班群成员
 */
@FragmentName("ImportFromLocalContactsFragment")
public class ImportFromLocalContactsFragment extends BaseFragment implements View.OnClickListener, SearchBar.OnSearchListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Created in onActivityCreated and used both to load and to filter contacts.
     */
    private LocalContactsManager contactsManager;
    private ListView listView;
    /**
     * Index for the full contact list, kept so onSearchCleared can restore it after a search
     * attached a filtered index.
     */
    private SectionIndex sectionIndexer;
    private ContactListAdapter adapter;

    private String title;
    private long groupId;
    /**
     * Full, unfiltered items: String section titles mixed with ContactEntity rows, with the
     * leading SectionIndex already removed. Every search filters from this list.
     */
    private List contacts;
    private String groupNumber;
    private EditText searchEditText;
    private SectionIndexerView sectionIndexerView;
    private SectionIndexerView.IndexerHintListener indexerListener;
    /**
     * 已有成员的手机号码
     */
    private ArrayList<String> selectedIds;
    /**
     * 已选中的记录
     */
    private HashMap<String, LocalContactsManager.ContactEntity> selectedContacts;
    protected SearchBar searchBar;
    private String groupName;
    private String groupType;
    /**
     * Assigned in onViewCreated. It is hidden when there are no contacts and relabelled with the
     * selection count after each tap.
     */
    private Button confirmButton;

    private void updateConfirmButton(int size) {
        // With 3 contacts selected, the label is ok_with_count formatted with 3. At 0 it falls
        // back to the plain ok text.
        if (size > 0) {
            confirmButton.setText(getString(R.string.ok_with_count, size));
        } else {
            confirmButton.setText(getString(R.string.ok));
        }
    }

    /**
     * 加载已有成员数据
     *
     * @param resp 已有成员数据
     */
    private void loadExistingMembers(GroupResp resp) {
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
        // The list is emptied on every call, so a failed or empty reply leaves no numbers from an
        // earlier load.
        selectedIds.clear();

        if (resp == null || resp.getCode() != 1) {
            return;
        }

        List<GroupRelationInfo> groupRelationInfoList = resp.getRelations();
        if (groupRelationInfoList == null || groupRelationInfoList.isEmpty()) {
            return;
        }

        for (GroupRelationInfo groupRelationInfo : groupRelationInfoList) {
            String mobile = groupRelationInfo.getMobile();
            // Empty mobiles and numbers already collected are skipped, so each phone number
            // appears once.
            if (StringUtils.isEmpty(mobile) || selectedIds.contains(mobile)) {
                continue;
            }
            selectedIds.add(mobile);
        }

    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.import_from_local_contacts, container, false);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // Reattaches the index saved for the full list, replacing any index a filtered search
        // attached, and shows every contact again.
        if (sectionIndexer != null) {
            sectionIndexerView.attach(sectionIndexer, listView);
        }
        adapter.setItems(contacts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        List list = contactsManager.filterContacts(contacts, text);
        // A filter result may start with its own SectionIndex. That index is removed and attached
        // so the adapter gets rows only. When there is none, the index attached before stays in
        // place.
        if (list != null && !list.isEmpty() && list.get(0) instanceof SectionIndex) {
            SectionIndex section = (SectionIndex) list.remove(0);
            sectionIndexerView.attach(section, listView);
        }
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * 构造缓存存储key
     *
     * @param category 范围
     * @return 缓存存储key
     */
    protected String buildCacheKey(String category) {
        // Category "5" selects the school member cache, and any other category, including null,
        // selects the group member cache. The same group number can therefore map to two different
        // cache keys.
        String ownerInfo = "5".equals(category) ? "school_members" : "group_members";
        return GroupManager.buildGroupFileKey(getCurrentUserId(), ownerInfo, groupNumber, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contactsManager = new LocalContactsManager(getActivity());

        // 获取群或组信息
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        // A group number with no stored group closes the fragment before any contact is loaded.
        if (groupInfo == null) {
            finishCurrent();
            return;
        }

        String category = groupInfo.getCategory();
        String cacheKey = buildCacheKey(category);

        // 读取已有群成员
        GroupResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), cacheKey, GroupResp.class);

        if (resp != null) {
            // 加载已有成员
            loadExistingMembers(resp);
        }

        // The first element of the returned list is its SectionIndex; it is taken off so the
        // adapter sees only rows. This runs after onViewCreated, so sectionIndexerView is already
        // set.
        List list = contactsManager.getContactItems(groupId, selectedIds);
        if (list != null && !list.isEmpty()) {
            SectionIndex section = (SectionIndex) list.remove(0);
            if (section != null) {
                sectionIndexer = section;
                if (sectionIndexerView != null) {
                    sectionIndexerView.setSectionIndexer(section);
                }
            }
        }
        adapter = new ContactListAdapter(getActivity());
        adapter.setItems(list);

        listView.setAdapter(adapter);
        // The same list reference is kept as the unfiltered source for later searches.
        contacts = list;

        // With no contacts, the confirm button is hidden and going back is the only way out.
        if (contacts == null || contacts.isEmpty()) {
            confirmButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Process return
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Request 4107 is the DirectAddPerson launch from onClick. An OK result with data
            // finishes this fragment with an empty result intent; any other result falls through
            // to the superclass.
            switch (requestCode) {
                case 4107: {
                    Intent intent = new Intent();
                    setResultAndFinish(intent);
                    return;
                }
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            Activity a = getActivity();
            // The back button defers to the activity's own back handling.
            a.onBackPressed();
        } else if (id == R.id.title_right_btn) {
            // Confirm does nothing before the list exists, and it only shows a toast when nothing
            // is selected.
            if (listView == null) {
                return;
            }

            if (selectedContacts == null || selectedContacts.isEmpty()) {
                showShortToast(R.string.please_select_local_contact_empty);
                return;
            }
            ArrayList<LocalContactsManager.ContactEntity> saveList = new ArrayList<>();

            // The map is a HashMap, so the contacts reach DirectAddPerson in no set order.
            for (Map.Entry<String, LocalContactsManager.ContactEntity> item : selectedContacts.entrySet()) {
                saveList.add(item.getValue());
            }

            Intent intent = DirectAddPerson.newIntent(getActivity(), groupNumber, groupName, groupType);
            DirectAddPerson.putTitle(intent, getString(R.string.add_group_member_from_contacts));
            DirectAddPerson.putContacts(intent, saveList);
            // The screen is launched for a result so that its success can close this one through
            // onActivityResult.
            startActivityForResult(intent, 4107);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getLong("local_contacts_group_id", 0L);
            title = bundle.getString("title");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            groupType = bundle.getString("group_type");
        }

        // Without a group number nothing can be looked up, so the fragment closes at once.
        if (StringUtils.isEmpty(groupNumber)) {
            finishCurrent();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (contacts != null) {
            contacts.clear();
        }

        // Both selection structures are dropped with the view, so any later use starts from empty
        // selections.
        if (selectedIds != null) {
            selectedIds.clear();
            selectedIds = null;
        }

        if (selectedContacts != null) {
            selectedContacts.clear();
            selectedContacts = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Positions include the search bar header, so a position below the header count is the
            // header itself and is ignored. getItemAtPosition resolves the remaining positions
            // against the list's items.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        LocalContactsManager.ContactEntity item = (LocalContactsManager.ContactEntity) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        // 添加到已选择的成员列表中
        String contactId = item.getContactId();
        // Selection is keyed by contact id, so tapping the same contact again removes it. The
        // adapter is given the map itself, and notifyDataSetChanged then redraws the check marks.
        if (selectedContacts == null) {
            selectedContacts = new HashMap<>();
        }
        if (selectedContacts.containsKey(contactId)) {
            selectedContacts.remove(contactId);
        } else {
            selectedContacts.put(contactId, item);
        }

        adapter.setSelectedContacts(selectedContacts);
        adapter.notifyDataSetChanged();

        updateConfirmButton(selectedContacts.size());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Starting a touch scroll hides the keyboard that the search field may have opened.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && searchEditText != null) {
            KeyboardUtils.hideSoftInput(getActivity(), searchEditText.getWindowToken());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleText(this, title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if (groupName != null) {
            UIAction.setSubTitleText(this, groupName);
        }
        confirmButton = UIAction.setRightTitleButton(view, R.string.ok, this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        View searchBarLayout = view.findViewById(R.id.search_bar_layout);
        // A view can have only one parent, so the search bar is detached from the layout before it
        // becomes a list header. It gets AbsListView layout params because it now lives inside the
        // ListView.
        ViewGroup parent = (ViewGroup) searchBarLayout.getParent();
        parent.removeView(searchBarLayout);
        searchBarLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        // The header is added as non-selectable, which is why onItemClick offsets positions by the
        // header count.
        listView.addHeaderView(searchBarLayout, null, false);

        searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        searchEditText = searchBar.getEditText();

        sectionIndexerView = (SectionIndexerView) view.findViewById(R.id.section_indexer);
        sectionIndexerView.setTag(SectionIndexerView.SECTION_TAG);
        indexerListener = new SectionIndexerView.IndexerHintListener((TextView) view.findViewById(R.id.indexer_text), 500);
        sectionIndexerView.setIndexerListener(indexerListener);

        // Until onActivityCreated supplies the real index, an empty SectionIndex keeps the indexer
        // view attached to the list.
        if (sectionIndexer == null) {
            sectionIndexer = new SectionIndex(false);
        }
        sectionIndexerView.attach(sectionIndexer, listView);
    }

    /**
     * Adapter for mixed rows: String items render as section titles and ContactEntity items as
     * checkable contact rows. Check state comes from the map passed to setSelectedContacts, so a
     * notifyDataSetChanged after each change is enough to refresh the rows.
     */
    private class ContactListAdapter extends DividerListAdapter {

        private LayoutInflater mInflater;

        /**
         * The fragment's own selection map as passed in, not a copy of it.
         */
        private HashMap<String, LocalContactsManager.ContactEntity> selectedContacts;

        class ViewHolder {
            CheckBox checkBox;
            TextView nameView;
            TextView mobileView;
        }

        public ContactListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        protected int getDividerRes(int position, boolean lastInSection) {
            // Only the last row of a section gets a visible divider; every other row gets the
            // bg_pref_item_divider_none drawable.
            return lastInSection ? R.drawable.bg_check_list_item_divider : R.drawable.bg_pref_item_divider_none;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int group) {

            ViewHolder holder;
            Object item;
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    GridItemViews.SectionViewHolder sectionViewHolder;
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.list_section_item, parent, false);
                        sectionViewHolder = new GridItemViews.SectionViewHolder();
                        sectionViewHolder.findViews(convertView);
                        convertView.setTag(sectionViewHolder);
                    } else {
                        sectionViewHolder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }
                    item = getItem(position);
                    // A section row whose item is not a String keeps whatever text it last had.
                    if (!(item instanceof String)) {
                        return convertView;
                    }

                    String section = (String) item;
                    sectionViewHolder.textView.setText(section);
                    return convertView;
                case 1:
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.local_contact_list_item, parent, false);
                        holder = new ViewHolder();
                        holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
                        holder.nameView = (TextView) convertView.findViewById(R.id.name);
                        holder.mobileView = (TextView) convertView.findViewById(R.id.mobile_num);
                        // The row layout's root must implement CheckBoxView.CheckableChild or this
                        // cast throws. The root is handed the row's checkbox.
                        CheckBoxView.CheckableChild checkableChild = (CheckBoxView.CheckableChild) convertView;
                        checkableChild.setCheckableChild(holder.checkBox);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    item = getItem(position);
                    // A row whose item is not a contact is blanked, so a recycled view does not
                    // keep showing an earlier contact.
                    if (!(item instanceof LocalContactsManager.ContactEntity)) {
                        holder.checkBox.setChecked(false);
                        holder.nameView.setText("");
                        holder.mobileView.setText("");
                        return convertView;
                    }

                    LocalContactsManager.ContactEntity contact = (LocalContactsManager.ContactEntity) item;
                    // Check state is recomputed on every bind, because a recycled row may still
                    // show the previous contact's state.
                    if (selectedContacts != null && selectedContacts.containsKey(contact.getContactId())) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    holder.nameView.setText(contact.getDisplayName());
                    holder.mobileView.setText(contact.getPhone());

                    return convertView;
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // A null item is treated as a section (type 0), just like a String. Every other object
            // gets the contact layout (type 1).
            if (item == null) {
                return 0;
            }
            if (item instanceof String) {
                return 0;
            }
            return 1;
        }

        /**
         * 设置已选中的联系人
         *
         * @param selectedContacts 已选中的联系人
         */
        public void setSelectedContacts(HashMap<String, LocalContactsManager.ContactEntity> selectedContacts) {
            this.selectedContacts = selectedContacts;
        }
    }
}
