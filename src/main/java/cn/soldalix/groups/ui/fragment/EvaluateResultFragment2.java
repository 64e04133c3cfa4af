/*
 * Shows evaluation results for one group: a title bar, a two-tab pager of child result fragments,
 * and a vertical stack of web page rows, one per evaluation item. onCreate reads the group id,
 * number and name from the arguments. onViewCreated wires the title buttons, then waits for the
 * first layout pass to size the tabs and build the pager. updateWebViews detaches every row into a
 * recycle list, then reuses or inflates one row per item; each page can post messages through a
 * shared JavaScript bridge into handleMessage, which opens an assessment summary screen. The back
 * button first steps back inside any web view with history, and onDestroyView destroys every
 * tracked web view.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PagerSlidingTabStrip;
import cn.soldalix.groups.utils.DomainUtils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ExtendViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered under a name that differs from the class name; the same string tags this fragment's
 * log output.
 */
@FragmentName("EvaluateResultTabFragment")
public class EvaluateResultFragment2 extends BaseFragment implements View.OnClickListener, Handler.Callback {

    private ExtendViewPager mViewPager;
    private PagerSlidingTabStrip mTabStrip;
    /**
     * Tab labels from a string array resource; their count splits the view width into equal tab
     * widths in applyTabStyle.
     */
    private String[] mTabTitles;
    private TabPagerAdapter mTabPagerAdapter;

    /**
     * Container holding one inflated web view row per evaluation item, in item order.
     */
    private LinearLayout mRootView;
    /**
     * Rows detached by popFragment and waiting for reuse by addWebView; created lazily and dropped
     * in onDestroyView.
     */
    private ArrayList<View> mRecycledViews;
    private String mGroupId;
    /**
     * Sent as the groupId header and passed to the summary and convert screens; the search button
     * also uses it to look up the group record.
     */
    private String mGroupNumber;
    private String mGroupName;

