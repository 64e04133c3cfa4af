/*
 * Shows the trade records of one virtual card as a list grouped by month, with a header row for
 * the balance, and lets the user recharge, lock or unlock the card and cancel single records.
 * Cached data for the card is shown first, then a request loads page 1, and each response is
 * merged month by month into groupedItems. That map is then flattened into the adapter's rows.
 * Network replies come back through handleResponse, keyed by request id, and a local pay-result
 * broadcast reaches handleMessage to reload from page 1. The recharge path depends on
 * fromUserCenter and on the static pendingCard.
 */
package app.card;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.data.CardResp;
import cn.soldalix.groups.logic.transport.data.CardResponse;
import cn.soldalix.groups.logic.transport.data.VCardsResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter3;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.GridItemViews.SectionViewHolder;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.hardware.terminal.vcard.VCardRechargeFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@FragmentName("VCardRecordListFragment")
public class VCardRecordListFragment extends BaseFragment implements View.OnClickListener,
        MGSwipeRefreshListView.RefreshListener, Handler.Callback, AdapterView.OnItemClickListener, DialogInterface.OnClickListener, OptionPicker.OnOptionSelectedListener {

    private String cardId;
    private String title;
    private String userId;
    private String groupId;
    private String parentId;
    /**
     * Read from the arguments. When true, recharge goes through PayFragment, records can never be
     * cancelled, and the row arrows stay hidden.
     */
    private boolean fromUserCenter;
    /**
     * Set in onActivityCreated before the first load, and used both for the cache file name and
     * for the record request.
     */
    private String cacheSource;

    private MGSwipeRefreshListView listView;
    private RecordAdapter adapter;

    /**
     * Next page to request. It resets to 1 after a cancellation or a successful payment, and
     * handleResponse moves it forward from the page number in the response.
     */
    private int page = 1;

    /**
     * Month key to that month's records, in insertion order. Pages are appended into it and it is
     * cleared only when a page-1 response arrives, so later pages add to the months already shown.
     */
    private LinkedHashMap<String, ArrayList<CardInfoResp.TradeRecord>> groupedItems;

    private OptionPicker titleMenu;
    private OptionPicker cancelMenu;
    private AlertDialog cancelDialog;

    private CardPayLogic recordRequest;
    private UIAction.PayResultReceiver payResultReceiver;
    private MessageDialog lockedDialog;
    private MessageDialog unlockDialog;

    /**
     * Row chosen in onItemClick, which the cancel dialog and the cancel request then act on.
     */
    private CardInfoResp.TradeRecord selectedItem;
    /**
     * Detail from the latest bound response. Null until one with user data arrives, and most
     * actions (menu, lock, cancel) do nothing while it is null.
     */
    private CardInfoResp.CardDetail cardDetail;
    /**
     * Static so newIntentWithCard can hand the card to the instance it starts without putting it
     * in the intent; onDestroy clears it unless the activity is being recreated for a configuration
     * change. Recharge outside the user center reads it directly, so
     * it must be set before that path runs.
     */
    private static VCardsResp.Card pendingCard;

    /**
     * Balance row inside the list header, hidden until bindCardData has a card detail.
     */
    private View headerItem;
    private TextView amountText;

    /**
     * Builds the cancel prompt from the selected record's time and amount, plus the card holder's
     * name and card id when a detail is loaded, or else the current user's role name with an empty
     * card id. The dialog is built once and only its message is replaced on later calls.
     */
    private void showCancelDialog() {
        CharSequence message;
        String userName = null;
        String cardId = null;
        if (this.cardDetail != null)
        {
            userName = this.cardDetail.getUserName();
            cardId = this.cardDetail.getCardId();
        }
        else
        {
            userName = UserInfo.getInstance().getRoleName();
        }
        message = getString(R.string.cancle_charge_tip_fmt, this.selectedItem.getTradeTime(),
                this.selectedItem.getAmount(), userName, StringUtil.nullToEmpty(cardId));
        if (this.cancelDialog == null) {
            AlertDialog dialog = new AlertDialog(getActivity());
            dialog.setTitle(R.string.cancle_charge_title);
            dialog.setMessage(message);
            dialog.setMessageResId(1);
            // The negative button carries the "ok" label and the positive one "cancel";
            // onClick(DialogInterface, int) submits the cancellation for any button other than
            // positive.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), this);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), this);
            this.cancelDialog = dialog;
        } else {
            this.cancelDialog.setMessage(message);
        }
        this.cancelDialog.show();
    }

    /**
     * Confirms a lock or unlock before sending it, and does nothing without a card detail. The
     * dialog is kept until onDestroyView, but its tip is chosen again on each show from the
     * current status.
     */
    private void showLockDialog() {

        if (cardDetail == null) {
            return;
        }

        if (unlockDialog == null) {
            unlockDialog = UIAction.createDialog(getActivity());
            unlockDialog.setMessageResId(17);
            unlockDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendLockRequest();
                        }
                    });
            unlockDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        }
        // Status "2" gets the unlock tip and any other status gets the lock tip, matching the menu
        // item built in onClick(View).
        unlockDialog.setMaxProgress("2".equals(cardDetail.status)?R.string.smart_terminal_vcard_un_lock_dialog_tips:R.string.smart_terminal_vcard_lock_dialog_tips);

        unlockDialog.show();
    }

    /**
     * Tells the user the card is locked when a recharge is tried. Its button is wired to this
     * fragment, whose dialog onClick only dismisses it on the positive button.
     */
    private void showLockedDialog() {

        if (lockedDialog == null) {
            lockedDialog = UIAction.createDialog(getActivity());
            lockedDialog.setMessageResId(17);
            lockedDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
        }
        lockedDialog.setMaxProgress(R.string.smart_terminal_vcard_locked);

        lockedDialog.show();
    }

    /**
     * Requests the opposite status of the card; the reply arrives as request 16646 in
     * handleResponse, which stores the new status.
     */
    private void sendLockRequest()
    {
        CardResp vCardInfo = new CardResp();
        CardResp.CardInfo card = new CardResp.CardInfo();
        card.setId(cardDetail.id);
        // Status "1" becomes "2" and every other value becomes "1", so an unknown status is sent
        // as "1".
        card.setStatus("1".equals(cardDetail.status)?"2":"1");
        vCardInfo.setCard(card);
        TerminalRequests requests = new TerminalRequests(getActivity().getApplicationContext());
        requests.lockVCard(vCardInfo, new WeakRefResponseListener(this));
    }

    /**
     * Intent for opening the list from the user center; no group, parent or card is passed, so
     * recharge goes through PayFragment.
     */
    public static Intent newIntent(Context context, String cardId, String title, String userId) {
        Intent intent = NormalActivityIntents.createIntent(context, VCardRecordListFragment.class);
        intent.putExtra("card_id", cardId);
        intent.putExtra("title", title);
        intent.putExtra("userId", userId);
        intent.putExtra("from_user_center", true);
        return intent;
    }

    /**
     * Intent for opening the list from outside the user center. parentId must parse as a long for
     * recharge to work, since popFragment passes it to Long.valueOf.
     */
    public static Intent newIntentWithCard(Context context, String cardId, String title, String userId,
                                           String groupId, String parentId, VCardsResp.Card card) {
        Intent intent = NormalActivityIntents.createIntent(context, VCardRecordListFragment.class);
        intent.putExtra("card_id", cardId);
        intent.putExtra("title", title);
        intent.putExtra("userId", userId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("from_user_center", false);
        // The card is kept in the static field instead of the intent, so it is set as the intent
        // is built.
        pendingCard = card;
        return intent;
    }

    /**
     * Shows the balance, merges the response's months into groupedItems, then rebuilds the adapter
     * rows from the whole map. A response with no details returns before the adapter is touched,
     * so the rows already shown stay.
     */
    private void bindCardData(CardInfoResp info) {
        cardDetail = info.resolveUserData();

        if (cardDetail == null) {
            headerItem.setVisibility(View.GONE);
        } else {
            headerItem.setVisibility(View.VISIBLE);
            // A null balance is shown as "0".
            amountText.setText(getString(R.string.select_greeting_card_amount,cardDetail.getBalance() == null ? "0" : String.valueOf(cardDetail.getBalance())));
            if (pendingCard != null) {
                if (cardDetail.getBalance() != null) {
                    // Keeps the card used for recharge in step with the latest balance and user
                    // id; the balance goes through its string form to become a Float.
                    pendingCard.setBalance(Float.valueOf(String.valueOf(cardDetail.getBalance())));
                }
                pendingCard.setUserId(cardDetail.getUserId());
            }
        }

        List<CardInfoResp.MonthRecords> details = info.getDetails();
        if (details == null || details.isEmpty())
        {
            return;
        }
        if (groupedItems == null)
        {
            groupedItems = new LinkedHashMap<>();
        }
        for (CardInfoResp.MonthRecords detail : details) {
            String month = detail.getMonth();
            // A month seen on an earlier page keeps its list, so records of page 2 for the same
            // month are appended after those of page 1.
            if (!groupedItems.containsKey(month)) {
                groupedItems.put(month, new ArrayList<CardInfoResp.TradeRecord>());
            }
            ArrayList<CardInfoResp.TradeRecord> tradeRecords = groupedItems.get(month);
            if (detail.getRecords() == null || detail.getRecords().isEmpty())
            {
                continue;
            }
            tradeRecords.addAll(detail.getRecords());
        }
        if (groupedItems == null || groupedItems.isEmpty())
        {
            return;
        }
        // Flattens the map into one list: a section row whose only field is the remark holding the
        // month, then that month's records. A section row has no trade time, which the adapter
        // uses to give it view type 0 and make it unclickable. Example: {"03": [a, b], "02": [c]}
        // becomes [section 03, a, b, section 02, c].
        Iterator<Map.Entry<String, ArrayList<CardInfoResp.TradeRecord>>> iterator = groupedItems.entrySet().iterator();
        ArrayList<CardInfoResp.TradeRecord> records = new ArrayList<>();
        while(iterator.hasNext())
        {
            Map.Entry<String, ArrayList<CardInfoResp.TradeRecord>> entry = iterator.next();
            String key = entry.getKey();
            // An empty month key gets no section row, and its records follow the previous month
            // directly.
            if (!StringUtil.isEmpty(key)) {
                CardInfoResp.TradeRecord section = new CardInfoResp.TradeRecord();
                section.setRemark(key);
                records.add(section);
            }
            ArrayList<CardInfoResp.TradeRecord> value = entry.getValue();
            if (value != null && !value.isEmpty())
            {
                records.addAll(value);
            }
        }
        // finishActivity returns the single adapter, creating it on first use.
        RecordAdapter adapter = finishActivity();
        adapter.setData(records);
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts a recharge. From the user center it opens PayFragment. Otherwise it refuses with the
     * locked dialog when the status, taken from the card detail or else from pendingCard, is "2".
     * Both paths use request code 200, which onActivityResult answers with a reload.
     */
    private void popFragment() {
        if (fromUserCenter) {
            Intent intent = app.card.PayFragment.newIntent(getActivity(), cardId);
            startActivityForResult(intent, 200);
        } else {
            // Without a card detail this reads pendingCard, so pendingCard must be set on this
            // path.
            if("2".equals(cardDetail != null ? cardDetail.status : pendingCard.getStatus())){
                showLockedDialog();
                return;
            }
            // Long.valueOf throws NumberFormatException if parentId is null or not numeric.
            pendingCard.setSchoolId(Long.valueOf(parentId));
            pendingCard.setUserId(pendingCard.getUserId());
            VCardRechargeFragment.start(this, pendingCard, groupId, 200);
        }
    }

    private RecordAdapter finishActivity() {
        if (adapter == null) {
            adapter = new RecordAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Creates the logic object on first use with the application context, so it does not hold the
     * activity.
     */
    private CardPayLogic getRecordRequest() {
        if (recordRequest == null) {
            recordRequest = new CardPayLogic(getActivity().getApplicationContext());
        }
        return recordRequest;
    }

    /**
     * Shows progress and requests the current page. The reply comes back as request 9475, where
     * progress is dismissed and the page is bound.
     */
    private void loadRecords() {
        showProgressDialog(R.string.loading_data);
        // page == 1 is passed as the flag for a first-page request.
        getRecordRequest().getVCardRecordList(userId, cardId, page, cacheSource, page == 1, new WeakRefResponseListener(this));
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_pull_list_view, container, false);
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView l) {
        // Called both by the list's pull-up and by onActivityResult, and loads whatever page is
        // current.
        ensureHandler();
        loadRecords();
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView l) {

    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // The title menu uses item id 0 for recharge and 1 for lock or unlock, as built in
        // onClick(View).
        if (picker == titleMenu) {
            switch (item.getId()) {
                case 0:
                    popFragment();
                    break;
                case 1:
                    if (cardDetail == null) {
                        return;
                    }
                    showLockDialog();
                    break;
            }
        } else {
            // Any other picker is cancelMenu, whose one item opens the cancel dialog.
            showCancelDialog();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A message arriving after the fragment is detached is ignored.
        if (!isAdded()) {
            return false;
        }

        // What 1 comes from the pay-result receiver, which was built with that value in
        // onActivityCreated.
        switch (msg.what) {
            case 1: {
                Intent i = (Intent) msg.obj;
                if (i == null) {
                    return false;
                }
                String errorCode = i.getStringExtra("errorCode");
                // Only an errorCode of "0" in the broadcast triggers a reload from page 1.
                if ("0".equals(errorCode)) {
                    page = 1;
                    loadRecords();
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setRightImageButton(getView(), R.drawable.ic_more, this);

        cacheSource = "card_record";

        String path = CardPayLogic.buildPayFileName(userId, cacheSource, cardId);

        // Cached data is bound before the network request so the list is filled at once. Only a
        // cached response with code 1 is used.
        CardInfoResp resp = Utility.readCacheFile(getActivity(), userId, path, CardInfoResp.class);
        if (resp != null && resp.getCode() == 1) {
            bindCardData(resp);
        }

        ensureHandler();
        loadRecords();

        // The receiver is registered once per view and unregistered in onDestroyView, which also
        // sets it back to null so the next view registers again.
        if (payResultReceiver == null) {
            payResultReceiver = new UIAction.PayResultReceiver(this, new Handler(this), 1);
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.PAY_RESULT");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(payResultReceiver, filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 200 is the recharge screen started in popFragment. Any result, even a cancelled
        // one, reloads the current page.
        if (requestCode == 200) {

            onLoadMore(listView);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button but the positive one submits the cancellation, but only while a card detail
        // is loaded, since its school id is sent. The reply is request 9478.
        if (which != DialogInterface.BUTTON_POSITIVE && cardDetail != null) {
            showProgressDialog(R.string.submitting_data);
            getRecordRequest().cancelRecord(selectedItem.id, String.valueOf(cardDetail.schoolId), new WeakRefResponseListener(this));
        }
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.title_right_img_btn:
                // The menu needs the card's status, so nothing opens until a detail is loaded.
                if (cardDetail == null) {
                    return;
                }
                // The menu is rebuilt on each tap so its items follow the latest status.
                if (titleMenu != null) {
                    titleMenu.destroy();
                    titleMenu = null;
                }
                titleMenu = new OptionPicker(getActivity());
                titleMenu.setOnOptionSelectedListener(this);
                // A locked card (status "2") offers only unlock. Otherwise recharge is offered if
                // the feature flag allows it, and lock is always offered.
                if("2".equals(cardDetail.status)){
                    titleMenu.addItem(1, R.string.smart_terminal_vcard_un_lock);
                }else{
                    if (AppConfig2.FeatureFlags.isEnabled(getActivity(), this)) {
                        titleMenu.addItem(0, R.string.v_card_money);
                    }
                    titleMenu.addItem(1, R.string.smart_terminal_vcard_lock);
                }

                titleMenu.show();
                break;
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
                popFragment();
                break;

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        cardId = args.getString("card_id");
        title = args.getString("title");
        userId = args.getString("userId");
        groupId = args.getString("group_id");
        // Intents from newIntent set this to true and those from newIntentWithCard set it to
        // false.
        fromUserCenter = args.getBoolean("from_user_center");
        parentId = args.getString("parent_id");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            pendingCard = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onActivityCreated so no broadcast reaches a fragment
        // without a view.
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }

        if (titleMenu != null) {
            titleMenu.dismiss();
            titleMenu.destroy();
        }

        // Set to null because the dialog belongs to the old activity; showLockDialog builds a new
        // one.
        if (unlockDialog != null) {
            if (unlockDialog.isShowing()) {
                unlockDialog.dismiss();
            }
            unlockDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list header occupies the first positions, so their count is subtracted to get the
        // adapter index.
        selectedItem = adapter.getItem(position - listView.getRefreshableView().getHeaderViewsCount());

        // 是记录项, 可撤销, 不是已撤销状态, 不是从用户中心进来的
        if (StringUtil.isNotEmpty(selectedItem.getTradeTime()) && "1".equals(selectedItem.isCancelable) && !"d".equals(selectedItem.status) && !fromUserCenter) {
            // The cancel menu is built once and reused, with the single item that leads to
            // showCancelDialog through onOptionSelected.
            if (cancelMenu == null) {
                OptionPicker menu = OptionPicker.create(getActivity());
                menu.addItem(1, R.string.cancle_charge_title);
                cancelMenu = menu;
                cancelMenu.setOnOptionSelectedListener(this);
            }
            cancelMenu.show();
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.v_card_record_title);
        UIAction.setSubTitleText(this, StringUtil.nullToEmpty(title));
        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnRefreshListener(this);
        // Pull-to-refresh and load-more both start off. Load-more is switched on only by a
        // response that carries a page number.
        listView.setCanRefresh(false);
        listView.setCallPullUpWhileScrollTo(10);
        listView.setOnRefreshListener(this);
        listView.setCanLoadMore(false);
        listView.setEmptyHeaderLayout(true);
        listView.setOnItemClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.v_card_header_view, listView.getRefreshableView(), false);
        // List rows need AbsListView layout params, so these replace the ones from inflation.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        headerItem = headerView.findViewById(R.id.item);
        amountText = (TextView) headerView.findViewById(R.id.value);
        TextView keyText = (TextView) headerView.findViewById(R.id.key);
        keyText.setText(R.string.v_card_amount);

        headerItem.setVisibility(View.GONE);
        // Added as not selectable, so taps on the balance header do not reach onItemClick as a
        // record.
        listView.getRefreshableView().addHeaderView(headerView, null, false);

        listView.setAdapter(finishActivity());
    }

    /**
     * Shows two kinds of rows from one list of TradeRecord: section rows (no trade time, type 0)
     * and record rows (type 1).
     */
    private class RecordAdapter extends BaseListAdapter3<CardInfoResp.TradeRecord> {

        private LayoutInflater inflater;

        public RecordAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        protected int getDividerRes(int position) {
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }

            if (getItemViewType(position + 1) == 0) {
                return R.drawable.bg_pref_item_divider_none;
            }

            return R.drawable.bg_pref_item_divider;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            CardInfoResp.TradeRecord item = getItem(position);
            switch (type) {
                case 0:
                    SectionViewHolder sectionHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        sectionHolder = new SectionViewHolder();
                        sectionHolder.findViews(convertView);

                        convertView.setTag(sectionHolder);
                    } else {
                        sectionHolder = (SectionViewHolder) convertView.getTag();
                    }

                    sectionHolder.title.setText(StringUtil.nullToEmpty(item.getRemark()));
                    break;
                case 1:
                    ViewHolder holder;
                    if (convertView == null) {

                        convertView = inflater.inflate(R.layout.v_record_list_item, parent, false);
                        holder = new ViewHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.remark);
                        holder.amountView = (TextView) convertView.findViewById(R.id.amount);
                        holder.timeView = (TextView) convertView.findViewById(R.id.time);
                        holder.balanceView = (TextView) convertView.findViewById(R.id.balance);
                        holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    holder.titleView.setText(item.getRemark());
                    /*已撤销的记录使用撤销金额格式和次要文字颜色*/
                    boolean cancelStatus = "d".equals(item.status);
                    int res = cancelStatus?R.string.vcard_cancel_record_money_fmt:R.string.vcard_money_fmt;
                    holder.amountView.setText(getString(res, item.getAmount()));
                    holder.amountView.setTextColor(getResources().getColor(cancelStatus?R.color.second_text_color:R.color.first_text_color));
                    holder.timeView.setText(item.getTradeTime());
                    holder.balanceView.setText(item.getBalance());
                    // The arrow shows exactly when onItemClick would open the cancel menu: not
                    // from the user center, cancelable "1" and not status "d".
                    holder.arrowView.setVisibility(fromUserCenter || !"1".equals(item.isCancelable) || "d".equals(item.status) ? View.GONE : View.VISIBLE);
                    break;
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            CardInfoResp.TradeRecord item = getItem(position);
            return !StringUtil.isEmpty(item.getTradeTime());
        }

        @Override
        public int getItemViewType(int position) {
            CardInfoResp.TradeRecord item = getItem(position);
            if (StringUtil.isEmpty(item.getTradeTime())) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public class ViewHolder {
            TextView titleView;
            TextView amountView;
            TextView timeView;
            TextView balanceView;
            ImageView arrowView;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();

        int requestId = r.getRequestId();

        switch (requestId) {
            // Reply to the record cancellation. On code 1 the list is reloaded from page 1 so the
            // cancelled state appears.
            case 9478:
                dismissProgress();
                // A successful cancellation reloads the records from page 1.
                BaseResp resp = (CardInfoResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                page = 1;
                loadRecords();
                break;
            // Reply to a page of records. A failed or empty reply returns before the list's
            // refresh state is reset.
            case 9475:
                dismissProgress();
                CardInfoResp result = (CardInfoResp) response.getData();
                if (result == null || result.getCode() != 1) {
                    return;
                }
                Integer pageNm = result.getPageNum();

                CardPayLogic.CardRequestData requestData = (CardPayLogic.CardRequestData) r.getData();
                // A page-1 reply replaces everything shown, so the merged months are cleared
                // before binding.
                if(requestData.getPage()==1&&null!=groupedItems){
                    groupedItems.clear();
                }
                listView.onRefreshComplete();

                if (pageNm==null) {
                    listView.setCanLoadMore(false);
                } else {
                    listView.setCanLoadMore(true);
                }

                // Load-more stays on only when the reply's page number is larger than page, and
                // page then moves to it. Example: page 1 and reply 2 sets page to 2 and keeps
                // load-more on; the next reply with 2 equals page and turns it off.
                if (pageNm != null) {
                    if (page != pageNm) {
                        if(page < pageNm){
                            page = pageNm;
                        } else {
                            listView.setCanLoadMore(false);
                        }
                    } else {
                        listView.setCanLoadMore(false);
                    }
                } else {
                    listView.setCanLoadMore(false);
                }
                bindCardData(result);
                break;
            // Reply to the lock or unlock request. On success it broadcasts a card-lock action to
            // other local listeners before updating the status.
            case 16646:
                CardResponse vCardResponse = (CardResponse) response.getData();
                if(null == vCardResponse || vCardResponse.getCode()!=1){
                    handleError(response);
                    return;
                }
                Intent intent = new Intent("cn.soldalix.classtree.card_lock_action");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                CardResp.CardInfo card = vCardResponse.getCard();
                // Storing the new status makes the next title menu, lock tip and recharge check
                // follow the change without a reload.
                if(card != null && cardDetail != null) {
                  /*成功之后把状态保存下*/
                        cardDetail.status= card.getStatus();
                }
                break;
            default:
                super.handleResponse(response);
        }
    }
}
