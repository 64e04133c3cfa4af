/*
 * Lists courses with a cover image, a name and a second text line, reusing row views through a
 * holder kept in each view's tag. The second line shows the manager by default, or the total after
 * setShowTotal(true). Null cover, name and second-line values are turned into empty strings before
 * binding.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReadCourseResp;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

public class CollegeCourseAdapter2 extends BaseListAdapter2<ReadCourseResp.CourseItem2> {

    public CollegeCourseAdapter2(Context context) {
        super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        CourseViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new CourseViewHolder();
            view = getInflater().inflate(R.layout.college_course_item, parent, false);
            holder.iconWrapper = (ImageView) view.findViewById(R.id.icon_wrapper);
            holder.courseNameView = (TextView) view.findViewById(R.id.course_name);
            holder.managerView = (TextView) view.findViewById(R.id.course_manager);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (CourseViewHolder) view.getTag();
        }
        ReadCourseResp.CourseItem2 item = getItem(position);
        // A null cover address reaches the image loader as an empty string.
        ImageLoaderUtils.displayCourseCover(holder.iconWrapper, StringUtils.nullToEmpty(item.getCover()));
        holder.courseNameView.setText(StringUtils.nullToEmpty(item.getName()));
        // The ternary first picks the field for the current mode; only then is null turned into an
        // empty string.
        holder.managerView.setText(StringUtils.nullToEmpty(!showTotal ?item.getManager() :item.getTotal()));
        return view;
    }

    /**
     * Caches the three child views so findViewById runs only once for each inflated row.
     */
    static class CourseViewHolder {
        ImageView iconWrapper;
        TextView courseNameView;
        TextView managerView;
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    /**
     * False by default, which shows the manager.
     */
    private boolean showTotal;
}
