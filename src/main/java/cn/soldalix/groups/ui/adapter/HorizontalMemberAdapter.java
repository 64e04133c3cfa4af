/*
 * Supplies a RecyclerView with members laid out side by side, each with an avatar, a name and a
 * delete badge. Every root view stores its position as a tag and sends clicks to this adapter's
 * onClick, which passes that position to the OnItemClickListener. When a
 * HorizontalSelectGroupMemberView is attached, binding position 0 measures that row and sets the
 * member view's height to match it.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.view.HorizontalSelectGroupMemberView;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;


public class HorizontalMemberAdapter extends RecyclerView.Adapter<HorizontalMemberAdapter.MemberViewHolder> implements View.OnClickListener {
	private HorizontalSelectGroupMemberView memberView;

    private Context context;

    private OnItemClickListener itemClickListener;

    private List<GroupRelationInfo> items;

    /**
     * Fixed at construction, because no setter changes it.
     */
    private int layoutResource = R.layout.horizontal_gridview_item;

    public HorizontalMemberAdapter(List<GroupRelationInfo> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutResource, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder viewHolder, int position) {
        // A null entry leaves the holder as it was, so a recycled view keeps showing its earlier
        // member.
        GroupRelationInfo item = items.get(position);
        if (item != null) {
            viewHolder.name.setText(StringUtils.nullToEmpty(item.getName()));
            // An empty isGroup loads the thumbnail with the plain avatar loader. Any non-empty
            // value uses the class-group avatar loader.
            boolean isGroupList = StringUtils.isEmpty(item.getIsGroup());
            String url = UrlHelper.ApiUrls.getThumbUrl(item.getAvatar());
            if(!isGroupList){
                ImageLoaderUtils.displayClassGroupAvatar(viewHolder.icon, url);
            }else{
                ImageLoaderUtils.displayAvatar(viewHolder.icon, url);
            }
            viewHolder.delete.setImageResource(R.drawable.ic_grid_item_delete);

            // The tag holds the position at bind time, and onClick reads it back as an Integer.
            viewHolder.rootView.setTag(position);
            viewHolder.rootView.setOnClickListener(this);
            if(position == 0 && memberView != null){
                // measure(0,0) passes UNSPECIFIED specs, so the measured height is the row's
                // natural content height. The member view is then resized to that height.
                viewHolder.rootView.measure(0,0);
                ViewGroup.LayoutParams layoutParams = memberView.getLayoutParams();
                layoutParams.height = viewHolder.rootView.getMeasuredHeight();
                memberView.setLayoutParams(layoutParams);
            }
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setMemberView(HorizontalSelectGroupMemberView memberView) {
        this.memberView = memberView;
    }

    /**
     * Replaces the list and calls notifyDataSetChanged so that every row rebinds. Null is allowed,
     * because getItemCount treats it as empty.
     */
    public void setItems(List<GroupRelationInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // Only root views bound above carry an Integer tag, so this cast depends on the
            // listener being attached in onBindViewHolder alone.
            final int position = (Integer) v.getTag();
            itemClickListener.onItemClick(v, position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView icon;
        ImageView delete;
        TextView name;

        /**
         * Views are looked up once when the holder is created, and rootView must exist in the
         * layout because binding calls it without a check.
         */
        public MemberViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.rootView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            delete = (ImageView) itemView.findViewById(R.id.delete);
            name = (TextView) itemView.findViewById(R.id.name);
        }

    }
}
