/*
 * Shows a place's styles as a two-column grid of cards, each with a checkbox that is checked when
 * the style's open flag is "1". Styles come from the parent through setStyles, or from the base
 * class's own request when none have arrived by the time the activity is created. Releasing a
 * touch on a checkbox clears the other rows' flags, flips the touched one and sends a select or
 * close request for the parent's place id. rememberFlags snapshots every flag first, so
 * onResponseError can put them back, while a successful reply only redraws the rows. The parent
 * must be a VlotsStatusListFragment, because the place id is read by casting getParentFragment.
 */
package cn.soldalix.architecture.viot;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("VIotModelFragment")
public class ViotModelFragment extends BaseListFragment<VIotsResp.VIotStyle> implements View.OnTouchListener {

    /**
     * Created in onActivityCreated, and used by both touch and click handlers to send switch
     * requests.
     */
    private VIotManager switchService;
    /**
     * Kept so styles delivered before the adapter exists can still be applied in
     * onActivityCreated.
     */
    private List<VIotsResp.VIotStyle> styles;
    /** Each row's open flag before the last switch request, put back when that request fails. */
    private final Map<VIotsResp.VIotStyle, String> flagsBeforeSwitch = new HashMap<>();

    public static ViotModelFragment newInstance() {
        Bundle bundle = new Bundle();
        ViotModelFragment fragment = new ViotModelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int popFragment() {
        return R.layout.list_recyleview;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_viot_model;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(),2);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper viewHolder, VIotsResp.VIotStyle item) {
        super.convertItem(viewHolder, item);
        // Math.random() is in [0,1), so the cast gives 1 to 10. For example, 0.37 gives 4.7, then
        // 4, which selects the colour named "viot_model_c4". A new number is drawn on every bind,
        // so a card's colour can change whenever rows are redrawn.
        int randomNum = (int) (Math.random() * 10 + 1);
        // 随机设置背景色
        viewHolder.getView(R.id.separateView).setBackgroundResource(
                AppResources.getColorByName("viot_model_c" + randomNum)
        );
        viewHolder.setText(R.id.modelName, StringUtils.emptyIfNull(item.getStyleName()));
        // Any flag other than "1", including null, shows the checkbox unchecked.
        boolean checked = "1".equals(item.getIsopen());
        CheckBox cb = (CheckBox) viewHolder.getView(R.id.switchBtn);
        // The tag carries the row's style, so onTouch can find it without a position.
        cb.setTag(item);
        cb.setChecked(checked);
        cb.setOnTouchListener(this);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached, and then they are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // For the two switch request ids the flags were already changed locally before sending, so
        // hiding progress and redrawing is all that is left.
        if (requestId == 17671 || requestId == 17672) {
            dismissProgress();
            adapter.notifyDataSetChanged();
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void onResponseError(Response response) {
        super.onResponseError(response);
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 17671 || requestId == 17672) {
            // Puts back the snapshot taken just before the failed request, which also undoes the
            // flags cleared on the other rows.
            for (Map.Entry<VIotsResp.VIotStyle, String> each : flagsBeforeSwitch.entrySet()) {
                each.getKey().setIsopen(each.getValue());
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void rememberFlags() {
        // Cleared first, so the snapshot holds only the state before the latest request.
        flagsBeforeSwitch.clear();
        for (VIotsResp.VIotStyle each : this.adapter.getData()) {
            flagsBeforeSwitch.put(each, each.getIsopen());
        }
    }

    public void setStyles(List<VIotsResp.VIotStyle> styles) {
        this.styles = styles;
        if (adapter != null) {
            adapter.setNewData(this.styles);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        switchService = new VIotManager(getAppContext());
        ensureHandler();
        if (adapter != null) {
            // With no styles from the parent yet, the base class paging is reset and its own
            // request is started.
            if (Utility.isEmpty(styles)) {
                resetPage();
                requestData();
            }
            adapter.setNewData(styles);
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemChildClick(adapter, view, position);
        int resId = view.getId();
        if (resId == R.id.item) {
            if (this.adapter != null) {
                // Same flip-and-send flow as onTouch, but the other rows' flags are left as they
                // are.
                VIotsResp.VIotStyle dataItem = this.adapter.getData().get(position);
                rememberFlags();
                boolean checked = "1".equals(dataItem.getIsopen());
                dataItem.setIsopen(checked ? "0" : "1");
                showLoadingRes(R.string.submitting_data);
                Long placeId = ((VlotsStatusListFragment)getParentFragment()).getPlaceId();
                if (checked) {
                    switchService.closeStyle(placeId, dataItem.getId(), new WeakRefResponseListener(this));
                } else {
                    switchService.selectStyle(placeId, dataItem.getId(), new WeakRefResponseListener(this));
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event acts, so a single tap sends one request and not one per event.
        if (event.getAction() == MotionEvent.ACTION_UP && this.adapter != null) {
            // 点击切换模式只能单选
            VIotsResp.VIotStyle dataItem = (VIotsResp.VIotStyle) v.getTag();
            List<VIotsResp.VIotStyle> data = this.adapter.getData();
            rememberFlags();
            if (Utility.isNotEmpty(data)) {
                for (VIotsResp.VIotStyle each : data) {
                    // Rows are matched by style name, so any row sharing the touched row's name
                    // keeps its flag.
                    if (!each.getStyleName().equals(dataItem.getStyleName())) {
                        each.setIsopen("0");
                    }
                }
            }

            // Example: a flag of "1" becomes "0" and closeStyle is sent; a flag of "0" becomes "1"
            // and selectStyle is sent.
            boolean checked = "1".equals(dataItem.getIsopen());
            dataItem.setIsopen(checked ? "0" : "1");
            showLoadingRes(R.string.submitting_data);
            Long placeId = ((VlotsStatusListFragment)getParentFragment()).getPlaceId();
            if (checked) {
                switchService.closeStyle(placeId, dataItem.getId(), new WeakRefResponseListener(this));
            } else {
                switchService.selectStyle(placeId, dataItem.getId(), new WeakRefResponseListener(this));
            }
        }
        // Returning false leaves the touch unconsumed, so the CheckBox still handles it and
        // toggles itself. The redraw after the reply then shows the model's flag.
        return false;
    }
}
