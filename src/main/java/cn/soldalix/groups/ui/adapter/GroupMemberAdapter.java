/*
 * Drives a RecyclerView over one untyped list that mixes three kinds of rows: section titles, icon
 * header rows, and member rows for every other element. getItemViewType maps each element's class
 * to 1, 2 or 3. onCreateViewHolder inflates the layout for that number, and onBindViewHolder casts
 * the element back by the same number, so all three methods must stay in step. Header and member
 * rows use this adapter as their click handler. It passes a position on to the registered listener
 * only when the tapped view carries a position tag.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.SectionData;
import cn.soldalix.groups.logic.transport.data.SectionIcon;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<BaseRVHolderWrapper> implements View.OnClickListener {
    private final LayoutInflater inflater;
    private Context context;

    public GroupMemberAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Raw list that setItems replaces; any element that is neither SectionData nor SectionIcon is
     * cast to GroupRelationInfo when bound, so a different element type fails with a
     * ClassCastException there.
     */
    public List items;

    @Override
    public BaseRVHolderWrapper onCreateViewHolder(ViewGroup parent, int viewType) {
        // view stays null for a viewType other than 1, 2 or 3; getItemViewType only ever returns
        // those three.
        View view = null;
        switch (viewType) {
            // 区域条目
            case 1: {
                view = inflater.inflate(R.layout.list_section_item, parent, false);
                break;
            }
            // HeaderView
            case 2: {
                view = inflater.inflate(R.layout.group_member_header_item, parent, false);
                view.setOnClickListener(this);
                break;
            }
            // 普通条目
            case 3: {
                view = inflater.inflate(R.layout.group_member_list_item, parent, false);
                view.setOnClickListener(this);
                break;
            }
        }

        BaseRVHolderWrapper holder = new BaseRVHolderWrapper(view);
        holder.viewType = viewType;
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseRVHolderWrapper holder, int position) {
        int viewType = getItemViewType(position);
        Object item = items.get(position);
        switch (viewType) {
            case 1: {
                SectionData sectionData = (SectionData) item;
                // The section value fills both placeholders of the approval_item_format string.
                holder.setText(R.id.section_title,
                        context.getString(R.string.approval_item_format, sectionData.section, sectionData.section));
                break;
            }
            case 2: {
                SectionIcon sectionIcon = (SectionIcon) item;
                holder.setImageResource(R.id.icon, sectionIcon.iconRes);
                holder.setText(R.id.title, sectionIcon.section);
                // The bound position is stored as an Integer tag, and onClick reads it back; only
                // header rows receive this tag, so onClick forwards taps from header rows only.
                holder.itemView.setTag(R.id.custom_id, position);
                break;
            }
            case 3: {
                // Member rows show the avatar through the image loader, and a null name or mobile
                // number is shown as empty text; the hangup image view is made visible and given
                // the drag icon.
                GroupRelationInfo member = (GroupRelationInfo) item;
                ImageView avatar = (ImageView) holder.getView(R.id.icon);
                ImageLoaderUtils.displayAvatar(avatar, member.getAvatar());
                holder.setGone(R.id.checkbox, false);
                holder.setText(R.id.name, StringUtils.emptyIfNull(member.getName()));
                holder.setText(R.id.mobile_num, StringUtils.emptyIfNull(member.getMobile()));
                holder.setVisible(R.id.hangup, true);
                holder.setImageResource(R.id.hangup, R.drawable.ic_drag);
            }

            break;
        }
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type is chosen by runtime class: a SectionData element gives 1, a SectionIcon gives 2,
        // and anything else, including a null element, gives 3.
        Object object = items.get(position);
        if (object instanceof SectionData) {
            return 1;
        } else if (object instanceof SectionIcon) {
            return 2;
        } else {
            return 3;
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both a listener and a tag are required. The reported position is the one recorded when
        // the row was last bound.
        if (itemClickListener != null && v.getTag(R.id.custom_id) != null) {
            itemClickListener.onItemClick((Integer) v.getTag(R.id.custom_id));
        }
    }

}
