/*
 * Publishes an evaluation on an existing group message by reusing the generic content-publishing
 * fragment. The overrides fix the title, hint, empty-content error, a three-image limit and
 * chapter info, and onViewCreated hides the at, tag, record, file and visual-range controls.
 * createIntent packs the message id, origin and content Uri, onCreate reads them back from the
 * arguments, and buildMessage checks the editor before delegating. sendMessageToServer then joins
 * the stored content with the new text and updates the group message through MessageManager.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.Utility;

/**
 * 发布评语页面
 */
@FragmentName("PublishEvaluateContentFragment")
public class PublishEvaluateContentFragment extends BaseContentFragment {

    /**
     * Kept as a string from the arguments and parsed to a long only when sending.
     */
    private String messageId;
    /**
     * Origin code passed through to MessageManager; onCreate uses 1 when it is absent.
     */
    private int fromWhere;
    /**
     * Content record Uri, used both to read the existing text and as the target of the update.
     */
    private Uri contentUri;

    /**
     * 创建发布评语 {@link PublishEvaluateContentFragment} 的Intent
     *
     * @param context       上下文
     * @param groupId       群组的id
     * @param groupNumber   群组的号码
     * @param groupName     群组的名称
     * @param id            消息的id
     * @param fromWhere     来源
     * @param contentRecord 消息内容的Uri
     * @return Intent
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName, String id, int fromWhere, Uri contentRecord) {
        // The extra keys match those onCreate reads; message_type is read too but is not set here.
        Intent intent = NormalActivityIntents.createIntent(context, PublishEvaluateContentFragment.class);
        NormalActivityIntents.putGroupExtras(intent, groupId, groupNumber, groupName, null);
        intent.putExtra("msg_id", id);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("content_uri", contentRecord);
        NormalActivityIntents.withBackFlag(intent);
        NormalActivityIntents.withSingleStack(intent);
        return intent;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_evaluate_content_err_empty_content;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_evaluate_content_hint_content;
    }

    @Override
    protected int getMaxImageCount() {
        // Up to three images may be attached to an evaluation.
        return 3;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_evaluate_content_title;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected void setupRecommendCheckbox(View view) {

    }

    @Override
    protected boolean shouldShowVisualRange() {
        return false;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return false;
    }

    @Override
    protected void sendMessageToServer() {
        Message msg = new Message();
        // Long.parseLong throws NumberFormatException if the id is null or not numeric.
        msg.setId(Long.parseLong(messageId));

        String userId = getCurrentUserId();
        // The text sent comes from the stored content record of this message for the user, not from
        // the editor.
        String contentCopy = ContentQueries.ContentRecord.getColumnValue(
                getActivity(), contentUri, "content", messageId, userId);

        // Example: stored "Good" and new text "Agreed" are sent as "Good\nAgreed".
        msg.setContent(contentCopy + "\n" + pendingMessage.getContent());
        msg.setBusinessName(pendingMessage.getBusinessName());
        Utility.fillSenderInfo(msg);
        // messageType was read in onCreate from the "message_type" argument.
        msg.setType(messageType);

        MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
        // Completion is reported through the weak listener, so the fragment is not held by the
        // request.
        manager.updateGroupMessage4(msg, userId, fromWhere,
                getWeakListener(), contentUri);
    }

    @Override
    protected Message buildMessage(boolean effectiveCheck) {
        // Validation runs only when effectiveCheck is true: a missing editor returns null
        // silently, and text that is blank after trimming shows the error and returns null.
        if (effectiveCheck) {
            EditText editText = getEditor();
            if (editText == null) {
                return null;
            }

            if (editText.getText().toString().trim().length() < 1) {
                showMessage(R.string.publish_evaluate_content_err_empty_content);
                return null;
            }
        }
        // Shown whenever validation passes or is skipped, before the base class builds the
        // message.
        showProgressDialog(R.string.please_wait);
        return super.buildMessage(effectiveCheck);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            messageType = args.getString("message_type");
            messageId = args.getString("msg_id");
            // Arguments are optional; without them all fields keep their defaults.
            fromWhere = args.getInt("from_where", 1);
            contentUri = args.getParcelable("content_uri");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each view looked up here must exist in the inherited layout, or setVisibility throws a
        // NullPointerException.
        View v = view.findViewById(R.id.at);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.tag);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.record);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.file);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.visual_range);
        v.setVisibility(View.GONE);
        TitleBar tb = (TitleBar) view.findViewById(R.id.title_bar);
        tb.hideSubTitle();
    }
}
