/*
 * Renders a list that mixes section headers with group member rows, choosing the row kind by item
 * class. GroupRelationInfo items become member rows (type 1), and any other item becomes a header
 * showing its String.valueOf text (type 0). A member row shows the avatar, name, mobile, a job or
 * subject line, a head-teacher badge and a checkbox. The checkbox state is read from a list of
 * selected user ids supplied from outside. Only member rows with a user id are enabled.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.view.GridItemViews.MemberViewHolder;
import cn.soldalix.groups.ui.view.GridItemViews.SectionViewHolder;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

/**
 * 群成员列表Adapter
 */
public class GroupMemberAdapter2 extends DividerListAdapter {

    private LayoutInflater inflater;
    /**
     * User ids whose rows show a checked box; the list is held by reference and may be null, which
     * means nothing is selected.
     */
    private List<String> selectedIds;

    public GroupMemberAdapter2(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Picks the row background from the selection state alone; the position is not used.
     */
    @Override
    protected int getDividerRes(int position, boolean isSelected) {
        if (isSelected) {
            return R.drawable.bg_notify_list_item;
        } else {
            return R.drawable.bg_pref_item_divider_none;
        }
    }

    /**
     * Only member rows with non-null info and a non-null user id are enabled, so headers and
     * id-less members cannot be clicked or selected.
     */
    @Override
    protected boolean isEnabledForType(int position, int type) {
        if (type == 1) {
            GroupRelationInfo info = (GroupRelationInfo)getItem(position);
            return info != null && info.getUserId() != null ;
        }
        return false;
    }

    /**
     * Recycles convertView through the holder stored in its tag, so a view inflated for one type
     * must only come back for that same type. The type codes match getItemViewType, and any other
     * type returns convertView unchanged, which may be null.
     */
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, int type) {
        View view;
        // 0: section header, 1: member row
        if (type == 0) {
            SectionViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                holder = new SectionViewHolder();
                convertView.setTag(holder);
                holder.initViews(convertView);
            } else {
                holder = (SectionViewHolder)convertView.getTag();
            }
            // A null header item shows the text "null", because String.valueOf(Object) turns null
            // into that string.
            holder.title.setText(String.valueOf(getItem(position)));
            view = convertView;
        } else if (type == 1) {
            MemberViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_member_list_item, parent, false);
                holder = new MemberViewHolder();
                convertView.setTag(holder);
                holder.initViews(convertView);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.subjects = (TextView) convertView.findViewById(R.id.subjects);
                holder.mobile = (TextView) convertView.findViewById(R.id.mobile_num);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.headTeacher = (TextView) convertView.findViewById(R.id.head_teacher);
            } else {
                holder = (MemberViewHolder) convertView.getTag();
            }
            GroupRelationInfo relationInfo = (GroupRelationInfo) getItem(position);
            bindItem(relationInfo, holder);
            view = convertView;
        } else {
            view = convertView;
        }
        return view;
    }

    /**
     * Returns 1 for GroupRelationInfo items and 0 for everything else, including null, because
     * instanceof is false for null.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof GroupRelationInfo){
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Both branches set every field, so a recycled row never keeps the previous member's data.
     * With null info, the pending avatar load is cancelled before the default image is set, so a
     * late load cannot overwrite it.
     */
    private void bindItem(GroupRelationInfo relationInfo, MemberViewHolder holder) {
        ImageView avatar = holder.icon;
        if (relationInfo != null) {
            ImageLoaderUtils.displayAvatar(avatar, relationInfo.getAvatar());
            holder.name.setText(StringUtils.nullToEmpty(relationInfo.getName()));
            holder.mobile.setText(StringUtils.nullToEmpty(relationInfo.getMobile()));
            // User type "1" shows the job; any other value, including null, shows the subject.
            if ("1".equals(relationInfo.getUserType())) {
                holder.subjects.setText(StringUtils.nullToEmpty(relationInfo.getJob()));
            } else {
                holder.subjects.setText(StringUtils.nullToEmpty(relationInfo.getSubject()));
            }
            // The badge is visible only when the head-teacher field equals the string form of
            // ToggleFlag.ENABLED.
            if (StringUtils.isEqual(String.valueOf(Constants.ToggleFlag.ENABLED), relationInfo.getIsHeadteacher())) {
                holder.headTeacher.setVisibility(View.VISIBLE);
            } else {
                holder.headTeacher.setVisibility(View.GONE);
            }
        } else {
            ImageLoaderUtils.cancelDisplayTask(avatar);
            holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
            holder.name.setText("");
            holder.subjects.setText("");
            holder.mobile.setText("");
            holder.headTeacher.setVisibility(View.GONE);
        }

        bindCheckBox(relationInfo, holder);

    }

    /**
     * Hides the box for rows without a user id. Otherwise the box is checked when the id is in
     * selectedIds, so a null list leaves every box unchecked.
     */
    private void bindCheckBox(GroupRelationInfo relationInfo, MemberViewHolder holder) {
        if (relationInfo == null || relationInfo.getUserId() == null) {
            holder.checkBox.setVisibility(View.GONE);
            return;
        }

        final List<String> selectedIds = this.selectedIds;
        boolean selected = (selectedIds != null) && selectedIds.contains(relationInfo.getUserId());
        holder.checkBox.setChecked(selected);
        holder.checkBox.setVisibility(View.VISIBLE);

    }

    /**
     * Stores the caller's list without refreshing anything; rows already on screen keep their old
     * checkbox state until they are bound again.
     */
    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
    }



    public List<String> getSelectedIds() {
        return selectedIds;
    }
}
