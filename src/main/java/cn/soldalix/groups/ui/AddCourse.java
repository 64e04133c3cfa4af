package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddCourseFragment;

/**
 * 添加课程: one level of the course categories, shown by {@link AddCourseFragment}.
 * The intent's extras (type, category_id, title, submit_enable) become its arguments.
 */
public class AddCourse extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String type) {
        Intent intent = new Intent(context, AddCourse.class);
        intent.putExtra("type", type);
        return intent;
    }

    public static void putTitle(String title, Intent intent) {
        intent.putExtra("title", title);
    }

    public static void setTitle(String title, Intent intent) {
        putTitle(title, intent);
    }

    public static void putCourseName(String courseName, Intent intent) {
        intent.putExtra("title", courseName);
    }

    public static void putCategoryId(String categoryId, Intent intent) {
        intent.putExtra("category_id", categoryId);
    }

    public static AddCourseFragment getFragment(Intent intent) {
        return getFragmentFromIntent(AddCourseFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }
}
