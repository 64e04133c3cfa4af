/*
 * Binds GroupInfo items to college_course_item rows, showing a cover image, the course name and
 * the manager name. Row views are recycled, with their child views cached in a ViewHolder kept in
 * each view's tag.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;

public class CollegeCourseAdapter extends BaseListAdapter2<GroupInfo> {

    public CollegeCourseAdapter(Context context) {
        super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A new row is inflated and its child views are looked up once. A recycled row gets them
        // back from its tag, so every row this adapter returns must carry a ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            view = getInflater().inflate(R.layout.college_course_item, parent, false);
            holder.icon = (ImageView) view.findViewById(R.id.icon_wrapper);
            holder.courseName = (TextView) view.findViewById(R.id.course_name);
            holder.managerName = (TextView) view.findViewById(R.id.course_manager);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        GroupInfo info = getItem(position);
        String path = info.getLogo();
        // Every field is rebound on each call, because a recycled view still shows the previous
        // item's cover and text.
        ImageLoaderUtils.displayCourseCover(holder.icon, path);
        // Null names are shown as empty text.
        holder.courseName.setText(StringUtil.emptyIfNull(info.getName()));
        holder.managerName.setText(StringUtil.emptyIfNull(info.getManagerName()));
        return view;
    }

    class ViewHolder {
        ImageView icon;
        TextView courseName;
        TextView managerName;
    }

}
