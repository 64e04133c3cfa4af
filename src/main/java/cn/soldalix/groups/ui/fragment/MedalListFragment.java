/*
 * Shows a grid of medal icons for one contact in a group. onActivityCreated first paints any
 * cached CategoryResp, read under a key built from the group number, contact id, current user and
 * the fixed type "medal_list", and then requests the same list from the server. handleResponse
 * repaints the grid when the reply arrives. Both paths go through showMedals into the one lazily
 * created MedalAdapter, which onViewCreated has already bound to the grid.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.VShowLogic;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ExtendGridView;

// 徽章
@FragmentName("VEvaluateFragment")
public class MedalListFragment extends BaseFragment implements View.OnClickListener {

    private String title;

    /**
     * The group number and contact id key the cache file and also parameterize the request, so the
     * cached and fetched lists describe the same contact.
     */
    private String groupNumber;
    private String contactId;

    private ExtendGridView gridView;

    /**
     * Never assigned directly; getAdapter creates it on first use, so onViewCreated and showMedals
     * share this one instance.
     */
    private MedalAdapter adapter;

    private String medalType;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required, and a fragment created without them fails here; only
        // group_number, contact_id and title are kept.
        Bundle args = getArguments();
        args.getString("group_id");
        groupNumber = args.getString("group_number");
        args.getString("group_name");
        args.getString("group_type");
        contactId = args.getString("contact_id");
        title = args.getString("title");
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v_evaluate_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.v_show_model);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(title));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        gridView = (ExtendGridView) view.findViewById(R.id.grid_view);
        gridView.setAdapter(getAdapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String currentUserId = getCurrentUserId();
        // The same type string goes into the cache key and the request, so a later cache read
        // finds what this request's reply describes.
        medalType = "medal_list";
        String fileKey = VShowLogic.buildVShowFileKey(groupNumber, contactId, currentUserId, null, null, null, medalType);
        CategoryResp resp = Utility.readCacheFile(getActivity(), currentUserId, fileKey, CategoryResp.class);
        // Cached data is shown only when its code is 1, giving the grid content before the network
        // reply; the request below is sent either way.
        if (resp != null && resp.getCode() == 1) {
            showMedals(resp);
        }
        ensureHandler();
        new VShowLogic(getActivity().getApplicationContext()).
                getMedalList(groupNumber, getCurrentUserId(), contactId, medalType, true, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, because both branches
        // below need an attached activity.
        if (!isAdded()) {
            return;
        }
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            // A reply with this id is read as a CategoryResp. A null body or a code other than 1
            // shows the response message and leaves the grid as it was, possibly still holding
            // cached medals.
            case 9220: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    showMedals(resp);
                }
                break;
            }
            default:
                super.handleResponse(response);
        }
    }

    /**
     * Replaces the adapter's whole data set and redraws, so a network reply overwrites anything
     * shown from the cache.
     */
    private void showMedals(CategoryResp resp) {
        MedalAdapter adapter = getAdapter();
        adapter.setData(resp.getCategorys());
        adapter.notifyDataSetChanged();
    }

    private MedalAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MedalAdapter(getActivity());
        }
        return adapter;
    }

    private class MedalAdapter extends BaseListAdapter2<CategoryResp.Category> {

        class ViewHolder {
            ImageView icon;
        }

        public MedalAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.v_evaluate_grid_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CategoryResp.Category item = getItem(position);
            String value = item.getValue();
            String desc = item.getDescription();
            // If the item's value equals the string form of the enabled flag, the extension path
            // is used as the icon source; any other value keeps the description path.
            if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(value)) {
                desc = item.getExtension();
            }
            // Only non-empty paths are expanded to a full URL; an empty path goes to the loader
            // unchanged.
            if (!StringUtils.isEmpty(desc)) {
                desc = UrlHelper.ApiUrls.getFullUrl(desc);
            }
            ImageLoaderUtils.displayImageWithoutOptions(holder.icon, desc);

            return convertView;
        }

    }
}
