/*
 * Lets the user choose who can see a message of a given type in a group: public, private, or
 * private but published to a chosen set of members or groups. onActivityCreated builds the option
 * rows from UserPrefsCache and hands them to VisualRangeAdapter. Tapping a plain row only moves
 * the check mark. Tapping the clickable row opens a member or group picker, and onActivityResult
 * stores what comes back on selectedRange. The confirm button saves selectedRange and returns it
 * as JSON. selectedRange and items are shared by all these callbacks, and onCreate must fill the
 * arguments before the adapter is first created.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.ClickableOption;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.SelectNoticeGroup;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.CheckBoxView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息可视设置
 */
@FragmentName("MessageVisualRangeFragment")
public class MessageVisualRangeFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    private String groupId;

    private String groupNumber;

    private String groupName;

    private String groupType;

    private ListView listView;

    /**
     * Forms part of every UserPrefsCache key here, and the value "1006" changes how the member
     * picker is opened.
     */
    private String messageType;

    /**
     * The option the user last chose. Once buildItems runs, it points at the same object held in
     * items, so setSelection on it changes the row's data too. Its type is also the key under
     * which picker results are saved.
     */
    private ClickableOption selectedRange;

    /**
     * All rows, including the typeless divider row. It is null between onDestroyView and the next
     * onActivityCreated.
     */
    private List<ClickableOption> items;
    private VisualRangeAdapter adapter;

    /**
     * Builds two plain options, a divider and one clickable "private_part_publish" option, in that
     * fixed order. The check mark goes on whichever option's type matches the saved range.
     */
    private List<ClickableOption> buildItems() {
        selectedRange = UserPrefsCache.loadVisualRange(getActivity(), getCurrentUserId(), groupNumber, messageType);
        String selected;
        if (selectedRange != null) {
            selected = selectedRange.getType();
        } else {
            // With nothing saved yet, "visual_public" starts checked.
            selected = "visual_public";
        }
        List<ClickableOption> items = new ArrayList<ClickableOption>();

        ClickableOption option = new ClickableOption();
        option.setType("visual_public");
        option.setName(getString(R.string.message_visual_public));
        option.setIsClick(false);
        if (StringUtils.isEqual(selected, option.getType())) {
            option.setIsSelected(true);
            // Swaps the loaded object for the option in the list. Later changes to selectedRange
            // then show up in the row that the adapter draws.
            selectedRange = option;
        } else {
            option.setIsSelected(false);
        }
        items.add(option);

        option = new ClickableOption();
        option.setType("visual_private");
        option.setName(getString(R.string.message_visual_private));
        option.setIsClick(false);
        if (StringUtils.isEqual(selected, option.getType())) {
            option.setIsSelected(true);
            selectedRange = option;
        } else {
            option.setIsSelected(false);
        }
        items.add(option);

        // section divider row
        items.add(new ClickableOption());

        option = new ClickableOption();
        option.setType("private_part_publish");
        option.setName(getString(R.string.message_visual_part_publish));
        // This is the only option whose tap opens a picker instead of just checking it.
        option.setIsClick(true);
        if (StringUtils.isEqual(selected, option.getType())) {
            option.setIsSelected(true);
            selectedRange = option;
        } else {
            option.setIsSelected(false);
        }
        // Restores the members or groups picked earlier. They are stored under "cc" and this
        // option's type, the same key that onActivityResult writes with.
        GroupSelection selection = UserPrefsCache.loadPerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "cc",
                "private_part_publish");
        if (selection != null) {
            option.setSelection(selection);
        }
        items.add(option);
        return items;
    }

    /**
     * Creates the adapter on first use with the current groupType. onCreate sets groupType before
     * onViewCreated first calls this, and later changes to the field do not reach the adapter.
     */
    private VisualRangeAdapter getAdapter() {
        if (adapter == null) {
            adapter = new VisualRangeAdapter(getActivity(), groupType);
        }
        return adapter;
    }

    /**
     * Moves the check mark to the row whose type equals selectedRange's type, then pushes the list
     * to the adapter again so the rows redraw.
     */
    private void updateSelection() {
        if (selectedRange == null) {
            return;
        }
        String selected = selectedRange.getType();
        for (ClickableOption option : items) {
            option.setIsSelected(StringUtils.isEqual(selected, option.getType()));
        }
        VisualRangeAdapter adapter = getAdapter();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        VisualRangeAdapter adapter = getAdapter();
        items = buildItems();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results go to the superclass and leave the stored selection
        // unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (selectedRange == null) {
            return;
        }
        // This is the option tapped in onItemClick, so the result is saved under that option's
        // type.
        String pucType = selectedRange.getType();

        switch (requestCode) {
            // Result from the member picker: "text" holds a JSON array of GroupRelationInfo.
            case 1: {
                String resp = data.getStringExtra("text");
                // An empty reply saves a selection with no members, which clears the summary shown
                // on the row.
                if (StringUtils.isEmpty(resp)) {
                    GroupSelection selection = new GroupSelection();
                    selection.setMembers(null);
                    getAdapter().notifyDataSetChanged();
                    selectedRange.setSelection(selection);
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "cc", pucType, selection);
                    return;
                }
                ArrayList<GroupRelationInfo> infos = null;
                // A parse failure leaves infos null and so goes to the clearing branch below.
                try {
                    infos = GsonUtil.getGson().fromJson(resp, new TypeToken<ArrayList<GroupRelationInfo>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (infos != null && !infos.isEmpty()) {
                    GroupSelection selection = new GroupSelection();
                    selection.setMembers(infos);
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "cc", pucType, selection);
                    selectedRange.setSelection(selection);
                } else {
                    GroupSelection selection = new GroupSelection();
                    selection.setMembers(null);
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "cc", pucType, selection);
                    selectedRange.setSelection(selection);
                    getAdapter().notifyDataSetChanged();
                    return;
                }
            }
                break;

            // Result from the group picker: "text" holds a GroupResp JSON whose groups become the
            // selection.
            case 2: {
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    GroupSelection selection = new GroupSelection();
                    selection.setGroups(null);
                    selectedRange.setSelection(selection);
                    getAdapter().notifyDataSetChanged();
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "cc", pucType, selection);
                    return;
                }
                GroupResp resp = GroupResp.fromJson(text);
                // Unparseable JSON clears the stored groups, the same as an empty reply.
                if (resp == null) {
                    GroupSelection selection = new GroupSelection();
                    selection.setGroups(null);
                    selectedRange.setSelection(selection);
                    getAdapter().notifyDataSetChanged();
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "cc", pucType, selection);
                    return;
                }
                List<GroupInfo> infos = resp.getGroups();
                if (infos != null && !infos.isEmpty()) {
                    GroupSelection selection = new GroupSelection();
                    selection.setGroups(infos);
                    selectedRange.setSelection(selection);
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "cc", pucType, selection);
                } else {
                    GroupSelection selection = new GroupSelection();
                    selection.setGroups(null);
                    selectedRange.setSelection(selection);
                    getAdapter().notifyDataSetChanged();
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "cc", pucType, selection);
                    return;
                }
            }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
        // Only the paths that store a non-empty selection reach this point. It redraws the rows
        // with the new summary and check mark.
        updateSelection();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            if (selectedRange == null) {
                return;
            }
            // Confirm saves the chosen range as the default for the next visit. It returns it as
            // JSON in "text" for the caller.
            UserPrefsCache.saveVisualRange(getActivity(), getCurrentUserId(), groupNumber, messageType, selectedRange);
            Intent intent = new Intent();
            intent.putExtra("text", selectedRange.toJson());

            setResultAndFinish(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was started with arguments; without them the calls below throw.
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        messageType = args.getString("message_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the rows along with the view. onActivityCreated builds them again from storage.
        if (items != null) {
            items.clear();
            items = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include ListView header views. Taps on a header are ignored, while
        // getItemAtPosition still takes the raw position.
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            int p = position - headerCount;
            if (p < 0) {
                return;
            }
        }

        ClickableOption option = (ClickableOption) parent.getItemAtPosition(position);
        // The divider row has no type, so taps on it do nothing.
        if (option == null || StringUtils.isEmpty(option.getType())) {
            return;
        }
        // Set before the picker is launched, because onActivityResult reads selectedRange to know
        // which option receives the result.
        selectedRange = option;
        if (!option.getIsClick()) {
            updateSelection();
            return;
        }

        int requestCode;
        Intent intent = null;
        // Group types "5" and "9" pick whole groups with request code 2; every other type picks
        // members with request code 1.
        if ("5".equals(groupType) || "9".equals(groupType)) {
            requestCode = 2;

            GroupSelection selection = option.getSelection();
            ArrayList<String> checkedItems = null;
            if (selection != null) {
                List<GroupInfo> infos = selection.getGroups();
                if (infos != null && !infos.isEmpty()) {
                    // Preselects the groups already stored, skipping repeated ids. For stored ids
                    // 7, 7 and 9 the picker gets "7" and "9".
                    checkedItems = new ArrayList<String>();
                    for (GroupInfo item : infos) {
                        String id1 = String.valueOf(item.getId());
                        if (!checkedItems.contains(id1)) {
                            checkedItems.add(id1);
                        }
                    }
                }
            }

            intent = SelectNoticeGroup.createIntent(getActivity(), groupId, groupName, groupNumber, checkedItems, false);
            SelectNoticeGroup.setTitle(intent, getString(R.string.message_visual_part_publish));
            SelectNoticeGroup.setSingleChoice(intent, false);
        } else {
            requestCode = 1;

            GroupSelection selection = option.getSelection();
            ArrayList<String> checkedItems = null;
            if (selection != null) {
                List<GroupRelationInfo> infos = selection.getMembers();
                if (infos != null && !infos.isEmpty()) {
                    checkedItems = new ArrayList<String>();
                    for (GroupRelationInfo item : infos) {
                        String id1 = item.getUserId();
                        if (!checkedItems.contains(id1)) {
                            checkedItems.add(id1);
                        }
                    }
                }
            }

            // The current user is excluded from the member picker.
            ArrayList<String> except = new ArrayList<String>();
            except.add(getCurrentUserId());
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, checkedItems, except);

            // Message type "1006" sends select type 6 to the picker.
            if ("1006".equals(messageType)) {
                GroupMembers.putSelectType(intent, 6);
            }
            GroupMembers.setMultiSelect(intent, true);
            GroupMembers.putShowGroupInfo(intent, true);
        }
        // The request code chosen above decides how onActivityResult parses the reply.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, R.string.message_visual_range);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(groupName));
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(getAdapter());
    }

    /**
     * Draws the divider row and the option rows. The clickable row gets an arrow and a count
     * summary of its selection.
     */
    private class VisualRangeAdapter extends DividerListAdapter {

        private Context context;
        private String groupType;

        public VisualRangeAdapter(Context context, String groupType) {
            this.context = context;
            this.groupType = groupType;
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }


        class ViewHolder {
            View rowView;
            CheckBox checkBox;
            TextView keyView;
            TextView valueView;
            ImageView arrowView;
        }

        private LayoutInflater inflater;

        @Override
        protected int getDividerRes(int position, boolean drawTopDivider) {
            // Uses the check-list divider when a top divider is requested, and the empty divider
            // drawable otherwise.
            return drawTopDivider ? R.drawable.bg_check_list_item_divider : R.drawable.bg_pref_item_divider_none;
        }

        private void bindItem(int position, ViewHolder holder) {
            ClickableOption item = (ClickableOption) getItem(position);
            holder.keyView.setText(StringUtils.emptyIfNull(item.getName()));
            // Plain options show no value text and no arrow.
            boolean clickable = item.getIsClick();
            if (!clickable) {
                holder.valueView.setText("");
                holder.arrowView.setVisibility(View.GONE);
            } else {
                holder.arrowView.setVisibility(View.VISIBLE);
                GroupSelection selection = item.getSelection();
                if (selection != null) {
                    // Group types "5" and "9" summarise by group count.
                    if ("5".equals(groupType) || "9".equals(groupType)) {
                        List<GroupInfo> infos = selection.getGroups();
                        if (infos == null || infos.isEmpty()) {
                            holder.valueView.setText("");
                        } else {
                            holder.valueView.setText(context.getString(R.string.group_count_fmt, infos.size()));
                        }
                    } else {
                        List<GroupRelationInfo> infos = selection.getMembers();
                        if (infos == null || infos.isEmpty()) {
                            holder.valueView.setText("");
                        } else {
                            // Counts the members that carry a group id. For example, 5 entries
                            // with 2 group ids give count 2 and groupCount 3, which uses the
                            // two-number format. With 4 of 4 carrying ids it uses the single-count
                            // format with 4, and with none it shows the total size.
                            int count = 0;
                            for (GroupRelationInfo info : infos) {
                                String id = info.getGroupId();
                                if (!StringUtils.isEmpty(id)) {
                                    count++;
                                }
                            }

                            int groupCount = 0;
                            if (count > 0) {
                                // groupCount stays 0 when no entry has a group id, so that case
                                // falls through to the total-size format below.
                                groupCount = infos.size() - count;
                            }
                            if (groupCount > 0 && count > 0) {
                                holder.valueView.setText(context.getString(R.string.group_and_mem_info_count_fmt, count, groupCount));
                            } else if (groupCount == 0 && count > 0) {
                                holder.valueView.setText(context.getString(R.string.group_oney_info_count_fmt, count));
                            } else if (count == 0) {
                                holder.valueView.setText(context.getString(R.string.group_info_count_fmt, infos.size()));
                            }
                        }
                    }
                }
            }
            // Applied on every bind, because recycled views keep the previous row's check state.
            holder.checkBox.setChecked(item.getIsSelected());
        }


        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {

            // Type 0 is the divider row and type 1 an option row, as decided by getItemViewType.
            switch (viewType) {
                case 0: {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_divider_item, parent, false);
                    }
                }
                break;

                case 1: {
                    ViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.select_list_item_a, parent, false);
                        holder = new ViewHolder();
                        holder.rowView = convertView.findViewById(R.id.group);
                        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                        holder.keyView = (TextView) convertView.findViewById(R.id.key);
                        holder.valueView = (TextView) convertView.findViewById(R.id.value);
                        holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                        ((CheckBoxView.CheckableChild) holder.rowView).setCheckableChild(holder.checkBox);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    bindItem(position, holder);
                }
                break;
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            ClickableOption option = (ClickableOption) getItem(position);
            // Rows with an empty type, such as the divider added in buildItems, use the divider
            // layout.
            return StringUtils.isEmpty(option.getType()) ? 0 : 1;
        }
    }
}
