/*
 * Lists the prize exchange records of one contact in one group, first from a cached response and
 * then from a network request. onActivityCreated reads the cache file named by
 * EvaluateManager.buildFileName, shows it if its code is 1, then requests fresh records. A reply
 * with request id 4612 replaces the adapter data through showRecords. ensureAdapter creates the
 * single adapter lazily, so the cache path, the network path and onViewCreated share one instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.EvaluateManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.PrizeRecordResp;
import cn.soldalix.groups.logic.transport.data.PrizeRecordResp.PrizeRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;
import java.util.List;

/**
 * 兑奖记录
 */

@FragmentName("ExchangeRecordFragment")
public class ExchangeRecordFragment extends BaseListFragment {

    /**
     * From the "contact_id" argument. It is used both for the cache file name and for the request.
     */
    private String mContactId;
    private String mGroupNumber;
    private ExchangeRecordAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String fileName = EvaluateManager.buildFileName(
                getCurrentUserId(),
                "exchange_record",
                mGroupNumber,
                mContactId
        );
        // The cache name is built from the user id, "exchange_record", the group number and the
        // contact id. A missing or failed cache just leaves the list empty until the reply
        // arrives.
        PrizeRecordResp r = Utility.readCacheFile(getActivity(),
                getCurrentUserId(),
                fileName,
                PrizeRecordResp.class);
        if (r != null && r.getCode() == 1) {
            showRecords(r);
        }
        // Called before the request, so the reply can be delivered to this fragment.
        ensureHandler();
        EvaluateManager manager = new EvaluateManager(getActivity().getApplicationContext());
        // Asks for page 1 of the contact's records. The listener is weak, so the request does not
        // keep the fragment alive.
        manager.requestExchangeRecords(mContactId, mGroupNumber, mContactId, 1, "exchange_record", true, new WeakRefResponseListener(this));

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bundle.getString("group_id");
        mGroupNumber = bundle.getString("group_number");
        mContactId = bundle.getString("contact_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setAdapter(ensureAdapter());
    }

    private ExchangeRecordAdapter ensureAdapter() {
        if (mAdapter == null) {
            mAdapter = new ExchangeRecordAdapter(getActivity());
        }
        return mAdapter;
    }

    /**
     * Replaces all adapter data with the response's records and redraws the list. Cached and fresh
     * results both take this path.
     */
    public void showRecords(PrizeRecordResp r) {
        List<PrizeRecord> records = r.getRecords();
        ExchangeRecordAdapter adapter = ensureAdapter();
        adapter.setData(records);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 4612) {
            super.onResponse(response);
            return;
        }
        PrizeRecordResp r = (PrizeRecordResp) response.getData();
        // On failure, the server message is shown and any list already shown from the cache stays.
        if (r == null || r.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        showRecords(r);
    }

    @Override
    protected int getTitleResId() {
        return R.string.evaluate_exchange_record_title;
    }

    /**
     * Binds each PrizeRecord to a row with logo, prize name, relative time and status text.
     */
    public class ExchangeRecordAdapter extends BaseListAdapter2<PrizeRecord> {


        public ExchangeRecordAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getInflater().inflate(R.layout.record_list_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon_wrapper);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PrizeRecord record = getItem(position);

            // The prize logo path is turned into a full URL before it is loaded.
            ImageLoaderUtils.displayImage(holder.icon, UrlHelper.ApiUrls.getFullUrl(record.getPrizeLogo()));
            holder.title.setText(StringUtils.nullToEmpty(record.getPrizeName()));

            // The create time is parsed as GMT. A time that cannot be parsed gives null, and the
            // text is cleared so a recycled row keeps no old time.
            Date date = TimeFormatUtil.parseGmtTime(ExchangeRecordFragment.this.getActivity(), record.getCreateTime());
            if (date != null) {
                holder.time.setText(TimeFormatUtil.formatRelativeDate(ExchangeRecordFragment.this.getActivity(), date.getTime()));
            } else {
                holder.time.setText("");
            }

            // Only status "1" shows the success text. Every other value, null included, shows the
            // waiting text.
            if ("1".equals(record.getStatus())) {
                holder.content.setText(ExchangeRecordFragment.this.getString(R.string.evaluate_exchange_success));
            } else {
                holder.content.setText(ExchangeRecordFragment.this.getString(R.string.evaluate_exchange_wait));
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView time;
            TextView content;
        }
    }
}
