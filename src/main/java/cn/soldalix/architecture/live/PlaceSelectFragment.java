/*
 * Lets the user pick a live recording place for a school and returns the choice to the caller as
 * an id and name result. onCreate reads school_id from the arguments. onActivityCreated sends the
 * place-list request and adds a header with a normal-live entry, and handleResponse fills the list
 * when the reply arrives. Choosing the header entry returns id 0 with the normal-live label;
 * choosing a row returns that place's id and name.
 */
package cn.soldalix.architecture.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

@FragmentName("ConsoleSelectPlaceFragment")
public class PlaceSelectFragment extends KvRecycleViewFragment<EvroVexResp.Place> {

    /**
     * The extra keys must match the ones onCreate reads back from the arguments.
     */
    public static Intent newIntent(Context context, String schoolId, String groupNumber) {
        Intent intent = newNormalIntent(context, PlaceSelectFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /**
     * Set in onCreate and sent with the place-list request in onActivityCreated, which runs later
     * in the lifecycle.
     */
    public String schoolId;

    @Override
    public void convertItem(BaseRVHolderWrapper holder, EvroVexResp.Place item) {
        super.convertItem(holder, item);
        // Each row shows the place name as key and its value, with null shown as empty text.
        holder.setText(R.id.key, StringUtils.orEmpty(item.name));
        holder.setText(R.id.value, StringUtils.orEmpty(item.getValue()));
        holder.setGone(R.id.arrow, false);
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses with any other request id go to the base class; only id 65538 is treated as
        // the place list here.
        if (response.getRequestInfo().getRequestId() != 65538) {
            super.handleResponse(response);
            return;
        }
        // The loading indicator started in onActivityCreated is dismissed before the rows are
        // replaced.
        dismissProgress();
        EvroVexResp visionResp = (EvroVexResp)response.getData();
        List<EvroVexResp.Place> visionPlaces = visionResp.visionPlaces;
        // setNewData replaces any earlier rows with the received places.
        adapter.setNewData(visionPlaces);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showShortToast2(R.string.select_record_place_list);
        ensureHandler();
        VisionService visionService = new VisionService(getAppContext());
        // The request and the loading indicator start together, and handleResponse dismisses the
        // indicator.
        visionService.loadVisionPlaceList(schoolId, new WeakRefResponseListener(this));
        showLoadingRes(R.string.loading_data);

        //添加头部
        View headview = addHeader(R.layout.console_select_place_header_view);
        //头部点击事件
        View normalLiveItem_v = headview.findViewById(R.id.normal_live_item);
        // Routes header taps to this fragment's onClick, which returns the normal-live choice.
        normalLiveItem_v.setOnClickListener(this);
        TextView key_tv = (TextView)normalLiveItem_v.findViewById(R.id.key);
        key_tv.setText(R.string.normal_live);
        View section_title_item_v = headview.findViewById(R.id.section_title_item);
        TextView section_title = (TextView)section_title_item_v.findViewById(R.id.section_title);
        section_title.setText(R.string.place_live);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.normal_live_item) {
            Intent intent = new Intent();
            // The header choice returns id 0 together with the normal-live label as the result.
            intent.putExtra("id",0);
            intent.putExtra("name",getString(R.string.normal_live));
            setResultAndFinish(intent);
        } else {
            // Clicks on any other view are passed to the base class.
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        schoolId = arguments.getString("school_id");
        arguments.getString("group_number");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Reads the place from the fragment's own adapter field at the clicked position and
        // returns its placeId and name.
        EvroVexResp.Place place = this.adapter.getData().get(position);
        Intent intent = new Intent();
        intent.putExtra("id",place.placeId);
        intent.putExtra("name",place.name);
        setResultAndFinish(intent);
    }

    @Override
    protected boolean isErrorHandlingEnabled() { return true; }
}
