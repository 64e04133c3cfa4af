/*
 * Shows the screen that follows a successful parent add, and tells listeners through local
 * broadcasts which way the user left it. The left title button broadcasts an intent with action
 * "1" and then hands off to the base class. The footer button broadcasts an intent with action "2"
 * and returns that same intent as the result before finishing. createIntent builds the launch
 * intent, and popFragment supplies the layout.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 添加家长成功后的页面
 */
@FragmentName("AddParentSuccessFragment")
public class AddParentSuccessFragment extends TitleBarFragment {

    public static Intent createIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, AddParentSuccessFragment.class);
    }

    @Override
    protected int popFragment() {
        return R.layout.add_parent_success;
    }

    @Override
    protected void onLeftButtonClicked(View v, int id) {
        // The action strings "1" and "2" are the only thing that tells the two exits apart, so any
        // receiver must match these exact strings.
        Intent intent = new Intent("1");
        // The broadcast is sent before the base handling runs.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        super.onLeftButtonClicked(v, id);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.footer) {
            Intent intent = new Intent("2");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            // The intent that was just broadcast is also used as the result data, so the caller
            // gets action "2" too.
            setResultAndFinish(intent);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.add_parent_title);
        // The footer view in add_parent_success must be a Button, or this cast throws
        // ClassCastException.
        Button footerView = (Button) findViewInRoot(R.id.footer);
        footerView.setOnClickListener(this);
    }
}
