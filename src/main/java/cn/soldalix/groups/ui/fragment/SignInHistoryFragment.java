/*
 * Shows the sign-in and sign-out records for one message. onCreate reads the message id, the
 * contact name and a timestamp from the arguments. onViewCreated sets the contact as subtitle and
 * adds a spacer header. onActivityCreated requests the history and titles the page with the
 * formatted date. handleResponse builds a fresh SignInHistoryAdapter from the records when request
 * 6912 succeeds, and the inner adapter binds each record's times and addresses through a view
 * holder.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SignInHistoryLogic;
import cn.soldalix.groups.logic.transport.data.SignInData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Date;
import java.util.List;

@FragmentName("SignInHistoryFragment")
public class SignInHistoryFragment extends PrefListFragment implements View.OnClickListener {

    private String msgId;

    private long time;

    private String contactName;

    private SignInHistoryAdapter adapter;

    /**
     * Returns the layout resource this list screen inflates.
     */
    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() == 6912) {
            SignInData resp = (SignInData) response.getData();
            // Failures are ignored without a message, so the list stays empty.
            if (resp == null || resp.getCode() != 1) {
                return;
            }
            List<SignInData.SignRecord> signRecords = resp.getSigns();
            // A new adapter is created for each successful reply instead of updating the old one.
            adapter = new SignInHistoryAdapter(getActivity());
            adapter.setData(signRecords);
            listView.setAdapter(adapter);
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title uses the time argument, which defaults to 0 when absent, so a missing
        // timestamp shows the date for epoch millisecond 0.
        ensureHandler();
        SignInHistoryLogic logic = new SignInHistoryLogic(getActivity().getApplicationContext());
        logic.requestSignInHistory(msgId, new WeakRefResponseListener(this));

        UIAction.setTitleText(this, getString(R.string.sign_in_history_date_fmt,
                StringUtils.nonNull(TimeFormatUtil.formatDate(getActivity(), new Date(time)))));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, msgId stays null and is still passed to the history request.
        Bundle bundle = getArguments();
        if (bundle != null) {
            msgId = bundle.getString("msg_id");
            contactName = bundle.getString("contact_name");
            time = bundle.getLong("time", 0);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setSubTitleText(this, StringUtils.nonNull(contactName));
        // The empty header only adds top padding of page_padding_top pixels. It is added as not
        // selectable, so taps on it are not treated as item clicks.
        View headerView = new View(getActivity());
        Resources r = getResources();
        int pt = r.getDimensionPixelSize(R.dimen.page_padding_top);
        headerView.setMinimumHeight(pt);
        listView.addHeaderView(headerView, null, false);
    }

    private class SignInHistoryAdapter extends BaseListAdapter2<SignInData.SignRecord> {


        public SignInHistoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A new row view is inflated only when there is none to recycle. Its holder is stored
            // as the tag so that reused rows skip the findViewById lookups.
            if (convertView == null) {
                view = getInflater().inflate(R.layout.sign_in_history_item, parent, false);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.inTime = (TextView) view.findViewById(R.id.in_time);
                holder.inAddr = (TextView) view.findViewById(R.id.in_addr);
                holder.outTime = (TextView) view.findViewById(R.id.out_time);
                holder.outAddr = (TextView) view.findViewById(R.id.out_addr);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            SignInData.SignRecord record = getItem(position);
            if (record != null) {
                String value = record.getSignInTime();
                holder.inTime.setText(StringUtils.nonNull(value));

                value = record.getSignInAddress();
                holder.inAddr.setText(StringUtils.nonNull(value));

                value = record.getSignOutTime();
                // A record with an empty sign-out time shows the "not signed out yet" string
                // instead of a blank.
                if (!StringUtils.isEmpty(value)) {
                    holder.outTime.setText(value);
                } else {
                    holder.outTime.setText(R.string.sign_not_out_yet);
                }

                value = record.getSignOutAddress();
                holder.outAddr.setText(StringUtils.nonNull(value));
            }
            return view;
        }

        public class ViewHolder {
            TextView inTime;
            TextView inAddr;
            TextView outTime;
            TextView outAddr;

        }
    }

}
