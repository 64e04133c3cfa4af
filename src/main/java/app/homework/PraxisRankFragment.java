/*
 * Shows a searchable ranking list for one homework message in a group; it is loaded when the
 * activity is created and loaded again when a correction screen returns OK. handleResponse keeps
 * the full list in rankList and fills the section title. Searching filters rankList by name, and
 * clearing the search restores it. scoreMode, set when user_type is "2" and the current user sent
 * the message, changes the row text, and tapping a row with status "1" then opens the correction
 * screen instead of the read-only answer screen.
 */
package app.homework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.PraxisResp2;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SearchBarListFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.ClassCoverLoader;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业排行榜
 */
@FragmentName("HomeWorkPraxisRankFragment")
public class PraxisRankFragment extends SearchBarListFragment<PraxisResp2.PraxisItem> {

    /**
     * These three values come from the arguments written by newIntent and are sent with the rank
     * request or passed on to detail screens.
     */
    private String groupNumber;
    private String msgId;
    private String fromUserId;

    private TextView sectionTitle;
    /**
     * Full unfiltered list from the last response; search results are always built from it.
     */
    private List<PraxisResp2.PraxisItem> rankList;

    private String userType;
    /**
     * Decided once in onViewCreated; it controls both the row text and the screen opened on a tap.
     */
    private boolean scoreMode;

    /**
     * The reply is request 4354 in handleResponse; the listener is held weakly.
     */
    private void loadRankData() {
        ensureHandler();
        showLoadingWithId(R.string.loading_data, true);
        new PraxisRequestService(getActivity().getApplicationContext())
                .getPraxisRank(getCurrentUserId(), groupNumber, msgId,
                        "praxis_rank", true, new WeakRefResponseListener(this));
    }

    /**
     * The extra keys are read back in onCreate, so both must change together.
     */
    public static Intent newIntent(Context context, String groupNumber, String msgId, String messageFromUserId, String userType) {
        return NormalActivityIntents.createIntent(context, PraxisRankFragment.class).
                putExtra("group_number", groupNumber).
                putExtra("msg_id", msgId).
                putExtra("messaeg_from_user_id", messageFromUserId).
                putExtra("user_type", userType);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.praxis_rank_item;
    }

    @Override
    protected int getHintResId() {
        return R.string.student_name;
    }

    /**
     * The key text is the name. In scoreMode, when isAudit is non-null, the remark is appended
     * after a space and the value column shows the item value; otherwise it shows content. The
     * arrow marks status "1", the only rows onItemClick acts on.
     */
    @Override
    public void convertItem(BaseRVHolderWrapper helper, PraxisResp2.PraxisItem item) {
        super.convertItem(helper, item);

        ImageView icon = helper.getView(R.id.icon);
        ClassCoverLoader.loadAvatar(getActivity(), item.getAvatar(), icon);

        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.nullToEmpty(item.getName()));

        String value;
        if (scoreMode && item.getIsAudit() != null) {
            sb.append(" ");
            sb.append(StringUtils.nullToEmpty(item.getRemark()));
            value = item.getValue();
        } else {
            value = item.getContent();
        }
        helper.setText(R.id.value, StringUtils.nullToEmpty(value));

        helper.setText(R.id.key, sb.toString());


        ImageView arrow = helper.getView(R.id.arrow);
        if ("1".equals(item.getStatus())) {
            ViewUtil.setVisibleIfHidden(arrow);
        } else {
            ViewUtil.hideIfVisible(arrow);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
        super.onClick(v);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showShortToast2(R.string.home_work_praxis_rank);
        View h = addHeader(R.layout.list_section_item_with_text);
        sectionTitle = (TextView) h.findViewById(R.id.section_title);

        SearchBar searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        if (searchBar != null) {
            searchBar.setBackgroundResource(R.drawable.bg_search_circle);
        }

        if ("2".equals(userType) && StringUtils.isSame(getCurrentUserId(), fromUserId)) {
            scoreMode = true;
        }
    }

    @Override
    public void onSearchCleared(SearchBar bar) {
        super.onSearchCleared(bar);
        adapter.setNewData(rankList);
    }

    @Override
    public void onSearchTextChanged(SearchBar bar, String newText) {
        // The match is a case-sensitive substring test on the name, and items with an empty name
        // never match. Before the first response, rankList is null and the list stays as it is.
        super.onSearchTextChanged(bar, newText);

        List<PraxisResp2.PraxisItem> data = new ArrayList<>();
        if (rankList == null) {
            return;
        }
        for (PraxisResp2.PraxisItem item : rankList) {
            String name = item.getName();
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            if (name.contains(newText)) {
                data.add(item);
            }
        }
        adapter.setNewData(data);
    }

    /**
     * Progress is dismissed before the check, so both failure and success clear it. The title
     * joins title and remark with a full-width comma.
     */
    @Override
    protected void handleResponse(Response response) {
        Request r = response.getRequestInfo();
        if (r.getRequestId() != 4354) {
            super.handleResponse(response);
            return;
        }

        dismissProgress();
        PraxisResp2 resp = (PraxisResp2) response.getData();
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        PraxisResp2.PraxisInfo info = resp.getPraxis();
        if (info == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.nullToEmpty(info.getTitle())).
                append("，").append(StringUtils.nullToEmpty(info.getRemark()));
        if (sectionTitle != null) {
            sectionTitle.setText(sb.toString());
        }

        // Stored before display so later searches can filter it and clearing can restore it.
        rankList = info.getDatas();
        adapter.setNewData(rankList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (Activity.RESULT_OK != resultCode || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // 101 comes back from the correction screen; the list and title are cleared and
            // reloaded to show the new audit state.
            case 101:
                sectionTitle.setText("");
                adapter.setNewData(null);
                loadRankData();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadRankData();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        PraxisResp2.PraxisItem item = this.adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (!"1".equals(item.getStatus())) {
            return;
        }

        // isAudit equal to 1 opens the correction screen in modify mode; the result comes back as
        // request 101.
        if (scoreMode) {
            boolean modify = false;
            if (item.getIsAudit() != null && item.getIsAudit() == 1) {
                modify = true;
            }
            Intent intent = NormalActivity.createPraxisCorrectIntent(getActivity(), msgId, item.getUserId(), item.getName(), modify);
            startActivityForResult(intent, 101);

        } else {
            Intent intent = NormalActivity.createPraxisAnswerIntent(getActivity(), msgId, item.getUserId(), item.getName());
            startActivity(intent);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are expected to be present, as set by newIntent.
        Bundle b = getArguments();
        groupNumber = b.getString("group_number");
        msgId = b.getString("msg_id");
        fromUserId = b.getString("messaeg_from_user_id");
        userType = b.getString("user_type");
    }
}
