/*
 * Shows CategoryResp.Category entries as course rows, one Category per row, with its logo, its
 * name, and its extension text on the second line. Each row's views are looked up once when it is
 * inflated through the base adapter's inflater, kept in a holder on the view's tag, and reused
 * when the row is recycled.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

 
public class CourseAdapter2 extends BaseListAdapter2<CategoryResp.Category> {

    public CourseAdapter2(Context context) {
        super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        CourseViewHolder holder;
        if (convertView == null) {
            holder = new CourseViewHolder();
            convertView = getInflater().inflate(R.layout.college_course_item, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_wrapper);
            holder.courseName = (TextView) convertView.findViewById(R.id.course_name);
            holder.courseManager = (TextView) convertView.findViewById(R.id.course_manager);
            convertView.setTag(holder);
        } else {
            holder = (CourseViewHolder) convertView.getTag();
        }
        // Both text fields are set on every bind, so a recycled row never shows the text of an
        // earlier item.
        CategoryResp.Category item = getItem(position);
        String logo = item.getLogo();
        holder.courseName.setText(StringUtils.nullToEmpty(item.getName()));

        // The logo value goes straight to the column-image loader, and this method does no null
        // check on it.
        ImageLoaderUtils.displayColumnImage(holder.icon, logo);

        // The category's extension string fills the line that the layout names course_manager.
        holder.courseManager.setText(StringUtils.nullToEmpty(item.getExtension()));
        return convertView;
    }

    /**
     * Stored as the row's tag, so getTag on a recycled view returns this holder.
     */
    class CourseViewHolder {
        ImageView icon;
        TextView courseName;
        TextView courseManager;
    }
}
