/*
 * Composes a visit record message by collecting three selections from picker screens and then
 * building the message from them. Request 306 chooses the visit object, either a client or an
 * agent, and choosing one clears the other. Requests 307 and 308 then choose a contact of that
 * client or agent, and 32769 chooses the sign addresses. buildMessage checks these fields and sets
 * the message type and JSON extension. It then calls fillPositions, which marks each sign point by
 * its distance from the visit object's address and adds the attendance ids to the extension.
 * Choosing a different visit object resets the contact and the address text.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp.AgentItem;
import cn.soldalix.groups.logic.transport.data.AttendanceResp.DataItem;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.ObjectRangeReq;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.DistanceCalculator;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布 回访
 */
@FragmentName("PublishVisitFragment")
public class PublishVisitFragment extends BaseContentFragment {
    /**
     * Read from the "parent_id" argument. When non-empty, buildMessage parses it with
     * Long.parseLong, so a non-numeric value throws NumberFormatException there.
     */
    private String parentId;
    private TextView clientNameView;
    private TextView contactNameView;
    /**
     * Client chosen as the visit object. Each successful parse in selectClientFromText or
     * selectContactFromText sets one of clientInfo and contactInfo and nulls the other.
     */
    private CrmClientInfoResp.ClientInfo clientInfo;
    /**
     * Contact of the chosen client, set by the 307 result; buildMessage sends its id as the
     * contact id.
     */
    private ContactInfo contactItem;
    /**
     * Agent chosen as the visit object; its id becomes the agent id in the ObjectRangeReq
     * extension.
     */
    private AgentItem contactInfo;
    /**
     * Contact chosen under the agent by the 308 result; the 307 handler clears it, and the 308
     * handler clears contactItem, so at most one contact is kept.
     */
    private AgentItem secondaryContactInfo;
    private TextView signAddressView;
    /**
     * Sign addresses returned by request 32769. A non-null list counts as content even when it is
     * empty, while buildMessage needs it to be non-empty.
     */
    private List<DataItem> attendanceList;
    /**
     * Reference location for the distance test in fillPositions and the source of addressText; it
     * may stay null when the client has no usable address entry.
     */
    private Address clientAddress;
    /**
     * Address parts joined together and passed to the sign address picker as its "text" extra;
     * reset on every new visit object.
     */
    private String addressText;


    /**
     * Parses the result as an agent and clears clientInfo before the duplicate check. Picking the
     * same agent id again returns early and keeps the chosen contact, address and addressText. A
     * new agent resets them and takes its object as the address.
     */
    private void selectContactFromText(String text) {
        AgentItem item = AgentSchoolResp.AgentItem.parse(text);
        if (item == null) {
            return;
        }
        clientInfo = null;
        AgentItem old = contactInfo;
        if (old != null && old.getId().equals(item.getId()))
            return;

        contactInfo = item;
        contactNameView.setText("");
        contactItem = null;
        secondaryContactInfo = null;
        addressText = null;
        clientNameView.setText(StringUtils.formatText(item.getName()));
        // The agent's object may be null, in which case fillPositions marks every sign point as
        // enabled.
        clientAddress = item.getObject();

    }

    /**
     * Builds one Position per attendance item. Its status is ENABLED when there is no client
     * address or when the haversine distance is strictly below the user's sign map area, otherwise
     * DISABLED. For example, with an area of 500 a distance of 320 gives ENABLED and 500 gives
     * DISABLED. Afterwards the ids are added as "attendanceIds" to the extension JSON.
     */
    private void fillPositions(ArrayList<Position> positions, List<DataItem> signAddressItems, Message message) {
        // An empty list returns before the extension is touched, so no attendanceIds key is added.
        if (Utility.isEmpty(signAddressItems)) {
            return;
        }
        String url = null;

        int distance = UserManager.getSignMapArea(getActivity(), getCurrentUserId());
        Double lt;
        Double ln;
        JsonArray attendanceIds = new JsonArray();
        for (DataItem signAddressItem : attendanceList) {
            String latitude = signAddressItem.getLatitude();
            String longitude = signAddressItem.getLongitude();
            // The coordinates must be numeric strings; Double.parseDouble throws
            // NumberFormatException otherwise, and NullPointerException on null.
            lt = Double.parseDouble(latitude);
            ln = Double.parseDouble(longitude);
            Position position = new Position();
            position.setTitle(signAddressItem.getTitle());  //标题
            position.setDescription(signAddressItem.getDescription());  //描述
            position.setType(signAddressItem.type);
            position.setLatitude(latitude);
            position.setLongitude(longitude);
            position.setStatus(String.valueOf(clientAddress == null || DistanceCalculator.haversineDistance(clientAddress.latitude, clientAddress.longtitude,
                    lt, ln) < distance ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED));
            positions.add(position);
            attendanceIds.add(signAddressItem.getId());
        }
        // The extension must already hold a JSON object, which buildMessage sets in its client or
        // agent branch; getAsJsonObject throws IllegalStateException on any other JSON value.
        url = message.getExtension();
        JsonElement tree = new JsonParser().parse(url);
        tree.getAsJsonObject().add("attendanceIds", attendanceIds);
        message.setExtension(tree.toString());
    }

