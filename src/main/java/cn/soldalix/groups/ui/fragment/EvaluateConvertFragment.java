/*
 * Shows the user's score totals and a grid of prizes, and submits an exchange for the prize the
 * user taps. onCreate reads the contact, group and subtitle arguments, and onActivityCreated
 * creates the EvaluateManager and requests the prize list. The list reply reaches handleResponse,
 * then updateScore fills the score row and the PrizeGridAdapter. Tapping a cell stores that prize
 * and marks it in the adapter. The confirm button sends the prize's id; on success it opens the
 * exchange record screen and requests the list again. prizeLogic is set only in onActivityCreated,
 * so both requests depend on that step having run.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.EvaluateManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.PrizeResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Date;
import java.util.List;

/**
 * 兑换礼品
 */
@FragmentName("EvaluateConvertFragment")
public class EvaluateConvertFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    /**
     * These four values come from the fragment arguments in onCreate and are passed unchanged to
     * the requests and to the exchange record screen.
     */
    private String subTitle;
    private String contactId;
    private String groupId;
    private String groupNumber;

    private MemberGridExtGridView memberGrid;
    private TextView totalView;
    private TextView remainView;

    private TextView prizeCountView;
    private Button confirmButton;

    private EvaluateManager prizeLogic;

    /**
     * The tapped prize's id as a string, handed to the adapter so the cell with the same id shows
     * its check mark; selectedPrize holds the same prize object for the exchange request.
     */
    private String selectedPrizeId;
    private PrizeResp.Prize selectedPrize;

    /**
     * Created on the first prize list reply and reused for later replies, so a refresh keeps the
     * selected id.
     */
    private PrizeGridAdapter adapter;

    /**
     * Row holding the total and remaining scores; it is hidden until a reply carries at least one
     * of them, and tapping it opens the exchange records.
     */
    private View exchangeItemView;


    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evaluate_convert, container, false);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is read without a null check, so the fragment must be created with a
        // Bundle; any missing key leaves its field null.
        Bundle b = getArguments();
        contactId = b.getString("contact_id");
        subTitle = b.getString("sub_title");
        groupId = b.getString("group_id");
        groupNumber = b.getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.evaluate_convert);
        UIAction.setSubTitleText(this, subTitle);

        exchangeItemView = view.findViewById(R.id.item);

        totalView = (TextView) view.findViewById(R.id.key);
        remainView = (TextView) view.findViewById(R.id.value);

        // Starts hidden so that no empty score row shows before the list reply arrives.
        exchangeItemView.setVisibility(View.GONE);
        exchangeItemView.setOnClickListener(this);

        memberGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        memberGrid.setOnItemClickListener(this);

        prizeCountView = (TextView) view.findViewById(R.id.prize_count);

        confirmButton = (Button) view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ensureHandler runs before the request so that the reply sent through the
        // WeakRefResponseListener can be handled by handleResponse.
        ensureHandler();
        prizeLogic = new EvaluateManager(getActivity().getApplicationContext());

        prizeLogic.requestPrizeList(getCurrentUserId(), groupNumber, "prize_list", true, 1, contactId, new WeakRefResponseListener(this));
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }else if(id == R.id.confirm){
            //进行兑换
            if(null == selectedPrize){
                // With no prize tapped, no request is sent and the toast asks the user to pick
                // one.
                showShortToast(R.string.please_select_exchange_prize_toast);
                return;
            }
            ensureHandler();
            // The loading dialog stays up until the exchange reply reaches handleResponse, which
            // calls dismissProgress first.
            showLoadingWithId(R.string.submitting_data, false);
            // onItemClick stores only prizes whose id is non-null, so unboxing with longValue here
            // has a value to work on.
            prizeLogic.requestPrizeExchange(selectedPrize.getId().longValue(), groupNumber, contactId, new WeakRefResponseListener(this));
        }else if(id == R.id.item){
            startActivity(NormalActivity.createExchangeRecordIntent(getActivity(), contactId, groupId, groupNumber));
        }
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Replies with id 4610 carry a PrizeResp from the list request. Code 1 counts as success;
        // a null body or any other code is shown as a response message.
        if (requestId == 4610) {
            PrizeResp r = (PrizeResp)response.getData();
            if (r != null && r.getCode() == 1) {
                updateScore(r,false);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }else if(requestId == 4611){
            // dismissProgress runs before the code check, so the dialog closes on failure as well
            // as on success.
            dismissProgress();
            BaseResp r = (BaseResp)response.getData();
            if (r != null && r.getCode() == 1) {
                showShortToast(R.string.evaluate_convert_success);
                // After a successful exchange, the record screen opens and the list is requested
                // again, so the scores and remaining counts here are refreshed when the user comes
                // back.
                startActivity(NormalActivity.createExchangeRecordIntent(getActivity(), contactId, groupId, groupNumber));
                //刷新列表
                prizeLogic.requestPrizeList(getCurrentUserId(), groupNumber, "prize_list", true, 1, contactId, new WeakRefResponseListener(this));
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }else {
            // Any other request id is left to the base fragment.
            super.handleResponse(response);
        }
    }


    /**
     * Fills the score row and the prize grid from a list reply. When isRemoteSetting is true the
     * score row is always hidden; handleResponse passes false, so the row shows whenever
     * totalScore or remainScore is non-empty. The adapter is built and attached with setMembers on
     * the first call; later calls swap its item list and call refreshMembers. The method is
     * synchronized on the fragment.
     */
    protected synchronized void updateScore(PrizeResp r, boolean isRemoteSetting){
        if(isRemoteSetting){
            exchangeItemView.setVisibility(View.GONE);
        }else {
            PrizeResp.ScoreSummary scoreSummary = r.userScore;
            if(null == scoreSummary){
                exchangeItemView.setVisibility(View.GONE);
            }else {
                // Example: totalScore "120" with remainScore null gives tv false and rv true, so
                // the row is shown and the remaining text is formatted with an empty string.
                boolean tv = StringUtils.isEmpty(scoreSummary.totalScore);
                boolean rv = StringUtils.isEmpty(scoreSummary.remainScore);
                if(tv && rv){
                    exchangeItemView.setVisibility(View.GONE);
                }else {
                    exchangeItemView.setVisibility(View.VISIBLE);
                    String ss = getString(R.string.evaluate_conver_all_fmt,StringUtils.emptyIfNull(scoreSummary.totalScore));
                    totalView.setText(ss);

                    String remainString = StringUtils.emptyIfNull(scoreSummary.remainScore);
                    ss = getString(R.string.evaluate_conver_remain_fmt,remainString);
                    remainView.setText(ss);
                }
            }

        }
        //更新奖品信息
        List<PrizeResp.Prize> prizes = r.getPrizes();
        // r.getPrizes() may be null; the adapter's getCount then reports 0 and the grid shows no
        // cells.
        if(null == adapter){
            adapter = new PrizeGridAdapter(getActivity());
            adapter.setItems(prizes);
            memberGrid.setMembers(adapter);
        }else {
            adapter.setItems(prizes);
            memberGrid.refreshMembers();
        }


    }

    /**
     * Records a tapped prize as the selection and shows its getIntegral value. Items that are null
     * or have a null id are ignored, and the previous selection is kept. The adapter gets
     * String.valueOf of the id, the same conversion getView uses when comparing, so id 7 becomes
     * "7" on both sides.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        PrizeResp.Prize p = (PrizeResp.Prize) adapterView.getItemAtPosition(i);
        if (p == null || p.getId() == null) {
            return;
        }
        selectedPrizeId = String.valueOf(p.getId());
        if (adapter != null) {
            adapter.setSelectedId(selectedPrizeId);
            memberGrid.refreshMembers();
        }
        selectedPrize = p;
        String prizeString = getString(R.string.evaluate_exchange_prize_count_fmt, selectedPrize.getIntegral());
        prizeCountView.setText(prizeString);
    }

    /**
     * Grid adapter that draws each prize cell and shows the check mark on the cell whose id equals
     * selectedId. getItem reads items directly, so it may only be called for positions below
     * getCount, which is 0 while items is null.
     */
    public static class PrizeGridAdapter extends MemberGridAdapter {

        private List<PrizeResp.Prize> items;

        private LayoutInflater inflater;
        private String selectedId;
        private Context context;

        public PrizeGridAdapter(Context context) {
            // The inflater built here from the constructor's context is the one used for cells;
            // getView does not use its own inflater argument.
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public View getView(View conventView, LayoutInflater inflater, ViewGroup parent, int position) {
            ViewHolder holder;
            // A new cell is inflated once and its child views are cached in a ViewHolder tag;
            // recycled cells reuse that holder instead of looking the views up again.
            if (conventView == null) {
                conventView = this.inflater.inflate(R.layout.prize_list_item, parent, false);
                holder = new ViewHolder();
                conventView.setTag(holder);
                holder.icon = (ScaleFixedImageView) conventView.findViewById(R.id.icon);
                // The height is 0.5625 of the width, that is 9/16, so a 320-pixel-wide icon is 180
                // pixels high.
                holder.icon.setHeightScale(0.5625f); // 16:9
                holder.nameView = (TextView) conventView.findViewById(R.id.name);
                holder.valueView = (TextView) conventView.findViewById(R.id.value);
                holder.checkBox = (ImageView) conventView.findViewById(R.id.checkbox);
                holder.dateLayout = conventView.findViewById(R.id.lave_date_item);
                holder.dateView = (TextView)conventView.findViewById(R.id.lave_date);
                holder.countView = (TextView) conventView.findViewById(R.id.count);
            } else {
                holder = (ViewHolder) conventView.getTag();
            }

            PrizeResp.Prize prize = getItem(position);
            ImageLoaderUtils.displayImage(holder.icon,
                    UrlHelper.ApiUrls.getFullUrl(prize.getLogo()));
            holder.nameView.setText(StringUtils.emptyIfNull(prize.getName()));
            int integralCount = prize.getIntegral();
            String fullCount = context
                    .getString(R.string.evaluate_prize_count,integralCount);
            SpannableStringBuilder builder = new SpannableStringBuilder(fullCount);
            ForegroundColorSpan span;
            Resources res = context.getResources();
            // link_text is the fallback color; when UserInfo has an instance, its resolveLinkColor
            // result replaces it.
            int defaultColor = res.getColor(R.color.link_text);
            UserInfo instance = UserInfo.getInstance();
            if (instance != null) {
                defaultColor = instance.resolveLinkColor(context);
            }
            span = new ForegroundColorSpan(defaultColor);
            // The span runs from index 0 to length-1, excluding the end, so every character but
            // the last is colored; in a 5-character string, indices 0 to 3 are colored.
            builder.setSpan(span, 0, fullCount.length()-1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.valueView.setText(builder);

            // Both ids are compared as strings, and the mark is hidden again on recycled cells so
            // it cannot carry over from an earlier prize.
            if(null != selectedId && StringUtils.equalsText(selectedId, String.valueOf(prize.getId()))){
                holder.checkBox.setVisibility(View.VISIBLE);
            }else {
                holder.checkBox.setVisibility(View.GONE);
            }
            String expiredDateStr = prize.getExpireDate();
            if(!StringUtils.isEmpty(expiredDateStr)){
                // An expiry string that is empty or fails to parse hides the date row.
                Date expiredDate = TimeFormatUtil.parseDate(context,expiredDateStr);
                if(null != expiredDate){
                    Date currentDate = new Date();
                    int leaveDay = TimeFormatUtil.getDayDiffOfDates(context,currentDate,expiredDate);
                    // One is added to the day difference, so a difference of 0 shows 1, -1 shows
                    // 0, and -2 becomes -1, which hides the row.
                    leaveDay += 1;
                    if(leaveDay >= 0){
                        String ds = context.getString(R.string.evaluate_lave_date_fmt,leaveDay);
                        holder.dateView.setText(ds);
                        holder.dateLayout.setVisibility(View.VISIBLE);
                    }else {
                        holder.dateLayout.setVisibility(View.GONE);
                    }
                }else {
                    holder.dateLayout.setVisibility(View.GONE);
                }
            }else {
                holder.dateLayout.setVisibility(View.GONE);
            }
            // The prize's getCount value fills the remaining-count text on every cell.
            String countString = context.getString(R.string.evaluate_lave_fmt, prize.getCount());
            holder.countView.setText(countString);
            return conventView;
        }

        /**
         * Does not redraw anything itself; the caller follows it with memberGrid.refreshMembers.
         */
        public void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
        }

        /**
         * Keeps the given list reference, not a copy; the grid redraws only after setMembers or
         * refreshMembers.
         */
        public void setItems(List<PrizeResp.Prize> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public PrizeResp.Prize getItem(int position) {
            return items.get(position);
        }

        /**
         * Caches the child views of one cell; it is stored as the cell's tag.
         */
        class ViewHolder {
            ScaleFixedImageView icon;
            TextView nameView;
            TextView valueView;
            ImageView checkBox;
            View dateLayout;
            TextView dateView;
            TextView countView;
        }
    }
}
