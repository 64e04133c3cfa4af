/*
 * Shows a settings screen for one group, picking one of two layouts by the group's type. The group
 * is read from the online or local group table, depending on mIsOnlineView. The screen closes if
 * the group is not found. onViewCreated must find both container views before onActivityCreated
 * fills one of them.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.group.GroupPermissionSwitchLayout;
import cn.soldalix.groups.ui.view.group.SchoolPerCenterLayout;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

@FragmentName("GroupPermissionSwitchFragment")
public class GroupPermissionSwitchFragment extends TitleBarFragment {

    @SimpleAutowire("group_number")
    private String mGroupNumber;

    private GroupPermissionSwitchLayout permissionSwitchLayout;

    private SchoolPerCenterLayout schoolCenterLayout;

    @SimpleAutowire("group_online")
    private boolean mIsOnlineView;

    /**
     * Taken from the text argument in onCreate and passed only to the school layout.
     */
    private String labelText;

    /**
     * Injects the online flag and label text.
     */
    public static Intent newIntent(Context context, boolean isOnLine,String text){
        Intent intent = newNormalIntent(context,GroupPermissionSwitchFragment.class);
        ArgumentInjector.injectIntent(intent, GroupPermissionSwitchFragment.class,isOnLine,text);
        return intent;

    }


    /**
     * Looks the group up by number for the current user. A missing row finishes the screen before
     * any layout is filled.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(), getContentUri(), mGroupNumber, getCurrentUserId());
        if(info == null)
        {
            finishCurrent();
            return;
        }
        // The user counts as a manager if they manage this group or if the education-manager
        // preference is set.
        boolean manager = ContentQueries.GroupMember.isManager(getActivity(), mGroupNumber, getCurrentUserId(), getCurrentUserId());
        manager = manager || UserPrefsCache.isEduManager(getActivity(),getCurrentUserId());

        // Type-5 groups get the school layout along with labelText. Every other type gets the
        // permission switch layout. Only the chosen one is made visible.
        if (CommCheck.isType5(info.getType())) {
            schoolCenterLayout.setVisibility(View.VISIBLE);
            schoolCenterLayout.setData(this, info, getCurrentUserId(), manager,labelText);
        } else {
            permissionSwitchLayout.setVisibility(View.VISIBLE);
            permissionSwitchLayout.setData(this,info,getCurrentUserId(),manager);
        }
    }

    /**
     * labelText stays null when the arguments have no text key.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle.containsKey("text")){
            labelText = bundle.getString("text");
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.group_swi_layout;
    }

    /**
     * Both containers are looked up here so that onActivityCreated, which runs later, can fill
     * whichever one it picks.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        permissionSwitchLayout = (GroupPermissionSwitchLayout) view.findViewById(R.id.switch_container);
        schoolCenterLayout = (SchoolPerCenterLayout) view.findViewById(R.id.school_container);
        UIAction.setTitleRes(this, R.string.group_setting_title);
    }


    /**
     * The online flag chooses between the two group table URIs.
     */
    protected Uri getContentUri(){
        return mIsOnlineView? ClassTreeContract.GUris.ogUri:ClassTreeContract.GUris.gUri;
    }
}
