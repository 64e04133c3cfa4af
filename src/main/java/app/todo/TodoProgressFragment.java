/*
 * Lets the user post a progress update on a to-do message as a reply that carries a chosen
 * progress category. createIntent passes the message id and group number, which onCreate reads.
 * onActivityCreated then looks the message up in local content, first under the group's message
 * uri and then under mcSUri, and closes the screen if neither has it. The category is picked in
 * SelectCategoryFragment (request 201). The right button builds a Message with one Reply and sends
 * it through updateGroupMessage4, using the uri that found the record. Response 1027 finishes the
 * screen through setResultAndFinish.
 */
package app.todo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的-待办-待办详情-填写进度
 */
@FragmentName("TodoProgressFragment")
public class TodoProgressFragment  extends TitleBarFragment
        implements OptionPicker.OnOptionSelectedListener {

    public String msgId;
    private String groupNumber;
    /**
     * The uri under which the message was found in onActivityCreated; onRightImageClicked passes
     * it with the update.
     */
    private Uri messageUri;
    private ContentQueries.ContentRecord localRecord;
    private TextView categoryText;
    private EditText contentEdit;
    /**
     * Set only from request 201; sending is refused while it is null.
     */
    private CategoryResp.Category selectedCategory;

    /**
     * The extra keys must match those that onCreate reads.
     */
    public static final Intent createIntent(Context context, String msgId, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, TodoProgressFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }
    /**
     * 选择了进度
     * @param picker The open option picker.
     * @param item   The picked item.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        categoryText.setText(item.getText());
    }

    @Override
    protected void handleResponse(Response response) {
        // Only request 1027 ends the screen, with an empty result intent; every other response
        // goes to the base handler.
        if (response.getRequestInfo().getRequestId() != 1027) {
            super.handleResponse(response);
        } else {
            setResultAndFinish(new Intent());
        }
    }

    /**
     * 右侧发送按钮点击
     * @param v Clicked view.
     * @param id The id.
     */
    @Override
    protected void onRightImageClicked(View v, int id) {
        String content = contentEdit.getText().toString();
        // The category is checked before the content, so when both are missing only the progress
        // prompt shows.
        if (selectedCategory == null) {
            showShortToast(R.string.please_select_progress);
            return;
        }
        if (StringUtil.isEmpty(content)) {
            showShortToast(R.string.reply_footer_panel_hint_text);
            return;
        }

        Message message = new Message();
        // msgId must be numeric, because Long.valueOf throws NumberFormatException otherwise; the
        // same holds for the current user id below.
        message.setId(Long.valueOf(msgId));
        // 回复
        Reply reply = new Reply();
        reply.setFromUserId(Long.valueOf(getCurrentUserId()));
        reply.setContent(content);
        reply.setFromUserAvatar(UserInfo.getInstance().getDepartmentName());
        reply.setParentId(Long.valueOf(msgId));
        reply.setFromUserName(UserInfo.getInstance().getRoleName());
        reply.setFromClientId("system");
        // Each reply gets a new random ref id from MessageManager.
        reply.setRefId(MessageManager.randomId());
        // The category id is stored on the reply as a string.
        reply.categoryId = String.valueOf(selectedCategory.getId());

        ArrayList<Reply> replys = new ArrayList<Reply>(1);
        replys.add(reply);
        message.setReplys(replys);
        // The handler is set up before the update is sent, so it is ready for the response.
        ensureHandler();
        MessageManager.getInstance(getAppContext()).updateGroupMessage4(message, getCurrentUserId(),
                0, new WeakRefResponseListener(this), messageUri);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The group's message uri is tried first, and mcSUri is the fallback below.
        messageUri = MessageManager.buildMessageUri(groupNumber);
        localRecord = ContentQueries.ContentRecord.query(getActivity(), messageUri, msgId, getCurrentUserId());

        if (localRecord == null) {
            // switch the uri
            messageUri = ClassTreeContract.McUris.mcSUri;
            localRecord = ContentQueries.ContentRecord.query(getActivity(), messageUri, msgId, getCurrentUserId());
        }
        // With no record under either uri, the screen closes.
        if (localRecord == null) {
            finishCurrent();
        }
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
            case 201:
                // Only the first category in the returned JSON array is used; an empty result
                // leaves the current selection unchanged.
                if (data != null) {
                    String js = data.getStringExtra("json_string");

                    List<CategoryResp.Category> categories = Utility.parseArrayList(js, CategoryResp.Category.class);
                    if (Utility.isNotEmpty(categories)) {
                        selectedCategory = categories.get(0);
                        categoryText.setText(StringUtil.nullToEmpty(selectedCategory.getName()));
                    }
                }
                break;
            // Any other request code is passed to the base class.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.category_item) {
            // Opens the category picker for type "222"; its result comes back under request 201.
            startActivityForResult(SelectCategoryFragment.newIntent(getActivity(),
                    "222", 0,
                    AppResources.getString(R.string.select_progress), null), 201);
        } else {
            super.onClick(v);
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        msgId = args.getString("msg_id");
        groupNumber = args.getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.progress_fell_back);
        contentEdit = (EditText) view.findViewById(R.id.text);
        contentEdit.setHint(R.string.input_content_please);

        // categoryText is bound here, and both onOptionSelected and request 201 write to it, so
        // both need the view to exist.
        categoryText = UIAction.bindRequiredValueItem(view, R.id.category_item, R.string.category, this, false);

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected int popFragment() {
        // Supplies this screen's layout resource.
        return R.layout.submit_todo_progress_fragment;
    }
}
