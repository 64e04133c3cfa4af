/*
 * Shows which members of a group have read, joined or otherwise answered one message, as a
 * five-column avatar grid with a status icon per member and a title with counts. onCreate reads
 * the message id, group number, type code and options from the arguments. onViewCreated builds the
 * grid and its adapter. onActivityCreated first shows any cached status response, then sends one
 * of five requests chosen by the type code, and handleResponse replaces the grid contents with the
 * result. The type code decides which user list is read (root or readed), which status field
 * judges each user, the title text and the icons.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants.ToggleFlag;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.ReadMemberService;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.ReadStatusResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读成员
 */
@FragmentName("ReadMemberFragment")
public class ReadMemberFragment extends BaseFragment implements View.OnClickListener, MemberGridView.OnGridItemClickListener {

    /**
     * Stored record of this message for the current user, or null when none is found; it decides
     * whether the reminder button is shown and, for type 1002, which icon members get.
     */
    private ContentQueries.ContentRecord cacheStore;
    // 消息Id
    private String msgId;

    // 群组id
    private String groupNumber;

    // 消息类型
    private String type;

    /**
     * Set only at the end of onActivityCreated when group info is found; while it is null, grid
     * clicks do nothing.
     */
    private String sessionId;

    private String subTitle;

    private MemberGridExtGridView membersGrid;

    /**
     * When true, the plain title and count format use the read-submit wording, unless an earlier
     * type check has already matched.
     */
    private boolean isRecite;

    /**
     * Only matters with type 1185: true switches both the request and the titles to the enroll
     * variants, while false leaves 1185 on the default read-member request and wording.
     */
    private boolean isNoticeApply;

    private TextView titleText;

    /**
     * Member count passed in by the caller; when it is larger than the counted responders, the
     * difference is shown in the section header.
     */
    private int cardReadCount;

    /**
     * Section header that is made visible only by updateReadCounts, when cardReadCount exceeds the
     * counted members.
     */
    private View sectionView;
    private TextView sectionTitle;

