/*
 * Shows live physical test results for one session without the publishing behaviour of its
 * superclass, by answering false to the BLE and submit-on-destroy hooks. onViewCreated adds a
 * header with the terminal name, duration and ready count. onActivityCreated loads the session
 * detail for the numeric id, and the reply with id 20482 fills the header and the participant
 * list. Each row shows distance, speed and heart rate only while the device is connected and the
 * session is measuring; otherwise it shows a status text. Tapping a participant opens a web page
 * built from that user's id.
 */
package cn.soldalix.architecture.sport_measure;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.SportMeasureData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

/**
 * 实时体测结果
 */
@FragmentName("SportMeasureDetailsFragment")
public class SportMeasureDetailsFragment extends PublishSportMeasureFragment {

    /**
     * Filled from the "id" extra that start puts. It is parsed with Long.valueOf, so it must be
     * numeric.
     */
    @SimpleAutowire("id")
    protected String mId;

    /**
     * Found in the duration row of the header and written when the detail arrives.
     */
    protected TextView durationTextView;

    public static void start(Context context, String id) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SportMeasureDetailsFragment.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_sport_measure_a;
    }

    /**
     * Turns off the superclass's Bluetooth LE hook for this read-only view.
     */
    @Override
    protected boolean supportsBle() {
        return false;
    }

    /**
     * Keeps the superclass from submitting when this screen is destroyed.
     */
    @Override
    protected boolean shouldSubmitOnDestroy() {
        return false;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, SportMeasureData.SportMeasureItem item) {
        ImageLoader.loadAvatar(getActivity(), item.getAvatar(), (ImageView) helper.getView(R.id.userAvatarImageview));
        helper.setText(R.id.userNameTextView, item.getName());
        //设备状态
        boolean isConnect = "1".equals(item.getStatus());
        // Before the first reply mSportInfo is null, so this is false and every row shows status
        // text. A session status of "1" also counts as not measuring.
        boolean isMeasuring = mSportInfo != null && !"1".equals(mSportInfo.getStatus());

        boolean isShowContent = isConnect && isMeasuring;
        helper.setVisible(R.id.contentView, isShowContent);
        helper.setVisible(R.id.statusTextView, !isShowContent);

        // Example: device status "1" with session status "2" shows the distance and speed line and
        // the heart rate line.
        if (isShowContent) {
            helper.setText(R.id.distancetTextView,
                    AppResources.getFormattedString(R.string.sport_measure_distancet_fmt, item.getKilometre(), item.getSpeed()));
            helper.setText(R.id.heartRateTextView,
                    AppResources.getFormattedString(R.string.sport_measure_heart_rate_fmt, item.getHeartRate()));
        } else {
            int resId;
            // A connected device with a non-measuring session reads as ready. An unconnected one
            // reads as not measured when the session status is "4", and as not ready otherwise.
            if (isConnect) {
                resId = R.string.sport_measure_person_ready;
            } else {
                if (mSportInfo != null && "4".equals(mSportInfo.getStatus())) {
                    resId = R.string.sport_measure_person_un_measure;
                } else {
                    resId = R.string.sport_measure_person_un_ready;
                }
            }
            helper.setText(R.id.statusTextView, resId);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses arriving after the fragment is detached are dropped before they can touch
        // views or resources.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        Object data = response.getData();
        switch (requestId) {
            case 20482:
                dismissProgress();
                SportMeasureData md = (SportMeasureData) data;
                mSportInfo = md.getDetermination();
                if (mSportInfo != null) {
                    mSectionTitleView.setText(AppResources.getFormattedString(R.string.sport_measure_person_ready_fmt,
                            mSportInfo.getReadyCount()));
                    mNameTextView.setText(StringUtils.emptyIfNull(mSportInfo.getTerminalName()));

                    String text = TimeFormatUtil.formatMinuteSecondShort(mSportInfo.getDuration());
                    // Shows the formatted duration without its final character.
                    durationTextView.setText(text.substring(0, text.length() - 1));
                }
                // When the reply has no session, the list is cleared by passing null.
                adapter.setNewData(mSportInfo != null ? mSportInfo.getDeterminationUsers() : null);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reply is handled in handleResponse under id 20482.
        mRequestHelper.getSportMeasureDetail(Long.valueOf(mId), new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // The web page URL comes from ApiUrls.buildUrl applied to the clicked participant's user
        // id.
        String url = ApiUrls.buildUrl(String.valueOf(this.adapter.getData().get(position).getUserId()));

        startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.sport_data), url));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.sport_measure_result);
        // Inflated against recyclerView without attaching it, so its layout params fit the list,
        // then added as the adapter header.
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.header_sport_measure_details, recyclerView, false);
        View item = headView.findViewById(R.id.item);

        // Inherited from the superclass and pointed at the header's first row, so handleResponse
        // writes the terminal name there.
        mNameTextView = (TextView) item.findViewById(R.id.key);

        item = headView.findViewById(R.id.item_duration);
        // The duration row reuses the key/value row layout, with its arrow hidden and its key set
        // to the duration label.
        ViewUtil.hideIfVisible(item.findViewById(R.id.arrow));
        ((TextView) item.findViewById(R.id.key)).setText(R.string.sport_measure_duration);
        durationTextView = (TextView) item.findViewById(R.id.value);

        // Header title that handleResponse fills with the number of ready participants.
        mSectionTitleView = (TextView) headView.findViewById(R.id.section_title);

        adapter.addHeaderView(headView);
    }
}
