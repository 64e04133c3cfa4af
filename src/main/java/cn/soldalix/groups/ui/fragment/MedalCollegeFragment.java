/*
 * Shows one contact's evaluation summary within a group: a web page for the summary, plus a grid
 * of evaluation categories that each show a logo, name, value and count. onCreate reads the
 * contact, group, group type and time range from the arguments, onViewCreated sets up the title
 * bar, grid and web view, and onActivityCreated calls loadSummary. loadSummary points the web view
 * at the summary address, fills the grid from a cached response if one exists, then requests fresh
 * data. onResponse handles request id 2061 and refills the grid through showMembers. The title's
 * right button opens a message search for this contact in the same group.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.EvaluationSummaryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.RoundImageView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("MedalCollegeFragment")
public class MedalCollegeFragment extends BaseFragment implements View.OnClickListener {

    protected String contactId;
    protected String groupNumber;
    protected String contactName;
    private MGWebView webView;
    protected MemberGridExtGridView memberGrid;
    /**
     * Created on the first showMembers call and kept on the fragment, so onViewCreated can attach
     * it again to a new grid when the view is rebuilt.
     */
    private EvaluateWallAdapter memberAdapter;

    protected String groupType;
    protected String startTime;
    protected String endTime;

    //查询日期的筛选
    protected String queryTime;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.medal_college, container, false);
    }

    /**
     * Grid adapter for evaluation categories. setData only replaces the list reference and does
     * not notify anyone, so callers redraw the grid themselves, as showMembers does.
     */
    public static class EvaluateWallAdapter extends MemberGridAdapter {

        private Context context;

        class EvaluateWallHolder {
            RoundImageView icon;
            ImageView smallIcon;
            TextView name;
            TextView value;
            TextView count;
        }

        private List<EvaluationSummaryResp.EvaluationMember> items;
        private LayoutInflater layoutInflater;

        /**
         * Keeps the context for formatting the count string in getView, and builds its own
         * inflater from it.
         */
        public EvaluateWallAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        public void setData(List<EvaluationSummaryResp.EvaluationMember> it) {
            items = it;
        }

        /**
         * Uses the inflater made in the constructor, not the one passed in. A row is inflated only
         * when no recycled view is given; its child views are looked up once and cached in an
         * EvaluateWallHolder stored as the view tag, so recycled rows reuse those lookups.
         */
        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            EvaluateWallHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.evaluate_wall_item, parent, false);
                holder = new EvaluateWallHolder();
                convertView.setTag(holder);

                holder.icon = (RoundImageView) convertView.findViewById(R.id.icon);

                holder.name = (TextView) convertView.findViewById(R.id.name);

                holder.smallIcon = (ImageView) convertView.findViewById(R.id.small_icon);
                // Default image set once when the row is first inflated, before any category logo
                // is loaded into the small icon.
                holder.smallIcon.setImageResource(R.drawable.ic_evaluation_def);

                holder.count = (TextView) convertView.findViewById(R.id.count);

                holder.value = (TextView) convertView.findViewById(R.id.value);
            } else {
                holder = (EvaluateWallHolder) convertView.getTag();
            }

            EvaluationSummaryResp.EvaluationMember item = getItem(position);
            if (item != null) {
                String url = item.getCategoryLogo();
                holder.name.setText(StringUtils.nullToEmpty(item.getCategoryName()));

                ImageLoaderUtils.displayEvaluationImage(holder.smallIcon, url);

                // An empty value hides the value text instead of leaving a blank gap. The text is
                // still set either way, so a recycled row does not keep the previous item's value.
                if (StringUtils.isEmpty(item.getValue())) {
                    holder.value.setVisibility(View.GONE);
                } else {
                    holder.value.setVisibility(View.VISIBLE);
                }
                holder.value.setText(StringUtils.nullToEmpty(item.getValue()));

                // A null count clears the text so a recycled row does not show an earlier item's
                // count; otherwise the count goes through the medal_count_fmt string.
                if (item.getCount() == null) {
                    holder.count.setText("");
                } else {
                    holder.count.setText(context.getString(R.string.medal_count_fmt, item.getCount()));
                }

            } else {
                // With no item, the name is cleared and the round icon is given an empty address.
                holder.name.setText("");
                ImageLoaderUtils.displayEvaluationImage(holder.icon, "");
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid asks for no rows until setData has supplied
            // a list.
            return items != null ? items.size() : 0;
        }

        @Override
        public EvaluationSummaryResp.EvaluationMember getItem(int position) {
            return items.get(position);
        }
    }

    /**
     * The first call creates the adapter and hands it to the grid; later calls only swap the list
     * and ask the grid to redraw. loadSummary calls it with cached data and onResponse calls it
     * with fresh data, so a grid filled from cache is replaced when the network answer arrives.
     */
    protected synchronized void showMembers(List<EvaluationSummaryResp.EvaluationMember> members) {
        if (memberAdapter == null) {
            memberAdapter = new EvaluateWallAdapter(getActivity());
            memberAdapter.setData(members);
            memberGrid.setMembers(memberAdapter);
        } else {
            memberAdapter.setData(members);
            memberGrid.notifyDataChanged();
        }
    }

    /**
     * Web client for the summary page. On a load error the page body is emptied through JavaScript
     * so no error page stays visible. Links are loaded into the same view before the base class
     * decides the return value.
     */
    private class EvaluateWebViewClient extends MGWebView.MGWebClient {

        @Override
        public void receivedError(MGWebView view, int errorCode, String description, String failingUrl) {
            super.receivedError(view, errorCode, description, failingUrl);
            view.loadUrl("javascript:document.body.innerHTML=\"\"");
        }

        @Override
        public void pageFinished(MGWebView view, String url) {
            super.pageFinished(view, url);
        }

        @Override
        public boolean shouldOverride(MGWebView view, String url) {
            view.loadUrl(url);
            return super.shouldOverride(view, url);
        }
    }

    /**
     * Returns at once when the fragment is no longer attached. Only request id 2061 is handled
     * here; any other id goes to the base class. A missing body or a code other than 1 shows the
     * response message and leaves the grid as it was.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 2061) {
            super.onResponse(response);
            return;
        }

        EvaluationSummaryResp resp = (EvaluationSummaryResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        showMembers(resp.getItemStatistics());
    }

    /**
     * Does nothing when the group number is empty. Group type "18" uses the classgroup form of the
     * summary path; any other or missing type uses the plain form. Both forms take the group
     * number first and the contact id second.
     */
    protected void loadSummary(String groupNumber) {
        if (StringUtils.isEmpty(groupNumber)) {
            return;
        }
        String key = ClassGroupLogic.buildModelCollegeKey(contactId, groupNumber);
        String urlFormat;
        StringBuilder builder = new StringBuilder();

        if ("18".equals(groupType)) {
            urlFormat = ApiUrls.formatUrl("/rest/evaluation/summary/classgroup/%1$s/%2$s", groupNumber, contactId);
        } else {
            urlFormat = ApiUrls.formatUrl("/rest/evaluation/summary/%1$s/%2$s", groupNumber, contactId);
        }
        builder.append(urlFormat);

        // A query string is added only when at least one bound is set. Each bound present is
        // written with a trailing &, and the last character is then dropped: with startTime "a"
        // and no endTime the text becomes ?startTime=a& and then ?startTime=a.
        if (!StringUtils.isEmpty(startTime) || !StringUtils.isEmpty(endTime)) {
            builder.append("?");
            if (!StringUtils.isEmpty(startTime)) {
                builder.append("startTime=").append(startTime).append("&");
            }
            if (!StringUtils.isEmpty(endTime)) {
                builder.append("endTime=").append(endTime).append("&");
            }
            builder.deleteCharAt(builder.length() - 1);
        }
        String weburl = builder.toString();
        // The layout may have no web view; in that case only the grid is filled.
        if (webView != null) {
            webView.loadUrl(weburl);
        }

        // A cached response with code 1 is shown first, so the grid has content before the network
        // request answers. A cached response with any other code is ignored.
        Object o = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, EvaluationSummaryResp.class);
        if (o != null) {
            EvaluationSummaryResp resp = (EvaluationSummaryResp) o;
            if (resp.getCode() == 1) {
                showMembers(resp.getItemStatistics());
            }
        }
        // The request sends the start and end bounds as well as queryTime. Its answer comes back
        // to onResponse through a WeakRefResponseListener that wraps this fragment.
        ensureHandler();
        new ClassGroupLogic(getActivity()).queryMedalCollege(getCurrentUserId(), groupNumber, contactId, this.startTime, this.endTime, this.queryTime, new WeakRefResponseListener(this));
    }

    /**
     * Runs after onViewCreated, so the web view and grid are already in place when the first load
     * starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadSummary(groupNumber);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            // Looks up the group by number for the current user and does nothing if it is not
            // found. Otherwise it opens the message search limited to this contact, with category
            // 2, message type "1005" and the contact's name as subtitle.
            case R.id.title_right_btn:
                Intent intent;
                    ContentQueries.GroupInfo2 g = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
                    if (null == g) {
                        return;
                    }
                    SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(g.getGroupId(),
                            g.getNumber(), g.getName(), g.getType(), contactId);
                    p.setCategory(2);
                    p.setMessageType("1005");
                    p.setSubtitleText(contactName);
                    intent = SearchMessage.createIntentWithOptions(getActivity(), p);
                startActivity(intent);
                break;
        }
    }

    /**
     * The arguments bundle must be present, since it is used without a null check. Both "time" and
     * "start_time" set the start bound; "start_time" is read later, so it wins when both are
     * given. "time" also becomes queryTime. A missing contact, group or name key leaves that field
     * null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        contactId = args.getString("contact_id");
        groupNumber = args.getString("group_number");
        contactName = args.getString("contact_name");

        if (args.containsKey("group_type")) {
            groupType = args.getString("group_type");
        }

        if (args.containsKey("time")) {
            this.startTime = args.getString("time");
        }

        if (args.containsKey("end_time")) {
            this.endTime = args.getString("end_time");
        }

        if(args.containsKey("start_time")) {
            this.startTime = args.getString("start_time");
        }

        if(args.containsKey("time")) {
            this.queryTime = args.getString("time");
        }
    }

    /**
     * Clearing the cache and history depends on a feature flag. A web view that is present is
     * hidden and destroyed in either case when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            if (AppConfig.FeatureFlags.shouldClearWebCache()) {
                webView.clearCache(true);
                webView.clearHistory();
            }
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView.destroyDrawingCache();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        // 设置标题
        UIAction.setTitleRes(this, R.string.medal_wall_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(contactName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
            UIAction.setRightTitleButton(view, R.string.evaluate_list, this);

        memberGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        // The grid is told it sits inside a scroll container. An adapter that already exists is
        // attached again, because it outlives the view when the view is recreated.
        memberGrid.setInScrollContainer(true);
        if (memberAdapter != null) {
            memberGrid.setMembers(memberAdapter);
        }
        webView = (MGWebView) view.findViewById(R.id.webview);
        // JavaScript is enabled, which the error handler also relies on to blank the page. Wide
        // viewport plus overview mode fit the page to the screen width, and LOAD_NO_CACHE makes
        // each load go to the network.
        if (webView != null) {
            webView.setWebViewClient(new EvaluateWebViewClient());
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setUseWideViewPort(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setLoadWithOverviewMode(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }
}
