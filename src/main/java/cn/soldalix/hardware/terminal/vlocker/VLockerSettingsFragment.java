/*
 * Settings screen for the locker. In onViewCreated, a RemindDataReceiver is created for the
 * current session group, with its id looked up from the group number, the key "1221" and the
 * current user, and it is attached to the first child of the layout root. A row for assisted door
 * opening gets its checkbox bound with ViewUtil.bindToggle. The receiver lives from onViewCreated
 * until onDestroyView, where it is unregistered.
 */
package cn.soldalix.hardware.terminal.vlocker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ViewUtil;

@FragmentName("VLockerSettingsFragment")
public class VLockerSettingsFragment extends TitleBarFragment {

    private RemindDataReceiver mSwitchPanel;

    /**
     * 创建存包柜设置页面的启动 intent
     *
     * @param context 上下文
     * @return 启动 Intent
     */
    public static Intent createIntent(Context context) {
        return newNormalIntent(context, VLockerSettingsFragment.class);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mSwitchPanel != null) {
            // The receiver is unregistered together with the view; the null check covers a view
            // torn down before onViewCreated assigned it.
            mSwitchPanel.unregister();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.group_switch_title);
        mSwitchPanel = new RemindDataReceiver(this, getActivity(),
                ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), GroupSessionFacade.getGroupNumber()), "1221", getCurrentUserId());
        // The root and its first child are both cast to ViewGroup, so the layout must nest a
        // ViewGroup as the first child or these casts throw.
        View first = ((ViewGroup) view).getChildAt(0);
        mSwitchPanel.attachGroup((ViewGroup) first, 1);
        View itemView = findBarView(R.id.item_assist_open_door, R.string.smart_terminal_vlock_assist_open_door);
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.chk_is_work_on);
        ViewUtil.bindToggle(itemView, (Checkable) checkBox);
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_vlocker_settings;
    }

}
