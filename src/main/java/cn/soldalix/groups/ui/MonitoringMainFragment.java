/*
 * Camera monitoring screen for a group, shown as a three-column grid. onCreate reads the group
 * number, name and optional message id from the arguments. onActivityCreated sets up the grid and
 * asks MonitoringLogic for the camera list, and handleResponse turns the reply into section
 * headers followed by camera tiles. Tapping a camera requests its watch URL, and that reply opens
 * VideoPlayer in landscape. Both requests go out with getWeakListener and their replies come back
 * through handleResponse.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MonitoringLogic;
import cn.soldalix.groups.logic.transport.data.PlaceResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.view.GridSpacingItemDecoration;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 监控
 */
@FragmentName("MonitoringMainFragment")
public class MonitoringMainFragment extends RecyclerViewFragment
        implements BaseQuickAdapter.OnItemClickListener {

    private String groupNumber;
    private String groupName;
    private String msgId; //消息id

    protected GridLayoutManager layoutManager; //列表布局管理器
    private MonitoringAdapter adapter; //列表适配器
    private MonitoringLogic presenter; // 操作

    /**
     * 标题栏是否有副标题
     *
     * @return true 有副标题 false 没有
     */
    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 5378: { //摄像头列表
                PlaceResp resp = (PlaceResp) response.getData();
                // A null body or any code other than 1 is passed to handleError, and the list
                // stays as it was.
                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                    return;
                }
                List<PlaceResp.PlaceGroup> list = resp.getDatas();
                // A null or empty group list also leaves the current items unchanged.
                if (list == null || list.isEmpty()) {
                    return;
                }
                List<PlaceResp.PlaceItem> result = new ArrayList<>();
                // Flattens the groups into one list: each group with a non-blank name and at least
                // one child adds a type 0 header, then its children. E.g. groups A (two cameras),
                // unnamed B and empty C give [header A, camera, camera].
                for (PlaceResp.PlaceGroup item : list) {
                    String name = item.getName();
                    if (StringUtil.isBlank(name) || item.getChildren() == null || item.getChildren().isEmpty()) {
                        continue;
                    }
                    PlaceResp.PlaceItem title = new PlaceResp.PlaceItem();
                    title.setName(name);
                    title.setItemType(0);
                    result.add(title);
                    result.addAll(item.getChildren());
                }
                // setNewData replaces the whole list, so a reload does not append to earlier
                // results.
                getAdapter().setNewData(result);
                getAdapter().notifyDataSetChanged();
                break;
            }
            case 5379: { //播放链接
                PlaceResp resp = (PlaceResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                    return;
                }
                String watchUrl = resp.getWatchUrl();
                if (StringUtil.isBlank(watchUrl)) {
                    return;
                }
                // The watch URL is played under the monitoring title, forced to landscape.
                Intent intent = VideoPlayer.newLocalIntent(getActivity(), watchUrl, this.getString(R.string.monitoring_title));
                VideoPlayer.putLandscape(intent, true);
                startActivity(intent);
                break;
            }
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The media title, built from the current user and the group number, is what the
        // camera-list request sends.
        String media = Utility.getMediaTitle(getActivity(), getCurrentUserId(), groupNumber);
        // The three columns here must match the span count given to GridSpacingItemDecoration and
        // the span of 3 that headers return in getAdapter.
        layoutManager = new GridLayoutManager(getActivity(), 3);

        int itemSpace = DimensionUtils.dpToPx(getActivity(), 3); //item间距
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, itemSpace, false));
        recyclerView.setAdapter(getAdapter());

        getPresenter().getCameraList(media, msgId, getWeakListener());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments bundle must exist; a missing msg_id leaves msgId null.
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        if (bundle.containsKey("msg_id")) {
            msgId = bundle.getString("msg_id");
        } else {
            msgId = null;
        }
    }

    /**
     * 点击摄像头时获取播放链接
     *
     * @param adapter  The adapter where the click happened.
     * @param view     The view within the adapter that was clicked
     * @param position The position of the view in the adapter.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        PlaceResp.PlaceItem item = (PlaceResp.PlaceItem) adapter.getItem(position);
        if (item == null) {
            return;
        }
        // Items with a null or 0 id are ignored; headers built in handleResponse set no id.
        if (item.getId() == null || item.getId() == 0) {
            return;
        }
        // The id is sent as a string, and the reply arrives in handleResponse as the play-link
        // response.
        getPresenter().getWatchUrl(String.valueOf(item.getId()), getWeakListener());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.drawable.white);
        UIAction.setTitleRes(this, R.string.monitoring_title);
        UIAction.setSubTitleText(this, StringUtil.nullToEmpty(groupName));
    }

    /**
     * 获取列表适配器
     *
     * @return {@link MonitoringAdapter}
     */
    private MonitoringAdapter getAdapter() {
        // Created once and reused, so the span lookup and click listener are attached only on
        // first use.
        if (adapter == null) {
            adapter = new MonitoringAdapter(null);
            adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
                @Override
                public int getSpanSize(GridLayoutManager gridLayoutManager, int i) {
                    // Headers (type 0) span all three columns and cameras span one; with no data,
                    // every position spans three.
                    List<PlaceResp.PlaceItem> dataList = adapter.getData();
                    if (Utility.isNotEmpty(dataList)) {
                        PlaceResp.PlaceItem item = dataList.get(i);
                        if (item.getItemType() == 0) {
                            return 3;
                        } else {
                            return 1;
                        }
                    } else {
                        return 3;
                    }
                }
            });
            adapter.setOnItemClickListener(this);
        }
        return adapter;
    }

    /**
     * 获取操作
     *
     * @return {@link MonitoringLogic}
     */
    private MonitoringLogic getPresenter() {
        if (presenter == null) {
            // MonitoringLogic gets the application context rather than the activity, and is
            // created once per fragment.
            presenter = new MonitoringLogic(getActivity().getApplicationContext());
        }
        return presenter;
    }

    /**
     * 监控布局Adapter
     */
    public class MonitoringAdapter extends BaseMultiItemQuickAdapter<PlaceResp.PlaceItem, BaseRVHolderWrapper> {
        public MonitoringAdapter(List<PlaceResp.PlaceItem> data) {
            super(data);
            // Type 0 rows use the section title layout and type 1 rows use the camera tile;
            // convert fills each row by its view type.
            addItemType(0, R.layout.list_section_item_with_text);
            addItemType(1, R.layout.monitoning_list_item);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, PlaceResp.PlaceItem item) {
            int viewType = helper.getItemViewType();
            switch (viewType) {
                case 0: {
                    helper.setText(R.id.section_title, StringUtil.nullToEmpty(item.getName()));
                    break;
                }
                case 1: {
                    ImageView imageIcon = helper.getView(R.id.icon);
                    // Camera tiles load their logo through displayMp4Image and show the name, with
                    // a null name shown as empty text.
                    ImageLoaderUtils.displayMp4Image(imageIcon, item.getLogo());
                    helper.setText(R.id.text, StringUtil.nullToEmpty(item.getName()));
                    break;
                }
            }
        }

    }
}
