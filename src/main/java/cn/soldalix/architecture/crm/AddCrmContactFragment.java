/*
 * Builds a form for creating or editing a contact message in a group, either a channel contact
 * (type "1087") or a client contact. onCreate reads the group, the type, and optionally an
 * existing message id and its JSON text from the arguments. onActivityCreated then prefills the
 * views that onViewCreated bound. Avatar picks and uploads go through a lazily created
 * ImagePicker, which calls back into onPicked and onResult. Choosing the related client or channel
 * starts another screen, and the choice comes back through onActivityResult. Submitting wraps a
 * ContactInfo in a Message and saves or updates it; a successful response finishes with the
 * message JSON under "text".
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.ContactListResp;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 添加CRM联系人 / 添加渠道联系人
 */
@FragmentName("AddCrmContactFragment")
public class AddCrmContactFragment extends BaseFragment implements View.OnClickListener,
        Selectable, ImagePicker.PickCallback, ImagePicker.ResultCallback {

    private String groupNumber;
    private String groupName;
    // 消息类型,是渠道联系人还是客户联系人  "1087" : 渠道, 其他为客户
    private String messageType;
    /**
     * Id of the message being edited. When empty, submit saves a new message; otherwise it is
     * parsed as a long and the existing message is updated. It also picks the title in
     * onViewCreated.
     */
    private String msgId;
    /**
     * JSON of an existing message from the arguments, used only to prefill the form in
     * onActivityCreated.
     */
    private String text;
    /**
     * Discard-edit dialog opened by onBackPressed; onDestroyView dismisses and clears it.
     */
    private MessageDialog dialog;
    private ImagePicker avatarPicker;
    private ScrollView scrollView;
    private ImageView avatarView;
    /**
     * Holds the uploaded or prefilled avatar address. A non-empty value counts as input and is
     * sent as the contact's avatar.
     */
    private String avatarUrl;
    private EditText nameEdit;
    /**
     * A shared row: it shows the chosen client name for client contacts and the chosen channel
     * name for type 1087.
     */
    private TextView customerTextView;
    /**
     * Client id held as a string and turned back into a long by Long.parseLong in submit.
     */
    private String customerId;
    private String customerName;
    private TextView jobTextView;
    private EditText mobileEdit;
    private EditText emailEdit;

    /**
     * Chosen channel id. Null means none is chosen, which blocks submit for type 1087.
     */
    private Long channelId;
    private String channelName;


    /**
     * Creates the picker on first use and then reuses it, so permission and activity results reach
     * the instance that started the pick. onDestroyView cancels and clears it, so the next call
     * builds a fresh one.
     */
    private ImagePicker getAvatarPicker() {
        if (avatarPicker == null) {
            avatarPicker = new ImagePicker(getActivity(), this, this, this);
        }
        return avatarPicker;
    }


    /**
     * Returns true at the first field holding a value, checking avatar, name, channel, client,
     * job, mobile and email in turn. Text is trimmed first, so whitespace alone counts as empty.
     * onBackPressed uses the result to decide whether to ask before leaving.
     */
    private boolean hasInput() {
        if (!StringUtils.isEmpty(avatarUrl)) {
            return true;
        }

        String name = nameEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(name)) {
            return true;
        }

        if (null != channelId) {
            return true;
        }

        if (!StringUtils.isEmpty(customerId)) {
            return true;
        }

        String job = jobTextView.getText().toString().trim();
        if (!StringUtils.isEmpty(job)) {
            return true;
        }

        String mobile = mobileEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(mobile)) {
            return true;
        }

        String email = emailEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(email)) {
            return true;
        }

        return false;
    }

    /**
     * Validates the form, then builds and sends the payload; a failed check shows a toast and
     * returns before any request is made. A name is always required. A client is required only for
     * type 1080 and a channel only for type 1087, so any other type needs just a name.
     */
    private void submit() {
        String name = nameEdit.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            String tip = getStringWithArg(R.string.hint_input_what, R.string.crm_contact_info_name);
            showShortToast(tip);
            return;
        }

        if (StringUtils.isEmpty(customerId) && "1080".equals(messageType)) {
            String tip = getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contact_info_customer);
            showShortToast(tip);
            return;
        }

        if (null == channelId && "1087".equals(messageType)) {
            String tip = getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_channel_relation);
            showShortToast(tip);
            return;
        }

        // Optional fields are set only when non-empty, so blank inputs are left unset on the
        // ContactInfo.
        ContactInfo contactInfo = new ContactInfo();
        if (!StringUtils.isEmpty(avatarUrl)) {
            contactInfo.setAvatar(avatarUrl);
        }
        contactInfo.setName(name);

        if (!StringUtils.isEmpty(customerId)) {
            contactInfo.setClientId(Long.parseLong(customerId));
            contactInfo.setClientName(customerName);
        }

        if (null != channelId) {
            contactInfo.setAgentId(channelId);
            contactInfo.setAgentName(channelName);
        }

        String job = jobTextView.getText().toString().trim();
        if (!StringUtils.isEmpty(job)) {
            contactInfo.setJob(job);
        }

        //渠道
        String mobile = mobileEdit.getText().toString().trim();
        // Channel contacts store the number as phone and set it even when it is empty. Other types
        // store it as mobile, and only when it is non-empty. onActivityCreated reads back the same
        // field by type.
        if ("1087".equals(messageType)) {
            contactInfo.setPhone(mobile);
        } else {
            if (!StringUtils.isEmpty(mobile)) {
                contactInfo.setMobile(mobile);
            }
        }

        String email = emailEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(email)) {
            contactInfo.setEmail(email);
        }

        Message message = new Message();
        Utility.fillSenderInfo(message);

        message.setType(messageType);
        message.setGroupId(groupNumber);
        String msgNo = MessageManager.randomId();
        message.setFromUserName(msgNo);
        // Type 1080 sends the bare ContactInfo JSON, while type 1087 wraps it as the object of a
        // ContactListResp. onActivityCreated unwraps it the same way. Any other type leaves the
        // message JSON unset.
        if ("1080".equals(messageType)) {
            String json = contactInfo.toJson();
            message.setMsgJson(json);
        } else if ("1087".equals(messageType)) {
            ContactListResp response = new ContactListResp();
            response.setObject(contactInfo);
            String json = response.toJson();
            message.setMsgJson(json);
        }
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());

        // The progress shown here is dismissed in onResponse when request id 1026 or 1027 arrives.
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();

        // Without a msgId the message is saved as new. Otherwise the existing id is set and the
        // group message is updated, passing the group's message uri.
        if (StringUtils.isEmpty(msgId)) {
            MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
            mm.saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(AddCrmContactFragment.this));
        } else {
            message.setId(Long.parseLong(msgId));
            MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
            mm.updateGroupMessage4(message, getCurrentUserId(), 1, new WeakRefResponseListener(this),
                    MessageManager.buildMessageUri(groupNumber));
        }
    }

    /**
     * Returning true consumes the back press and shows the discard dialog. Returning false lets
     * default back handling close the screen.
     */
    @Override
    public boolean onBackPressed() {
        if (hasInput()) {
            dialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_crm_contact, container, false);
    }

    /**
     * Hands the picked file back to the same picker to be checked, using the avatar-loading
     * string; the outcome arrives in onResult.
     */
    @Override
    public void onPicked(ImagePicker picker, String filePath) {
        final ImagePicker p = picker;
        p.checkImage(filePath, R.string.crm_contact_info_avatar_loading, false);
    }

    /**
     * An empty url means the upload did not succeed: the response message is shown, and any
     * earlier avatarUrl is kept.
     */
    @Override
    public void onResult(ImagePicker picker, String avatarUrl, Response result) {
        dismissProgress();
        if (!StringUtils.isEmpty(avatarUrl)) {
            this.avatarUrl = avatarUrl;
            final ImageView iv = avatarView;
            ImageLoaderUtils.displayUserAvatar(iv, this.avatarUrl);
        } else {
            // 上传不成功.
            UIAction.showResponseMessage(this, getActivity(), result, 0);
        }
    }

    /**
     * Also forwards the denied permissions to the avatar picker, so a pick that is waiting on them
     * can react.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getAvatarPicker().onPermissionsDenied(requestCode, perms);
    }

    @Override
    public void onResponse(Response response) {
        // Once the fragment is detached the response is dropped, because the handling below needs
        // the activity.
        if (!isAdded()) {
            return;
        }

        // Request ids 1026 and 1027 are handled the same way. A code other than 1 shows the server
        // message. On success, the first returned message's JSON is put under "text" when present,
        // and the activity finishes.
        switch (response.getRequestInfo().getRequestId()) {
            case 1026:
            case 1027: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (null == resp || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    Intent data = new Intent();
                    List<Message> messages = resp.getMessages();
                    if (null != messages && !messages.isEmpty()) {
                        data.putExtra("text", messages.get(0).getMsgJson());
                    }
                    setResultAndFinish(data);
                }
                break;
            }
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Runs after onViewCreated, so the view fields are already bound here. With no text, or with
     * text that does not parse, the form stays blank.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (StringUtils.isEmpty(text)) {
            return;
        }

        ContactInfo contactInfo;
        // Type 1087 text is a ContactListResp wrapping the contact, matching what submit writes;
        // other types hold the ContactInfo directly.
        if ("1087".equals(messageType)) {
            ContactListResp response = ContactListResp.parse(text);
            if (null == response) {
                return;
            }
            contactInfo = response.getObject();
        } else {
            contactInfo = ContactInfo.parse(text);
        }

        if (null == contactInfo) {
            return;
        }

        ImageLoaderUtils.displayUserAvatar(avatarView, contactInfo.getAvatar());
        nameEdit.setText(StringUtils.nullToEmpty(contactInfo.getName()));
        jobTextView.setText(StringUtils.nullToEmpty(contactInfo.getJob()));
        emailEdit.setText(StringUtils.nullToEmpty(contactInfo.getEmail()));
        // The shared row gets the channel name for channel contacts and the client name otherwise.
        // The matching id and name are restored so that submit sends them again.
        if ("1087".equals(messageType)) {
            mobileEdit.setText(StringUtils.nullToEmpty(contactInfo.getPhone()));
            customerTextView.setText(StringUtils.nullToEmpty(contactInfo.getAgentName()));
            this.channelId = contactInfo.getAgentId();
            this.channelName = contactInfo.getAgentName();
        } else {
            mobileEdit.setText(StringUtils.nullToEmpty(contactInfo.getMobile()));
            customerTextView.setText(StringUtils.nullToEmpty(contactInfo.getClientName()));
            customerId = String.valueOf(contactInfo.getClientId());
            customerName = contactInfo.getClientName();
        }
        // Keeping the prefilled avatar means an unchanged avatar is sent again on submit.
        avatarUrl = contactInfo.getAvatar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Codes 7001, 7002 and 7003 belong to the avatar picker and go to it whatever the result
        // code.
        if (requestCode == 7001
                || requestCode == 7002
                || requestCode == 7003) {
            getAvatarPicker().onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (null != data) {
            // Code 2 returns a client chosen from the customer list and code 3 a channel, the
            // codes onClick starts them with. Empty or unparseable text leaves the current
            // selection as it was.
            if (requestCode == 2) {
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                GroupBaseInfo clientInfo = CrmClientInfoResp.ClientInfo.fromJson3(text);
                if (null == clientInfo) {
                    return;
                }
                customerId = String.valueOf(clientInfo.getId());
                customerName = clientInfo.getName();
                customerTextView.setText(StringUtils.nullToEmpty(customerName));
            } else if (requestCode == 3) {
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                AgentSchoolResp.AgentItem temp = AgentSchoolResp.AgentItem.parse(text);
                if (null == temp) {
                    return;
                }
                channelId = temp.getId();
                channelName = temp.getName();
                customerTextView.setText(StringUtils.nullToEmpty(channelName));
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.avatar) {
            // Offline, tapping the avatar row does nothing, since a picked image has to be
            // uploaded.
            if (!Utility.isNetworkConnected(getActivity())) {
                return;
            }
            getAvatarPicker().showSheet();
        } else if (id == R.id.custom_item) {
            Intent intent;
            // Defaults to the customer picker with code 2. Channel contacts switch to the channel
            // picker and code 3, which lets onActivityResult tell the two results apart.
            int requestCode = 2;
            if ("1087".equals(messageType)) {
                intent = NormalActivity.createSelectChannelIntent(getActivity(), groupNumber, 2);
                requestCode = 3;
            } else {
                intent = NormalActivity.createSelectCustomerIntent(getActivity(), groupNumber, groupName);
            }
            startActivityForResult(intent, requestCode);
        } else if (id == R.id.title_right_img_btn) {
            submit();
        }
    }

    /**
     * getArguments must not be null here. msg_id and text are optional; when they are absent, the
     * screen stays in add mode with an empty form.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle mBundle = getArguments();
        this.groupNumber = mBundle.getString("group_number");
        this.groupName = mBundle.getString("group_name");
        this.messageType = mBundle.getString("message_type");
        if (mBundle.containsKey("msg_id")) {
            msgId = mBundle.getString("msg_id");
        }

        if (mBundle.containsKey("text")) {
            text = mBundle.getString("text");
        }
    }

    /**
     * Dismisses the dialog and cancels the picker so that neither outlives the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        if (avatarPicker != null) {
            avatarPicker.cancel();
            avatarPicker = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, StringUtils.isEmpty(msgId) ? R.string.add_crm_contact_title : R.string.crm_contact_info_detail);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        scrollView = view.findViewById(R.id.scroll_view);

        // The avatar row is a generic key and icon item, so its label is set here and its icon
        // view becomes avatarView.
        View avatar = view.findViewById(R.id.avatar);
        TextView t = (TextView) avatar.findViewById(R.id.key);
        t.setText(R.string.crm_contact_info_card);

        avatarView = avatar.findViewById(R.id.icon);
        //设置默认头像
        avatarView.setBackgroundResource(R.drawable.ic_avatar_def_2);
        avatar.setOnClickListener(this);

        // For channel contacts, the shared customer row is relabelled as the channel relation.
        if ("1087".equals(messageType)) {
            TextView key = view.findViewById(R.id.crm_contact_info_customer_key);
            key.setText(R.string.crm_channel_relation);
        }

        nameEdit = view.findViewById(R.id.crm_contact_info_name);
        jobTextView = view.findViewById(R.id.crm_contact_info_job);
        mobileEdit = view.findViewById(R.id.crm_contact_info_mobile);
        emailEdit = view.findViewById(R.id.crm_contact_info_email);

        customerTextView = view.findViewById(R.id.crm_contact_info_customer);

        View cItem = view.findViewById(R.id.custom_item);
        cItem.setOnClickListener(this);

        // Starts the form scrolled to the top.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }
}
