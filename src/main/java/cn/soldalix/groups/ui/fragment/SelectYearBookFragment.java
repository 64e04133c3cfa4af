/*
 * Shows a list of past yearbook years and returns the one the user taps to the caller. onCreate
 * reads the contact id and group number from the arguments, onActivityCreated requests the year
 * list with them, handleResponse loads the returned values into the base list's adapter, and
 * onItemClick sends the chosen value back under "year".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GrowRecordLogic;
import cn.soldalix.groups.logic.transport.data.SchoolConfigResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 往届纪念册年份
 */
@FragmentName("SelectYearBookFragment")
public class SelectYearBookFragment extends BaseListFragment2<SchoolConfigResp.ConfigValue> {

    private String contactId;
    private String groupNumber;

    @Override
    protected String getItemTitle(SchoolConfigResp.ConfigValue item) {
        // Each row shows the item's value, passed through toDisplayText.
        return StringUtils.toDisplayText(item.getValue());
    }

    @Override
    protected String getItemValue(SchoolConfigResp.ConfigValue item) {
        return null;
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        // Only the yearbook list request (id 9992) is handled here. On failure the server message
        // is shown and the list is left unchanged.
        if (response.getRequestInfo().getRequestId() == 9992) {
            SchoolConfigResp data = (SchoolConfigResp) response.getData();
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            PrefItemAdapter2<SchoolConfigResp.ConfigValue> adapter = getAdapter();
            adapter.setSource(data.getDatas());
            adapter.notifyDataSetChanged();
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        new GrowRecordLogic(getActivity().getApplicationContext()).getYearBookList(groupNumber,contactId, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are required here; a missing key leaves its field null, and that null is
        // passed on to the request.
        if (bundle.containsKey("contact_id")) {
            contactId = bundle.getString("contact_id");
        }
        if (bundle.containsKey("group_number")) {
            groupNumber = bundle.getString("group_number");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the list's own adapter at the tapped position.
        SchoolConfigResp.ConfigValue item = (SchoolConfigResp.ConfigValue) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        Intent intent = new Intent();
        // Returns the raw value, not the toDisplayText form shown in the row.
        intent.putExtra("year", item.getValue());
        setResultAndFinish(intent);
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    protected int getTitleResId() {
        return R.string.history_year_book_title;
    }
}
