/*
 * Adds message templates to a content publishing screen. In the default publish state it shows a
 * save-template button and a select-template label placed between the title bar and the scroll
 * view. It keeps the label's count current by requesting it on view creation, after each
 * successful save and on a "del_template" broadcast. Saving builds a message, uploads its media
 * through MediaUploader first when there is any, then sends one reused MessageRecord. A template
 * chosen in the selector returns as JSON under request code 209 and is loaded into the editor.
 * Subclasses fill their own fields through submitMessage and can adjust a message before it is
 * saved through onPrepareMessage.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageRecord;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 消息模板
 */
public abstract class TemplateFragment extends cn.soldalix.groups.ui.fragment.BaseContentFragment {

    /**
     * Value of publishState. 0 is plain publishing with the save-template and select-template
     * controls shown. Any other value sends doSend() into saving a template of type 1.
     */
    public static String PUBLISH_STATE_ARG = "publish_state";
    /**
     * Read once in onCreate from the arguments; onViewCreated and doSend both branch on it.
     */
    public int publishState;
    /**
     * Null unless publishState is 0; handleResponse checks for that before updating it.
     */
    TextView selectTemplateView;
    TextView saveTemplateView;
    /**
     * Created by the first submitTemplate call and reused, so appType, groupId, type and userId
     * keep their first values. A successful save stores the returned template id in it.
     */
    private MessageRecord templateRequest;
    /**
     * At most one uploader is kept; a new save releases the old one, and onDestroyView releases
     * the last one.
     */
    private MediaUploader mediaUploader2;

    /**
     * Fills the editor and the screen's own fields (submitMessage) from a chosen template. The
     * message type is forced to this screen's type, so a template always publishes as the current
     * kind.
     */
    private void applyMessage(Message message) {
        pendingMessage = message;
        String content = pendingMessage.getContent();
        textEditor.setText(StringUtils.nullToEmpty(content));
        pendingMessage.setType(getMessageType());
        List<Media> medias = pendingMessage.getMedias();
        if (Utility.isNotEmpty(medias)) {
            for (Media media : medias) {
                media.setFileId(media.getFileId());
            }
            restoreMedia(medias, true);
        }
        submitMessage(pendingMessage);
    }

