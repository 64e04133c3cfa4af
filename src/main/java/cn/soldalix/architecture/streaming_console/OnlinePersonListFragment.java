/*
 * Shows, in a four-column grid, the avatar and name of each audience member for one message.
 * newIntent puts the message id under "msg_id", and onCreate reads it from the fragment's
 * arguments before onActivityCreated uses it to start the audience query. onResponse handles only
 * request id 65553 and puts its user list into the adapter. It passes every other response to
 * BaseListFragment.
 */
package cn.soldalix.architecture.streaming_console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.Collection;
import java.util.List;

/**
 * 在线观众列表
 */
@FragmentName("EvroVexLiveOnlinePersonList")
public class OnlinePersonListFragment extends BaseListFragment<EvroVexResp.UserInfo2>{

    /**
     * Set in onCreate, which runs before onActivityCreated, so the id is already present when the
     * query is sent.
     */
    private String messageId;
    /**
     * Returns an intent that opens this fragment in NormalActivity. onCreate reads the "msg_id"
     * key back from getArguments().
     */
    public static Intent newIntent(Context context, String msgId) {
        Intent intent = NormalActivity.createIntent(context, OnlinePersonListFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_live_online_person;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Lays the audience out four items per row.
        return new GridLayoutManager(getActivity(),4);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, EvroVexResp.UserInfo2 item) {
        // The avatar field is turned into a URL by StringUtil.toImageUrl before loading.
        ImageLoader.loadImage(getActivity(), StringUtil.toImageUrl(item.avatar), (ImageView) helper.getView(R.id.avatar));
        helper.setText(R.id.name,item.name);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
    @Override
    public void onResponse(Response response) {
        // Only id 65553 is handled here, and the method returns without calling the base class for
        // it.
        int rId = response.getRequestInfo().getRequestId();
        if (rId != 65553) {
            super.onResponse(response);
            return;
        }
        EvroVexResp resp = (EvroVexResp) response.getData();
        if (resp != null) {
            List<EvroVexResp.UserInfo2> list = resp.userInfos;
            // A null response or an empty list leaves whatever the adapter already shows.
            if (Utility.isNotEmpty((Collection<?>) list)) {
                adapter.setNewData(list);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        VisionService service = new VisionService(getAppContext());
        // The result comes back through onResponse on this fragment.
        service.queryAudience(messageId,new WeakRefResponseListener(this));
        // The toast appears as soon as the request is sent, before any response arrives.
        showShortToast2(R.string.current_spectator_count);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A null arguments bundle throws here.
        messageId = bundle.getString("msg_id");

    }
}
