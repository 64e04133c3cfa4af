/*
 * Form for posting a dynamic about a CRM client, built on the shared content-publishing base. The
 * user picks a required client through a list screen (request code 306) and an optional contact
 * for that client (request code 307); the parsed results are kept in clientInfo and contactInfo
 * and shown in their rows. buildMessage checks that a client is chosen, then attaches the client
 * and contact ids together with parent, sender and a random client message id. Picking a new
 * client always clears the contact, since contacts are looked up per client.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.Utils;

/**
 * 发表CRM客户动态
 */
@FragmentName("PublishClientDynamicFragment")
public class PublishClientDynamicFragment extends BaseContentFragment {

    private CrmClientInfoResp.ClientInfo clientInfo;
    private TextView clientNameView;
    private TextView contactValueView;
    private ContactInfo contactInfo;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_client_dynamic;
    }

    @Override
    protected boolean hasContent() {
        // A chosen client or contact counts as content even if the base fields are empty.
        return clientInfo != null || contactInfo != null || super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected Message buildMessage(boolean validate) {
        // The client is required only when validating; an unvalidated build may go ahead without a
        // client id.
        if (validate) {
            if (clientInfo == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_contract_client));
                return null;
            }
        }

        // The base builder can also reject the message, in which case nothing is filled in.
        Message message = super.buildMessage(validate);
        if (message == null) {
            return null;
        }
        message.setParentId(parentId);
        Utility.fillSenderInfo(message);
        // A fresh random client message id is generated on every call.
        message.setClientMessageId(MessageManager.randomId());
        fillMessageInfo(message);
        if (clientInfo != null) {
            message.setCrmClientId(clientInfo.getId());
        }

        if (contactInfo != null) {
            message.setContactId(contactInfo.getId());
        }

        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If no app entry exists for this message type, the title set by the base class is kept.
        ContentQueries.AppEntry appEntry = ContentQueries.AppEntry.query(getActivity(), getCurrentUserId(), getMessageType());
        if (appEntry != null) {
            String appName = appEntry.getName();

            // 使用app名称做标题
            UIAction.setTitleText(this, getString(R.string.add_option_fmt, appName));
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        int id = v.getId();
        if (id == R.id.client_item) {
            Intent intent = NormalActivity.createClientListIntent(activity, getGroupNumber(), getGroupName());
            startActivityForResult(intent, 306);
        } else if (id == R.id.client_contact_item) {
            // The contact picker needs a client id, so it is blocked until a client is chosen.
            if (clientInfo == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_contract_client));
                return;
            }

            Intent intent = NormalActivity.createClientContactIntent(activity, String.valueOf(clientInfo.getId()));
            startActivityForResult(intent, 307);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client row's value view is kept so onActivityResult can show the chosen name.
        View item = view.findViewById(R.id.client_item);
        UIAction.setKeyTextRes(item, R.string.publish_contract_client);
        item.setOnClickListener(this);
        clientNameView = (TextView) item.findViewById(R.id.value);

        UIAction.setValueHintRes(item, R.string.hint_should);

        item = view.findViewById(R.id.client_contact_item);
        item.setOnClickListener(this);
        UIAction.setKeyTextRes(item, R.string.crm_dynamic_contact);
        contactValueView = (TextView) item.findViewById(R.id.value);

        UIAction.setValueHintRes(item, R.string.hint_optional);

        // Visibility range, mentions and tags are hidden; this form only uses the client and
        // contact rows.
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);

        view.findViewById(R.id.tag).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results go to the base class, which may have started its own
        // pickers.
        if (Activity.RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 306: {
                if (data == null) {
                    return;
                }
                String text = data.getStringExtra("text");
                if (Utils.isEmpty(text)) {
                    return;
                }
                // Empty or unparseable client results are ignored and leave the previous selection
                // in place.
                CrmClientInfoResp.ClientInfo clientInfo = CrmClientInfoResp.ClientInfo.fromJson3(text);
                if (clientInfo == null) {
                    return;
                }
                this.clientInfo = clientInfo;
                clientNameView.setText(Utils.nullToEmpty(this.clientInfo.getName()));

                // The old contact belonged to the previous client, so it is cleared along with its
                // label.
                contactInfo = null;
                contactValueView.setText("");
                return;
            }
            case 307: {
                // Any missing, empty or unparseable contact result clears the current contact
                // rather than keeping the old one.
                if (data == null) {
                    contactInfo = null;
                    contactValueView.setText("");
                    return;
                }
                String text = data.getStringExtra("text");
                if (Utils.isEmpty(text)) {
                    contactInfo = null;
                    contactValueView.setText("");
                    return;
                }
                ContactInfo contactInfo = ContactInfo.parse(text);
                if (contactInfo == null) {
                    this.contactInfo = null;
                    contactValueView.setText("");
                    return;
                }
                this.contactInfo = contactInfo;
                contactValueView.setText(this.contactInfo.getName());

                break;
            }
        }

        // Reached only after a successfully parsed contact or a request code this fragment does
        // not handle; client results return earlier.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
