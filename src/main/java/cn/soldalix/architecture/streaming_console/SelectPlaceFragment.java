/*
 * Lists recording places fetched for a school, and when one is tapped, opens the streaming console
 * for that place and closes itself. newIntent packs the school id, group number and message type
 * into extras. onCreate reads them back from the arguments, and onActivityCreated requests the
 * place list, whose 65538 response replaces the adapter's data. The group number and message type
 * pass through unchanged to the console.
 */
package cn.soldalix.architecture.streaming_console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

@FragmentName("ConsoleSelectPlaceFragment")
public class SelectPlaceFragment extends KvRecycleViewFragment<EvroVexResp.Place> {

    private String messageType;
    public String schoolId, groupNumber;

    /**
     * The extra keys here must match the ones onCreate reads from the arguments.
     */
    public static Intent newIntent(Context context, String schoolId, String groupNumber, String messageType) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectPlaceFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, EvroVexResp.Place item) {
        super.convertItem(holder, item);
        // A place with a null name is shown as an empty label.
        holder.setText(R.id.key, StringUtil.nullToEmpty(item.name));
    }

    protected int getTitleResId() {
        return R.string.select_record_place_list;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The adapter item at the tapped position is looked up, so the list and the adapter must
        // stay in step.
        onPlaceSelected(this.adapter.getData().get(position));
    }

    @Override
    protected void handleResponse(Response response) {
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        // 65538 is the place-list response, and it dismisses the loading dialog shown in
        // onActivityCreated.
        if (requestId == 65538) {
            dismissProgress();
            EvroVexResp resp = (EvroVexResp) response.getData();
            // The whole list is replaced on each response rather than appended to.
            List<EvroVexResp.Place> places = resp.visionPlaces;
            this.adapter.setNewData(places);
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * A null place is ignored, so no console is opened.
     */
    protected void onPlaceSelected(EvroVexResp.Place place) {
        if (place == null) {
            return;
        }
        // Only the place id is taken from the item, and the group number and message type come
        // from this screen's arguments.
        Intent intent = SteamingConsoleActivity
                .newIntent(getActivity(), place.placeId, groupNumber, messageType);
        // The picker finishes as the console opens, so going back from the console skips this
        // screen.
        startActivityAndFinish(intent);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must not be null here, or these reads throw.
        schoolId = bundle.getString("school_id");
        groupNumber = bundle.getString("group_number");
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showShortToast2(getTitleResId());
        ensureHandler();
        VisionService requestHelper = new VisionService(getAppContext());
        // The school id comes from the arguments, and the response returns through handleResponse.
        requestHelper.loadVisionPlaceList(schoolId, new WeakRefResponseListener(this));
        showLoadingRes(R.string.loading_data);
    }
}
