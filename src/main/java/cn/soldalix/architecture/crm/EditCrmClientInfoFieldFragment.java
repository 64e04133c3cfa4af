/*
 * Single-line text editor for one client field. It switches to numeric input and hides the
 * character counter when the "view_id" argument names the members-count or class-count row.
 */
package cn.soldalix.architecture.crm;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 编辑单个条目
 */
@FragmentName("EditCRMClientInfoFieldFragment")
public class EditCrmClientInfoFieldFragment extends EditSingleTextFragment {
   /**
    * Row id from "view_id", or 0 when absent, which matches neither numeric row.
    */
   private int viewId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both row ids get identical treatment, applied after the base has set up its views.
        if (viewId == R.id.members_count_item) {
            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            getCountEditTextView().getCountTextView().setVisibility(View.INVISIBLE);
        }if (viewId == R.id.class_count_item) {
            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            getCountEditTextView().getCountTextView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data == null) {
            return;
        }
        viewId = data.getInt("view_id", 0);
    }
}
