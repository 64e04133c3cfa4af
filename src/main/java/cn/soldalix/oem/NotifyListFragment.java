/*
 * Subclass of the shared notification list that takes its group from GroupSessionFacade and adds a
 * title badge and a left menu button. Group fields are read in onCreate, so the title has a group
 * name by onViewCreated. As an Observer, an Integer update sets the badge; any other update reads
 * the group again, clears the items and the sync registration, and loads again behind a wait
 * dialog.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.oem.acvtivity.CMCCNewStyleActivity;

import java.util.Observable;
import java.util.Observer;

@FragmentName("OEMRemindFragment")
public class NotifyListFragment extends cn.soldalix.groups.ui.fragment.NotifyListFragment implements Observer {

    private NotifyNumberView titleNotifyNum;

    /**
     * Sends no request: it copies the current group into the inherited fields and turns the title
     * bar on.
     */
    private void loadMore() {
        groupNumber = GroupSessionFacade.getGroupNumber();
        groupType = GroupSessionFacade.getGroupType();
        GroupSessionFacade.isManager();
        GroupSessionFacade.getOrgType();
        groupId = GroupSessionFacade.getGroupId();
        groupName = GroupSessionFacade.getGroupName();
        GroupSessionFacade.getParentId();
        showTitleBar = true;

    }

    public static NotifyListFragment newInstance(){
        Bundle args = new Bundle();
        NotifyListFragment fragment = new NotifyListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showInitialItems() {
        loadMore();

        // The title follows the group read just above.
        UIAction.setTitleText(this, StringUtils.nullToEmpty(groupName));

        // Old items are cleared before the reload so entries from two groups do not mix.
        if (items != null) {
            items.clear();
        }

        // The previous sync helper is unregistered before loadData runs again.
        if (syncHelper != null) {
            syncHelper.unregister();
        }

        popFragment();
        loadData(getActivity());
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notify_list_frag_new, container, false);
    }

    @Override
    protected void loadData(Context context) {

        // Wait dialog shown before the base load starts.
        showLoadingRes(R.string.please_wait);

        super.loadData(context);
    }

    @Override
    protected void goBack() {
        FragmentActivity activity = getActivity();
        // Back opens the side menu in that activity instead of leaving; in any other host it does
        // nothing.
        if(activity instanceof CMCCNewStyleActivity){
            ((CMCCNewStyleActivity)activity).openLeftMenu();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated, so groupName is set when the title is written there.
        loadMore();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (CommCheck.isPieOrLater()) {
            adjustNotchTitle();
        }

        UIAction.setTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_main_left_menu_black, this);
        titleNotifyNum = (NotifyNumberView) view.findViewById(R.id.title_left_notify_num);

        //刘海屏处理
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleNotifyNum.getLayoutParams();
        // As in the group member screen: 10 dp extra with a notch, plus the status bar height.
        int top = 0;
        if (com.smarx.notchlib.NotchScreenManager.getInstance().hasNotch(getActivity())) {
            top += KeyboardUtils.dip2px(getActivity(),10);
        }

        top += KeyboardUtils.getStatusBarHeight(getActivity());
        layoutParams.topMargin = top;
    }

    @Override
    public void update(Observable observable, Object data) {
        if(!isAdded())
            return;

        // An Integer is a count for the badge; any other data reloads the list for the current
        // group.
        if(data instanceof Integer){
            titleNotifyNum.setNumber(NullSafe.intOrZero((Integer) data));
        } else {
            showInitialItems();
        }
    }
}
