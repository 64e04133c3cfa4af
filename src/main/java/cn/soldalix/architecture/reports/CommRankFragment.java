/*
 * Shows a ranked list in which each row has a rank badge or number, an avatar, a name and a value,
 * plus a like toggle with a count. loadRankData turns the JSON text argument into request params,
 * adds the template id and the current user, and requests the report. Reply 10496 stores the
 * report's start and end dates, fills the adapter and sets hasLoaded, so later loadRankData calls
 * do nothing. A like tap is handled in onClick: it reads the row from the view's tag and sends the
 * opposite of its liked state. Reply 10513 then flips that row's isPraise locally and adjusts its
 * count. selectedItem, selectedPosition and likeView carry the tapped row from onClick to the
 * reply handler, so only the most recent tap is tracked.
 */
package cn.soldalix.architecture.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.PraiseReportResp;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.LikePopup;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;
import com.soldalix.SimpleAutowire;

import java.util.List;
import java.util.Map;

/**
 * 排行统计
 */
@FragmentName(value = "CommRankFragment")
public class CommRankFragment extends RecyclerViewFragment {

    @SimpleAutowire("message_type")
    String mMessageType;

    @SimpleAutowire("group_number")
    String mGroupNumber;

    @SimpleAutowire("text")
    String mText;

    @SimpleAutowire("is_new")
    Boolean isNeedTitle;

    @SimpleAutowire("template_id")
    String mTemplateId;

    @SimpleAutowire("title")
    String mTitle;

    // 加载完成后，就不再请求
    public boolean hasLoaded;
    /**
     * Created in onActivityCreated. loadRankData creates it again only if it is still null when
     * called.
     */
    private SummaryLogic pageLoader; // 加载基础数据
    /**
     * Created on the first like tap and reused for every later tap.
     */
    private SummaryLogic praiseLoader; // 点赞

    /**
     * Copied from the table params of the last report reply and sent with each like request. A
     * like sent before any report arrives carries null dates.
     */
    private String startDate;

    private String endDate;

    /**
     * Created on the first successful like and reused after that.
     */
    private LikePopup praisePopup;

    /**
     * The like view tapped last. The reply handler sets its selected state directly, as well as
     * asking the adapter to rebind the row.
     */
    private View likeView;

    /* 点击的行数据 */
    private ReportResp.TableData.TableRow2 selectedItem;

    /* 点击位置 */
    private Integer selectedPosition;

    /**
     * Each row's columnList must have at least four entries: 0 is the rank text, 1 is the avatar
     * source, 2 is the key label and 3 is the value.
     */
    private SimpleAdapter<ReportResp.TableData.TableRow2> adapter = new SimpleAdapter<ReportResp.TableData.TableRow2>(R.layout.rank_item, null) {
        @Override
        protected void convert(BaseRVHolderWrapper helper, ReportResp.TableData.TableRow2 item) {
            List<String> columnList = item.getColumnList();
            String index = columnList.get(0);
            ImageView iv = (ImageView) helper.getView(R.id.rank);
            TextView tv = (TextView) helper.getView(R.id.number);
            // Ranks "1" to "3" show an image badge and hide the number text. Any other rank shows
            // as text, and an empty rank is shown as two spaces.
            if ("1".equals(index)) {
                iv.setImageResource(R.drawable.num_one);
                tv.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
            } else if ("2".equals(index)) {
                iv.setImageResource(R.drawable.num_two);
                tv.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
            } else if ("3".equals(index)) {
                iv.setImageResource(R.drawable.num_three);
                tv.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                if (StringUtils.isEmpty(index)) {
                    index = "  ";
                }
                helper.setText(R.id.number, index);
            }

            helper.setText(R.id.key, columnList.get(2));
            helper.setText(R.id.value, columnList.get(3));
            ImageLoader.loadAvatar(getActivity(), columnList.get(1), (ImageView) helper.getView(R.id.icon));


            // 点赞
            View like = helper.getView(R.id.like);
            // 该类型不显示点赞
            if ("1329".equals(mMessageType)) {
                // This message type returns before the tags and the click listener are set, so its
                // rows cannot be liked.
                like.setVisibility(View.GONE);
                return;
            }
            // The row and its adapter position are stored as tags on the like view, so onClick can
            // find the row again without a lookup.
            final ReportResp.TableData.TableRow2 item1 = item;
            JsonObject param = item1.getParams();
            like.setTag(item1);
            like.setTag(R.id.custom_id, helper.getAdapterPosition());

            // The server's "ispraise" value seeds isPraise only while isPraise is null. For
            // example, if the server says 0 and the user likes the row, isPraise becomes 1, and
            // rebinding keeps the 1 even though params still say 0.
            int ispraiseKey = JsonUtil.hasKey(param,"ispraise") ? JsonUtil.getElement(param,"ispraise").getAsInt() : 0;
            if (item1.isPraise == null) {
                item1.isPraise = ispraiseKey;
            }
            like.setSelected(item1.isPraise == 1);

            // praiseCount is seeded the same way, once, from "praiseCount". A missing key counts
            // as 0.
            int praisecount = JsonUtil.hasKey(param,"praiseCount") ? JsonUtil.getElement(param,"praiseCount").getAsInt() : 0;
            if (item1.praiseCount == null) {
                item1.praiseCount = praisecount;
            }
            helper.setText(R.id.count, String.valueOf(item1.praiseCount));
            like.setOnClickListener(CommRankFragment.this);
        }
    };

    public static Intent newIntent(Context context, String messageType, String groupId, String text, Boolean isNeedTitle, String id, String title) {
        Intent intent = TitleBarFragment.newNormalIntent(context, CommRankFragment.class);
        ArgumentInjector.injectIntent(intent, CommRankFragment.class,
                messageType, groupId, text, isNeedTitle, id, title);
        return intent;
    }

