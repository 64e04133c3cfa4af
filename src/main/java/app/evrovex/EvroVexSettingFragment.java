/*
 * Shows a settings menu for one group with three clickable rows. One row opens the protocol
 * setting screen; the other two open the IP setting screen with mode 0 for the local server row or
 * 1 for the server row. Each screen gets groupNumber, which onCreate read from the arguments. A
 * RemindDataReceiver is attached to the first child of the root view in onViewCreated and
 * unregistered in onDestroyView.
 */
package app.evrovex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("EvroVexSettingFragment")
public class EvroVexSettingFragment extends TitleBarFragment  {

    /**
     * Set in onViewCreated. The null check in onDestroyView covers a view that was never fully
     * created.
     */
    private RemindDataReceiver settingsHelper;

    public String groupNumber;

    public static final Intent newIntent(Context context, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, EvroVexSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.evrovex_setting_fragment;
    }

    /**
     * Ids other than the three rows go to the superclass.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.protocol_setting_item: {
                startActivity(EvroVexProtocolSettingFragment.newIntent(getActivity(), groupNumber));
                break;
            }
            case R.id.local_server_ip_setting_item: {
                startActivity(EvroVexIpSettingFragment.newIntent(getActivity(), groupNumber,0));
                break;
            }
            case R.id.server_ip_setting_item: {
                startActivity(EvroVexIpSettingFragment.newIntent(getActivity(), groupNumber,1));
                break;
            }
            default: {
                super.onClick(v);
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupNumber = getArguments().getString("group_number");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (settingsHelper != null) {
            settingsHelper.unregister();
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built from the id looked up for groupNumber, the fixed "1279" value and the current user
        // id.
        settingsHelper = new RemindDataReceiver(this, getActivity(), ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber), "1279", getCurrentUserId());
        // Both the root view and its first child must be ViewGroups, or the casts throw
        // ClassCastException.
        View rootView = ((ViewGroup) view).getChildAt(0);
        settingsHelper.attachGroup((ViewGroup) rootView, 1);

        // Each row uses this fragment as its click listener, which routes taps to onClick above.
        UIAction.bindRightAlignedClickItem(view, R.id.protocol_setting_item, R.string.protocol_setting, this);
        UIAction.bindRightAlignedClickItem(view, R.id.local_server_ip_setting_item, R.string.evrovex_local_server_ip, this);
        UIAction.bindRightAlignedClickItem(view, R.id.server_ip_setting_item, R.string.evrovex_server_ip, this);
        showShortToast2(R.string.exam_score_grade_set);
    }
}
