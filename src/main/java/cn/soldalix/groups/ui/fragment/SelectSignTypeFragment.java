/*
 * Reuses the course-selection screen for sign-in approval types by overriding its titles, hints,
 * toasts and delete text with approval-category strings and hiding its footer. Picking a row
 * returns that category as JSON in the "text" extra.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SelectSignTypeFragment")
public class SelectSignTypeFragment extends SelectCourseFragment {

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected String getDeleteText() {
        return getString(R.string.edit_category_approval_del);
    }

    @Override
    protected String getCourseTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected String getCourseDialogTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected int getEmptyToastRes() {
        return R.string.edit_approval_category_toast;
    }

    @Override
    protected String getEmptyToastText() {
        return getString(R.string.edit_approval_category_toast);
    }

    @Override
    protected String getEditHint() {
        return getString(R.string.edit_approval_category_hint);
    }

    @Override
    protected String getSystemCategoryTip() {
        return getString(R.string.edit_system_category_approval_type_tip);
    }

    @Override
    protected int getTitleRes() {
        return R.string.sign_type_title;
    }

    @Override
    protected int getAddTitleRes() {
        return R.string.add_approval_type_title;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows fall before the adapter's data and are ignored.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        // Only categories with an id are returned; a tap on a row without an id does nothing.
        if (item.getId() == null) {
            return;
        }
        Intent i = new Intent();
        i.putExtra("text", item.toJson());
        setResultAndFinish(i);
    }
}
