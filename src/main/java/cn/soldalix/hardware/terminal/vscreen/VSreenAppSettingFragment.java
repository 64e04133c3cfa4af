/*
 * Shows the settings screen for one group's screen app, with rows for the motto, for type
 * management and for mode management. The "school_id" and "group_id" extras that createIntent puts
 * in are injected into the two autowired fields. onViewCreated runs before onActivityCreated, so
 * the rows already exist when the group's local record is read to choose the motto row's label.
 * Row clicks open the motto/badge screen or the type screen. A RemindDataReceiver is attached to
 * the root's first child when the view is created and unregistered when the view is destroyed.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;

import com.soldalix.SimpleAutowire;

@FragmentName("VSreenAppSettingFragment")
public class VSreenAppSettingFragment extends TitleBarFragment {
    private View schoolMottoView;
    private View typeManagementView;
    private View modeManagementView;


    @SimpleAutowire("school_id")
    private String mSchoolId;

    @SimpleAutowire("group_id")
    private String mGroupId;
    private String motto;
    private RemindDataReceiver presenter;

    /**
     * The extra keys must match the SimpleAutowire names of mSchoolId and mGroupId, or those
     * fields stay null.
     */
    public static Intent createIntent(Context context, String schoolId, String groupId) {
        Intent intent = newNormalIntent(context, VSreenAppSettingFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, mGroupId, getCurrentUserId());
        // Without a local record the motto label keeps its layout text and motto stays null, and
        // that null is what onClick later forwards.
        if (gi == null) {
            return;
        }
        // motto keeps the group's type value, not a text, and is handed to
        // SchoolMottoAndBadgeFragment on click.
        motto = gi.getType();
        ((TextView) schoolMottoView.findViewById(R.id.key)).setText(CommCheck.isTypeTwo(gi.getType()) ?
                R.string.smart_terminal_vscreen_school_badge_group_motto :
                R.string.smart_terminal_vscreen_school_badge_school_motto);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // presenter is only created in onViewCreated, so it can be null if the view was never
        // fully set up.
        if (presenter != null) {
            presenter.unregister();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_school_motto) {
            SchoolMottoAndBadgeFragment.start(getActivity(), mGroupId,motto);
        } else if (id == R.id.item_type_management) {
            VSreenTypeFragment.startWithSchool(this, mSchoolId, mGroupId);
        } else if (id == R.id.item_mode_management) {
            // mode management has no action here
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.frament_vscreen_app_settings;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.group_switch_title);
        schoolMottoView = findViewInRoot(R.id.item_school_motto);
        typeManagementView = findViewInRoot(R.id.item_type_management);
        modeManagementView = findViewInRoot(R.id.item_mode_management);
        schoolMottoView.setOnClickListener(this);
        typeManagementView.setOnClickListener(this);
        modeManagementView.setOnClickListener(this);

        // The receiver is built from the parent id looked up for mSchoolId and must be
        // unregistered in onDestroyView.
        presenter=new RemindDataReceiver(this,getActivity(), ContentQueries.GroupInfo2.getPIdByNumber(getActivity(),mSchoolId),
                "1246", getCurrentUserId());
        // Both the root and its first child must be ViewGroups, otherwise the casts throw
        // ClassCastException.
        View v = ((ViewGroup)view).getChildAt(0);
        presenter.attachGroup((ViewGroup) v, 1);

    }
}