    /**
     * Saves the current editor content as a template of the given type: 2 from the save-template
     * button, or 1 from doSend outside the default publish state. A null message from buildMessage
     * ends the call before any progress is shown.
     */
    protected void submitTemplate(int type) {
        Message message = buildMessage(false);
        if (message == null) {
            return;
        }
        onPrepareMessage(message);
        if (templateRequest == null) {
            templateRequest = new MessageRecord();
            templateRequest.appType = getMessageType();
            templateRequest.groupId = groupNumber;
            templateRequest.type = type;
            templateRequest.userId = getCurrentUserId();
        }
        // The progress is dismissed either by handleResponse on any response or by onUploadFailed.
        showLoadingRes(R.string.submitting_data);

        List<Media> needUploadMedias = message.getMedias();
        templateRequest.message = message;
        ensureHandler();
        // Without media the template is saved at once; otherwise the save waits for the upload to
        // complete.
        if (Utility.isEmpty(needUploadMedias)) {
            MessageManager.getInstance(getAppContext()).saveMessageTemplate2(templateRequest, new WeakRefResponseListener(this));
        } else {
            pendingMessage = message;
            pendingMessage.setMedias(needUploadMedias);
            if (mediaUploader2 != null) {
                mediaUploader2.release();
            }
            // The uploader starts from pendingMessage and pendingPosition. Each callback stores
            // the message and position it reports back into those fields, where the next uploader
            // starts from.
            mediaUploader2 = new MediaUploader(getActivity(), pendingMessage, pendingPosition, new MediaUploader.UploadCallback() {
                @Override
                public void onUploadComplete(Message message, int position) {
                    pendingMessage = message;
                    pendingPosition = position;
                    MessageManager.getInstance(getAppContext()).saveMessageTemplate2(templateRequest, new WeakRefResponseListener(TemplateFragment.this));
                }

                @Override
                public void onUploadFailed(Message message, int position) {
                    pendingMessage = message;
                    pendingPosition = position;
                    showShortToast(R.string.action_failed);
                    dismissProgress();
                }

                @Override
                public void onProgress(int percent) {
                    showProgress(getString(R.string.submitting_data_fmt, percent), false);
                }
            });
        }
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected void doSend() {
        if (publishState == 0) {
            super.doSend();
        } else {
            submitTemplate(1);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Progress from submitTemplate is dismissed for every response, including ones passed on
        // to the base class.
        dismissProgress();
        switch (response.getRequestInfo().getRequestId()) {
            case 1091: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // A positive count shows the label with the number appended after a space; a
                    // zero or missing count hides it.
                    if (selectTemplateView != null && resp.getCount() != null && resp.getCount() > 0) {
                        selectTemplateView.setText(getString(R.string.select_template) + " " + resp.getCount());
                        selectTemplateView.setVisibility(View.VISIBLE);
                    } else if (selectTemplateView != null) {
                        selectTemplateView.setVisibility(View.GONE);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            case 1080: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showShortToast(R.string.action_successful);
                    // After a save, the count is fetched again so the label includes the new
                    // template.
                    MessageManager.getInstance(getActivity()).getTemplateMessageCount(ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber), getMessageType(), new WeakRefResponseListener(this));
                    if (resp.template != null) {
                        // Later saves from this screen send the reused request with this id set.
                        templateRequest.id = resp.template.id;
                    }

                    if (pendingMessage != null) {
                        List<Media> medias = pendingMessage.getMedias();
                        if (medias != null) {
                            medias.clear();
                        }
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }

    }

    /**
     * Hook called on each template message before it is saved; it does nothing here.
     */
    protected void onPrepareMessage(Message message) {

    }

    /**
     * A restored draft or edited message refills the screen's own fields too, as a template does.
     */
    @Override
    protected void restoreMessage(Message message) {
        super.restoreMessage(message);
        submitMessage(message);
    }

    /** Fills the screen's own fields from a template, a draft or an edited message. */
    protected void submitMessage(Message message) {

    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        String action = intent.getAction();
        switch (action) {
            // When a template is deleted elsewhere, the count is fetched again for the label.
            case "del_template": {
                MessageManager.getInstance(getActivity()).getTemplateMessageCount(ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber), getMessageType(), getWeakListener());
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected Message buildMessage(boolean isResend) {
        Message message = super.buildMessage(isResend);
        if (message != null) {
            // Each message built here, including template messages, is marked with version "1"; a
            // null message from the base class passes through unchanged.
            message.version = "1";
        }
        return message;
    }

    /**
     * Subclasses whose scroll view has another id override this, so that onViewCreated can place
     * that view below the select-template label.
     */
    protected int getScrollViewId() {
        return R.id.scroll_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for "del_template" so that onBroadcastReceived can refresh the count.
        registerLocalReceiver(new String[]{"del_template"});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // A template chosen in SelectTemplateFragment comes back as message JSON under
            // "json_string"; empty or unparseable JSON leaves the editor untouched.
            case 209: {
                if (data != null) {
                    String json = data.getStringExtra("json_string");
                    if (StringUtils.isNotEmpty(json)) {
                        Message message = Message.fromJsonString(json);
                        if (message != null) {
                            applyMessage(message);
                        }
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
            break;
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The save button stores a template of type 2.
            case R.id.save_template: {
                submitTemplate(2);
            }
            break;
            case R.id.select_template: {
                // The selector receives the group, the message type and this class's name, and
                // answers under request code 209.
                ParameterEntity entity = ParameterEntity.newBuilder(groupId, groupNumber, groupType, groupName).setMessageType(getMessageType()).build();
                Intent intent = SelectTemplateFragment.createIntent(getActivity(), entity, getClass().getName());
                startActivityForResult(intent, 209);
            }
            break;
            default: {
                super.onClick(v);
            }
            break;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the argument is absent, which gives the plain publishing layout.
        publishState = getArguments().getInt(PUBLISH_STATE_ARG, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaUploader2 != null) {
            mediaUploader2.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        saveTemplateView = (TextView) view.findViewById(R.id.save_template);
        if (publishState == 0) {
            if (saveTemplateView != null) {
                saveTemplateView.setOnClickListener(this);
                saveTemplateView.setVisibility(View.VISIBLE);
            }

            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.window);
            // The label layout is inflated straight into the window RelativeLayout and pinned
            // under the title bar. The scroll view is then moved below the label so the two do not
            // overlap.
            LayoutInflater.from(getActivity()).inflate(R.layout.item_select_template, rl, true);
            selectTemplateView = (TextView) rl.findViewById(R.id.select_template);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectTemplateView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.title_bar);
            selectTemplateView.setLayoutParams(params);

            selectTemplateView.setOnClickListener(TemplateFragment.this);

            View scrollView = rl.findViewById(getScrollViewId());
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
            params1.addRule(RelativeLayout.BELOW, R.id.select_template);
            scrollView.setLayoutParams(params1);
            // handleResponse shows or hides the label once this count arrives.
            MessageManager.getInstance(getActivity()).getTemplateMessageCount(ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber), getMessageType(), getWeakListener());
        }

    }
}
