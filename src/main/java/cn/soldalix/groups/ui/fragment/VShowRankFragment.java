/*
 * Shows a leaderboard, first from a cache file for the current user and then from a network
 * request whose reply replaces it. The arguments give the message type, an optional category id
 * and a subtitle, while rankType is fixed to "rank_list". The cache key and the request both use
 * these values. Both the cache read and request 9221 go through bindRankList into a single lazily
 * created RankAdapter, which draws the rank badge, avatar, name, class and score, and the medal
 * images for each user.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VShowLogic;
import cn.soldalix.groups.logic.transport.data.LeaderboardResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 排行榜
 */
@FragmentName("VShowRankFragment")
public class VShowRankFragment extends PrefListFragment {

    private String messageType;
    /**
     * Stays null when the "category_id" argument is missing.
     */
    private String categoryId;
    /**
     * Set to "rank_list" in onActivityCreated before it is used.
     */
    private String rankType;

    private String subTitle;

    /**
     * Created once by getRankAdapter. onViewCreated attaches it and the loaders fill it, so every
     * path shares one instance.
     */
    private RankAdapter rankAdapter;

    private RankAdapter getRankAdapter() {
        if (rankAdapter == null) {
            rankAdapter = new RankAdapter(getActivity());
        }
        return rankAdapter;
    }

    /**
     * Replaces the adapter's items with the reply's data and redraws. Both callers check for code
     * 1 first.
     */
    private void bindRankList(LeaderboardResp leaderboardResp) {
        RankAdapter adapter = getRankAdapter();
        adapter.setItems(leaderboardResp.getDatas());
        adapter.notifyDataSetChanged();
    }

    /**
     * Replies are ignored once the fragment is detached. For 9221, a null reply or a code other
     * than 1 shows the server message and leaves the current list as it is.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            case 9221:
                LeaderboardResp leaderboardResp = (LeaderboardResp) response.getData();
                if (leaderboardResp == null || leaderboardResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                bindRankList(leaderboardResp);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        this.rankType = "rank_list";
        // The cache key is built from the same messageType, categoryId and rankType that go into
        // the request below.
        String fileName = VShowLogic.buildVShowFileKey(messageType, null, userId, messageType, null, categoryId, rankType);
        LeaderboardResp leaderboardResp = Utility.readCacheFile(getActivity(), userId, fileName, LeaderboardResp.class);
        // Cached data is shown only when its code is 1; the request below is sent in every case.
        if (leaderboardResp != null && leaderboardResp.getCode() == 1) {
            bindRankList(leaderboardResp);
        }

        ensureHandler();
        (new VShowLogic(getActivity().getApplicationContext())).
                getVRankList(messageType, userId, categoryId, rankType, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so arguments must be supplied.
        Bundle bundle = getArguments();
        messageType = bundle.getString("message_type");
        if (bundle.containsKey("category_id")) {
            categoryId = bundle.getString("category_id");
        }
        subTitle = bundle.getString("sub_title");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(subTitle));
        // Attached here, before onActivityCreated fills it from cache or network.
        listView.setAdapter(getRankAdapter());
    }


    @Override
    protected int finishActivity() {
        // The pref_sub_list_view layout, supplied to the base class.
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected int getTitleResId() {
        return R.string.v_show_person;
    }

    /**
     * Binds RankUser items to v_rank_list_item rows.
     */
    private class RankAdapter extends BaseListAdapter2<LeaderboardResp.RankUser> {

        public RankAdapter(Context context) {
            super(context);
        }

        /**
         * Reuses row views through a RankViewHolder stored as the view's tag. Ranks 1 to 3 show a
         * badge image and hide the number; every other rank shows its number.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            RankViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new RankViewHolder();
                convertView = getInflater().inflate(R.layout.v_rank_list_item, parent, false);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
                viewHolder.avatarIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.medalLayout = (LinearLayout) convertView.findViewById(R.id.medal_item);
                viewHolder.rankIcon = (ImageView) convertView.findViewById(R.id.rank_icon);
                viewHolder.rankValue = (TextView) convertView.findViewById(R.id.rank_value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RankViewHolder) convertView.getTag();
            }
            LeaderboardResp.RankUser rankUser = getItem(position);
            // A null rank becomes 0, which takes the numeric branch and shows "0".
            int rank = rankUser.getRank() == null ? 0 : rankUser.getRank();
            if (rank == 1) {
                viewHolder.rankIcon.setBackgroundResource(R.drawable.ico_one);
                viewHolder.rankIcon.setVisibility(View.VISIBLE);
                viewHolder.rankValue.setVisibility(View.GONE);
            } else if (rank == 2) {
                viewHolder.rankIcon.setBackgroundResource(R.drawable.ico_two);
                viewHolder.rankIcon.setVisibility(View.VISIBLE);
                viewHolder.rankValue.setVisibility(View.GONE);
            } else if (rank == 3) {
                viewHolder.rankIcon.setBackgroundResource(R.drawable.ico_three);
                viewHolder.rankIcon.setVisibility(View.VISIBLE);
                viewHolder.rankValue.setVisibility(View.GONE);
            } else {
                viewHolder.rankIcon.setVisibility(View.GONE);
                viewHolder.rankValue.setVisibility(View.VISIBLE);
                viewHolder.rankValue.setText(String.valueOf(rank));
            }
            ImageLoaderUtils.displayAvatar(viewHolder.avatarIcon, rankUser.getAvatar());
            viewHolder.titleView.setText(StringUtils.nullToEmpty(rankUser.getUserName()));
            // Class name and score are joined by a space, with nulls shown as empty.
            viewHolder.contentView.setText(StringUtils.nullToEmpty(rankUser.getClassName()) + " " + StringUtils.nullToEmpty(rankUser.getScore()));
            // Clearing first stops a recycled row from keeping the medals of the user it showed
            // before.
            viewHolder.medalLayout.removeAllViews();
            List<String> list = rankUser.getMedals();
            if (list != null && !list.isEmpty()) {
                // index counts from 1, so index == size marks the last medal, which gets no right
                // padding. With 3 medals, the first two are padded and the third is not.
                int index = 1;
                for (String url : list) {
                    addMedal(viewHolder.medalLayout, url, index == list.size());
                    index++;
                }
                viewHolder.medalLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.medalLayout.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * flag is true for the last medal. Every other medal gets right padding of the
         * map_view_rounded dimension to space it from the next.
         */
        private void addMedal(LinearLayout layout, String url, boolean flag) {
            ImageView imageView = new ImageView(VShowRankFragment.this.getActivity());
            ImageLoaderUtils.displayImage(imageView, url);
            if (!flag) {
                imageView.setPadding(0, 0, VShowRankFragment.this.getResources().getDimensionPixelOffset(R.dimen.map_view_rounded), 0);
            }
            layout.addView(imageView);
        }

        /**
         * The views of one row, kept as the row's tag so findViewById runs only when the row is
         * inflated.
         */
        public class RankViewHolder {
            TextView titleView;
            TextView contentView;
            ImageView avatarIcon;
            LinearLayout medalLayout;
            ImageView rankIcon;
            TextView rankValue;
        }
    }
}
