/*
 * Shows, for the message given by msg_id, a list of users split into named sections.
 * onActivityCreated first shows any cached reply with code 1 from a file named after the user and
 * msg_id, then asks PracticeApi for a fresh list. A reply to request 8710 with code 1 replaces the
 * items, and any other reply shows the server message. bindPracticeData flattens the groups into
 * one list of section headers and user rows, which RankAdapter tells apart by whether the item has
 * a user id.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PracticeApi;
import cn.soldalix.groups.logic.transport.data.UserListResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 家庭作业通过率
 */
@FragmentName("PracticePassFragment")
public class PracticePassFragment extends BaseListFragment {

    private String msgId;

    private RankAdapter adapter;

    /**
     * One adapter instance is shared between onViewCreated and bindPracticeData, whichever of them
     * runs first.
     */
    private RankAdapter getRankAdapter() {
        if (adapter == null) {
            adapter = new RankAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Each group becomes a header followed by its users; for example, groups A [u1, u2] and B []
     * give [A, u1, u2, B], so an empty group still shows its header. A null or empty group list
     * clears the items.
     */
    private void bindPracticeData(UserListResp2 resp) {
        List<UserListResp2.UserGroup> groups = resp.getDatas();
        List list = new ArrayList();
        if (groups != null && !groups.isEmpty()) {
            for (UserListResp2.UserGroup userGroup : groups) {
                List<UserListResp2.UserBrief> briefs = userGroup.getDatas();
                // The header is a UserBrief with only its name set here, so getItemViewType sees
                // no user id and draws it as a section.
                UserListResp2.UserBrief brief = new UserListResp2.UserBrief();
                brief.setName(userGroup.getName());
                list.add(brief);
                if (briefs != null && !briefs.isEmpty()) {
                    list.addAll(briefs);
                }
            }
        }

        RankAdapter adapter = getRankAdapter();
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 8710: {
                UserListResp2 resp = (UserListResp2) response.getData();
                // A failed refresh leaves the cached items on screen and only shows the message.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    bindPracticeData(resp);
                }
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.practice_pass_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String fileName = PracticeApi.buildPracticeFileName(userId, "practice_pass", null, null, null, null, msgId);
        // The cache is read and bound before the network request, so the list can show data before
        // the reply arrives.
        UserListResp2 cache = Utility.readCacheFile(getActivity(), userId, fileName, UserListResp2.class);
        if (cache != null && cache.getCode() == 1) {
            bindPracticeData(cache);
        }

        ensureHandler();
        PracticeApi api = new PracticeApi(getActivity().getApplicationContext());
        // The result is delivered to handleResponse as request 8710, which replaces the items
        // bound from the cache.
        api.loadPracticePassList(userId, msgId, "practice_pass", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgId = getArguments().getString("msg_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setAdapter(getRankAdapter());
    }

    private class RankAdapter extends DividerListAdapter {

        private Context context;
        private LayoutInflater inflater;

        public RankAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            UserListResp2.UserBrief brief = (UserListResp2.UserBrief) getItem(position);
            // convertView is only reused for rows of the same type, so the tag is always the
            // holder kind that this case expects.
            switch (viewType) {
                case 0:
                    GridItemViews.SectionViewHolder sectionHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        sectionHolder = new GridItemViews.SectionViewHolder();
                        sectionHolder.bindView(convertView);
                        convertView.setTag(sectionHolder);
                    } else {
                        sectionHolder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }

                    sectionHolder.titleView.setText(StringUtils.nullToEmpty(brief.getName()));
                    break;
                case 1:
                    RankViewHolder rankHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.praxis_rank_item, parent, false);
                        rankHolder = new RankViewHolder();
                        convertView.findViewById(R.id.item);
                        rankHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        rankHolder.key = (TextView) convertView.findViewById(R.id.key);
                        TextView value = (TextView) convertView.findViewById(R.id.value);
                        rankHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                        // The arrow is hidden on every rank row when the row is created.
                        rankHolder.arrow.setVisibility(View.GONE);
                        convertView.setTag(rankHolder);
                    } else {
                        rankHolder = (RankViewHolder) convertView.getTag();
                    }
                    ImageLoaderUtils.displayAvatar(rankHolder.icon, brief.getAvatar());
                    rankHolder.key.setText(StringUtils.nullToEmpty(brief.getName()));
                    break;
                default:
                    break;
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            UserListResp2.UserBrief brief = (UserListResp2.UserBrief) getItem(position);
            // Rows with an empty user id are treated as section headers, and any item with a user
            // id is treated as a user row.
            if (StringUtils.isEmpty(brief.getUserId())) {
                return 0;
            } else {
                return 1;
            }
        }

        class RankViewHolder {
            ImageView icon;
            TextView key;
            ImageView arrow;
        }
    }
}
