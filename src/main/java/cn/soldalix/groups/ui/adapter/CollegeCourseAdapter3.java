/*
 * Shows group entries as list rows with a course cover image and a name. getItemView inflates a
 * row layout only when no recycled view is given, and keeps the looked-up child views in a holder
 * stored as the row's tag. For both new and reused rows it then hands the entry at that position
 * to bindView.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

public class CollegeCourseAdapter3 extends BaseListAdapter2<GroupListLoader.GroupEntry> {

    public CollegeCourseAdapter3(Context context) {
        super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // Only a fresh row pays for inflation and findViewById; a recycled convertView already
        // carries its holder in the tag, which is read back in the else branch.
        if (convertView == null) {
            holder = new ViewHolder();

            view = getInflater().inflate(R.layout.college_course_item, parent, false);

            holder.icon = (ImageView) view.findViewById(R.id.icon_wrapper);
            holder.name = (TextView) view.findViewById(R.id.course_name);
            TextView manager = (TextView) view.findViewById(R.id.course_manager);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        GroupListLoader.GroupEntry entry = getItem(position);
        bindView(holder, entry, position);
        return view;
    }

    /**
     * The cover URL goes through the shared image loader, and a null entry name is shown as empty
     * text so setText never receives null.
     */
    public void bindView(ViewHolder holder, GroupListLoader.GroupEntry entry, int position) {
        String icon = entry.getLogo();
        ImageLoaderUtils.displayCourseCover(holder.icon, icon);
        holder.name.setText(StringUtils.emptyIfNull(entry.getName()));
    }

    public class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
