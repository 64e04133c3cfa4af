/*
 * Shows one student's answered praxis: a rank line, the question list with answers, and an
 * optional detail page with annotations. onCreate reads the message, contact and display
 * arguments. onViewCreated builds the list, the annotation panel and the two list headers.
 * onActivityCreated starts the request, and handleResponse passes its result to showDetail. When
 * the detail is a URL, its annotations are cached in postilMap, and the page's script bridge posts
 * to messageHandler, which opens the matching annotation in postilView or hides the panel; back
 * presses close a visible panel before leaving.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PostilView;
import cn.soldalix.groups.ui.view.PraxisSingleImageView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.List;

/**
 * 考试结果详情
 */
@FragmentName("SingleStudentPraxisDetailFragment")
public class SingleStudentPraxisDetailFragment extends BaseFragment implements PraxisView.ItemActionListener, View.OnClickListener,
        PraxisSingleImageView.ImageClickListener, Selectable {

    /**
     * Message and contact ids sent with the result request in onActivityCreated.
     */
    private String msgId;
    private String contactId;
    private String subTitle;
    /**
     * Chooses the layout in getLayoutId. It is read in onCreate, which runs before the view is
     * created.
     */
    private boolean fromVc;
    /**
     * Read from the arguments only when from_vc is set; otherwise it stays null when annotations
     * are bound.
     */
    private String groupNumber;
    private ListView listView;
    private PraxisAdapter adapter;

    private View rankView;
    private TextView rankTitleText;
    private TextView rankValueText;

    private View detailView;
    private TextView detailTitle;
    private MGWebView detailWebView;
    private MGWebView.ActionBridge jsBridge;

    private PostilView postilView;
    /**
     * Annotation details keyed by message type. fillPostils rebuilds the map, and messageHandler
     * looks entries up by the content of bridge messages.
     */
    private HashMap<String, MessageDetail> postilMap;
    /**
     * Id of the praxis message, given to any annotation message that arrives without an id.
     */
    private Long contextId;

    /**
     * Fills the headers and the list from one result; a null result changes nothing. The rank line
     * shows only when there is a description, and the detail header is hidden only when the URL,
     * the HTML body and the title are all empty. A URL takes precedence over HTML and is the only
     * case that fills annotations. Relies on the header views made in initHeaderViews.
     */
    private void showDetail(PushContent praxis) {
        if (praxis == null) {
            return;
        }

        String describe = praxis.getDescribe();
        if (StringUtils.isEmpty(describe)) {
            rankView.setVisibility(View.GONE);
        } else {
            rankView.setVisibility(View.VISIBLE);
            rankTitleText.setText(StringUtils.emptyIfNull(describe));
            rankValueText.setText(StringUtils.emptyIfNull(praxis.getRemark()));
        }

        // The same lazily made adapter that onViewCreated gave the list, so refreshing it updates
        // the visible rows.
        PraxisAdapter adapter = obtainAdapter();
        adapter.setShowLineAuto(true);
        adapter.setJoinFlag(praxis.isJoinFlag());
        adapter.setItems(praxis.getQuestions());
        adapter.notifyDataSetChanged();

        String htmlText = praxis.getContent();
        String title = praxis.getTitle();
        if (StringUtils.isEmpty(praxis.getUrl()) && StringUtils.isEmpty(htmlText) && StringUtils.isEmpty(title)) {
            detailView.setVisibility(View.GONE);
        } else {
            detailView.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(praxis.getUrl())) {
                detailWebView.setVisibility(View.VISIBLE);
                detailWebView.loadUrl(praxis.getUrl());
                contextId = praxis.getMsgId();
                fillPostils(praxis.getMessages());
            } else if (StringUtils.isEmpty(htmlText)) {
                detailWebView.setVisibility(View.GONE);
            } else {
                detailWebView.setVisibility(View.VISIBLE);
                Utility.loadHtml(detailWebView, htmlText, Constants.PRAXIS_CLASS_PATH);
            }

            if (StringUtils.isEmpty(title)) {
                detailTitle.setVisibility(View.GONE);
            } else {
                detailTitle.setVisibility(View.VISIBLE);
                detailTitle.setText(title);
            }
        }
    }

    /**
     * 填充批注
     *
     * @param messages 批注
     */
    private void fillPostils(List<cn.soldalix.groups.logic.transport.data.Message> messages) {
        // A null or empty list returns early and leaves any earlier annotations in the map.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        if (postilMap == null) {
            postilMap = new HashMap<String, MessageDetail>();
        }
        postilMap.clear();
        for (cn.soldalix.groups.logic.transport.data.Message message : messages) {
            // The id is set before the draft is built from the message, so each detail is made
            // from a message that has an id when contextId is known.
            if (message.getId() == null && contextId != null) {
                message.setId(contextId);
            }
            MessageDetail detail = new MessageDetail();
            Utility.fillDraftFromMessage(getActivity(), detail, message);
            String postilId = detail.getMsgType();
            // When several messages share a type, the first one is kept and later ones are
            // skipped.
            if (postilMap.containsKey(postilId)) {
                continue;
            }
            postilMap.put(postilId, detail);
        }
    }

    /**
     * 显示批注
     *
     * @param detail 批注
     */
    private void showPostil(MessageDetail detail) {
        // groupNumber is null unless the screen was opened with from_vc.
        postilView.bind(this, getCurrentUserId(), groupNumber, detail);
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press only when the annotation panel is on screen and enabled, hiding
        // the panel instead of leaving.
        if (postilView != null && postilView.isShown() && postilView.isEnabled()) {
            postilView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * 初始化视图
     */
    private void initHeaderViews() {
        // Builds the two list headers that showDetail fills: the rank header with its arrow
        // hidden, and the detail header holding the title and the web view. Both are added as not
        // selectable and stay hidden until a result arrives.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.praxis_rank_title, listView, false);
        rankView = view.findViewById(R.id.item);
        rankView.setVisibility(View.GONE);
        rankTitleText = (TextView) view.findViewById(R.id.title);
        rankValueText = (TextView) view.findViewById(R.id.value);
        view.findViewById(R.id.arrow).setVisibility(View.GONE);
        listView.addHeaderView(view, listView, false);

        view = LayoutInflater.from(getActivity()).inflate(R.layout.read_detail_heder_view, listView, false);
        detailView = view.findViewById(R.id.item);
        detailTitle = (TextView) view.findViewById(R.id.title);
        detailWebView = (MGWebView) view.findViewById(R.id.webview);
        // The script bridge is added only when the annotation panel exists. It is built with
        // messageHandler and code 1, the value the handler checks, and is registered before
        // setupWebView configures the view.
        if (postilView != null) {
            Handler msgHandler = this.messageHandler;
            jsBridge = new MGWebView.ActionBridge(msgHandler, 1);
            detailWebView.addJavascriptInterface(jsBridge, "jsObj");
        }
        Utility.setupWebView(detailWebView, getActivity());
        detailView.setVisibility(View.GONE);

        listView.addHeaderView(view, rankView, false);

    }

    /**
     * A POSTIL message whose content matches a key in postilMap opens that postil. Any other
     * POSTIL message with what == 1, or one with null data, hides the panel; other message types
     * leave it as it is. The callback always returns false.
     */
    private Handler messageHandler = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                MessageData data = (MessageData) msg.obj;
                if (data != null) {
                    String type = data.getType();
                    if (!"POSTIL".equals(type)) {
                        return false;
                    }
                    if (postilMap != null && !postilMap.isEmpty()) {
                        MessageDetail messageDetail = postilMap.get(data.getContent());
                        if (messageDetail != null) {
                            showPostil(messageDetail);
                            return false;
                        }
                    }
                }
                postilView.setVisibility(View.GONE);
            }
            return false;
        }
    });

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Picks the layout from fromVc, so createView depends on onCreate having read the arguments
     * first.
     */
    protected int getLayoutId() {
        return fromVc ? R.layout.action_bar_sub_list_view : R.layout.pref_sub_list_view;
    }

    @Override
    public void onItemClick4(Question question, int remain) {
        if (question == null) {
            return;
        }
        String json = question.toJson();
        Intent intent = PraxisQuestionDetail.createIntent(getActivity(), json, remain);
        PraxisQuestionDetail.putDisplayUncorrect(intent, true);
        startActivity(intent);
    }

    @Override
    public void onImageClick(Question question) {
        // Questions without an id are ignored.
        if (question == null || question.getId() == null) {
            return;
        }
        String json = question.toJson();
        startActivity(NormalActivity.newQuestionDetailIntent(getActivity(), json));
    }

    @Override
    public void onItemDelete(Question question) {
    }

    @Override
    protected void handleResponse(Response response) {
        // The base class sees every response first. The isAdded check then drops replies that
        // arrive after the fragment is detached, before any view is touched.
        super.handleResponse(response);
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only this request id is handled here. A missing body or a code other than 1 shows the
        // server message instead of the result.
        if (requestId == 4358) {
            dismissProgress();
            PraxisResp resp = (PraxisResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            PushContent detail = resp.getPraxis();
            showDetail(detail);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler is set up before the request is sent; the loading dialog stays until
        // handleResponse dismisses it.
        ensureHandler();
        showLoadingWithId(R.string.loading_data, true);
        PraxisRequestService s = new PraxisRequestService(getActivity().getApplicationContext());
        s.getPraxisInfoByStudent(getCurrentUserId(), msgId, contactId, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        msgId = bundle.getString("msg_id");
        contactId = bundle.getString("contact_id");
        subTitle = bundle.getString("sub_title");
        fromVc = bundle.getBoolean("from_vc");
        if (fromVc) {
            bundle.getString("parent_id");
            groupNumber = bundle.getString("group_number");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is hidden and destroyed together with the view; a recreated view gets a new
        // one from initHeaderViews.
        if (detailWebView != null) {
            detailWebView.setVisibility(View.GONE);
            detailWebView.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.praxis_answer_result_title);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(subTitle));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(obtainAdapter());
        // Without the annotation stub the method stops here, so postilView and the list headers
        // are never created.
        ViewStub stub = (ViewStub) view.findViewById(R.id.postil_stub);
        if (stub == null) {
            return;
        }
        View postilInflatedView = stub.inflate();
        if (postilInflatedView == null) {
            return;
        }
        postilView = (PostilView) postilInflatedView.findViewById(R.id.postil_view);
        initHeaderViews();
    }

    /**
     * 获取适配器
     *
     * @return 适配器
     */
    private PraxisAdapter obtainAdapter() {
        // Made once and shared by onViewCreated and showDetail, with answers shown.
        if (adapter == null) {
            adapter = new PraxisAdapter(getActivity(), false, true, false, this, null);
            adapter.setShowAnswer(true);
        }
        return adapter;
    }
}