    /**
     * Parses the result as a client and clears contactInfo before the duplicate check, so the same
     * client id keeps the earlier selections. A new client resets the contact, address and
     * addressText, then takes the first usable "m_client_address" entry from its metadata.
     */
    private void selectClientFromText(String text) {
        CrmClientInfoResp.ClientInfo info = CrmClientInfoResp.ClientInfo.fromJson3(text);
        if (info == null) {
            return;
        }
        contactInfo = null;
        CrmClientInfoResp.ClientInfo old = clientInfo;
        if (old != null && old.getId().equals(info.getId()))
            return;

        clientInfo = info;
        contactNameView.setText("");
        contactItem = null;
        secondaryContactInfo = null;
        // Cleared so that a client with no parseable address does not keep the previous object's
        // location.
        clientAddress = null;
        addressText = null;
        clientNameView.setText(StringUtils.formatText(info.getName()));

        List<MetaData> metaDatas = info.getMetaDatas();
        if (Utility.isEmpty(metaDatas)) {
            return;
        }
        String key = null;
        // Entries with other keys, empty values or values Address.parse rejects are skipped; the
        // loop stops at the first address that parses.
        for (MetaData data : metaDatas) {
            key = data.getKey();
            if (!"m_client_address".equals(key)) {
                continue;
            }
            String value = data.getObj();
            if (StringUtils.isEmpty(value)) {
                continue;
            }

            Address address = Address.parse(value);
            if (address != null) {
                clientAddress = address;
                break;
            }
        }

    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.visit_content_empty_toast;
    }

    /**
     * A chosen visit object or any attendance list counts as content; only when there is none does
     * the base check decide.
     */
    @Override
    protected boolean hasContent() {
        if (clientInfo != null || contactInfo != null) {
            return true;
        }
        if (attendanceList != null) {
            return true;
        }
        return super.hasContent();
    }

