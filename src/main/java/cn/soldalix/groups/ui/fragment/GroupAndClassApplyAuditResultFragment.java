/*
 * Shows the read-only text of an application audit result, with a fixed title and the group name
 * as subtitle. newIntent passes the group name, status and text, and only mGroupName and mText are
 * read here.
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

@FragmentName("GroupAndClassApplyAuditResultFragment")
public class GroupAndClassApplyAuditResultFragment extends TitleBarFragment {

    @SimpleAutowire("group_name")
    public String mGroupName;

    @SimpleAutowire("text")
    public String mText;

    private TextView auditResultView;

    public static Intent newIntent(Context context, String groupName, String status, String text) {
        Intent intent = newNormalIntent(context, GroupAndClassApplyAuditResultFragment.class);
        ArgumentInjector.injectIntent(intent, GroupAndClassApplyAuditResultFragment.class, groupName, status, text);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.check_result_fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.notify_list_title);
        UIAction.setSubTitleText(this, mGroupName);
        // The text view is looked up from the fragment's root view; a null text is shown as empty.
        auditResultView = (TextView) findViewInRoot(R.id.audit_result);
        auditResultView.setText(StringUtils.nullToEmpty(mText));
    }
}
