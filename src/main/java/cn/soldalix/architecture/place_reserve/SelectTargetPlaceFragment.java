/*
 * Lists the places carried inside a time-slot JSON argument and returns the one tapped as this
 * screen's result. newIntent injects the JSON into mTimeJson. onActivityCreated parses it and
 * feeds its places list to the adapter, and each row shows the place name with a fixed idle label
 * at its right end.
 */
package cn.soldalix.architecture.place_reserve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.PlaceScheduleResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

/**
 * 空闲场所
 */
@FragmentName("SelectTargetPlaceFragment")
public class SelectTargetPlaceFragment extends BaseListFragment<PlaceScheduleResp.SubscribeSlot> {

    /**
     * Filled from the intent under the "time" key that newIntent injects. Empty or unparsable JSON
     * leaves the list empty.
     */
    @SimpleAutowire("time")
    String mTimeJson;

    public static Intent newIntent(Context context, String time) {
        Intent intent = NormalActivityIntents.createIntent(context, SelectTargetPlaceFragment.class);
        ArgumentInjector.injectIntent(intent, SelectTargetPlaceFragment.class, time);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, PlaceScheduleResp.SubscribeSlot subscribeSlot) {
        super.convertItem(holder, subscribeSlot);
        holder.setText(R.id.key, subscribeSlot.placeName);
        ((TextView) holder.getView(R.id.value)).setGravity(Gravity.RIGHT);
        holder.setText(R.id.value, R.string.idle_place);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.title_select_place);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtils.isEmpty(mTimeJson)) {
            return;
        }
        PlaceScheduleResp.TimeSlot timeSlot = GsonUtil.getGson().fromJson(mTimeJson, PlaceScheduleResp.TimeSlot.class);
        if (timeSlot == null) {
            return;
        }
        // No server query is made here, so the rows are exactly the places the earlier time query
        // returned.
        this.adapter.setNewData(timeSlot.places);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // A null item is ignored. Otherwise the tapped slot itself becomes the result, carrying
        // the placeId and placeName that the publishing screen reads.
        PlaceScheduleResp.SubscribeSlot slot = (PlaceScheduleResp.SubscribeSlot) adapter.getItem(position);
        if (slot == null) {
            return;
        }
        setResultObject(slot);
    }
}
