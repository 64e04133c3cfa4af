/*
 * Shows GroupInfo entries as course rows with the same item layout as CourseAdapter2, binding a
 * cover image, the name and the description. Views are looked up once per inflated row and kept in
 * a CourseViewHolder on its tag for reuse.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.ui.adapter.CourseViewHolder;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

 
public class GroupCourseAdapter extends BaseListAdapter2<GroupInfo> {

    public GroupCourseAdapter(Context context) {
        super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        CourseViewHolder holder;
        if (convertView == null) {
            holder = new CourseViewHolder();
            convertView = getInflater().inflate(R.layout.college_course_item, parent, false);
            // The icon field holds the icon_wrapper view, cast to ImageView.
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_wrapper);
            holder.courseName = (TextView) convertView.findViewById(R.id.course_name);
            holder.courseManager = (TextView) convertView.findViewById(R.id.course_manager);
            convertView.setTag(holder);
        } else {
            holder = (CourseViewHolder) convertView.getTag();
        }
        GroupInfo item = getItem(position);

        String logo = item.getLogo();

        // The logo loads through the course-cover loader, not the column-image loader that
        // CourseAdapter2 uses.
        ImageLoaderUtils.displayCourseCover(holder.icon, logo);
        holder.courseName.setText(StringUtils.nullToEmpty(item.getName()));

        // The group's description fills the course_manager line, and null becomes empty text.
        holder.courseManager.setText(StringUtils.nullToEmpty(item.getDescription()));
        return convertView;
    }

}
