package cn.soldalix.groups.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a course row (college_course_item): its icon, name and manager. */
public class CourseViewHolder {
    public ImageView icon;
    public TextView courseName;
    public TextView courseManager;
}
