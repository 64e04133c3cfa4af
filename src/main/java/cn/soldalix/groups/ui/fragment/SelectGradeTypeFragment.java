/*
 * Extends SelectCourseFragment with two arguments. is_add_enable decides whether the footer is
 * shown, and title_resource_id is read into titleResId, defaulting to -1. When selectMode is 1,
 * tapping a category returns it as JSON under "text" and finishes; other modes use the parent's
 * click handling.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SelectGradeTypeFragment")
public class SelectGradeTypeFragment extends SelectCourseFragment {
    private boolean addEnabled = false;
    protected int titleResId = -1;

    @Override
    protected boolean shouldShowFooter() {
        return addEnabled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, since args is used here without a null
        // check.
        Bundle args = getArguments();
        addEnabled = args.getBoolean("is_add_enable", false);
        titleResId = args.getInt("title_resource_id", -1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows are ignored before the item is read.
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        if (1 == selectMode) {
            CategoryResp.Category courseInfo = (CategoryResp.Category) parent.getItemAtPosition(position);
            if (courseInfo == null) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("text", courseInfo.toJson());
            setResultAndFinish(intent);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }
}