    /**
     * Checks run in a fixed order: the visit object, then a contact (both only when showToast is
     * set), then the sign addresses, then the base message and its text. The type and extension
     * are set before fillPositions, which adds the attendance ids into that extension.
     */
    @Override
    protected Message buildMessage(boolean showToast) {
        if (showToast && clientInfo == null && contactInfo == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.visit_object_title));
            return null;
        }
        if (showToast && contactItem == null && secondaryContactInfo == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_dynamic_contact));
            return null;
        }
        // This check does not depend on showToast, so no message is built without at least one
        // sign address.
        if (Utility.isEmpty(attendanceList)) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_sign_address));
            return null;
        }
        Message message = super.buildMessage(showToast);
        if (message == null)
            return null;

        if (StringUtils.isEmpty(message.getContent())) {
            showShortToast(R.string.visit_content_empty_toast);
            return null;
        }
        if (!StringUtils.isEmpty(parentId)) {
            message.setParentId(Long.valueOf(Long.parseLong(parentId)));
        }
        String url;
        // Client visits use an ActivityData extension with status ENABLED; the contact id is set
        // only when a contact was chosen.
        if (clientInfo != null) {
            message.setType("1083");
            message.setClientId(String.valueOf(clientInfo.getId()));
            if (null != contactItem) {
                message.setContactId(contactItem.getId());
            }
            ActivityData activityData = new ActivityData();
            activityData.setStatus(String.valueOf(Constants.ToggleFlag.ENABLED));
            url = activityData.toJson();
            message.setExtension(url);
        } else if (contactInfo != null) {
            message.setType("1082");
            ObjectRangeReq objectRangeReq = new ObjectRangeReq();
            ObjectRangeReq.ObjectRef objectRef = new ObjectRangeReq.ObjectRef();
            objectRef.setAgentId(contactInfo.getId());
            if (secondaryContactInfo != null) {
                objectRef.setContactId(secondaryContactInfo.getId());
            }
            objectRangeReq.setObject(objectRef);
            url = objectRangeReq.toJson();
            message.setExtension(url);
        }

        // The list capacity matches the attendance count, since fillPositions adds one position
        // per item.
        ArrayList<Position> positions = new ArrayList<>(attendanceList.size());
        fillPositions(positions, attendanceList, message);
        message.setPositions(positions);
        return message;
    }

    /**
     * Titles the page from the app entry that matches this message type; without an entry the
     * default title stays.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ContentQueries.AppEntry appEntry = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), getMessageType());
        if (appEntry != null) {
            UIAction.setTitleText(this, getString(R.string.add_option_fmt, appEntry.getName()));
        }
    }

    /**
     * Results are ignored once the fragment is detached, and non-OK results go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The sign address result replaces the whole list; the label is set only when the parsed
        // list has items.
        if (requestCode == 32769) {
            attendanceList = Utility.parseArrayList(data.getStringExtra("text"), DataItem.class);
            if (Utility.isNotEmpty(attendanceList)) {
                signAddressView.setText(R.string.select_count_title);
            }
        } else {
            switch (requestCode) {
                case 306: {
                    if (data == null) {
                        return;
                    }
                    String type = data.getStringExtra("type");
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    // Type "16" selects a client and "1079" an agent. Other types change nothing,
                    // but addressText is still rebuilt from the existing clientAddress.
                    if ("16".equals(type)) {
                        selectClientFromText(text);
                    } else if ("1079".equals(type)) {
                        selectContactFromText(text);
                    }
                    // The address parts are appended in order with no separators.
                    if (clientAddress != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(clientAddress.province);
                        sb.append(clientAddress.city);
                        sb.append(clientAddress.district);
                        sb.append(clientAddress.address);
                        sb.append(clientAddress.place);
                        addressText = sb.toString();
                    }
                    break;
                }
                // A missing, empty or unparseable contact clears contactItem and its label.
                // secondaryContactInfo is cleared whenever data is returned, and also when data is
                // null.
                case 307: {
                    if (data == null) {
                        contactNameView.setText("");
                        contactItem = null;
                        secondaryContactInfo = null;
                        break;
                    }
                    secondaryContactInfo = null;
                    String dataJson = data.getStringExtra("text");
                    if (StringUtils.isEmpty(dataJson)) {
                        contactNameView.setText("");
                        contactItem = null;
                        break;
                    }
                    ContactInfo contactInfo = ContactInfo.parse(dataJson);
                    if (contactInfo == null) {
                        contactNameView.setText("");
                        contactItem = null;
                        break;
                    }
                    contactItem = contactInfo;
                    contactNameView.setText(contactItem.getName());
                    break;
                }
                // Mirrors the 307 case for agent contacts: contactItem is always cleared, and any
                // missing, empty or unparseable result clears the agent contact and its label.
                case 308: {
                    contactItem = null;
                    if (data == null) {
                        contactNameView.setText("");
                        secondaryContactInfo = null;
                        break;
                    }
                    String dataJson = data.getStringExtra("text");
                    if (StringUtils.isEmpty(dataJson)) {
                        contactNameView.setText("");
                        secondaryContactInfo = null;
                        break;
                    }
                    AgentItem contactInfo = AgentItem.parse(dataJson);
                    if (contactInfo == null) {
                        contactNameView.setText("");
                        secondaryContactInfo = null;
                        break;
                    }
                    secondaryContactInfo = contactInfo;
                    contactNameView.setText(secondaryContactInfo.getName());
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_client_dynamic;
    }

    @Override
    protected int getHintRes() {
        return R.string.visit_content_hint;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    /**
     * Maps the three rows to picker screens and request codes. The contact and sign address rows
     * first need a visit object. The contact picker lists the client's contacts (307) or the
     * agent's (308), depending on which one is set.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        int code;
        switch (id) {
            case R.id.client_item:
                intent = NormalActivity.getPageIntent(getActivity(), getGroupNumber(), getGroupName(), null);
                code = 306;
                break;
            case R.id.client_contact_item:
                if (clientInfo == null && contactInfo == null) {
                    showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.visit_object_title));
                    return;
                }
                if (clientInfo != null) {
                    intent = NormalActivity.getContactIntent(getActivity(), String.valueOf(clientInfo.getId()));
                    code = 307;
                } else {
                    if (contactInfo == null) {
                        return;
                    }
                    intent = NormalActivity.getAgentIntent(getActivity(), String.valueOf(contactInfo.getId()));
                    code = 308;
                }
                break;
            case R.id.sign_in_or_out_address_item:

                if (clientInfo == null && contactInfo == null) {
                    showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.visit_object_title));
                    return;
                }
                // The current sign addresses go back to the picker as JSON under "category_name",
                // and the address text under "text".
                intent = NormalActivity.getSignAddressIntent(getActivity(), getMessageType(), 1, groupNumber, getString(R.string.visit_sign_out_or_int));
                if (Utility.isNotEmpty(attendanceList)) {
                    intent.putExtra("category_name", GsonUtil.getGson().toJson(attendanceList));
                }
                intent.putExtra("text", addressText);
                code = 32769;
                break;
            default:
                super.onClick(v);
                return;
        }
        startActivityForResult(intent, code);
    }

    /**
     * getArguments() must be non-null here; parentId stays null when "parent_id" is absent.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments.containsKey("parent_id")) {
            parentId = arguments.getString("parent_id");
        }
    }

    /**
     * Hides the visible range, at and tag views. It binds the three selection rows with this
     * fragment as their click listener and keeps the TextViews the result handlers write into.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View visibleRangeItem = view.findViewById(R.id.visual_range);
        visibleRangeItem.setVisibility(View.GONE);

        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        clientNameView = UIAction.bindRequiredValueItem(view, R.id.client_item, R.string.visit_object_title, this, false);
        contactNameView = UIAction.bindRequiredValueItem(view, R.id.client_contact_item, R.string.crm_dynamic_contact, this, false);
        signAddressView = UIAction.bindRequiredValueItem(view, R.id.sign_in_or_out_address_item, R.string.visit_sign_out_or_int, this, false);
    }

}
