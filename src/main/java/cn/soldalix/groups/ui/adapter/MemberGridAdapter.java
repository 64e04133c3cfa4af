/*
 * Adapts a list of users to grid cells that show each user's name and avatar, on top of the base
 * member grid adapter.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

/**
 * The base class is written out in full because it has the same simple name as this class.
 */
public class MemberGridAdapter extends cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter {

    private LayoutInflater inflater;

    private List<User> users;

    public MemberGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
        GridItemViews.GridItemHolder holder;
        if (convertView == null) {
            // Inflates with the inflater made from the constructor's context, not the one passed
            // in; the found views are kept in a GridItemHolder stored as the tag, so recycled
            // cells skip the lookups.
            convertView = this.inflater.inflate(R.layout.grid_item, parent, false);
            holder = new GridItemViews.GridItemHolder();
            convertView.setTag(holder);

            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.iconMaskView = (ImageView) convertView.findViewById(R.id.icon_mask);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
        } else {
            holder = (GridItemViews.GridItemHolder) convertView.getTag();
        }

        User user = getItem(position);

        // A null name shows as empty text.
        holder.nameView.setText(StringUtils.nullToEmpty(user.getName()));
        ImageLoaderUtils.displayAvatar(holder.iconView, user.getAvatar());
        return convertView;
    }

    /**
     * Stores the reference only and sends no change notification; until this is called, getCount
     * reports 0.
     */
    public void setUsers(List<User> users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public User getItem(int position) {
        // Expects setUsers to have been called with a list that covers position.
        return users.get(position);
    }
}
