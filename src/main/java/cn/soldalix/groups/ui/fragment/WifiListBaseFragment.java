/*
 * Base for lists of attendance Wi-Fi entries, showing each entry's name and address in
 * item_work_wifi rows. Subclasses override the hook methods to decide whether the checkbox and
 * delete button are hidden and which entries are checked. They are told through onWifiRemoved
 * after a row is deleted.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AttendanceInnerEntinty;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class WifiListBaseFragment extends BaseListFragment<AttendanceInnerEntinty.WorkAttendanceWifi> {

    @Override
    protected int getItemLayout() {
        return R.layout.item_work_wifi;
    }

    /**
     * Both hooks default to false, so the checkbox and delete button stay visible unless a
     * subclass overrides them.
     */
    public boolean hideCheckbox() {
        return false;
    }

    public boolean hideDeleteButton() {
        return false;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, AttendanceInnerEntinty.WorkAttendanceWifi item) {
        super.convertItem(holder, item);

        holder.setText(R.id.key, StringUtils.nullToEmpty(item.wifiName));
        holder.setText(R.id.value, StringUtils.nullToEmpty(item.wifiAddr));
        holder.setGone(R.id.del, hideDeleteButton());
        // Registers the delete button so its taps reach onItemChildClick.
        holder.addOnClickListener(R.id.del);
        holder.setGone(R.id.checkbox, hideCheckbox());
        holder.setChecked(R.id.checkbox, isWifiChecked(item));
    }

    /**
     * By default, every checkbox is left unchecked.
     */
    protected boolean isWifiChecked(AttendanceInnerEntinty.WorkAttendanceWifi item) {

        return false;
    }

    public void onWifiRemoved(AttendanceInnerEntinty.WorkAttendanceWifi removedWifi){}

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemChildClick(adapter, view, position);

        // The item is fetched before removal so onWifiRemoved still receives it; any registered
        // child click removes the row.
        AttendanceInnerEntinty.WorkAttendanceWifi item = this.adapter.getItem(position);
        this.adapter.remove(position);
        onWifiRemoved(item);
    }


}
