/*
 * Competition publishing form built on BaseContentFragment. It supplies the layout and strings and
 * adds name, city and policy fields. The city is picked in a region-selection screen and its
 * result is turned into display text. buildMessage checks the name and city, lets the base class
 * build the message, then attaches the three fields as ActivityData JSON.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 赛事发布
 */
@FragmentName("PublishCompetitionFragment")
public class PublishCompetitionFragment extends BaseContentFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_competition;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_competition_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_competition_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_competition_empty_toast;
    }

    private TextView nameView;
    private TextView policyView;
    private TextView cityView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView = (TextView) view.findViewById(R.id.competition_name);
        view.findViewById(R.id.competition_city_view).setOnClickListener(this);
        cityView = (TextView) view.findViewById(R.id.competition_city_value);
        policyView = (TextView) view.findViewById(R.id.competition_policy);
    }

    @Override
    protected boolean hasContent() {
        return !StringUtils.isEmpty(nameView.getText().toString().trim())
                || !StringUtils.isEmpty(cityView.getText().toString().trim())
                || !StringUtils.isEmpty(policyView.getText().toString().trim())
                || super.hasContent();
    }

    @Override
    protected Message buildMessage(boolean checkContent) {
        String name = nameView.getText().toString().trim();
        String city = cityView.getText().toString().trim();
        String policy = policyView.getText().toString().trim();

        // Name and city are checked before the base class runs its own check, so a missing name is
        // reported first. When checkContent is false, validation is skipped entirely.
        if (checkContent) {
            if (StringUtils.isEmpty(name)) {
                showShortToast(getStringWithArg(R.string.hint_input_what, R.string.competition_name));
                return null;
            }

            if (StringUtils.isEmpty(city)) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.competition_city));
                return null;
            }
        }

        Message msg = super.buildMessage(checkContent);
        // The base class can reject the message, and then null is returned without adding activity
        // data.
        if (msg == null) {
            return null;
        }

        ActivityData activityData = new ActivityData();
        // Only non-empty values are set, so a blank policy is left out of the JSON.
        if (!StringUtils.isEmpty(name)) {
            activityData.setName(name);
        }
        if (!StringUtils.isEmpty(city)) {
            activityData.setCity(city);
        }
        if (!StringUtils.isEmpty(policy)) {
            activityData.setPolicy(policy);
        }

        msg.setDataJson(activityData.toJson());
        return msg;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.competition_city_view) {
            // The result comes back to onActivityResult under REQUEST_SELECT_CITY.
            startActivityForResult(NormalActivity.buildSelectRegionIntent(getActivity(), "1", null, getString(R.string.select_province)),
                    REQUEST_SELECT_CITY);
        } else {
            super.onClick(v);
        }
    }

    private static final int REQUEST_SELECT_CITY = 306;
    private RegionData.Area selectedCity;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // A canceled or failed result goes to the superclass and leaves the city text unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUEST_SELECT_CITY: {
                // 选择城市
                if (data == null) {
                    return;
                }
                // The "text" extra holds an area id. If it is missing or empty, the shown city is
                // kept.
                String areaId = data.getStringExtra("text");
                if (StringUtils.isEmpty(areaId)) {
                    return;
                }
                String provice_name = data.getStringExtra("provice_name");
                selectedCity = RegionData.Area.parse(areaId);
                // An id that cannot be parsed clears the city text, so a later buildMessage
                // reports the city as missing.
                if (selectedCity == null) {
                    cityView.setText("");
                    return;
                }
                String area_name = StringUtils.emptyIfNull(selectedCity.getArea());
                if (selectedCity != null) {
                    // The province is put in front unless it is empty or already part of the area
                    // name. For example, province "P" with area "PA" shows "PA", while area "A"
                    // shows "PA".
                    if (StringUtils.isEmpty(provice_name) || area_name.contains(provice_name)) {
                        cityView.setText(area_name);
                    } else {
                        cityView.setText(provice_name + area_name);
                    }
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
