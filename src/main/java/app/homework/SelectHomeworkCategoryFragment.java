/*
 * Reuses the course-selection list to pick a homework category, with no footer and a title chosen
 * by message type. Tapping a category finishes the screen and returns the category as JSON in the
 * "text" extra, the key the homework publisher reads for a chosen category.
 */
package app.homework;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.fragment.SelectCourseFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SelectHomeworkCategoryFragment")
public class SelectHomeworkCategoryFragment extends SelectCourseFragment {

    @Override
    protected int getTitleRes() {
        // Message type "1129" gets a different title; every other type uses the default one.
        if ("1129".equals(messageType)) {
            return R.string.task_view_home_work_permission;
        }
        return R.string.home_work_required;
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps on list header rows give a negative adjusted position and are ignored.
        if (adapterView instanceof ListView && position - ((ListView) adapterView).getHeaderViewsCount() < 0) {
            return;
        }
        CategoryResp.Category category = (CategoryResp.Category) adapterView.getItemAtPosition(position);
        if (category == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("text", category.toJson());
        setResultAndFinish(data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
