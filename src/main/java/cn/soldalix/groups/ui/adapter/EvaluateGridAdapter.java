/*
 * Renders evaluation categories as cells of a member grid. Each cell shows a name, the name with
 * its value, an icon, and a checkbox that reflects checkedIds, and it picks bonus or deduction
 * backgrounds from the sign of the value. setItems and setCheckedIds only store references.
 * getView reads them on each bind, so a change appears after the grid redraws.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;

import java.util.ArrayList;
import java.util.List;

public class EvaluateGridAdapter extends MemberGridAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<CategoryResp.Category> items;
    private ArrayList<String> checkedIds;

    public EvaluateGridAdapter(Context context, String type) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater,
                            ViewGroup parent, int position) {
        EvaluateGridViewHolder holder = null;
        if (convertView == null) {
            // Rows inflate with the inflater built in the constructor, not the one passed in.
            convertView = this.inflater.inflate(R.layout.evaluate_grid_item, parent,
                    false);
            holder = new EvaluateGridViewHolder();
            convertView.setTag(holder);
            holder.background = convertView.findViewById(R.id.bg);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.rewardName = (TextView) convertView.findViewById(R.id.reward_name);
            holder.checkbox = (ButtonDrawableCenterCheckbox) convertView.findViewById(R.id.checkbox);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.icon1 = (ImageView) convertView.findViewById(R.id.icon1);
            holder.banner = (ImageView) convertView.findViewById(R.id.banner);
        } else {
            holder = (EvaluateGridViewHolder) convertView.getTag();
        }
        CategoryResp.Category item = getItem(position);
        // A null entry gives a blank cell, with an empty name, a hidden checkbox and an empty
        // image in icon.
        if (item != null) {
            String url = item.getLogo();
            String value = item.getValue();
            holder.rewardName.setText(String.format("%s %s", StringUtils.nullToEmpty(item.getName()), StringUtils.nullToEmpty(item.getValue())));
            holder.name.setText(StringUtils.nullToEmpty(item.getName()));
            // isOldVersion, given the extension and the logo, decides which of the two icon views
            // is visible. The image loads only into that visible one.
            boolean isOldVer = Utility.isOldVersion(item.getExtension(), item.getLogo());
            ViewUtil.setVisibilityIfNotNull(holder.icon, isOldVer);
            ViewUtil.setVisibilityIfNotNull(holder.icon1, !isOldVer);
            ImageLoader.loadImage(context, url, isOldVer ? holder.icon : holder.icon1, 0);
            // A value that starts with "-", such as "-2", gets deduction backgrounds. Values such
            // as "3", an empty string or null get bonus backgrounds.
            if (!StringUtils.isEmpty(value) && value.startsWith("-")) {
                holder.background.setBackgroundResource(R.drawable.bg_deduction);
                holder.banner.setBackgroundResource(R.drawable.bg_banner_deduction);
            } else {
                holder.background.setBackgroundResource(R.drawable.bg_bonus_point);
                holder.banner.setBackgroundResource(R.drawable.bg_banner_bonus_point);
            }
            boolean checked = false;
            // Ids are compared as strings, so a Category id of 12 matches the entry "12" in
            // checkedIds.
            if (checkedIds != null && item.getId() != null
                    && checkedIds.contains(String.valueOf(item.getId()))) {
                checked = true;
            }
            // Checked state is written on every bind, so a recycled cell never keeps the selection
            // it had before.
            holder.checkbox.setChecked(checked);
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            // This branch resets only the name, the checkbox and icon. rewardName, icon1 and the
            // backgrounds keep whatever the view showed before.
            holder.name.setText("");
            holder.checkbox.setVisibility(View.GONE);
            ImageLoader.loadEmpty(context, "", holder.icon);
        }

        return convertView;
    }

    /**
     * The list is held by reference, so later changes to it are seen on the next bind.
     */
    public void setCheckedIds(ArrayList<String> checkedIds) {
        this.checkedIds = checkedIds;
    }

    public void setItems(List<CategoryResp.Category> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public CategoryResp.Category getItem(int position) {
        return items.get(position);
    }

    /**
     * Kept as the cell's tag. The fields are filled right after the tag is set, and before any
     * bind reads them.
     */
    class EvaluateGridViewHolder {
        View background;
        TextView rewardName;
        TextView name;
        ButtonDrawableCenterCheckbox checkbox;
        ImageView icon;
        ImageView icon1;
        ImageView banner;
    }
}
