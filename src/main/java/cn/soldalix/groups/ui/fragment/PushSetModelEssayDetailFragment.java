/*
 * Shows one message in detail, chosen by id, and lays it out according to its message type.
 * onCreate reads the id, type and group from the arguments and looks up a cached app entry for the
 * type. onViewCreated uses that entry for the screen title while binding the views and setting up
 * the WebView. onActivityCreated posts request 1070 for the message, and onRequestResponse fills
 * the title, author line and body from the first returned message, or shows the empty view. Type
 * "1181" renders HTML content in the WebView, while type "1186" takes its title from the message
 * JSON and shows plain text.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ExpandTextView;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;

/**
 *
 * Message Detail View
 */
@FragmentName("PushSetModelEssayDetialMessageFragment")
public class PushSetModelEssayDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Id of the message to show. It must parse as a long, since onActivityCreated passes it to
     * Long.valueOf.
     */
    private String msgId;
    /**
     * Message type string. "1181" and "1186" select the two layouts in onRequestResponse, and the
     * type also keys the cached app entry.
     */
    private String messageType;
    private String groupName;
    private String groupNumber;
    private View rootView;
    /**
     * App entry cached for messageType. When it has a name, that name fills the screen title.
     */
    private ContentQueries.AppEntry cacheModel;
    private TextView titleText;
    private TextView authorText;
    private MGWebView webView;
    private ProgressBar progressBar;
    private ExpandTextView contentText;
    private View emptyView;
    /**
     * Pending call for request 1070, kept so onDestroy can cancel it.
     */
    private Call<MessageResp> request;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.push_set_model_esssay_message_detial_view, container, false);
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1070) {
            super.onRequestResponse(response);
            return;
        }
        MessageResp data = (MessageResp) response.getData();
        // The spinner is hidden for every outcome. A failed code, an empty list or a null first
        // message all end at the empty view below.
        progressBar.setVisibility(View.GONE);
        if (data != null && data.getCode() == 1) {
            List<Message> messages = data.getMessages();
            if (messages == null || messages.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // Only the first message of the list is displayed.
            Message message = messages.get(0);
            if (message != null) {
                rootView.setVisibility(View.VISIBLE);
                // For 1181 the title view is made visible only when a title exists. The next line
                // sets the text for every type without changing visibility.
                if ("1181".equals(messageType)) {
                    if (!StringUtils.isEmpty(message.getTitle())) {
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(StringUtils.nullToEmpty(message.getTitle()));
                    }
                }
                titleText.setText(StringUtils.nullToEmpty(message.getTitle()));  // title

                StringBuilder authorTime = null;
                // The author line is built only when the message JSON parses: the author, or the
                // default creator string, then two spaces and the school class if present. For
                // example, author A and class B give "A  B".
                if (!StringUtils.isEmpty(message.getMsgJson())) {
                    ActivityData actData = ActivityData.parse(message.getMsgJson());
                    if (actData != null) {
                        if ("1186".equals(messageType) && !StringUtils.isEmpty(actData.getTitle())) {
                            titleText.setVisibility(View.VISIBLE);
                            titleText.setText(StringUtils.nullToEmpty(actData.getTitle()));
                        }
                        if (!StringUtils.isEmpty(actData.getAuthor())) {
                            authorTime = new StringBuilder();
                            authorTime.append(actData.getAuthor());
                        } else {
                            authorTime = new StringBuilder();
                            authorTime.append(getString(R.string.model_essay_default_creater));
                        }
                        if (!StringUtils.isEmpty(actData.getSchoolClass())) {
                            if (authorTime == null) {
                                authorTime = new StringBuilder();
                            }
                            authorTime.append("  ");
                            authorTime.append(actData.getSchoolClass());
                        }
                    }
                }
                if (authorTime != null && !StringUtils.isEmpty(authorTime.toString())) {
                    authorText.setVisibility(View.VISIBLE);
                    authorText.setText(getString(R.string.model_essay_creater, authorTime.toString()));  // author time
                }

                // Both \n and \r are replaced with <br>, each on its own, so a \r\n pair becomes
                // two <br> tags.
                if ("1181".equals(messageType) && !StringUtils.isEmpty(message.getHtmlContent())) {  // content
                    String htmlString = message.getHtmlContent();
                    if (htmlString.contains("\n")) {
                        htmlString = htmlString.replaceAll("\\n", "<br>");
                    }
                    if (htmlString.contains("\r")) {
                        htmlString = htmlString.replaceAll("\\r", "<br>");
                    }
                    Utility.loadHtmlContent(webView, htmlString);
                } else {
                    if ("1186".equals(messageType)) {
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(StringUtils.nullToEmpty(message.getContent()));
                    }
                }
                return;
            }
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request body is this Message serialized to JSON, carrying the id, sender info, group
        // and a fresh random ref id.
        Message msg = new Message();
        if (StringUtils.isEmpty(msgId)) {
            // An empty id ends the screen here without building a request.
            finishCurrent();
            return;
        }
        msg.setId(Long.valueOf(msgId));
        Utility.fillSenderInfo(msg);
        msg.setGroupId(groupNumber);
        msg.setRefId(MessageManager.randomId());
        String jsonStr = msg.toJsonString();
        RequestBody requestBody = StringUtils.isEmpty(jsonStr) ? null : Utility.createJsonRequestBody(jsonStr);

        if (requestBody != null) {
            ensureHandler();
            // The reply comes back through a WeakRefResponseListener to onRequestResponse under id
            // 1070.
            request = MessageManager.getInstance(getActivity().getApplicationContext()).
                    getGroupMessages2(getCurrentUserId(), 1070
                            , msgId, groupNumber, requestBody, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        msgId = args.getString("msg_id");
        messageType = args.getString("message_type");
        groupName = args.getString("media_type");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        // finishCurrent does not return from onCreate, so the type lookup below still runs when
        // the id is empty.
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
        }

        if (!StringUtils.isEmpty(messageType)) {
            cacheModel = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), messageType);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressBar != null) {
            progressBar = null;
        }
        if (request != null) {
            // Cancelling the stored call keeps request 1070 from running on after the fragment is
            // destroyed.
            request.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title uses the cached entry name through a format string. Without that name, type
        // 1181 gets the default model essay title and other types get the generic title.
        if (cacheModel != null && !StringUtils.isEmpty(cacheModel.getName())) {
            UIAction.setTitleText(this, getString(R.string.view_message_title_format, cacheModel.getName()));
        } else {
            UIAction.setTitleRes(this, "1181".equals(messageType) ? R.string.default_model_essay_detial_tittle : R.string.view_message_title);
        }
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));  // group name
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        rootView = view.findViewById(R.id.root_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        titleText = (TextView) view.findViewById(R.id.title);  // title
        authorText = (TextView) view.findViewById(R.id.author_info);  // author info
        contentText = (ExpandTextView) view.findViewById(R.id.content_text); // content (not include html message)

        webView = (MGWebView) view.findViewById(R.id.webview);
        emptyView = view.findViewById(R.id.empty_view);

        // JavaScript and DOM storage are enabled for the HTML that Utility.loadHtmlContent loads,
        // and zoom is turned off.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);  // Disable zoom
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new MGWebView.MGWebClient());
    }
}