    /**
     * Created in onViewCreated; showMembers does nothing while it is still null.
     */
    private ReadMemberAdapter adapter;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.read_member_grid, container, false);
    }

    @Override
    public boolean onGridItemClick(MemberGridView parent, int scrollState, int referState, View view, Object item) {
        // Only member entries open a profile, and every path returns false.
        if (item instanceof ReadStatusResp.ReadStatusUser) {
            ReadStatusResp.ReadStatusUser user = (ReadStatusResp.ReadStatusUser) item;
            // No profile is opened until onActivityCreated has found the group and stored its
            // session id.
            if (sessionId == null) {
                return false;
            }

            if (user.getUserId() == null) {
                return false;
            }

            startActivity(NormalActivity.buildUserInfoIntent(getActivity(), String.valueOf(user.getUserId()), groupNumber, user.getName(), false));
        }
        return false;
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment is detached, and touching views or resources
        // then would fail, so they are dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only these four request ids are read as a ReadStatusResp here; every other response goes
        // to the base class handling.
        if (requestId == 1040 || requestId == 1042 || requestId == 1044 || requestId == 1064) {
            ReadStatusResp resp = (ReadStatusResp) response.getData();
            // A null body or a code other than 1 leaves the grid as it was, cached contents
            // included.
            if (resp != null && resp.getCode() == 1) {
                ArrayList<ReadStatusResp.ReadStatusUser> users;
                // Type 1007 lists its members in the root list and all other types in the readed
                // list; the cache path below makes the same split.
                if ("1007".equals(type)) {
                    users = resp.getRoot();
                } else {
                    users = resp.getReaded();
                }

                // An empty result does not clear the grid, so members shown from the cache stay
                // visible.
                if (users == null || users.isEmpty()) {
                    return;
                }
                showMembers(users);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lookup needs groupNumber and msgId, which onCreate has already read from the
        // arguments.
        cacheStore = ContentQueries.ContentRecord.query(getActivity(), MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());
        // The reminder button appears only when the record belongs to the current user and the
        // group type does not pass isType5.
        if (cacheStore != null && StringUtils.isEqual(cacheStore.getUserId(), getCurrentUserId())) {
            if (!CommCheck.isType5(GroupSessionFacade.getGroupType())) {
                int titleId = R.string.remind_title;
                // Button text: type 1006, and type 1002 when the record has an extension, get the
                // un-commit wording; every other case gets the plain reminder title.
                if ("1006".equals(type)) {
                    titleId = R.string.remind_notice_un_commit;
                } else if ("1002".equals(type)) {
                    if (StringUtils.isEmpty(cacheStore.getExtension())) {
                        titleId = R.string.remind_title;
                    } else {
                        titleId = R.string.remind_homework_un_commit;
                    }
                }
                UIAction.setRightImageButton(getView(), titleId, this);
            }
        }

        // The cached response is shown first so the grid is filled before the network answer
        // arrives; unlike handleResponse, a null or empty list here still reaches showMembers,
        // which then resets the title to its plain form.
        ReadStatusResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(),
                ReadMemberService.buildFileKey(msgId, getCurrentUserId(), groupNumber), ReadStatusResp.class);
        if (resp != null && resp.getCode() == 1) {
            ArrayList<ReadStatusResp.ReadStatusUser> users;
            if ("1007".equals(type)) {
                users = resp.getRoot();
            } else {
                users = resp.getReaded();
            }

            showMembers(users);
        }
        ensureHandler();

        // The request is picked by type code: 1020 loads enroll members, 1007 question-join
        // members, 1185 with isNoticeApply notice-board readers, 1042 and 1129 the new read list,
        // and everything else the default read list; each result comes back through
        // handleResponse.
        if ("1020".equals(type)) {
            ReadMemberService requestService = new ReadMemberService(getActivity().getApplicationContext());
            requestService.loadEnroolMembersByMsgId(msgId, getCurrentUserId(), groupNumber, 0L, new WeakRefResponseListener(this));
        }else if ("1007".equals(type)) {
            ReadMemberService requestService = new ReadMemberService(getActivity().getApplicationContext());
            requestService.loadQuestionJoinMembersByMsgId(msgId, getCurrentUserId(), groupNumber, 0L, new WeakRefResponseListener(this));
        }else if ("1185".equals(type) && isNoticeApply) {
            ReadMemberService requestService = new ReadMemberService(getActivity().getApplicationContext());
            requestService.loadNoticeBoardReadMembers(msgId, getCurrentUserId(), groupNumber, 0L, new WeakRefResponseListener(this));
        } else if ("1042".equals(type) || "1129".equals(type)) {
            ReadMemberService requestService = new ReadMemberService(getActivity().getApplicationContext());
            requestService.loadNewReadMembersByMsgId(msgId, getCurrentUserId(), groupNumber, 0L, new WeakRefResponseListener(this));
        } else {
            ReadMemberService requestService = new ReadMemberService(getActivity().getApplicationContext());
            requestService.loadReadMembersByMsgId(msgId, getCurrentUserId(), groupNumber, 0L, new WeakRefResponseListener(this));
        }
        // The session id is read after the requests are sent; with no group info it stays null and
        // member clicks never open a profile.
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.query(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        if (groupInfo == null) {
            return;
        }
        sessionId = groupInfo.getSessionId();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // The right button exists only when onActivityCreated added it; it opens the reminder
        // screen for this message and passes the type code along.
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
                Intent intent = NormalActivity.buildRemindIntent(getActivity(), msgId, groupNumber);
                intent.putExtra("message_type", type);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, and msg_id and group_number are required.
        Bundle bundle = getArguments();
        msgId = bundle.getString("msg_id");
        groupNumber = bundle.getString("group_number");
        type = bundle.getString("type");
        subTitle = bundle.getString("sub_title");
        // Finishing the activity does not stop this method, so the remaining arguments are still
        // read.
        if (StringUtils.isEmpty(msgId) || StringUtils.isEmpty(groupNumber)) {
            getActivity().finish();
        }
        isRecite = bundle.getBoolean("IS_RECITE", false);
        isNoticeApply = bundle.getBoolean("notice_is_apply");
        cardReadCount = bundle.getInt("extra_card_read_count", 0);
    }

    /**
     * Keeps the adapter in a field so that showMembers can reach it later.
     */
    private ReadMemberAdapter createAdapter() {
        adapter = new ReadMemberAdapter(getActivity());
        return adapter;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        membersGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        // The title starts with the plain wording; updateReadCounts later replaces it with the
        // count format.
        UIAction.setTitleText(this, popFragment());
        membersGrid.setMembers(createAdapter());
        membersGrid.setOnGridItemClickListener(this);
        membersGrid.setNumColumns(5);
        titleText = (TextView) view.findViewById(R.id.title_text);
        sectionView = view.findViewById(R.id.section);
        sectionTitle = (TextView) sectionView.findViewById(R.id.section_title);
    }

    /**
     * Plain screen title: a non-empty subTitle wins, otherwise the first matching type check picks
     * the text. For example, type 1129 gives the read-submit title, while type 1042 gives the
     * question title even when isRecite is true, because 1042 is tested first.
     */
    protected String popFragment() {
        if (!StringUtils.isEmpty(subTitle)) {
            return subTitle;
        }
        return getString("1020".equals(type) || ("1185".equals(type) && isNoticeApply) ? R.string.enroll_person_title :

                ("1042".equals(type) || "1069".equals(type) || "1208".equals(type)) ?
                R.string.question_person_title : "1007".equals(type) ? R.string.question_join_title : "1040".equals(type) ? R.string.join_member_title :
                ("1059".equals(type) || "1129".equals(type) || isRecite) ? R.string.read_submit_title : "1186".equals(type) ? R.string.had_submit_recitation_title : R.string.read_member_title);
    }

    /**
     * Count format that follows the same order as popFragment, except that type url also maps to
     * the question count format; with a subTitle, the format takes the subtitle and two numbers,
     * otherwise only the two numbers.
     */
    protected int getCountTitleFormat() {
        if (!StringUtils.isEmpty(subTitle)) {
            return R.string.read_member_sub_title_fmt;
        }
        return "1020".equals(type) || ("1185".equals(type) && isNoticeApply) ? R.string.enroll_person_count_title_fmt :

                ("1042".equals(type) || "url".equals(type) || "1069".equals(type) || "1208".equals(type)) ?
                R.string.question_person_count_title_fmt : "1007".equals(type) ? R.string.question_person_join_count_title_fmt : "1040".equals(type) ? R.string.join_member_title_fmt :
                ("1059".equals(type) || "1129".equals(type) || isRecite) ? R.string.read_submit_title_fmt : "1186".equals(type) ? R.string.had_submit_recitation_title_fmt : R.string.read_member_title_fmt;
    }

    /**
     * Counts members whose flag is ENABLED, 4, 5, 6 or 7 and passes that count and the list size
     * to the count format; flag 8 is not counted, though getView gives it an icon. For example, 10
     * users with 6 matching flags and a cardReadCount of 8 give a title built from 6 and 10, plus
     * a section showing 2 followed by the fixed text.
     */
    private void updateReadCounts(ArrayList<ReadStatusResp.ReadStatusUser> list) {
        // A null or empty list puts the plain title back and leaves the section as it was.
        if (list == null || list.isEmpty()) {
            titleText.setText(popFragment());
            return;
        }
        int count = list.size();
        int actualCount = 0;
        // Type 1007 judges each user by the joined flag and all others by the readed flag,
        // matching getView.
        boolean useJoined = "1007".equals(type);
        for (ReadStatusResp.ReadStatusUser u : list) {
            String flag = useJoined ? u.getJoined() : u.getReaded();
            if (!String.valueOf(ToggleFlag.ENABLED).equals(flag)
                && !String.valueOf(4).equals(flag)
                && !String.valueOf(5).equals(flag)
                && !"6".equals(flag)
                && !"7".equals(flag)) {
                continue;
            }
            actualCount++;
        }

        // The section is only ever made visible here and never hidden again, so once shown it
        // stays through later refreshes.
        if (cardReadCount > 0 && cardReadCount > actualCount) {
            sectionView.setVisibility(View.VISIBLE);
            sectionTitle.setText(cardReadCount - actualCount + "个人已退出");
            sectionTitle.setGravity(Gravity.CENTER);
        }

        if (!StringUtils.isEmpty(subTitle)) {
            // The argument order must match the format chosen by getCountTitleFormat, with the
            // subtitle first when present.
            titleText.setText(getString(getCountTitleFormat(), subTitle, actualCount, count));
        } else {
            titleText.setText(getString(getCountTitleFormat(), actualCount, count));
        }
    }


    /**
     * The adapter keeps the given list, refresh redraws the grid, and the title counts are then
     * recomputed from the same list.
     */
    private void showMembers(ArrayList<ReadStatusResp.ReadStatusUser> users) {
        ReadMemberAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        adapter.setItems(users);
        membersGrid.refresh();
        updateReadCounts(users);
    }

    /**
     * Grid adapter that reads the fragment's type and cacheStore directly, so its icons follow the
     * current message type.
     */
    public class ReadMemberAdapter extends MemberGridAdapter {

        private LayoutInflater inflater;
        private List<ReadStatusResp.ReadStatusUser> items;

        public ReadMemberAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Icon choice: url, 1020, 1007 and 1186 always get the sign-up icon. For 1040, flags 4, 5,
         * 6 and 7 each map to their own icon, 8 or an empty flag to the not-attended icon, and
         * anything else to the read icon. Type 1208, and 1002 when the cached record has an
         * extension, get the join icon; all other types get the read icon. For example, type 1040
         * with flag 7 gives ico_metting_late.
         */
        public int getStatusIcon(String status) {
            if ("url".equals(type)) {
                return R.drawable.ico_sign_up;
            }
            else if ("1020".equals(type) || "1007".equals(type) || "1186".equals(type)) {
               return R.drawable.ico_sign_up;
            } else if ("1040".equals(type)) {
                if (String.valueOf(4).equals(status)) {
                    return R.drawable.ico_join;
                }
                if (String.valueOf(5).equals(status)) {
                    return R.drawable.ico_nojoin;
                }
                if ("6".equals(status)) {
                    return R.drawable.ico_metting_yes;
                }if ("7".equals(status)) {
                    return R.drawable.ico_metting_late;
                }if ("8".equals(status) || StringUtils.isEmpty(status)) {
                    return R.drawable.ico_metting_not;
                }

                return R.drawable.ico_readed;
            } else if ("1208".equals(type) || ("1002".equals(type) && cacheStore != null && !StringUtils.isEmpty(cacheStore.getExtension()))) {
                return R.drawable.ico_join;
            }
            return R.drawable.ico_readed;
        }

        @Override
        public View getView(View convertView, LayoutInflater layoutInflater, ViewGroup parent, int position) {
            // Rows are recycled: a new row is inflated with the adapter's own inflater and its
            // views are kept in a ViewHolder tag, while a reused row takes its holder back from
            // that tag.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.read_member_grid_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.flagView = (ImageView) convertView.findViewById(R.id.user_flag);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReadStatusResp.ReadStatusUser user = (ReadStatusResp.ReadStatusUser) getItem(position);
            if (user != null) {
                holder.nameView.setText(StringUtils.nullToEmpty(user.getName()));
                ImageLoaderUtils.displayAvatar(holder.icon, user.getAvatar());
                // Without a flag view, the row is returned with only name and avatar set.
                if (holder.flagView == null) {
                    return convertView;
                }

                // The icon shows for the counted flags plus 8; any other flag hides it, so a
                // recycled row does not keep an old icon.
                boolean useJoined = "1007".equals(type);
                String flag = useJoined ? user.getJoined() : user.getReaded();
                if (String.valueOf(ToggleFlag.ENABLED).equals(flag)
                        || String.valueOf(4).equals(flag)
                        || String.valueOf(5).equals(flag)
                        || "6".equals(flag)
                        || "7".equals(flag)
                        || "8".equals(flag)
                        ) {
                    holder.flagView.setImageResource(getStatusIcon(flag));
                    holder.flagView.setVisibility(View.VISIBLE);
                } else {
                    holder.flagView.setVisibility(View.GONE);
                }
            } else {
                // Null entry: the name is cleared, any pending avatar load is cancelled and the
                // default avatar is set, so a recycled row shows nothing of its previous member.
                holder.nameView.setText("");
                ImageLoaderUtils.cancelDisplayTask(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
                if (holder.flagView == null) {
                    return convertView;
                }
                holder.flagView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Stores the caller's list itself rather than a copy; the grid must be refreshed
         * afterwards, as showMembers does.
         */
        public void setItems(List<ReadStatusResp.ReadStatusUser> newItems) {
            items = newItems;
        }

        @Override
        public int getCount() {
            List<ReadStatusResp.ReadStatusUser> items = this.items;
            // No list yet counts as zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            List<ReadStatusResp.ReadStatusUser> items = this.items;
            // Positions outside the list are not checked and would throw from the list.
            return items == null ? null : items.get(position);
        }

        class ViewHolder {
            ImageView icon;
            TextView nameView;
            ImageView flagView;
        }
    }
}