    /**
     * Every web view attached so far, with no duplicates; the back button reads it and
     * onDestroyView destroys each one.
     */
    private ArrayList<MGWebView> mWebViews;
    /**
     * One JavaScript bridge shared by all web views, built on the first inflation with a Handler
     * that delivers its messages to handleMessage under what code 1.
     */
    private MGWebView.ActionBridge mH5ActionBridge;



    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evaluate_result, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required here; a fragment created without them fails at the first
        // getString.
        Bundle bundle = getArguments();
        bundle.getString("sub_title");
        bundle.getString("contact_id");
        mGroupId = bundle.getString("group_id");
        mGroupNumber = bundle.getString("group_number");
        mGroupName = bundle.getString("group_name");
    }
    /**
     * Moves every child of mRootView into the recycle list and leaves the container empty. Because
     * index 0 is always taken, rows are parked in display order, and addWebView takes them back
     * from the front, so the first new item reuses the former first row.
     */
    private void popFragment() {
        while (mRootView.getChildCount() > 0) {
            if (mRecycledViews == null) {
                mRecycledViews = new ArrayList<>();
            }
            View view = mRootView.getChildAt(0);
            mRecycledViews.add(view);
            mRootView.removeViewAt(0);
        }
    }
    /**
     * Rebuilds the stack for a new item list. All current rows are parked first, so null or empty
     * input leaves an empty container while keeping the rows for later reuse. Calls to this method
     * are synchronized on the fragment, so two rebuilds do not interleave on the shared lists.
     */
    public synchronized void updateWebViews(List<EncourageSummary.EvaluateItem> items) {
        popFragment();
        if (items == null || items.isEmpty()) {
            return;
        }
        for (EncourageSummary.EvaluateItem item : items) {
            addWebView(item);
        }
    }
    /**
     * Takes a parked row if one exists; otherwise inflates a new row and sets up its web view
     * once, registering the bridge as jsObj and applying the common web view settings. Reused rows
     * skip that setup because it was done when they were first inflated.
     */
    private void addWebView(EncourageSummary.EvaluateItem item) {
        View viewTmp = null;
        if (mRecycledViews != null && !mRecycledViews.isEmpty()) {
            viewTmp = mRecycledViews.remove(0);
        }
        if (viewTmp == null) {
            viewTmp = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_webview, mRootView, false);

            MGWebView mgWebView = (MGWebView) viewTmp.findViewById(R.id.webview);
            if (mH5ActionBridge == null) {
                mH5ActionBridge = new MGWebView.ActionBridge(new Handler(this), 1);
            }
            mgWebView.addJavascriptInterface(mH5ActionBridge, "jsObj");
            Utility.setupWebView(mgWebView, getActivity());
        }
        final View view = viewTmp;
        WebView webView = (MGWebView) view.findViewById(R.id.webview);

        String url = item.getUrl();
        // URLs starting with http are used as given; any other value is treated as a path and
        // expanded by ApiUrls.buildUrl before the load below.
        final boolean isWebUrl = url.startsWith("http");
        if (!isWebUrl) {
            url = ApiUrls.buildUrl(url);
            webView.loadUrl(item.getUrl());
        }

        // Summary pages get extra request headers: clientId always, groupId when the group number
        // is known, and tokenId only under the domain check below. A URL containing
        // rcd-assessSummary anywhere, in its path or query, takes this branch.
        if (url.contains("rcd-assessSummary")) {
            // Capacity 3 matches the most headers this branch can add.
            HashMap<String, String> extraHeader = new HashMap<String, String>(3);
            extraHeader.put("clientId", MGApp.getClientId(getActivity()));

            final UserInfo ui = UserInfo.getInstance();
            // The stored phone number is sent as the token value.
            String tokenId = ui.getPhone();
            if (!StringUtils.isEmpty(tokenId)) {
                final String signature = ui.getSignature();
                final String avatarUrl = ui.getAvatarUrl();
                // Goes on only if at least one of the signature and avatar URL is non-empty.
                if (!(StringUtils.isEmpty(signature) && StringUtils.isEmpty(avatarUrl))) {
                    try {
                        // The token is added only when the page's root domain matches the domain
                        // of the signature or of the avatar URL. Any exception here is logged, and
                        // the page still loads without the token.
                        String currentDomain = Uri.parse(url).getHost();
                        currentDomain =  DomainUtils.getRootDomain(currentDomain);
                        // 域名是否一样
                        if (currentDomain != null && ((!StringUtils.isEmpty(signature) && DomainUtils.isSameDomain(currentDomain, signature))
                                || (!StringUtils.isEmpty(avatarUrl) && DomainUtils.isSameDomain(currentDomain, avatarUrl)))) {
                            extraHeader.put("tokenId", tokenId);
                        }
                    } catch (Exception e) {
                        FileLogger.errorWithThrowable("EvaluateResultTabFragment", "loadUrl error", e);
                    }
                }
            }

            if (mGroupNumber != null) {
                extraHeader.put("groupId", mGroupNumber);
            }
            webView.loadUrl(url, extraHeader);
        } else {
            webView.loadUrl(url);
        }

        if (mWebViews == null) {
            mWebViews = new ArrayList<>();
        }

        // A reused row brings a web view that is already listed, so this check keeps each web view
        // in the list once.
        if (!mWebViews.contains(webView)) {
            mWebViews.add((MGWebView) webView);
        }

        // The convert button carries its item as its tag, so onClick can read the user id and name
        // later; it is hidden when the item has no user id.
        Button covert = (Button) view.findViewById(R.id.evaluate_covert);
        covert.setOnClickListener(this);
        covert.setTag(item);
        if (StringUtils.isEmpty(item.getUserId())) {
            covert.setVisibility(View.GONE);
        } else {
            covert.setVisibility(View.VISIBLE);
        }

        // Rows are appended, so display order follows the items list.
        mRootView.addView(view);
    }

    /**
     * Handles bridge messages on the handler's thread and returns false on every path. Only what
     * code 1 with type assess_summary is acted on: it opens the summary screen for the message's
     * user and name in this group. The intent is marked with type 18 when a category is present,
     * and time and end_time extras are added when non-empty. Messages arriving after the fragment
     * is detached are ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        MessageData md = null;

        switch (msg.what) {
            case 1:
                md = (MessageData) msg.obj;
                if (md == null) {
                    return false;
                }
                String type = md.getType();
                if (StringUtils.isEmpty(type)) {
                    return false;
                }
                if ("assess_summary".equals(type)) {
                    String receiverId = md.getUserId();
                    String name = md.getName();
                    String category = md.getCategory();
                    Intent intent = NormalActivity.createAssessSummaryIntent(getActivity(), receiverId, name, mGroupNumber);
                    if (!StringUtils.isEmpty(category)) {
                        intent = NormalActivity.createAssessSummaryIntent(getActivity(), md.getUserId(), md.getName(), mGroupNumber);
                        NormalActivity.putType(intent, "18");
                    }

                    String time =  md.getTime();
                    String endTime = md.getEndTime();
                    if (!StringUtils.isEmpty(time)) {
                        intent.putExtra("time", time);
                    }
                    if (!StringUtils.isEmpty(endTime)) {
                        intent.putExtra("end_time", endTime);
                    }
                    startActivity(intent);
                    return false;
                }
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Steps back in the first tracked web view that has history, in the order the views were
        // added. The activity handles back only when none of them can go back.
        if (id == R.id.title_left_img_btn) {
            // 判断webview是否可以返回
            if (mWebViews !=null && !mWebViews.isEmpty()) {
                for (WebView view : mWebViews) {
                    if (view.canGoBack()) {
                        view.goBack();
                        return;
                    }
                }
            }
            getActivity().onBackPressed();
            return;
        } else if (id == R.id.evaluate_covert) {
            EncourageSummary.EvaluateItem item = (EncourageSummary.EvaluateItem) v.getTag();
            if (item != null && item.getUserId() != null) {
                Intent covertIntent = NormalActivity.createEvaluateCovertIntent(getActivity(), String
                                .valueOf(item.getUserId()), item.getName(), mGroupId, mGroupNumber);
                startActivity(covertIntent);
            }
            return;
        } else if (id == R.id.title_right_btn) {
            if (StringUtils.isEmpty(mGroupNumber)) {
                return;
            }
            final ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                    ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
            if (groupInfo == null) {
                return;
            }
            SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(
                    groupInfo.getGroupId(), groupInfo.getNumber(), groupInfo.getRoleType(), groupInfo.getName());
            params.setCategory(2);
            params.setMessageType("1005");
            Intent intent = SearchMessage.createIntentWithOptions(getActivity(), params);
            startActivity(intent);
            return;
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 标题
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.teacher_evaluate_result_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(mGroupName));
        UIAction.setRightTitleButton(view, R.string.evaluate_record_title, this);

        // The tab strip starts hidden and the pager invisible.
        mRootView = (LinearLayout) view.findViewById(R.id.root_view);
        mTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        mTabStrip.setVisibility(View.GONE);
        mViewPager = (ExtendViewPager) view.findViewById(R.id.view_pager);
        mViewPager.setVisibility(View.INVISIBLE);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        mTabTitles = getResources().getStringArray(R.array.evaluate_result_tab_title);
        // Tab widths need the view's measured width, which is only known after layout. Styling and
        // pager setup therefore wait for the first global layout, and the listener removes itself
        // so they run once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int width = view.getWidth();
                ViewTreeObserver obs = view.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                // 处理 标签布局
                applyTabStyle(width);

                Bundle bundle = getArguments();
                initViewPager(bundle);
            }
        });
    }
    /**
     * Gives each tab an equal share of the width; with a 1080-pixel view and two titles, each tab
     * is 540 pixels. The title array must not be empty, or the division throws.
     */
    private void applyTabStyle(int width) {
        mTabStrip.setAllCaps(false);
        mTabStrip.setShouldExpand(false);
        mTabStrip.setDrawLine(false);
        Resources res = getResources();
        mTabStrip.setIndicatorColor(res.getColor(R.color.tab_line_color));
        final int lineH = res.getDimensionPixelOffset(R.dimen.tab_line_height);
        mTabStrip.setIndicatorHeight(lineH);
        mTabStrip.setTabTextSelectColor(res.getColor(R.color.tab_line_color));
        mTabStrip.setTextColor(res.getColor(R.color.second_text_color));
        mTabStrip.setTextSize(res.getDimensionPixelSize(R.dimen.ts_30));
        final int itemW = width / mTabTitles.length;
        mTabStrip.setTabWidth(itemW);
    }

    /**
     * Both child fragments get the same arguments bundle; only the first gets this fragment as its
     * result listener, under the key person. Using the child fragment manager ties them to this
     * fragment's lifecycle.
     */
    private void initViewPager(Bundle bundle) {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        EvaluateResultFragment fragment = NewFragmentUtil.newFragment(EvaluateResultFragment.class, bundle);
        fragment.setResultListener(this, "person");
        fragments.add(fragment);

        EvaluateResultUserFragment fragment2 = NewFragmentUtil.newFragment(EvaluateResultUserFragment.class, bundle);
        fragments.add(fragment2);

        mTabPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, mTabTitles);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mViewPager.setAdapter(mTabPagerAdapter);

        }
        mTabStrip.setViewPager(mViewPager);
    }
    /**
     * Clears the row cache and hides then destroys every tracked web view. Both lists are set to
     * null, so a later addWebView creates them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRecycledViews != null) {
            mRecycledViews.clear();
            mRecycledViews = null;
        }
        if (mWebViews != null && !mWebViews.isEmpty()) {
            for (MGWebView webView : mWebViews) {
                webView.setVisibility(View.GONE);
                webView.destroy();
            }
            mWebViews.clear();
            mWebViews = null;
        }
    }

}
