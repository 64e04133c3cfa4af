/*
 * Publishes a post about either a selected CRM client or a selected contact, on top of the base
 * content fragment's text entry and submission. Tapping the client row opens a selection screen
 * with request code 306. onActivityResult parses the returned JSON into a client or a contact and
 * clears the other, so at most one of them is set. buildMessage takes the message built by the
 * base class and adds a type code plus either the client id or a JSON extension carrying the
 * contact's agent id. onViewCreated hides several rows of the shared layout that this screen does
 * not use.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ObjectRangeReq;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PublishDynamicFragment")
public class PublishDynamicFragment extends BaseContentFragment {

    /**
     * Value label inside the client row, cached in onViewCreated; onActivityResult writes the
     * selected client's or contact's name into it.
     */
    private TextView valueView;

    /**客户*/
    private CrmClientInfoResp.ClientInfo clientInfo;
    /**联系人*/
    private AgentSchoolResp.AgentItem contactInfo;


    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.dynamic_content_empty_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.dynamic_content_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_client_dynamic;
    }

    @Override
    protected boolean hasContent() {
        // A selected client or contact counts as content by itself, so a post with no text but a
        // chosen object is not treated as empty.
        return contactInfo != null || clientInfo != null || super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected Message buildMessage(boolean faceType) {

        // The object check applies only when faceType is true. Returning null aborts the build
        // after the toast, which is formatted with the object title string.
        if (faceType && (clientInfo == null && contactInfo == null)) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.dynamic_object_title));
            return null;
        }

        Message msg = super.buildMessage(faceType);
        // A null from the base class means its own checks stopped the build, so it is passed
        // straight back to the caller.
        if(null==msg){
            return msg;
        }

        // The client branch comes first, but onActivityResult never leaves both fields set. The
        // client path stores the numeric id as a string under type "1084".
        if (null != clientInfo) {
            msg.setType("1084");
            msg.setClientId(String.valueOf(clientInfo.getId()));

        } else if (null != contactInfo) {
            msg.setType("1088");

            // The contact path uses type "1088". Instead of a client id it sends the contact id as
            // the agent id of an ObjectRangeReq object reference, serialised to JSON as the
            // message extension.
            ObjectRangeReq request = new ObjectRangeReq();
            ObjectRangeReq.ObjectRef ref = new ObjectRangeReq.ObjectRef();
                ref.setAgentId(contactInfo.getId());
                request.setObject(ref);
            msg.setExtension(request.toJson());

        }

        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is replaced only when an app entry exists for the current user and this
        // message type; otherwise the default title stays.
        ContentQueries.AppEntry appEntry = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), getMessageType());
        if (appEntry != null) {
            UIAction.setTitleText(this, getString(R.string.add_option_fmt, appEntry.getName()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while the fragment is detached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }
        // Only OK results for request 306 are handled here. Cancelled results and other request
        // codes fall through to the base class at the end.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 306:
                {
                    if (data == null) {
                        return;
                    }
                    // The selector returns a "type" and a JSON "text". Type "16" is parsed as a
                    // client and "1079" as a contact. Any other type, empty text or a parse that
                    // yields null leaves the selection unchanged.
                    String type = data.getStringExtra("type");
                    String crmSelectedStr = data.getStringExtra("text");
                    if (StringUtils.isEmpty(crmSelectedStr)) {
                        return;
                    }
                    if("16".equals(type)) {
                        CrmClientInfoResp.ClientInfo selectedClientInfo = CrmClientInfoResp.ClientInfo.fromJson3(crmSelectedStr);
                        if (selectedClientInfo == null) {
                            return;
                        }
                        // Clearing the contact keeps the two selections mutually exclusive.
                        // Choosing the same client id again returns early and leaves the label as
                        // it is.
                        contactInfo = null;
                        if(clientInfo!=null){
                            if (clientInfo.getId().equals(selectedClientInfo.getId())) {
                                return;
                            }
                        }
                        clientInfo = selectedClientInfo;
                        // emptyIfNull makes a client without a name show as blank.
                        valueView.setText(StringUtils.emptyIfNull(clientInfo.getName()));

                    } else if("1079".equals(type)) {
                        AgentSchoolResp.AgentItem selectedContactInfo = AgentSchoolResp.AgentItem.parse(crmSelectedStr);
                        if (selectedContactInfo == null) {
                            return;
                        }
                        // Mirrors the client branch: the client is cleared, and re-selecting the
                        // same contact id changes nothing.
                        clientInfo = null;
                        if(contactInfo!=null){
                            if (contactInfo.getId().equals(selectedContactInfo.getId())) {
                                return;
                            }
                        }
                        contactInfo = selectedContactInfo;
                        valueView.setText(StringUtils.emptyIfNull(contactInfo.getName()));

                    }
                    // The 306 result is consumed here in every case, so the base class never sees
                    // it.
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.client_item:
                // Opens the CRM selector scoped to this group's id and number. Its result comes
                // back to onActivityResult as request 306.
                Intent intent = NormalActivity.newCrmSelectIntent(getActivity(), getGroupId(), getGroupNumber(), null);
                intent.putExtra("title", getString(R.string.dynamic_object_title));
                startActivityForResult(intent, 306);
                return;
        }
        // Clicks on any other view are left to the base class.
        super.onClick(v);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The client row gets its key label and hint, and acts as the single entry point for
        // choosing either a client or a contact.
        View clientItem = view.findViewById(R.id.client_item);
        UIAction.setKeyTextRes(clientItem, R.string.dynamic_object_title);
        clientItem.setOnClickListener(this);
        valueView = (TextView) clientItem.findViewById(R.id.value);
        UIAction.setValueHintRes(clientItem, R.string.hint_should);

        View contactItem = view.findViewById(R.id.client_contact_item);
        // The contact row is hidden; contacts are chosen through the client row's selector
        // instead, as type "1079".
        contactItem.setOnClickListener(this);
        contactItem.setVisibility(View.GONE);

        View scope = view.findViewById(R.id.visual_range);
        scope.setVisibility(View.GONE);
        View tag = view.findViewById(R.id.tag);
        tag.setVisibility(View.GONE);
        View at = view.findViewById(R.id.at);
        at.setVisibility(View.GONE);
        view.findViewById(R.id.sign_in_or_out_address_item).setVisibility(View.GONE);
    }

}
