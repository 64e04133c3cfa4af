/*
 * Variant of the single-text editor whose layout carries an extra button. When the intent flag set
 * through putShowPushSet is true, that button is shown, labelled as delete and routed to
 * onAddOptionClick. That method does nothing here; it is protected so a subclass can override it.
 * Clicks on any other view go to the base class.
 */
package cn.soldalix.architecture.comm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("EditSingleTextWithDelFragment")
public class EditSingleTextWithDelFragment extends EditSingleTextFragment {

    private static final String SHOW_PUSH_SET = "summmary_show_push_set";
    private boolean showPushSet;

    public static void putShowPushSet(Intent intent, boolean showPushSet) {
        intent.putExtra(SHOW_PUSH_SET, showPushSet);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.edit_single_text_with_del_btn;
    }

    protected void onAddOptionClick(View v) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_option) {
            onAddOptionClick(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read from the arguments, so a missing key gives false and the extra
        // container keeps whatever visibility the layout defines.
        showPushSet = getArguments().getBoolean(SHOW_PUSH_SET);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (showPushSet) {
            view.findViewById(R.id.del_container).setVisibility(View.VISIBLE);
            Button addButton = (Button) view.findViewById(R.id.add_option);
            addButton.setOnClickListener(this);
            addButton.setText(R.string.delete);
        }
    }
}
