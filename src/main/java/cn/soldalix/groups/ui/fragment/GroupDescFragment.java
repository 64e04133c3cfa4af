/*
 * Shows a group description from the launch intent under a fixed title. The view is looked up in
 * onViewCreated and filled in onActivityCreated.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

@FragmentName("GroupDescFragment")
public class GroupDescFragment extends TitleBarFragment {

    private TextView contentView;

    @SimpleAutowire("text")
    String mContent;

    public static Intent newIntent(Context context, String content) {
        Intent intent = newNormalIntent(context, GroupDescFragment.class);
        ArgumentInjector.injectIntent(intent, GroupDescFragment.class, content);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.group_desc;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so contentView is already set; a null
        // description is shown as empty.
        contentView.setText(StringUtils.nullToEmpty(mContent));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.group_info_group_desc);
        // The view with id key holds the description text.
        contentView = (TextView) view.findViewById(R.id.key);
    }
}
