/*
 * Shows a grid of the members who answered a praxis item, filtered by the answer type passed in
 * the arguments. onCreate reads the praxis id and the type from the arguments. onActivityCreated
 * first shows any cached response with code 1 read from a per-user cache file, then asks
 * PraxisRequestService for fresh data. onRequestResponse takes request 4369 and hands it to
 * showAnswerMembers, which puts the list into the lazily created adapter, refreshes the grid and
 * rewrites the title count; other request ids go to the base class.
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
import cn.soldalix.groups.logic.transport.data.PraxisResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("PraxisAnswerMembersFragment")
public class PraxisAnswerMembersFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created lazily by popFragment and shared by the grid binding in onViewCreated and by every
     * later data update, so cached and network results fill the same instance.
     */
    private PraxisMembersAdapter adapter;
    private MemberGridExtGridView memberGridView;
    private String praxisId;
    private String answerType;
    private TextView titleText;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.read_member_grid, container, false);
    }

    /**
     * Returns the single adapter and creates it with the current activity on first use;
     * onViewCreated and showAnswerMembers both rely on getting this same instance.
     */
    private PraxisMembersAdapter popFragment() {
        if (adapter == null) {
            adapter = new PraxisMembersAdapter(getActivity());
        }
        return adapter;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        memberGridView = (MemberGridExtGridView) view.findViewById(R.id.grid);
        UIAction.setTitleRes(this, R.string.praxis_answer_result_title);
        memberGridView.setMembers(popFragment());
        // Looked up after the grid is bound; updateCountText skips the title while this is still
        // null.
        titleText = (TextView) view.findViewById(R.id.title_text);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // A response that arrives after the fragment is detached is dropped, since getString and
        // getActivity below need an attached fragment.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 4369) {
            super.onRequestResponse(response);
            return;
        }
        PraxisResp2 resp = (PraxisResp2) response.getData();
        // A null payload or any code other than 1 counts as failure and shows the response message
        // without touching the grid.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        showAnswerMembers(resp);
    }

    private void showAnswerMembers(PraxisResp2 resp) {
        List<PraxisResp2.PraxisItem> datas = resp.getDatas();
        // A null list counts as zero members, so the title shows 0 and the adapter reports an
        // empty grid.
        int membersCount = datas != null ? datas.size() : 0;
        popFragment().setItems(datas);
        memberGridView.refresh();
        updateCountText(membersCount);
    }

    private void updateCountText(int membersCount){
        if (titleText == null) {
            return;
        }
        // Only the types "2" and "3" pick a title format, and any other value, including null,
        // leaves the title unchanged. For example, type "2" with 5 items fills the right-answer
        // format with 5.
        if ("2".equals(answerType)) {
            titleText.setText(getString(R.string.praxis_answer_right_fmt, membersCount));
        } else if ("3".equals(answerType)) {
            titleText.setText(getString(R.string.praxis_answer_wrong_fmt, membersCount));
        }
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // The arguments are read without a null check, so the fragment must be created with a
        // bundle that holds praxis_id and type.
        praxisId = b.getString("praxis_id");
        answerType = b.getString("type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache key is built from the same user, type and praxis id that the request below
        // uses, with the praxis id passed in two of the slots.
        String fileNameKey = PraxisRequestService.buildFileKey(userId, answerType, null, null,
                praxisId, null, null, null, praxisId, null, null);
        PraxisResp2 resp = Utility.readCacheFile(getActivity(), userId, fileNameKey,
                PraxisResp2.class);
        // Cached data is shown first so the grid has content while the request is pending; the
        // later response replaces it through setItems.
        if (resp != null && resp.getCode() == 1) {
            showAnswerMembers(resp);
        }
        ensureHandler();

        PraxisRequestService praxisRequestService = new PraxisRequestService(getActivity().getApplicationContext());
        praxisRequestService.getPraxisAnswerMembers(userId, praxisId, answerType, true, new WeakRefResponseListener(this));
    }


    /**
     * Grid adapter over the praxis items. setItems stores the list reference it is given, and
     * getCount and getItem both treat a null list as empty.
     */
    public class PraxisMembersAdapter extends MemberGridAdapter {
        private LayoutInflater inflater;
        private List<PraxisResp2.PraxisItem> items;

        public PraxisMembersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View view, LayoutInflater inflater, ViewGroup group, int shownWidth) {
            ViewHolder h;
            if (view == null) {
                // Inflates with the adapter's own inflater rather than the one passed in. The user
                // flag is hidden once, at creation, and recycled views keep it hidden.
                view = this.inflater.inflate(R.layout.read_member_grid_item, group, false);
                h = new ViewHolder();
                view.setTag(h);
                h.icon = (ImageView) (view.findViewById(R.id.icon));
                h.name = (TextView) (view.findViewById(R.id.name));
                h.userFlag = (ImageView) (view.findViewById(R.id.user_flag));
                h.userFlag.setVisibility(View.GONE);
            } else {
                h = (ViewHolder) view.getTag();
            }

            // The int argument shownWidth is used as the item position here.
            PraxisResp2.PraxisItem item = (PraxisResp2.PraxisItem) getItem(shownWidth);
            if (item != null) {
                h.name.setText(StringUtils.nullToEmpty(item.getName()));
                ImageLoaderUtils.displayAvatar(h.icon, item.getAvatar());
            } else {
                h.name.setText("");
                ImageLoaderUtils.cancelDisplayTask(h.icon);
                h.icon.setImageResource(R.drawable.ic_avatar_def_2);
            }

            return view;
        }

        public void setItems(List<PraxisResp2.PraxisItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // With a non-null list, a position out of range throws instead of returning null.
            return items == null ? null : items.get(position);
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            ImageView userFlag;
        }
    }
}
