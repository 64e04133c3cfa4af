/*
 * Shows the grid of users who chose one option of a praxis. onCreate reads the ids from the
 * arguments, and onViewCreated attaches the grid adapter. onActivityCreated binds any cached
 * response with code 1 and then asks the server for fresh data. onResponse binds the result of
 * request 4363 over it. The layout depends on the from_vc flag.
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
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.UserListResp;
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

/**
 * 作答详情
 */
@FragmentName("PraxisAnswerDetailFragment")
public class PraxisAnswerDetailFragment extends BaseFragment implements View.OnClickListener {

    private String praxisId;
    private String optionId;
    private boolean fromVc;
    /**
     * Set once in onActivityCreated. The same value is used to build the cache key and to make the
     * request.
     */
    private String listType;

    private MemberGridExtGridView membersGrid;

    private PraxisMemberGridAdapter memberAdapter;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // Can use fromVc because onCreate reads the arguments before the view is created.
        return inflater.inflate(getLayoutId(), container, false );
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // For 4363 a bad body shows the server message and returns early. The success path and all
        // other ids fall through to super.onResponse below.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId){
            case 4363: {
                UserListResp resp = (UserListResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                bindResult(resp);
                break;
            }
            default:
                break;
        }
        super.onResponse(response);
    }


    private void bindResult(UserListResp resp) {
        String title = resp.getTitle();
        // An empty title keeps the default title resource set in onViewCreated.
        if (!StringUtils.isEmpty(title)) {
            UIAction.setTitleText(this,StringUtils.nullToEmpty(title));
        }
        List<UserListResp.UserBrief> items = resp.getUsers();
        // The adapter exists once onViewCreated has run, which comes before both onActivityCreated
        // and any response. The grid is refreshed only after the new list is in place.
        if (memberAdapter != null) {
            memberAdapter.setItems(items);
            membersGrid.refresh();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        String userId = getCurrentUserId();
        listType = "praxis_answer_detail";
        String key = PraxisRequestService.buildFileKey(userId, listType, null,
                null, null, null, null, null, praxisId, optionId, null);
        // The cached copy is shown only if its code is 1. The network response then replaces it
        // through the same bindResult.
        UserListResp resp = Utility.readCacheFile(context, userId,key, UserListResp.class);
        if (resp != null && resp.getCode() == 1) {
            bindResult(resp);
        }
        ensureHandler();
        PraxisRequestService service = new PraxisRequestService(context.getApplicationContext());
        service.getPraxisAnswerDetail(userId,praxisId,optionId,listType,true,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be present, since getArguments is used without a null check.
        praxisId = bundle.getString("praxis_id");
        optionId = bundle.getString("option_id");
        bundle.getString("group_number");
        fromVc = bundle.getBoolean("from_vc",false);
        if(fromVc) {
            bundle.getString("parent_id");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view,R.drawable.ic_back,this);
        UIAction.setTitleRes(this, R.string.praxis_answer_result_title);
        membersGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        // The adapter is created only once, and its items are replaced later by bindResult.
        if (memberAdapter == null) {
            memberAdapter = new PraxisMemberGridAdapter(getActivity());
            membersGrid.setMembers(memberAdapter);
        }
    }

    protected int getLayoutId() {
        // The from_vc flag, read in onCreate, chooses between the two grid layouts.
        return fromVc ? R.layout.bar_read_member_grid : R.layout.read_member_grid;
    }

    /**
     * A read-only member grid adapter. Each cell shows a name and an avatar, and the delete icon
     * of the shared cell layout is hidden.
     */
    public class PraxisMemberGridAdapter extends MemberGridAdapter {

        private List<UserListResp.UserBrief> items;

        private LayoutInflater mInflater;

        private View.OnClickListener clickListener;

        public PraxisMemberGridAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            GridItemViews.MemberViewHolder2 holder;
            // Recycled cells keep their view holder in the tag, so the lookups run only when a
            // cell is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.members_grid_item_del, parent, false);
                holder = new GridItemViews.MemberViewHolder2();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                // The layout is the deletable variant, so the delete icon is hidden here to make
                // the grid read-only.
                if (holder.delete != null) {
                    holder.delete.setVisibility(View.GONE);
                }
            } else {
                holder = (GridItemViews.MemberViewHolder2) convertView.getTag();
            }
            UserListResp.UserBrief user = (UserListResp.UserBrief) getItem(position);
            if (user != null) {
                holder.name.setText(StringUtils.nullToEmpty(user.getName()));
                ImageLoaderUtils.displayAvatar(holder.icon, user.getAvatar());

                if (holder.delete != null && clickListener != null) {
                    holder.delete.setTag(user);
                }
            } else {
                holder.name.setText("");
                ImageLoaderUtils.cancelDisplayTask(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
                if (holder.delete != null) {
                    holder.delete.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public void setItems(List<UserListResp.UserBrief> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // An adapter with no list yet reports zero cells, so the grid is empty until
            // bindResult supplies one.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null while no list is set, which getView handles by drawing an empty cell.
            return items == null ? null : items.get(position);
        }
    }
}
