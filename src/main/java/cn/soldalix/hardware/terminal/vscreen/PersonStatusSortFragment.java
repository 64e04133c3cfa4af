/*
 * Shows a drag-to-reorder list of LoginResp.UserInfo items for sorting person statuses, using
 * DraggableListFragment for the list and drag handling. newIntent injects the screen app into the
 * intent. The overrides name the drag handle view and the item layout, and onViewCreated sets the
 * title and a confirm button.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LoginResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.ui.base.DraggableListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PersonStatusSortFragment")
public class PersonStatusSortFragment extends DraggableListFragment<LoginResp.UserInfo> {

    public static Intent newIntent(Context context, VScreenCategorySetsResp.SchoolScreenApp app) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PersonStatusSortFragment.class);
        ArgumentInjector.injectIntent(intent, PersonStatusSortFragment.class, app);
        return intent;
    }

    /**
     * Id of the view inside each item that starts a drag; it must exist in drag_list_item.
     */
    @Override
    protected int getDragViewId() {
        return R.id.item;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.drag_list_item;
    }

    /**
     * The confirm click only delegates to the parent list fragment.
     */
    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.person_status_sort);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
}
