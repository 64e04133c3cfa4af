/*
 * Loads one praxis and shows it to a teacher as a list of questions, with a title row and a web
 * header above the list. loadData asks PraxisRequestService for the detail; handleResponse either
 * passes the content to showPraxis or shows the empty view. bindPraxis fills the header rows, and
 * showPraxis hands the questions to the shared PraxisAdapter. The adapter's callbacks open detail,
 * answer and correction screens. A correction screen that returns RESULT_OK reloads the praxis.
 * JavaScript messages from the web header arrive at the handler, which opens the PostilView with
 * details collected by bindMessages.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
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
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PostilView;
import cn.soldalix.groups.ui.view.PraxisCorrectView;
import cn.soldalix.groups.ui.view.PraxisOptionsView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@FragmentName("PraxisTeacherFragment")
public class PraxisTeacherFragment extends PrefListFragment implements View.OnClickListener, PraxisView.ItemActionListener, PraxisCorrectView.ItemClickListener, PraxisOptionsView.AnswerDetailListener, Selectable {

    private String groupNumber;
    private String msgId;


    private View emptyView;
    private ProgressBar progressBar;

    /**
     * Read from the "from_vc" argument; when true, every screen opened from here is marked from-vc
     * and carries parentId.
     */
    private boolean fromVc;

    /**
     * Set only when fromVc is true; otherwise stays null.
     */
    private String parentId;

    /**
     * Stays null until the first successful load sets it from the content number; the answer and
     * correction intents pass it on.
     */
    private String praxisNumber;

    /**
     * Set only when the arguments contain "message_type"; only the value "1208" is forwarded to
     * the summary screen.
     */
    private String messageType;

    private View headItem;
    private TextView headTitle;
    private TextView headValue;

    @Override
    protected int popFragment() {
        return -1;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.praxis_teacher, container, false);
    }

    /**
     * onViewCreated runs before this, so progressBar and emptyView are already found when loadData
     * toggles them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * The header row and the title's right button open the same summary screen. Before any
     * successful load, praxisTitle is still "".
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }else if (id == R.id.item || id == R.id.title_right_btn){
            Intent intent = NormalActivity.buildPraxisSummaryIntent(getActivity(),groupNumber,msgId,"");
            if(fromVc){
                NormalActivity.setFromVc(intent,true);
                NormalActivity.setParentId(intent,parentId);
            }
            if ("1208".equals(messageType)) {
                intent.putExtra("message_type", messageType);
            }
            intent.putExtra("title", praxisTitle);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs arguments; a fragment created without them fails here on null.
        Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        msgId = args.getString("msg_id");
        fromVc=args.getBoolean("from_vc");
        isController = args.getBoolean("praxis_controller", false);
        if (fromVc) {
            parentId = args.getString("parent_id");
        }
        if (args.containsKey("message_type")) {
            messageType = args.getString("message_type");
        }
    }

 @Override
    protected void handleResponse(Response response) {
        // A response that arrives after the fragment is detached is dropped before it touches any
        // view.
        if (!isAdded()) {
            return;
        }
        ViewUtil.setGone(progressBar);
        final int requestId = response.getRequestInfo().getRequestId();
        // Responses with request id 4371 are handled here; responses with any other id go to the
        // superclass.
        if (requestId == 4371) {
            PraxisResp cr = (PraxisResp) response.getData();
            PushContent content;
            // Code 1 with a praxis renders it and returns. Code 1 with no praxis shows no message
            // but still falls through to the empty view. Any other result shows the server message
            // first.
            if (cr != null && cr.getCode() == 1) {
                content=cr.getPraxis();
                if (content!=null) {
                    showPraxis(content);
                    return;
                }
            }else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
            ViewUtil.setGone(getListView());
            ViewUtil.setVisible(emptyView);
            return;
        }
        super.handleResponse(response);
    }
     /**
      * Maps message type to detail. bindMessages fills it, and the first message of each type
      * wins.
      */
     private HashMap<String, MessageDetail> messageMap;
     /**
      * Created only when a PostilView existed the first time the headers were built.
      */
     private MGWebView.ActionBridge jsBridge;

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
         if (!isAdded()) {
             return;
         }
         // Only RESULT_OK with request code 1 reloads. Any other OK result is ignored.
         if (resultCode != Activity.RESULT_OK) {
             super.onActivityResult(requestCode, resultCode, data);
             return;
         }
         if(requestCode == 1) {
             loadData();
         }
     }

     // Messages posted by the web view's JavaScript bridge
     private Handler handler = new Handler(new Handler.Callback() {

         // what 2 matches the id given to the ActionBridge in bindPraxis. Only "POSTIL" messages
         // are acted on. A POSTIL message with no matching detail in messageMap hides the postil
         // panel. Every path returns false.
         @Override
         public boolean handleMessage(Message msg) {
             switch (msg.what) {
                 case 2: {
                     MessageData md = (MessageData) msg.obj;
                     if (md != null) {
                         String type = md.getType();
                         if (!"POSTIL".equals(type)) {
                             return false;
                         }
                         if (messageMap != null && !messageMap.isEmpty()) {
                             // The lookup uses the message type, which is "POSTIL" here, so it
                             // finds only a detail whose msgType is "POSTIL".
                             MessageDetail detail = messageMap.get(md.getType());
                             if (detail != null) {
                                 showPostil(detail);
                                 return false;
                             }
                         }
                     }
                     postilView.setVisibility(View.GONE);
                 }
                 return false;

             }
             return false;
         }
     });


    /**
     * Builds the adapter once and reuses it afterwards. isController is copied in at creation
     * time; onCreate sets it before initViews first calls this method.
     */
    private PraxisAdapter getAdapter() {
        if (adapter == null) {
            adapter = new PraxisAdapter(getActivity(), false, true, false, this, null);
            adapter.setAnswerDetailListener((PraxisOptionsView.AnswerDetailListener)this);
            adapter.setCorrectListener((PraxisCorrectView.ItemClickListener) this);
            adapter.setPraxisAnswerControl(isController);
            adapter.setTeacher(true);
        }
        return adapter;
    }

    private PraxisAdapter adapter;

    /**
     * Hides the empty view and shows progress. The result comes back to handleResponse, which
     * hides the progress bar again.
     */
    private void loadData(){
        ViewUtil.setGone(emptyView);
        ViewUtil.setVisible(progressBar);
        ensureHandler();
        new PraxisRequestService(getActivity().getApplicationContext()).getPraxisDetailList(getCurrentUserId(),msgId,"praxis_answer",false,new WeakRefResponseListener(this));
    }


    /**
     * 是否是作业控制器权限
     */
    private boolean isController;

    /**
     * Finds the question type from the adapter item at the given position. If the list is null or
     * the position is out of range, qType stays "" and the answer-detail branch is taken.
     */
    @Override
    public void onItemDetailClick(int position,String id) {
        List<Question>  questions = getAdapter().getItems();
        String qType="";
        if (questions != null && position<questions.size()) {
            Question q =  questions.get(position);
            qType = q.getType();
        }


        // Type "12" opens the answers screen with the position and adds groupNumber only when
        // fromVc is true. Every other type passes groupNumber to the answer-detail builder
        // directly.
        if("12".equals(qType)){
            Intent intent = NormalActivity.buildQuestionAnswersIntent(getActivity(),praxisNumber,id,qType,position);
            if (fromVc) {
                NormalActivity.setFromVc(intent, true);
                NormalActivity.setParentId(intent, parentId);
                NormalActivity.setGroupNumber(intent, groupNumber);
            }
            startActivity(intent);
        } else {
            Intent intent = NormalActivity.buildAnswerDetailIntent(getActivity(), praxisNumber, id,groupNumber);
            if (fromVc) {
                NormalActivity.setFromVc(intent, true);
                NormalActivity.setParentId(intent, parentId);
            }
            startActivity(intent);
        }
    }

    /**
     * 填充作业
     *
     */
    public void showPraxis(PushContent content) {
        // Stored so the answer and correction intents can name this praxis.
        praxisNumber = String.valueOf(content.getNumber());
        bindPraxis(content);
        PraxisAdapter adapter = getAdapter();
        adapter.setAnswerInfo(content.getAnswerInfo());
        adapter.setDisplayUncorrect(true);
        List<Question> questions = content.getQuestions();

        // In controller mode, every question is marked non-editable before the adapter gets it. A
        // null or empty list is skipped by the isNotEmpty check.
        if (isController && Utility.isNotEmpty((Collection<?>) questions)) {
            for (Question q : questions) {
                q.setEditable(false);
            }
        }
        adapter.setData(questions);
    }

    /**
     * Holds the last bound value and is passed as "title" to the summary screen.
     */
    private String praxisTitle = "";
    private void bindPraxis(PushContent md) {
        // The header views are built only on the first bind of each view, using headTitle as the
        // marker. Later reloads reuse them, so headers are never added twice.
        if (headTitle == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The title row is added first and the web item second, so the web item sits below it.
            // Both are non-selectable headers.
            View view = inflater.inflate(R.layout.praxis_teacher_head_view, getListView(), false);
            getListView().addHeaderView(view, null, false);

            headItem = view.findViewById(R.id.item);
            headItem.setOnClickListener(this);
            headTitle = (TextView) view.findViewById(R.id.title);
            headValue = (TextView) view.findViewById(R.id.value);

            View item = inflater.inflate(R.layout.read_detail_heder_view, getListView(), false);
            webItem = item.findViewById(R.id.item);
            webTitle = (TextView) item.findViewById(R.id.title);
            webView = (MGWebView) item.findViewById(R.id.webview);

            // initViews has already run, so postilView tells whether the stub was inflated.
            // Without it, no bridge is registered and postil messages never reach the handler.
            if (postilView != null) {
                jsBridge = new MGWebView.ActionBridge(handler, 2);
                webView.addJavascriptInterface(jsBridge, "jsObj");
            }
            Utility.setupWebView(webView, getActivity());

            // Hidden until the content below shows that there is something to display.
            webItem.setVisibility(View.GONE);
            getListView().addHeaderView(item, null, false);
        }

        String title = md.getTitle();
        String value = md.getValue();

        // The row is shown only when there is a title. praxisTitle still takes the value even when
        // the row is hidden.
        if (StringUtils.isEmpty(title)) {
            headItem.setVisibility(View.GONE);
        }else {
            headItem.setVisibility(View.VISIBLE);
            headTitle.setText(StringUtils.emptyIfNull(title));
            headValue.setText(StringUtils.emptyIfNull(value));
        }
        praxisTitle=StringUtils.emptyIfNull(value);

        String text = md.getContent();
        // The web title comes from the same getTitle as the header title, so the same text can
        // appear in both rows.
        String webTitle = md.getTitle();
        String webUrl = md.getUrl();

        // The web item shows when at least one of URL, HTML content or title is non-empty.
        if (StringUtils.isEmpty(webUrl) && StringUtils.isEmpty(text) && StringUtils.isEmpty(webTitle)){
            webItem.setVisibility(View.GONE);
        }else {
            webItem.setVisibility(View.VISIBLE);
            // A URL takes priority over inline HTML. Only the URL path records praxisId and binds
            // messages, so postils are available only for URL content.
            if (!StringUtils.isEmpty(webUrl)) {
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(webUrl);
                praxisId = md.getPraxisId();
                List<cn.soldalix.groups.logic.transport.data.Message> messages = md.getMessages();
                bindMessages(messages);
            }else {
                if (StringUtils.isEmpty(text)){
                    webView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    Utility.loadHtml(webView, text, Constants.PRAXIS_CLASS_PATH);
                }
            }
            if(StringUtils.isEmpty(webTitle)){
                this.webTitle.setVisibility(View.GONE);
            } else {
                this.webTitle.setVisibility(View.VISIBLE);
                this.webTitle.setText(webTitle);
            }
        }
    }

    /**
     * Taken from the content in the URL branch and used to fill in messages that have no id.
     */
    private Long praxisId;

    private void bindMessages(List<cn.soldalix.groups.logic.transport.data.Message> messages) {
        // A null or empty list leaves the previous map untouched. Otherwise the map is cleared and
        // rebuilt. For example, types [A, POSTIL, A] give {A: first A, POSTIL}.
        if (messages != null && !messages.isEmpty()) {
            if (messageMap == null) {
                messageMap = new HashMap<String, MessageDetail>();
            }
            messageMap.clear();
            MessageDetail detail;
            for (cn.soldalix.groups.logic.transport.data.Message m : messages) {
                if (m.getId() == null && praxisId != null) {
                    m.setId(praxisId);
                }
                detail = new MessageDetail();
                Utility.fillDraftFromMessage(getActivity(), detail, m);
                // The key is the type that fillDraftFromMessage produced, not a field of the raw
                // message.
                String type = detail.getMsgType();
                if (messageMap.containsKey(type)) {
                    continue;
                }
                messageMap.put(type, detail);
            }
        }
    }
    @Override
    public void onItemClick4(Question question,final int position) {
        if(question==null){
            return;
        }
        // The question goes to the detail screen as JSON, along with its position and the
        // display-correct flag. The screen is not started for a result, so closing it does not
        // reload.
        String questionJson=question.toJson();
        Intent intent = PraxisQuestionDetail.createIntent(getActivity(),questionJson,position);
        PraxisQuestionDetail.putDisplayCorrect(intent, true);
        if (fromVc) {
            NormalActivity.setFromVc(intent, true);
            NormalActivity.setParentId(intent, parentId);
            NormalActivity.setGroupNumber(intent, groupNumber);
        }
        startActivity(intent);
    }

    @Override
    public void onItemDelete(Question q) {

    }

    @Override
    public void onItemClick(String id, String queType,Question q) {
        String question="";
        if(q!=null) {
            question = q.toJson();
        }
        // Types "2" and "3" open a plain question detail with no from-vc extras. Every other type
        // opens the correction screen with request code 1, and a RESULT_OK from it reloads the
        // praxis.
        if ("2".equals(queType) || "3".equals(queType)) {
            Intent intent = NormalActivity.buildQuestionDetailIntent(getActivity(), id, queType);
            startActivity(intent);
        } else {
            Intent intent=NormalActivity.buildCorrectIntent(getActivity(), praxisNumber, id,queType,question);
            if (fromVc) {
                NormalActivity.setParentId(intent, parentId);
                NormalActivity.setGroupNumber(intent, groupNumber);
                NormalActivity.setFromVc(intent, true);
            }
            startActivityForResult(intent,1);
        }
    }

    private PostilView postilView;
    private void showPostil(MessageDetail detail) {
        postilView.bind(this, getCurrentUserId(), groupNumber, detail);
    }

    private void initViews(View view) {
        UIAction.setLeftImageButton(view, R.drawable.ic_back,  this);

        UIAction.setTitleRes(this,R.string.praxis_answer_result_title);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
        emptyView = view.findViewById(R.id.empty_view);
        // The adapter is attached here, before the response arrives, so headers are added later by
        // bindPraxis.
        getListView().setAdapter(getAdapter());

        ViewStub stub = (ViewStub) view.findViewById(R.id.postil_stub);
        // If the layout has no stub, or inflating it yields nothing, postilView stays null. The
        // back key is then never consumed, and no JavaScript bridge is added.
        if (stub == null) {
            return;
        }
        View postilRoot = stub.inflate();
        if (postilRoot == null) {
            return;
        }

        postilView = (PostilView) postilRoot.findViewById(R.id.postil_view);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only to hide a postil panel that is shown and enabled.
        if (postilView != null && postilView.isShown() && postilView.isEnabled()) {
            postilView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private View webItem;
    private MGWebView webView;
    private TextView webTitle;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
        }
        headTitle = null;
    }
}
