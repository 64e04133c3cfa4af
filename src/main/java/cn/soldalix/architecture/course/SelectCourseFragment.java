/*
 * Shows a single-select category list for the substitution flow and passes the tapped category on
 * to SelectSubstituteTeacherFragment with request code 1. When that picker returns OK, its result
 * intent is handed straight back to the screen that opened this one. The cell id and dates arrive
 * as extras and are forwarded unchanged along with the category id.
 */
package cn.soldalix.architecture.course;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SelectCourseFragment")
public class SelectCourseFragment extends SelectCategoryFragment {

    /**
     * Read from the extras in onCreate and only forwarded to the teacher picker.
     */
    public String startDate;
    public String endDate;
    public String courseId;

    /**
     * Category id "1" and select type 0 are fixed here, and the cell id travels under the key
     * "id", which onCreate reads back into courseId.
     */
    public static Intent createIntent(Context context, String groupNumber, String courseId, String startDate, String endDate) {
        Intent intent = NormalActivity.newIntent(context, SelectCourseFragment.class);
        intent.putExtra("category_id", "1");
        intent.putExtra("title", context.getString(R.string.select_course_title));
        intent.putExtra("select_type", 0);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("id", courseId);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        return intent;
    }

    /**
     * A cancelled teacher pick leaves this list open; only an OK result closes it with the teacher
     * picker's data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    setResultAndFinish(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        startDate = args.getString("startDate");
        endDate = args.getString("endDate");
        courseId = args.getString("id");
    }

    /**
     * The category comes from the adapter at the tapped position, and its id is passed as text.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResp.Category category = adapter.getItem(position);
        SelectSubstituteTeacherFragment.start(this, 1, courseId, startDate, endDate, String.valueOf(category.getId()));
    }
}
