/*
 * Shows the contact list of the group held in GroupSessionFacade, with a left menu button and an
 * unread badge in the title bar. Group fields are read in onCreate and bound to the
 * ContactListView in onActivityCreated. As an Observer, an Integer update sets the badge, and any
 * other update reads the group again and binds the list again.
 */
package cn.soldalix.oem;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ContactListView;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.oem.acvtivity.CMCCNewStyleActivity;

import java.util.Observable;
import java.util.Observer;

@FragmentName("GroupContactListFargment")
public class GroupMemberFragment extends TitleBarFragment implements Observer {


    /**
     * Set in onViewCreated and null before that, which loadContacts checks.
     */
    private ContactListView contactList;
    private String groupId;

    private String groupName;

    private String groupNumber;

    private String groupType;
    /**
     * Badge beside the left title button; onViewCreated sets its top margin for the status bar and
     * notch.
     */
    private NotifyNumberView titleNotifyNum;
    private String messageType;

    private void loadContacts() {
        // Reads the facade again first, so the group current at update time is the one bound.
        readParams();
        showShortToast(groupType);

        // Skipped when the view has not been created yet.
        if (ViewUtil.isNull(contactList)) {
            return;
        }

        contactList.bindGroup(this, groupName, groupNumber, groupType, groupId, getCurrentUserId(), ClassTreeContract.GUris.gUri, messageType);
    }

    public static GroupMemberFragment newInstance(){
        Bundle args = new Bundle();
        GroupMemberFragment fragment = new GroupMemberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each field takes the value of the getter shown, not the one its name suggests; for example,
     * groupId comes from getGroupNumber and groupName from getGroupId. bindGroup receives them in
     * this mapping.
     */
    private void readParams() {
        groupId = GroupSessionFacade.getGroupNumber();
        groupNumber = GroupSessionFacade.getGroupType();
        GroupSessionFacade.isManager();
        GroupSessionFacade.getOrgType();

        groupName = GroupSessionFacade.getGroupId();
        groupType = GroupSessionFacade.getGroupName();
        messageType = GroupSessionFacade.getParentId();
    }

    @Override
    protected int popFragment() {
        return R.layout.group_mem_layout;
    }


    @Override
    protected void onLeftButtonClicked(View v, int position) {
        FragmentActivity activity = getActivity();
        // The left button opens the side menu in that activity; in any other host it does nothing.
        if(activity instanceof CMCCNewStyleActivity){
            ((CMCCNewStyleActivity)activity).openLeftMenu();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated has run by now, so contactList is set; the fields come from readParams in
        // onCreate.
        contactList.bindGroup(this, groupName, groupNumber, groupType, groupId,
                getCurrentUserId(), ClassTreeContract.GUris.gUri , messageType);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readParams();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (CommCheck.isPieOrLater()) {
            // Notch title adjustment runs on Android 9 and later.
            adjustNotchTitle();
        }

        showShortToast(groupType);

        titleNotifyNum = (NotifyNumberView) view.findViewById(R.id.title_left_notify_num);
        UIAction.setLeftImageButton(view, R.drawable.ic_main_left_menu_black, this);
        contactList = (ContactListView) view.findViewById(R.id.contact_list);

        //刘海屏处理
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleNotifyNum.getLayoutParams();
        int top = 0;
        // Example: with a notch, a 2x screen and a 48 px status bar, top = 20 + 48 = 68 px.
        if (com.smarx.notchlib.NotchScreenManager.getInstance().hasNotch(getActivity())) {
            top += KeyboardUtils.dip2px(getActivity(),10);
        }

        top += KeyboardUtils.getStatusBarHeight(getActivity());
        layoutParams.topMargin = top;


    }

    @Override
    public void update(Observable observable, Object data) {
        // Updates that arrive after the fragment is detached are ignored.
        if(!isAdded())
            return;

        // An Integer is a count for the badge; any other data rebinds the contact list.
        if(data instanceof Integer){
            titleNotifyNum.setNumber(NullSafe.intOrZero((Integer) data));
        } else {
            loadContacts();
        }
    }
}
