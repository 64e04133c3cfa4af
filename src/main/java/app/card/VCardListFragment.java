/*
 * Lists the current user's v-cards with holder, school, balance and number, and opens a card's
 * record list on tap. onActivityCreated shows the cached list first, then requests a fresh one
 * under the same cache key, and successful replies replace the adapter data. A PayResultReceiver
 * listens for pay-result and card-lock broadcasts and, through handleMessage, reloads the list
 * after a successful payment or any lock change. The receiver is registered once and removed in
 * onDestroyView.
 */
package app.card;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 类VCardListFragment: v卡列表界面
 */
@FragmentName("VCardListFragment")
public class VCardListFragment extends PrefListFragment implements Handler.Callback {

    private UIAction.PayResultReceiver payResultReceiver;
    private VCardAdapter adapter;
    /**
     * Set in onActivityCreated before any load; names the cache file read there and tags the list
     * request in loadCards.
     */
    private String cacheKey;

    public VCardListFragment() {
    }

    public static Intent newIntent(Context context, String schoolId) {
        Intent i = NormalActivityIntents.createIntent(context, VCardListFragment.class);
        i.putExtra("school_id", schoolId);
        return i;
    }

    /**
     * Lazily created adapter shared by onViewCreated and showCards, so data arriving before or
     * after the list view is wired lands in the same instance.
     */
    private VCardAdapter getAdapter() {
        if (adapter == null) {
            adapter = new VCardAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Requests the card list under cacheKey with a null second argument; the reply returns to
     * handleResponse.
     */
    private void loadCards() {
        ensureHandler();
        CardPayLogic pay = new CardPayLogic(getActivity().getApplicationContext());
        pay.getCardList(getCurrentUserId(), null, cacheKey, true, new WeakRefResponseListener(this));
    }

    /**
     * Replaces the adapter content with the reply's v-cards and redraws the list.
     */
    private void showCards(CardInfoResp resp) {
        VCardAdapter adapter = getAdapter();
        List<CardInfoResp.CardDetail> cards = resp.getVcards();
        adapter.setData(cards);
        adapter.notifyDataSetChanged();
    }

    /**
     * Request id 9474 carries the list; a missing reply or a code other than 1 shows the server
     * message and keeps the rows already shown.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 9474:
                CardInfoResp resp = (CardInfoResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    showCards(resp);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }



    /**
     * A pay result with errorCode "0" or any card-lock broadcast triggers a reload; failed or
     * cancelled payments leave the list as it is. Always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }

        switch (msg.what) {
            case 1:
                Intent intent = (Intent) msg.obj;
                if (intent == null) {
                    return false;
                }

                String action = intent.getAction();
                String errorCode = intent.getStringExtra("errorCode");
                if ("0".equals(errorCode) || "cn.soldalix.classtree.card_lock_action".equals(action)) {
                    loadCards();
                }
                break;
        }
        return false;
    }

    /**
     * cacheKey has to be set before buildPayFileName and loadCards use it. The cached list is
     * shown only when its code is 1.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cacheKey = "card_list";
        String fileName = CardPayLogic.buildPayFileName(getCurrentUserId(), cacheKey, (String) null);
        CardInfoResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CardInfoResp.class);
        if (resp != null && resp.getCode() == 1) {
            showCards(resp);
        }

        loadCards();

        // Same receiver type as the pay screen, with the card-lock action added to the filter so
        // lock changes also reach handleMessage.
        if (payResultReceiver == null) {
            payResultReceiver = new UIAction.PayResultReceiver(this, new Handler(this), 1);
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.PAY_RESULT");
            filter.addAction("cn.soldalix.classtree.card_lock_action");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(payResultReceiver, filter);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().getString("school_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.v_card_title);

        listView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.v_card_bottom));
        VCardAdapter adapter = getAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Clicks on header rows are ignored by subtracting the header count; getItemAtPosition is then
     * given the raw position. Opens the record list with the card's id, holder name and the
     * current user.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView instanceof ListView) {
            if (position - ((ListView) adapterView).getHeaderViewsCount() < 0) {
                return;
            }
        }
        Object obj = adapterView.getItemAtPosition(position);
        if (obj == null) {
            return;
        }
        CardInfoResp.CardDetail item = (CardInfoResp.CardDetail) obj;
        startActivity(VCardRecordListFragment.newIntent(getActivity(), item.getCardId(), item.getUserName(), getCurrentUserId()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }
    }

    /**
     * Each row keeps its ViewHolder in the view tag, so recycled rows skip the findViewById
     * lookups.
     */
    private class VCardAdapter extends BaseListAdapter2<CardInfoResp.CardDetail> {

        /**
         * Backgrounds cycle by position: position 5 uses index 5 % 4 = 1, the second drawable.
         */
        private int[] cardBackgrounds = {R.drawable.v_card_one, R.drawable.v_card_two,
                R.drawable.v_card_three, R.drawable.v_card_four};

        public VCardAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View convertView2;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView2 = getInflater().inflate(R.layout.v_card_list_item, parent, false);
                holder.itemView = convertView2.findViewById(R.id.item);
                holder.nameView = (TextView) convertView2.findViewById(R.id.v_card_name);
                holder.balanceView = (TextView) convertView2.findViewById(R.id.v_card_balance);
                holder.cardNumberView = (TextView) convertView2.findViewById(R.id.card_number);
                holder.schoolView = (TextView) convertView2.findViewById(R.id.v_card_school);
                convertView2.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                convertView2 = convertView;
            }

            CardInfoResp.CardDetail item = getItem(position);
            // The student number is added to the name only when it is present.
            if (StringUtil.isEmpty(item.getStudentNo())) {
                holder.nameView.setText(StringUtil.nullToEmpty(item.getUserName()));
            } else {
                holder.nameView.setText(getString(R.string.v_card_student_no_fmt,
                        StringUtil.nullToEmpty(item.getUserName()), StringUtil.nullToEmpty(item.getStudentNo())));
            }
            holder.schoolView.setText(StringUtil.nullToEmpty(item.getSchoolName()));
            // A null balance shows as "0.0", the same as on the pay screen.
            double b = item.getBalance() == null ? 0 : item.getBalance().doubleValue();
            holder.balanceView.setText(getString(R.string.v_card_amount_fmt, String.valueOf(b)));

            String cardNumber;
            // Status "2" appends the lock text after the card id.
            if ("2".equals(item.status)) {
                cardNumber = StringUtil.nullToEmpty(item.cardId) + getString(R.string.smart_termial_card_lock_exit);
                holder.cardNumberView.setText(getString(R.string.v_card_fmt, cardNumber));
            } else {
                holder.cardNumberView.setText(getString(R.string.v_card_fmt, StringUtil.nullToEmpty(item.cardId)));
            }
            UIAction.setBackgroundKeepPadding(holder.itemView, cardBackgrounds[position % cardBackgrounds.length]);
            return convertView2;
        }

        class ViewHolder {
            View itemView;
            TextView nameView;

            TextView balanceView;
            TextView cardNumberView;
            TextView schoolView;
        }
    }

    /**
     * Supplies the v_card_empty_tip string resource to the base list fragment.
     */
    @Override
    protected int popFragment() {
        return R.string.v_card_empty_tip;
    }
}
