/*
 * Shows a ranked list of per-member results for one group message and lets permitted users open a
 * member's answer. The list is first filled from a cached response read in onActivityCreated, then
 * a network request (request id 4354) refreshes it through onResponse; both paths feed the same
 * lazily created adapter via refreshList. Flags read from the arguments in onCreate (fromVc,
 * canOpenDetail, messageType, type) later decide the layout, whether rows show an arrow and open,
 * and which answer screen is launched. The title comes from the response when present, otherwise
 * from a default resource.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.PraxisResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.Utils;

import java.util.List;

/**
 * 习题排行
 */
@FragmentName("PraxisRankFragment")
public class PraxisRankFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String msgId;
    private String groupNumber;
    private String parentId;
    private boolean fromVc;
    private PraxisRankAdapter adapter;
    private boolean canOpenDetail;
    private String messageType;
    private String type;
    private String title;

    /**
     * Relies on fromVc already being read from the arguments in onCreate; before that it is false
     * and the first layout is chosen.
     */
    @Override
    protected int getLayoutResId() {
        if (!fromVc) {
            return R.layout.pref_list_view;
        } else {
            return R.layout.action_bar_list_view;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are used without a null check, so the fragment must be created with a
        // Bundle.
        Bundle arg = getArguments();
        groupNumber = arg.getString("group_number");
        msgId = arg.getString("msg_id");
        arg.getString("text");
        fromVc = arg.getBoolean("from_vc");
        // parentId is only read when fromVc is set, and is only passed on to the answer screen in
        // that same case.
        if (fromVc) {
            parentId = arg.getString("parent_id");
        }
        // When no message_type key is present, both messageType and type stay null, which sends
        // onItemClick to the praxis answer branch.
        if(arg.containsKey("message_type")){
            messageType = arg.getString("message_type");
            type = arg.getString("type");
        }
        // Detail access is granted when the member query returns "2" for the current user, or when
        // is_readed equals ENABLED's int value; a missing is_readed defaults to 0.
        int isReaded = arg.getInt("is_readed", 0);
        String userId = getCurrentUserId();
        if ("2".equals(ContentQueries.GroupMember.queryUserType(getActivity(), groupNumber,
                userId, userId)) || Constants.ToggleFlag.ENABLED.intValue() == isReaded) {
            canOpenDetail = true;
        }
        if (arg.containsKey("title")) {
            title = arg.getString("title");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ContentQueries.ContentRecord messageInfo = ContentQueries.ContentRecord.query(getActivity(),
                MessageManager.getGroupMessageUri(groupNumber), msgId, getCurrentUserId());
        if (messageInfo != null) {
            String infoType = messageInfo.getType();
            // Because && binds tighter than ||, the button shows when the type is "1047" and the
            // sender is the current user, or when the type is "1069", the group number is
            // non-empty and the member query returns "2".
            if ("1047".equals(infoType) && Utils.isEqual(messageInfo.getUserId(), getCurrentUserId())
                    || "1069".equals(infoType)
                    && !Utils.isEmpty(groupNumber)
                    && "2".equals(ContentQueries.GroupMember.queryUserType(getActivity(), groupNumber,
                    getCurrentUserId(), getCurrentUserId()))) {
                UIAction.setRightTitleButton(getView(), R.string.remind_un_commit, this);
            }
        }

        ListView listView = this.listView;
        // The adapter is attached before the cache is read, so refreshList fills the same instance
        // the list displays.
        listView.setAdapter(getOrCreateAdapter());

        // The cache key uses only user, the "praxis_rank" tag, group and message id; all other
        // parts are null.
        String key = PraxisRequestService.buildFileKey(
                getCurrentUserId(),
                "praxis_rank",
                groupNumber,
                msgId,
                null, null, null, null, null, null, null);
        PraxisResp2 response = Utility.readCacheFile(getActivity(),
                getCurrentUserId(),
                key, PraxisResp2.class);
        // Only code 1 counts as a usable cached response; otherwise the list stays empty until the
        // network reply arrives.
        if (response != null && response.getCode() == 1) {
            PraxisResp2.PraxisInfo info = response.getPraxis();
            if (info != null) {
                    refreshList(info.getDatas());
                    String title;
                    // The response-level title wins; the inner info title is only used when it is
                    // empty.
                    if (Utils.isEmpty(response.getTitle())) {
                        title = info.getTitle();
                    } else {
                        title = response.getTitle();
                    }
                    if (!Utils.isEmpty(title)) {
                        UIAction.setTitleText(this, title);
                    }
                }
        }
        ensureHandler();
        PraxisRequestService service = new PraxisRequestService(getActivity().getApplicationContext());
        // The listener wraps this fragment, so the result comes back through onResponse.
        service.getPraxisRank(getCurrentUserId(), groupNumber, msgId, "praxis_rank", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, since UI and
        // getActivity() calls below need an attached fragment.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 4354) { // 习题排行
            super.onResponse(response);
        } else {
            PraxisResp2 resp = (PraxisResp2) response.getData();
            // On a failed or empty reply a message is shown and the list keeps whatever the cache
            // put there.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            PraxisResp2.PraxisInfo info = resp.getPraxis();
            String title;
            if (Utils.isEmpty(resp.getTitle())) {
                // Unlike the cache path, the title is still set here even when info is null, as
                // long as the response carries one.
                title = info != null ? info.getTitle() : null;
            } else {
                title = resp.getTitle();
            }

            if (!Utils.isEmpty(title)) {
                UIAction.setTitleText(this, title);
            }

            if (info != null) {
                refreshList(info.getDatas());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            Intent intent = NormalActivity.createPraxisDetailIntent(getActivity(), msgId, groupNumber);
            // messageType may be null here when the arguments had no message_type key.
            intent.putExtra("message_type", messageType);
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A title passed in the arguments only suppresses this default; it is not itself shown
        // here, and a response title can still replace either.
        if (Utils.isEmpty(title)) {
            UIAction.setTitleRes(this, R.string.praxis_rank_title);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // List positions count header views, so they are subtracted: with one header, a tap on
        // position 0 gives dataIndex -1 and is ignored.
        int headerViewsCount = 0;
        if (parent instanceof ListView) {
            headerViewsCount = ((ListView) parent).getHeaderViewsCount();
        }
        int dataIndex = position - headerViewsCount;
        if (dataIndex < 0) {
            return;
        }
        // getItemAtPosition takes the raw position because the ListView's own adapter already
        // accounts for headers.
        PraxisResp2.PraxisItem item = (PraxisResp2.PraxisItem) parent.getItemAtPosition(position);
        if (item != null) {
            // Same test the adapter uses to show the arrow, so only rows with an arrow respond.
            if ("1".equals(item.getStatus()) && canOpenDetail) {
                Intent intent = null;

                // Type "18" with a non-empty messageType opens the member answer screen; every
                // other case opens the praxis answer screen.
                if (!Utils.isEmpty(messageType) && "18".equals(type)) {
                    intent = NormalActivity.createMemberAnswerIntent(getActivity(), msgId, groupNumber, item.getName(), messageType);
                    intent.putExtra("contact_id", item.getUserId());
                } else {
                    intent = NormalActivity.createPraxisAnswerIntent(getActivity(), msgId, item.getUserId(), item.getName());
                    if (fromVc) {
                        NormalActivity.setFromVc(intent, true);
                        NormalActivity.setParentId(intent, parentId);
                        NormalActivity.setGroupNumber(intent, groupNumber);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Lazy creation lets both onActivityCreated and refreshList share one adapter.
     */
    private PraxisRankAdapter getOrCreateAdapter() {
        if (adapter == null) {
            adapter = new PraxisRankAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * A null list is passed straight to setData; how that is handled is left to the base adapter.
     */
    private void refreshList(List<PraxisResp2.PraxisItem> item) {
        PraxisRankAdapter adapter = getOrCreateAdapter();
        adapter.setData(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * A non-static inner class so rows can read the fragment's canOpenDetail flag.
     */
    public class PraxisRankAdapter extends BaseListAdapter2<PraxisResp2.PraxisItem> {
        private Resources resources;

        public PraxisRankAdapter(Context context) {
            super(context);
            resources = context.getResources();
        }

        /**
         * Rows are inflated once and their child views cached in a holder stored as the view tag,
         * then reused when convertView is recycled.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            PraxisRankViewHolder vh;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.praxis_rank_item, parent, false);
                vh = new PraxisRankViewHolder();
                vh.item = convertView.findViewById(R.id.item);
                vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                vh.key = (TextView) convertView.findViewById(R.id.key);
                vh.value = (TextView) convertView.findViewById(R.id.value);
                vh.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(vh);
            } else {
                vh = (PraxisRankViewHolder)convertView.getTag();
            }
            PraxisResp2.PraxisItem item = getItem(position);
            ImageLoaderUtils.displayAvatar(vh.icon, item.getAvatar());
            vh.key.setText(Utils.nullToEmpty(item.getName()));
            vh.value.setText(Utils.nullToEmpty(item.getValue()));

            String resultFlag = item.getResultFlag();
            // Any resultFlag other than the text form of ENABLED, including null, gets the warning
            // colour.
            if (!Utils.isSameText(String.valueOf(Constants.ToggleFlag.ENABLED), resultFlag)) {
                vh.value.setTextColor(resources.getColor(R.color.text_warn));
            } else {
                vh.value.setTextColor(resources.getColor(R.color.pref_item_value_normal));
            }
            if ("1".equals(item.getStatus()) && canOpenDetail) {
                vh.arrow.setVisibility(View.VISIBLE);
            } else {
                vh.arrow.setVisibility(View.GONE);
            }
            // The background is swapped while keeping padding so rows stay aligned whatever
            // drawable is used.
            UIAction.setBackgroundKeepPadding(vh.item, getItemBackground(position));
            return convertView;
        }

        @Override
        protected int getItemBackground(int position) {
            // The last row gets a background without a divider; with 5 rows, position 4 uses
            // bg_pref_item_divider_none.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return R.drawable.bg_notify_list_item;

        }

        /**
         * Adds the row container and avatar; key, value and arrow are inherited from the base
         * holder.
         */
        class PraxisRankViewHolder extends GridItemViews.ItemViewHolder2 {
            View item;
            ImageView icon;
        }
    }
}
