/*
 * Lets the user pick group members from a searchable list and shows the picks in a horizontal
 * strip above it. Tapping a list row toggles that member, and tapping a strip item removes it.
 * Each change updates two stores that must stay in step: the id list held by memberAdapter, which
 * drives the row checkboxes, and selectedMembers, which feeds the strip. Search text filters a
 * copy of allMembers into memberAdapter and hides the section indexer and select-all widget until
 * the search is cleared.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.adapter.GroupMemberAdapter2;
import cn.soldalix.groups.ui.adapter.HorizontalMemberAdapter;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectGroupMembersView extends LinearLayout implements SearchBar.OnSearchListener{

    private LinearLayout rootLayout;
    private RecyclerView recyclerView;
    private ListView listView;
    private HorizontalMemberAdapter listAdapter;
    private SectionIndexerView sectionIndexerView;
    private SearchBar searchBar;
    private GroupMemberAdapter2 memberAdapter;
    private String groupType;
    private AllSelectWidget allSelectWidget;

    /**
     * Backs the strip: it is passed to listAdapter at construction and pushed again on every
     * refresh. It keeps selection order, so strip positions are indexes into this list.
     */
    private List<GroupRelationInfo> selectedMembers = new ArrayList<GroupRelationInfo>();

    /**
     * Whether the member is already selected is decided by its id being in the adapter's id list,
     * not by selectedMembers. A null member or a member with an empty id is ignored. Synchronized
     * together with removeMemberAt so both stores change as one step.
     */
    private synchronized void toggleMember(View v, GroupRelationInfo member) {
        if (member == null) {
            return;
        }
        String id = member.getUserId();
        if (StringUtils.isEmpty(id)) {
            return;
        }
        boolean selected;
        List<String> selectedIds = memberAdapter.getSelectedIds();
        if (selectedIds != null && selectedIds.contains(id)) {
            selectedIds.remove(id);
            selectedMembers.remove(member);
            selected = false;
            // Deselecting any single member means not everyone is selected, so the select-all flag
            // is cleared.
            if (allSelectWidget != null) {
                allSelectWidget.setAllSelected(false);
            }
        } else {
            // The adapter can report no list before the first pick, so a new list is created here
            // and handed back through setSelectedIds below.
            if (selectedIds == null) {
                selectedIds = new ArrayList<String>();
            }
            selectedIds.add(id);
            selectedMembers.add(member);
            selected = true;
        }
        memberAdapter.setSelectedIds(selectedIds);
        // Updates only the tapped row's checkbox through its holder, so the whole list does not
        // need to be redrawn.
        Object tag = v.getTag();
        if (tag != null && tag instanceof GridItemViews.MemberViewHolder) {
            ((GridItemViews.MemberViewHolder) tag).checkBox.setChecked(selected);
        }

        refreshSelection();
    }

    /**
     * The index comes from a strip position. For example, with 3 members selected, index 3 is past
     * the last index 2 and returns without a change.
     */
    private synchronized void removeMemberAt(int index) {
        if (index > selectedMembers.size() - 1) {
            return;
        }
        GroupRelationInfo member = selectedMembers.get(index);
        if(member == null){
            return;
        }
        String id = member.getUserId();
        if (StringUtils.isEmpty(id)) {
            return;
        }
        List<String> selectedIds = memberAdapter.getSelectedIds();
        if (selectedIds != null && selectedIds.contains(id)) {
            selectedIds.remove(id);
        }
        // Removes by position, not by value, so the strip entry that was tapped is the one that
        // goes.
        selectedMembers.remove(index);
        if (allSelectWidget != null) {
            allSelectWidget.setAllSelected(false);
        }
        refreshSelection();
        memberAdapter.setSelectedIds(selectedIds);
        // No row view is at hand here, unlike toggleMember, so the whole list is redrawn to
        // uncheck the removed member's checkbox.
        memberAdapter.notifyDataSetChanged();

    }

    /**
     * Redraws the strip and hides its container while nothing is selected.
     */
    private void refreshSelection() {
        listAdapter.setItems(selectedMembers);
        rootLayout.setVisibility(selectedMembers == null || selectedMembers.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void initView(Context context) {
        // Attaches the layout's views directly under this view, so the findViewById calls below
        // can find them.
        LayoutInflater.from(context).inflate(R.layout.select_group_members_widget, this, true);
        rootLayout = (LinearLayout) findViewById(R.id.selectRootViewId);
        recyclerView = (RecyclerView) findViewById(R.id.selectListViewId);
        recyclerView.setHorizontalScrollBarEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // A horizontal layout manager makes the strip scroll sideways.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        listAdapter = new HorizontalMemberAdapter(selectedMembers , context);
        recyclerView.setAdapter(listAdapter);
        listAdapter.setItemClickListener(new HorizontalMemberAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View v, int position) {
                removeMemberAt(position);
            }
        });

        listView = (ListView) findViewById(R.id.dataListId);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                GroupRelationInfo member = (GroupRelationInfo) av.getItemAtPosition(position);
                toggleMember(v, member);
            }
        });
        memberAdapter = new GroupMemberAdapter2(context);
        listView.setAdapter(memberAdapter);
        searchBar = (SearchBar) findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        searchBar.getEditText();

        sectionIndexerView = (SectionIndexerView) findViewById(R.id.sectionIndexerId);
        TextView indexerText = (TextView)findViewById(R.id.indexerTxId);

    }

    public SelectGroupMembersView(Context context) {
        super(context);
        initView(context);
    }

    public SelectGroupMembersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SelectGroupMembersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The full, unfiltered member list. onSearchTextChanged copies it as the filter source, and
     * onSearchCleared restores it.
     */
    private List allMembers;

    /**
     * The group type codes "2", "5", "6", "12", "13" and "14" get the class-style indexer
     * drawable. Any other value, including null, gets the default. For example, "5" gives
     * section_indexer_class and "3" gives section_indexer.
     */
    private int getSectionIndexResourceId() {
        if(!"2".equals(groupType) && !"12".equals(groupType) && !"13".equals(groupType) && !"14".equals(groupType)
                && !"6".equals(groupType) && !"5".equals(groupType)){
            return R.drawable.section_indexer;
        }else{
            return R.drawable.section_indexer_class;
        }
    }

    @Override
    public void onSearchCleared(SearchBar sb) {
        if (memberAdapter != null) {
            memberAdapter.setItems(allMembers);
            memberAdapter.notifyDataSetChanged();
        }
        sectionIndexerView.setVisibility(View.VISIBLE);
        if (allSelectWidget != null) {
            allSelectWidget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSearchTextChanged(SearchBar sb, String text) {
        // Stays null when allMembers is null or empty, so the adapter is then given null.
        List<Object> mems = null;
        if (allMembers instanceof List) {
            List listC = allMembers;
            if (listC != null && !listC.isEmpty()) {
                mems = new ArrayList<Object>();
                mems.addAll(allMembers);
                // Filtering works on a copy, so allMembers keeps every member for the next search
                // or clear.
                Iterator iter = mems.iterator();
                // The text is upper-cased once. Name, pinyin and subject are also upper-cased, so
                // they match without regard to case, while the mobile number is compared as given.
                // For example, "zh" becomes "ZH" and matches the pinyin "zhang".
                text = text.toUpperCase();
                while (iter.hasNext()) {
                    Object one = iter.next();
                    if (one instanceof GroupRelationInfo) {
                        GroupRelationInfo gm = (GroupRelationInfo) one;
                        String n = gm.getName();
                        String py = gm.getPinyin();
                        String p = gm.getMobile();
                        String clazzName = gm.getSubject();
                        if ((n != null && n.toUpperCase().contains(text))
                                || (py != null && py.toUpperCase().contains(text))
                                || (p != null && p.contains(text))
                                || (clazzName != null && clazzName.toUpperCase().contains(text))) {
                            continue;
                        }

                    }
                    // Drops both non-matching members and any entries that are not
                    // GroupRelationInfo.
                    iter.remove();
                }
            }
        }
        if (memberAdapter != null) {
            memberAdapter.setItems(mems);
            memberAdapter.notifyDataSetChanged();
        }
        // The indexer and select-all widget only make sense for the full list, so they stay hidden
        // while results are filtered.
        sectionIndexerView.setVisibility(View.GONE);
        if (allSelectWidget != null){
            allSelectWidget.setVisibility(View.GONE);
        }

    }
}