    /**
     * Uses the same argument keys as the SimpleAutowire annotations. The container builds embedded
     * rank tabs this way, with isNeedTitle false and a null title.
     */
    public static CommRankFragment newInstance(String messageType, String groupId, String text, Boolean isNeedTitle, String id, String title) {
        CommRankFragment fragment = new CommRankFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message_type", messageType);
        bundle.putString("group_number", groupId);
        bundle.putString("text", text);
        bundle.putBoolean("is_new", isNeedTitle);
        bundle.putString("template_id", id);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    protected void handleResponse(Response response) {
        int id = response.getRequestInfo().getRequestId();
        // If the table is null, the method returns before hasLoaded is set, so a later
        // loadRankData call can request the data again.
        if (id == 10496) {
            ReportResp resp = (ReportResp) response.getData();
            ReportResp.TableData table = resp.getTable();
            if (table == null) {
                return;
            }

            JsonObject params2 = table.getParams();
            startDate = JsonUtil.getStringValue(params2, "startDate", null);
            endDate = JsonUtil.getStringValue(params2, "endDate", null);

            List<ReportResp.TableData.TableRow2> rows = table.getDatas();
            // The new rows replace the adapter's data rather than being appended to it.
            adapter.setNewData(rows);
            hasLoaded = true;
        } else if (id == 10513) { // 点赞
            dismissProgress();
            // The liked state is flipped locally whenever a 10513 reply arrives; nothing in the
            // reply is read. For example, 0 with count 5 becomes 1 with count 6, and 1 with count
            // 6 becomes 0 with count 5.
            selectedItem.isPraise = selectedItem.isPraise.equals(0) ? 1 : 0;
            adapter.notifyItemChanged(selectedPosition);

            if (selectedItem.isPraise == 1 && likeView != null) {
                selectedItem.praiseCount = selectedItem.praiseCount + 1;
                likeView.setSelected(true);

                if (praisePopup == null) {
                    praisePopup = new LikePopup(getActivity());
                }
                praisePopup.show(getView(), likeView);
            } else {
                // The count is decremented but clamped at zero, so a row whose count is already 0
                // stays at 0.
                selectedItem.praiseCount = selectedItem.praiseCount != 0 ? selectedItem.praiseCount - 1: 0;
                if (likeView != null) {
                    likeView.setSelected(false);
                }
            }
        } else {
            super.handleResponse(response);
        }
    }

    public void loadRankData(String params) {
        // An empty text argument, or a report that has already loaded, makes this call do nothing.
        if (StringUtils.isEmpty(params) || hasLoaded) {
            return;
        }
        Map<String, String> reqParams = Utility.jsonToMap(params);
        // These two keys are put after the JSON is parsed, so they replace any keys of the same
        // name that came from the text.
        reqParams.put("templetId", mTemplateId);
        reqParams.put("fromUserId", getCurrentUserId());
        if (pageLoader == null) {
            pageLoader = new SummaryLogic(getActivity().getApplicationContext());
        }
        pageLoader.loadNewSummaryReportByGroup(getCurrentUserId(),
                mGroupNumber, mMessageType, reqParams, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When isNeedTitle is false, which is how the container creates its rank tabs, the title
        // bar is hidden.
        if (!isNeedTitle) {
            Utility.hideTitleBar(getView(), getActivity());
        } else {
            UIAction.setTitleText(this, StringUtils.nullToEmpty(mTitle));
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The loader is created before loadRankData runs, so the first request always uses a fresh
        // instance.
        pageLoader = new SummaryLogic(getActivity().getApplicationContext());
        ensureHandler();

        loadRankData(mText);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.like) {
            likeView = v;
            selectedItem = (ReportResp.TableData.TableRow2) v.getTag();
            // Only like views carry a row tag. A tap on a view with no tag returns without sending
            // anything.
            if (selectedItem == null)
                return;
            selectedPosition = (Integer) v.getTag(R.id.custom_id);
            JsonObject param = selectedItem.getParams();
            PraiseReportResp resp = new PraiseReportResp();
            PraiseReportResp.PraiseReport report = new PraiseReportResp.PraiseReport();
            resp.reportPraise = report;

            report.schoolId = JsonUtil.getLongValue(param, "schoolId", null);
            // When the row has no "schoolId", the school id is taken from the parent id of the
            // group found in local storage. Long.parseLong throws if that id is not numeric.
            if (report.schoolId == null) {
                ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                        ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
                if (groupInfo != null) {
                    report.schoolId = Long.parseLong(groupInfo.getPId());
                }
            }
            report.userId = JsonUtil.getLongValue(param, "userId", null);
            report.groupId = JsonUtil.getStringValue(param,"groupId", null);
            // When the row has no "groupId", the fragment's own group number is used.
            if (report.groupId == null) {
                report.groupId = mGroupNumber;
            }

            // The request asks for the opposite of the current state: 1 becomes 0 and 0 becomes 1.
            // The local copy is flipped only when the reply arrives.
            report.ispraise = selectedItem.isPraise.equals(1) ? 0 : 1;
            report.startDate = startDate;
            report.endDate = endDate;
            report.templetId = mTemplateId;


            if (praiseLoader == null) {
                praiseLoader = new SummaryLogic(getActivity().getApplicationContext());
            }
            ensureHandler();
            // The progress dialog cannot be cancelled. It is dismissed in the 10513 branch of
            // handleResponse.
            showLoadingWithId(R.string.please_wait, false);
            praiseLoader.loadRankPraise(resp, new WeakRefResponseListener(this));

        } else {
            super.onClick(v);
        }
    }
}
