/*
 * Shows who answered one option of a fill-in praxis, grouped either as an avatar grid or as a text
 * list of name and answer. Arguments are read in onCreate, views are bound in onViewCreated, and
 * onActivityCreated first shows any cached GroupMemberData with code 1 and then requests fresh
 * data. The reply comes back through handleResponse, which hands it to showData, the same path the
 * cache takes. showData routes each group by its type string to showMembers (grid with the
 * right-hand section) or showSection (rows added to errorRoot), and hides any section no group
 * filled.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.GroupMemberData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("PraxisFillAnswerDetailFragment")
public class PraxisFillAnswerDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Container for the text rows of a disabled-type group; showSection empties it before adding
     * rows, so a second showData call (cache, then network) does not duplicate them.
     */
    private LinearLayout errorRoot;
    private TextView sectionTitle;
    /**
     * Made visible by showMembers, and hidden by showData when no enabled-type group came back.
     */
    private View rightView;
    private TextView sectionView;
    private MemberGridExtGridView memberGrid;
    private MembersAdapter membersAdapter;
    private View emptyView;
    private View errorView;

    /**
     * These five fields are filled from the arguments in onCreate, before any view or request code
     * uses them.
     */
    private String praxisId;
    private String optionId;
    private boolean fromVc;
    private int position;
    /**
     * Goes into both the cache key and the request; the value "18" also selects the fixed result
     * title instead of the numbered one.
     */
    private String type;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fill_answer_detail, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment has been detached, when getActivity and the views
        // can no longer be used.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 4364:
                GroupMemberData data = (GroupMemberData) response.getData();
                // A null payload or any code other than 1 only shows a message; whatever the cache
                // already drew stays on screen.
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                showData(data);
                break;

            default:
                // Any other request id goes to the base class.
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The key is built from the same user, type, praxis id and option id that the request
        // below sends, so the cache entry matches this screen.
        String key = PraxisRequestService.buildFileKey(userId, type, null, null, null, null, null, null, praxisId, optionId, null);
        GroupMemberData cache = Utility.readCacheFile(getActivity(), userId, key, GroupMemberData.class);
        // Drawing the cache first fills the screen before the network reply arrives; the reply
        // then redraws it through the same showData.
        if (cache != null && cache.getCode() == 1) {
            showData(cache);
        }
        ensureHandler();
        PraxisRequestService pr = new PraxisRequestService(getActivity().getApplicationContext());
        // The listener holds the fragment weakly, so a pending request does not keep a closed
        // screen alive; the result arrives in handleResponse.
        pr.getFillPraxisAnswerDetail(userId, praxisId, optionId, type, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View view) {
        // Only the title's back button is handled here.
        if (view.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required; with none, the reads below throw. An absent position becomes 0.
        Bundle args = getArguments();
        praxisId = args.getString("praxis_id");
        optionId = args.getString("option_id");
        fromVc = args.getBoolean("from_vc", false);
        position = args.getInt("position");
        type = args.getString("type");
        if (fromVc) {
            String parentId = args.getString("parent_id");
            String groupNumber = args.getString("group_number");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For example, position 3 with a type other than "18" gives the fill title formatted with
        // 3.
        UIAction.setTitleText(this, "18".equals(type)
                ? getString(R.string.praxis_answer_result_title)
                : getString(R.string.praxis_fill_title_fmt, position));

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        emptyView = view.findViewById(R.id.empty_view);
        errorView = view.findViewById(R.id.error);

        errorRoot = (LinearLayout) view.findViewById(R.id.error_root);
        sectionTitle = (TextView) view.findViewById(R.id.section_title);
        rightView = view.findViewById(R.id.right_view);
        sectionView = (TextView) view.findViewById(R.id.section);
        memberGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        memberGrid.setInScrollContainer(true);
        // The adapter is kept for the life of the fragment; when the view is rebuilt it is
        // re-attached to the new grid by showMembers.
        if (membersAdapter == null) {
            membersAdapter = new MembersAdapter(getActivity());
            memberGrid.setMembers(membersAdapter);
        }
    }

    /**
     * Adds one row for a member to errorRoot. The last row gets the background without a divider.
     * Name and answer fill the format string, with null values shown as empty text.
     */
    private void addItemView(LayoutInflater inflater, GroupMemberData.Member member, boolean lastOne) {
        View view = inflater.inflate(R.layout.pref_item, errorRoot, false);
        errorRoot.addView(view);
        TextView key = (TextView) view.findViewById(R.id.key);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.item), lastOne ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider);
        key.setText(getString(R.string.praxis_fill_content_fmt, StringUtils.emptyIfNull(member.getName()), StringUtils.emptyIfNull(member.getData())));
    }

    /**
     * An empty or missing group list shows only the empty view. Otherwise groups of any other type
     * are skipped, and a later group of the same type replaces what an earlier one drew. For
     * example, [enabled, disabled] shows both sections, while [enabled] alone hides errorView.
     */
    private void showData(GroupMemberData data) {
        List<GroupMemberData.MemberGroup> groups = data.getDatas();
        if (groups == null || groups.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            rightView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            boolean missing = false;
            boolean statistics = false;
            // Each group's status decides whether it is shown as a member grid or as a text list
            for (GroupMemberData.MemberGroup group : groups) {
                String status = group.getType();
                // The group type is a string, so each flag constant is turned into its string form
                // before comparing.
                if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(status)) {
                    showMembers(group);
                    statistics = true;
                } else if (String.valueOf(Constants.ToggleFlag.DISABLED).equals(status)) {
                    showSection(group);
                    missing = true;
                }
            }
            // errorView may still be visible from the cached draw, so it is hidden explicitly when
            // this data has no disabled group.
            if (!missing) {
                errorView.setVisibility(View.GONE);
            }
            if (!statistics) {
                rightView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the text list section, hiding the title when the group has no name.
     */
    private void showSection(GroupMemberData.MemberGroup memberGroup) {
        errorView.setVisibility(View.VISIBLE);
        final String sectionName = memberGroup.getName();
        if (StringUtils.isEmpty(sectionName)) {
            sectionTitle.setVisibility(View.GONE);
        } else {
            sectionTitle.setText(sectionName);
            sectionTitle.setVisibility(View.VISIBLE);
        }

        errorRoot.removeAllViews();
        final List<GroupMemberData.Member> members = memberGroup.getDatas();
        if (members != null && !members.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The counter is 1-based, so for three members the third call gets lastOne true,
            // because 3 equals the size.
            int i = 0;
            for (GroupMemberData.Member m : members) {
                i++;
                addItemView(inflater, m, i == members.size());
            }
        }
    }

    /**
     * Shows the grid section, hiding its caption when the name is empty, and points the adapter at
     * this group's members.
     */
    private void showMembers(GroupMemberData.MemberGroup memberGroup) {
        final String sectionName = memberGroup.getName();
        rightView.setVisibility(View.VISIBLE);
        if (StringUtils.isEmpty(sectionName)) {
            sectionView.setVisibility(View.GONE);
        } else {
            sectionView.setText(sectionName);
            sectionView.setVisibility(View.VISIBLE);
        }

        membersAdapter.setMembers(memberGroup.getDatas());
        // Setting the adapter again attaches it to a grid that may have been rebuilt since the
        // adapter was created. The refresh then redraws with the new list.
        memberGrid.setMembers(membersAdapter);
        memberGrid.refresh();
    }

    /**
     * Grid adapter over the member list handed to setMembers; a null list counts as empty.
     */
    public class MembersAdapter extends MemberGridAdapter {

        private List<GroupMemberData.Member> items;
        private LayoutInflater inflater;
        private View.OnClickListener clickListener;

        public MembersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater factory, ViewGroup parent, int position) {
            View view = convertView;
            GridItemViews.MemberViewHolder2 memberViewHolder;
            // A new cell is inflated and its holder stored in the tag with the delete icon hidden;
            // a recycled cell reuses the holder from its tag.
            if (view == null) {
                view = inflater.inflate(R.layout.members_grid_item_del, parent, false);
                memberViewHolder = new GridItemViews.MemberViewHolder2();
                view.setTag(memberViewHolder);
                memberViewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
                memberViewHolder.nameText = (TextView) view.findViewById(R.id.name);
                memberViewHolder.deleteView = (ImageView) view.findViewById(R.id.delete);
                if (null != memberViewHolder.deleteView) {
                    memberViewHolder.deleteView.setVisibility(View.GONE);
                }
            } else {
                memberViewHolder = (GridItemViews.MemberViewHolder2) view.getTag();
            }
            GroupMemberData.Member item = (GroupMemberData.Member) getItem(position);
            if (item != null) {
                memberViewHolder.nameText.setText(StringUtils.emptyIfNull(item.getName()));
                ImageLoaderUtils.displayAvatar(memberViewHolder.iconView, item.getAvatar());
                // The member is stored on the delete icon only when a click listener is present.
                if (memberViewHolder.deleteView != null && clickListener != null) {
                    memberViewHolder.deleteView.setTag(item);
                }

            } else {
                memberViewHolder.nameText.setText("");
                // Any pending avatar load is cancelled before the default image is set, so an
                // earlier member's picture cannot land in a reused cell.
                ImageLoaderUtils.cancelDisplayTask(memberViewHolder.iconView);
                memberViewHolder.iconView.setImageResource(R.drawable.ic_avatar_def_2);
                if (memberViewHolder.deleteView != null) {
                    memberViewHolder.deleteView.setVisibility(View.GONE);
                }
            }

            return view;
        }

        public void setMembers(List<GroupMemberData.Member> members) {
            // Only the reference is stored; the grid shows the change once it is refreshed, as
            // showMembers does.
            this.items = members;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list make get throw; with no list the result is null, which
            // getView draws as a blank cell.
            return items == null ? null : items.get(position);
        }
    }
}
