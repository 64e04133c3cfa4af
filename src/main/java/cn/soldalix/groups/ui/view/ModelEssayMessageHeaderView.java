/*
 * Shows the header of a model essay message, with title, author line, body and an optional section
 * label, read from the local message store. bind stores the identifiers, registers a content
 * observer once and queries the store. On a miss it hides itself and requests the message from the
 * server; on a hit it fills the views by messageType, where "1181" puts the HTML body in the web
 * view and "1186" uses plain content with a title from the message JSON. A successful server
 * response posts to the handler, whose handleMessage calls bind again with the stored arguments;
 * the content observer is built around the same handler. setContentUri, setMessageType and
 * setShowSection are read during bind, so they should be called first, and release unregisters the
 * observer and drops the handler.
 */
package cn.soldalix.groups.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ResourceInfo2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import okhttp3.RequestBody;

/**
 * 范文朗诵头信息
 */
public class ModelEssayMessageHeaderView extends LinearLayout implements Response.ResponseListener,
        Handler.Callback {

    protected String userId;
    protected String msgId;
    protected String schoolId;
    protected String groupNo;
    protected String sourceId;
    protected String scope;

    /**
     * Supplies strings and the isAdded check in onResponse; bind sets it before any request is
     * made.
     */
    protected BaseFragment host;
    protected MessageDetail simpleMessage;

    /** 查询的URI */
    protected Uri contentUri;
    /** WebView */
    private MGWebView webView;
    private TextView titleView;
    private TextView authorView;
    private ExpandTextView contentView;
    private View sectionView;
    private TextView sectionTitleView;
    private boolean showSection;

    private HandlerContentObserver observer;

    /**
     * Created with this view as its callback; release sets it to null.
     */
    private Handler handler = new Handler(this);
    /** 消息类型 */
    private String messageType;
    /**
     * Projection for queryMessage. The index comments are the positions read back there, so adding
     * or moving a column means updating both places.
     */
    private final String[] columns = {
            "msgId", // 0
            "fuId", // 1
            "fun", // 2
            "fua", // 3
            "content", // 4
            "cTime", // 5
            "ls", // 6
            "type", // 7
            "title", // 8
            "et", // 9
            "ex", // 10
            "tName", // 11
            "readed", // 12
            "rc", // 13
            "lc", // 14
            "gName", // 15
            "gNo", // 16
            "cId", // 17
            "cName", // 18
            "revC", // 19
            "nScore", // 20
            "bh", //21
            "fcId", // 22
            "smName",//23
            "mType",     //24
            "mJson",     //25
            "status",       //26
            "isP",   //27
            "iss",     //28
            "hC",  //29
            "re",       //30
    };

    public ModelEssayMessageHeaderView(Context context) {
        super(context);
    }

    public ModelEssayMessageHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModelEssayMessageHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ModelEssayMessageHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 注册内容观察者
     *
     * @param msgId 消息id
     */
    private void registerObserver(String msgId) {
        ContentResolver cr = getContext().getContentResolver();
        // Only the first bind registers. The observer watches the single-message URI built from
        // that call's groupNo and msgId, and the true flag includes descendant URIs.
        if (observer == null) {
            observer = new HandlerContentObserver(handler, 4097);
            cr.registerContentObserver(MessageManager.buildSingleUri(groupNo, msgId), true, observer);
        }
    }

    /**
     * 反注册内容观察者
     */
    private void unregisterObserver() {
        if (observer != null) {
            ContentResolver cr = getContext().getContentResolver();
            cr.unregisterContentObserver(observer);
        }
    }

    public void release() {
        unregisterObserver();
        if (handler != null) {
            // Only messages with what 0 are cleared, which is the code onResponse sends.
            handler.removeMessages(0);
            handler = null;
        }
    }

    public void bind(BaseFragment host, String userId, String msgId, String schoolId, String groupNo, String sourceId, String scope) {
        this.msgId = msgId;
        this.schoolId = schoolId;
        this.groupNo = groupNo;
        this.sourceId = sourceId;
        this.scope = scope;
        this.host = host;
        this.userId = userId;

        registerObserver(msgId);
        // A default store URI is built from groupNo only when setContentUri has not set one.
        if (contentUri == null) {
            contentUri = MessageManager.buildMessageUri(groupNo);
        }

        MessageDetail message = queryMessage();
        // On a miss the view stays hidden and asks the server for the message. A non-empty msgId
        // and the current user id must both be numeric for Long.valueOf.
        if (message == null) {
            setVisibility(GONE);
            ResourceInfo2 resourceInfo2 = new ResourceInfo2();
            if (!StringUtils.isEmpty(msgId)) {
                resourceInfo2.setId(Long.valueOf(msgId));
            }

            UserInfo userInfo = UserInfo.getInstance();
            resourceInfo2.setFromUserId(Long.valueOf(userInfo.getUserId()));
            resourceInfo2.setFromClientId(userInfo.getAlias());
            resourceInfo2.setGroupId(groupNo);
            resourceInfo2.setRefId(MessageManager.randomId());

            String data = GsonUtil.getGson().toJson(resourceInfo2);
            RequestBody requestBody = null;

            if (!StringUtils.isEmpty(data)) {
                requestBody = Utility.createJsonRequestBody(data);
            }

            // Request id 1034 is the one onResponse checks; the weak-reference listener wraps this
            // view.
            MessageManager.getInstance(MGApp.getInstance().getApplicationContext())
                    .getGroupMessages2(this.userId, 1034, this.msgId, groupNo, requestBody, new WeakRefResponseListener(this));
            return;
        }

        this.simpleMessage = message;
        setVisibility(VISIBLE);

        // For type 1181 the title comes from the stored row; for 1186 it comes from the parsed
        // msgJson below.
        if ("1181".equals(messageType)) {
            if (!StringUtils.isEmpty(message.getTitle())) {
                titleView.setVisibility(VISIBLE);
                titleView.setText(StringUtils.nullToEmpty(message.getTitle()));
            }
        }
        StringBuilder sb = null;
        if (!StringUtils.isEmpty(message.getMsgJson())) {
            ActivityData data = ActivityData.parse(message.getMsgJson());
            if (data != null) {
                if ("1186".equals(messageType)) {
                    if (!StringUtils.isEmpty(data.getTitle())) {
                        titleView.setVisibility(VISIBLE);
                        titleView.setText(StringUtils.nullToEmpty(data.getTitle()));
                    }
                }
                // Whenever msgJson parses, an author line is built from the given author, or the
                // default creator string, followed by two spaces and the class if there is one.
                // Example: author "X" and class "Y" give "X  Y" inside model_essay_creater; with
                // no msgJson, or a failed parse, no author line is set.
                if (!StringUtils.isEmpty(data.getAuthor())) {
                    sb = new StringBuilder();
                    sb.append(data.getAuthor());
                } else {
                    sb = new StringBuilder();
                    sb.append(host.getString(R.string.model_essay_default_creater));
                }
                if (!StringUtils.isEmpty(data.getSchoolClass())) {
                    if (sb == null) {
                        sb = new StringBuilder();
                    }
                    sb.append("  ");
                    sb.append(data.getSchoolClass());
                }
            }
        }
        if (sb != null && !StringUtils.isEmpty(sb.toString())) {
            authorView.setVisibility(VISIBLE);
            authorView.setText(host.getString(R.string.model_essay_creater, sb.toString()));
        }
        if ("1181".equals(messageType)) {
            if (!StringUtils.isEmpty(message.getHtmlContent())) {
                String content = message.getHtmlContent();
                // Each newline and each carriage return becomes its own <br>, so "a\r\nb" turns
                // into "a<br><br>b".
                if (content.contains("\n")) {
                    content = content.replaceAll("\\n", "<br>");
                }
                if (content.contains("\r")) {
                    content = content.replaceAll("\\r", "<br>");
                }
                if (webView != null) {
                    webView.setVisibility(VISIBLE);
                    // These settings are reapplied on every bind that has HTML content.
                    WebSettings settings = webView.getSettings();
                    // 支持JS
                    settings.setJavaScriptEnabled(true);
                    // 关闭webView中缩放按钮
                    settings.setSupportZoom(false);
                    // 设置支持本地存储，包括localStorage和sessionStorage
                    settings.setDomStorageEnabled(true);
                    webView.setWebViewClient(new MGWebView.MGWebClient());
                }
                Utility.loadHtmlContent(webView, content);
            }
        } else if ("1186".equals(messageType)) {
            contentView.setVisibility(VISIBLE);
            contentView.setText(StringUtils.nullToEmpty(message.getContent()));
        }

        if (showSection) {
            sectionView.setVisibility(VISIBLE);
            // Types other than 1181 get an empty section title.
            String text = "1181".equals(messageType) ? host.getString(R.string.read_model_essay) : "";
            sectionTitleView.setText(text);
        }
    }

    protected MessageDetail queryMessage() {
        MessageDetail md = null;
        Cursor cursor = null;
        try {
            // Matches one message by msgId, group and user and excludes status 'd'. Only the first
            // row is read, and null is returned when nothing matches; the cursor is closed in
            // finally even if reading throws.
            cursor = getContext().getContentResolver().query(contentUri, columns,
                    "msgId=? AND gNo=? AND status NOT IN ('d') AND userId=?", new String[]{msgId, groupNo, userId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                md = new MessageDetail();
                md.setMsgId(cursor.getString(0));
                md.setFromUserId(cursor.getString(1));
                md.setFromUserName(cursor.getString(2));
                md.setSchool(cursor.getString(3));
                md.setContent(cursor.getString(4));
                md.setCreateTime(cursor.getLong(5));
                md.setLocalStatus(cursor.getInt(6));
                md.setType(cursor.getString(7));
                md.setTitle(cursor.getString(8));
                md.setExtensionType(cursor.getString(9));
                md.setExtension(cursor.getString(10));
                md.setBusinessName(cursor.getString(11));
                md.setReaded(cursor.getInt(12));
                md.setReadCount(cursor.getInt(13));
                md.setLikeCount(cursor.getInt(14));
                md.setGroupName(cursor.getString(15));
                md.setGroupNumber(cursor.getString(16));
                md.setCategoryId(cursor.getString(17));
                md.setCategoryName(cursor.getString(18));
                md.setReviewCount(cursor.getInt(19));
                md.setScore(cursor.getString(20));
                md.setBehavior(cursor.getString(21));
                md.setClientId(cursor.getString(22));
                md.setSourceMsgId(cursor.getString(23));
                md.setMsgType(cursor.getString(24));
                md.setMsgJson(cursor.getString(25));
                md.setStatus(cursor.getString(26));
                md.setIsPrivate(cursor.getString(27));
                md.setIsScore(cursor.getInt(28));
                md.setHtmlContent(cursor.getString(29));
                md.setRemark(cursor.getString(30));
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return md;
    }

    public String getFromUserId() {
        return simpleMessage == null ? null : simpleMessage.getFromUserId();
    }

    public String getMsgType() {
        return simpleMessage != null ? simpleMessage.getMsgType() : null;
    }

    public TextView getSectionText() {
        return sectionTitleView;
    }

    public MessageDetail getSimpleMessage() {
        return simpleMessage;
    }

    /**
     * Any message on the handler triggers a rebind with the stored arguments. A null host means
     * bind has never run, so there is nothing to redo, and returning false also lets the Handler's
     * own handleMessage run.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (host == null) {
            return false;
        }
        bind(host, userId, msgId, schoolId, groupNo, sourceId, scope);
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.title);
        authorView = (TextView) findViewById(R.id.author_info);
        contentView = (ExpandTextView) findViewById(R.id.content_text);
        webView = (MGWebView) findViewById(R.id.webview);
        sectionView = findViewById(R.id.section);
        sectionTitleView = (TextView) findViewById(R.id.section_title);
        // The section starts hidden, and only bind shows it when showSection is set.
        sectionView.setVisibility(GONE);
    }

    @Override
    public void onResponse(Response response) {
        // Responses are ignored once the host fragment is no longer added.
        if (!host.isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1034) {
            MessageResp resp = (MessageResp) response.getData();
            // Rebinds only on code 1 with a non-null message list, and never after release has
            // cleared the handler.
            if (resp != null && resp.getCode() == 1 && resp.getMessages() != null && handler != null) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Overrides the store URI. It must be called before bind, which builds a default only while
     * this is null.
     */
    public void setContentUri(Uri uri) {
        this.contentUri = uri;
    }

    public void setManager(boolean manager) {

    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setShowSection(boolean show) {
        this.showSection = show;
    }

    public void setUserType(String userType) {

    }
}
