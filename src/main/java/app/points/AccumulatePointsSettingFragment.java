/*
 * Edits the interest rate for growth points of one group. onActivityCreated builds a single input
 * row, shows a loading indicator and requests the current setting; the response with id 1094 fills
 * the input, defaulting to "0" when the setting or rate is empty. Tapping the confirm button
 * checks that the text is a number from 0 to 100, writes it into the setting object and submits
 * it. A response with id 1093 and code 1 closes the screen, and other ids go to the parent.
 */
package app.points;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.InterestInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 成长积分利息设置
 */
@FragmentName("AccumluatePointsBankSetting")
public class AccumulatePointsSettingFragment extends SettingFragment {

    private MessageManager requestService;

    /**
     * Holds the setting returned by the load request, or a new one created on submit, so only
     * interestRate is overwritten before it is sent back.
     */
    private InterestInfo.InterestSetting setting;

    /**
     * Created in onActivityCreated before the load request is sent, so the 1094 handler always has
     * a view to fill.
     */
    private EditText rateInput;

    public static Intent newIntent(Context context, String type, String groupType, String groupNumber) {
        Intent intent = NormalActivityIntents.createIntent(context, AccumulatePointsSettingFragment.class);
        intent.putExtra("message_type", type);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();

        if (requestId == 1093) {
            dismissProgress();
            InterestInfo data = (InterestInfo) response.getData();
            // Only code 1 closes the screen; any other code just dismisses the progress and leaves
            // the form open for another try.
            if (data.getCode() == 1) {
                dismissProgress();
                finishCurrent();
            }
        } else if (requestId == 1094) {
            dismissProgress();
            InterestInfo data = (InterestInfo) response.getData();
            if (data.getCode() == 1) {
                setting = data.setting;
                if (setting != null) {
                    String rate = setting.interestRate;
                    // E.g. a null or empty interestRate shows "0", the same as a missing setting.
                    rateInput.setText(StringUtils.defaultIfEmpty(rate, "0"));
                } else {
                    rateInput.setText("0");
                }
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    protected void onRightImageClicked(View view, int pathSegment) {
        super.onRightImageClicked(view, pathSegment);

        String value = rateInput.getText().toString();
        if (StringUtils.isEmpty(value)) {
            showShortToast(R.string.interset_rate_hint);
            return;
        }

        // Bounds are inclusive: "0" and "100" pass, "100.5" shows the range hint, and text such as
        // "abc" makes Float.valueOf throw, which shows the invalid-value hint.
        try {
            Float rate = Float.valueOf(value);
            if (rate < 0f || rate > 100f) {
                showShortToast(R.string.interset_rate_range_hint);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showShortToast(R.string.interset_right_value_hint);
            return;
        }

        showLoadingRes(R.string.submitting_data);

        InterestInfo interestInfo = new InterestInfo();
        if (setting == null) {
            setting = new InterestInfo.InterestSetting();
        }
        // The raw text is stored rather than the parsed float, so "12.50" is sent exactly as
        // typed.
        setting.interestRate = value;
        interestInfo.setting = setting;
        requestService.setAccumulateSetting(interestInfo, new WeakRefResponseListener(this));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        int resId = R.layout.pref_accumluate_points_settin;
        // The view returned by addItemView for this row layout is used as the rate input that
        // onResponse and onRightImageClicked read and write.
        rateInput = (EditText) addItemView(
                resId,
                4369,
                R.id.value,
                R.string.accumluate_points_interest_rate,
                null);

        ensureHandler();
        showLoadingRes(R.string.loading_data);

        requestService = MessageManager.getInstance(getAppContext());
        requestService.getAccumulateSetting(groupNumber, (Response.ResponseListener) new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
}
