/*
 * Shows the detail screen for one CRM channel record that is stored locally as a message, and lets
 * the user open its members, contacts, summaries and edit screen. onCreate reads the group and
 * message ids from the arguments, onViewCreated caches every view reference, and onActivityCreated
 * binds the local record before asking the server for a fresh copy. Each successful message
 * response, and each OK result from the edit screen, re-reads the local record by msgId and
 * rebinds it through bindChannelInfo. The first bind that parses a contact profile also shows a
 * cached channel summary and requests a new one, which comes back through handleResponse to
 * showSummaries. Taps are routed in onClick by view id, and for rows added at runtime by a type
 * tag.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.ClientSummaryResp;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.UserProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.TextSpanHelper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.PhoneNumberActionHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CrmChannelInfoFragment")
public class CrmChannelInfoFragment extends BaseFragment implements View.OnClickListener {
    private TextView onlineManagerText;
    private TextView offlineManagerText;
    private LinearLayout onlineManagerLayout;
    private LinearLayout offlineManagerLayout;
    private TextView mainProductText;
    private LinearLayout mainProductLayout;
    private TextView areaPlaceText;
    private LinearLayout areaPlaceLayout;
    private TextView yearProfitText;
    private LinearLayout yearProfitLayout;
    private TextView staffSizeText;
    private LinearLayout staffSizeLayout;
    private TextView progressValueText;
    private LinearLayout progressLayout;
    private TextView wxGroupValueText;
    private LinearLayout wxGroupLayout;
    private TextView sourceValueText;
    private LinearLayout sourceLayout;
    private TextView levelValueText;
    private String groupName;
    private String groupType;
    private String groupNumber;
    private String groupId;
    private String msgId;
    private TextView toText;
    private TextView ccText;
    private TextView nameText;
    private TextView mobileText;
    private TextView addressText;
    private TextView wxText;
    private TextView remarkText;
    private TextView emailText;
    private TextView websiteText;
    private TextView channelInfoTypeText;
    private TextView sectionTitleText;
    private View levelItem;
    /**
     * The record most recently passed to bindChannelInfo. Contact-row clicks read its sender,
     * message id and create time. Contact rows only exist after a bind, so it is set by the time
     * they can be tapped.
     */
    private ContentQueries.ContentRecord channelInfo;

    /**
     * Set on the first bind that parses a contact profile, whether or not that profile has an
     * agent id. It is never reset, so later rebinds after a refresh or an edit don't load or
     * request the summary again.
     */
    private boolean channelLoaded = false;

    private LinearLayout summaryLayout;
    private TextView clientCountText;
    private TextView channelAddressText;
    private LinearLayout contactListLayout;
    private View contactView;
    /**
     * The same view passed to onViewCreated. It is kept so bindChannelInfo can look up the area
     * row directly.
     */
    private View rootView;
    /**
     * The agent id as a string, set only on the first summary load. Summary rows without a message
     * id use it as the search parent.
     */
    private String channelId;
    /**
     * Created on the first tap of the mobile row and reused after that. onDestroy dismisses it and
     * clears it.
     */
    private PhoneNumberActionHelper phoneHelper;
    /**
     * Key label of the "to" row. bindChannelInfo changes its text only for message type "1079";
     * otherwise it keeps whatever it showed before.
     */
    private TextView toItemKeyText;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached to the container, because the fragment framework adds
        // the returned view itself.
        return inflater.inflate(R.layout.crm_channel_info, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        // A response can arrive after the fragment has been detached. Returning early avoids using
        // getActivity or resources, which are not available then.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {

            // channel summary
            case 3859:
                ClientSummaryResp summaryResp = (ClientSummaryResp) response.getData();
                // Only code 1 counts as success. A null body or any other code leaves the summary
                // rows as they are, for example the cached copy shown earlier.
                if (summaryResp == null || summaryResp.getCode() != 1) {
                    return;
                }
                showSummaries(summaryResp);
                break;
            // message refreshed from the server
            case 1034: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                // The response body is checked only for success; it is not bound. The view is
                // rebound from the local record, re-read by groupNumber and msgId.
                ContentQueries.ContentRecord locaInfo = ContentQueries.ContentRecord.query(getActivity(),
                        MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());
                if (locaInfo != null) {
                    bindChannelInfo(locaInfo);
                }
            }
            break;

            default:
                // Any request id not handled here is passed on to BaseFragment.
                super.handleResponse(response);
                break;

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a message id nothing is read or requested, and the view keeps its layout
        // defaults.
        if (StringUtils.isEmpty(msgId)) {
            return;
        }

        // The local copy is bound first so the screen shows data before the network request
        // finishes.
        ContentQueries.ContentRecord locaInfo = ContentQueries.ContentRecord.query(getActivity(), MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());

        if (locaInfo != null) {
            bindChannelInfo(locaInfo);
        }

        // Every request in this class is preceded by this call.
        ensureHandler();

        MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
        // The result comes back through handleResponse, where the success case rebinds from the
        // local record.
        messageManager.getMessageById2(msgId, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Canceled or failed results go straight to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Request code 1 is the one used when the edit screen is started from onClick.
            case 1:
                // An OK result with no data intent does not rebind.
                if (data == null) {
                    return;
                }
                // After an edit, the record is read again from local storage and the whole view is
                // rebound.
                ContentQueries.ContentRecord locaInfo = ContentQueries.ContentRecord.query(getActivity(), MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());
                if (locaInfo != null) {
                    bindChannelInfo(locaInfo);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            // The message id goes along as an extra, and request code 1 makes onActivityResult
            // rebind when the edit returns OK.
            Intent intent = NormalActivity.createEditIntent(getActivity(), groupId, groupNumber, groupName, groupType);
            intent.putExtra("msg_id", msgId);
            startActivityForResult(intent, 1);
        } else if (id == R.id.crm_to_item) {
            // Opens the member list filtered to "to" members, with the managers title. The false
            // flag is passed as it stands.
            Intent intent = NormalActivity.createMemberListIntent(getActivity(), msgId, "to", false, groupNumber, groupId, groupName, groupType,
                    getString(R.string.crm_client_info_managers));
            startActivity(intent);
        } else if (id == R.id.crm_cc_item) {
            // Same as the "to" list, but filtered to "cc" members with the cc title.
            Intent intent = NormalActivity.createMemberListIntent(getActivity(), msgId, "cc", false, groupNumber, groupId, groupName, groupType,
                    getString(R.string.approval_cc_title));
            startActivity(intent);
        } else if (id == R.id.item) {
            // 1 = contact row, 2 = summary row
            Integer viewType = (Integer) v.getTag(R.id.tag_item_view_type);
            // Rows that share this id but carry no type tag are ignored.
            if (viewType == null) {
                return;
            }

            switch (viewType) {
                case 1: {
                    // The tag holds the ContactInfo attached in addContactView.
                    ContactInfo contactInfo = (ContactInfo) v.getTag();
                    if (contactInfo == null) {
                        return;
                    }

                    // Apart from the contact id, every value here comes from the bound record
                    // channelInfo. The create time is passed as a string, and "1087" is passed as
                    // it stands.
                    Intent intent = NormalActivity.createContactInfoIntent(getActivity(),
                            groupNumber,
                            groupName,
                            channelInfo.getFromUserId(),
                            contactInfo.getId(),
                            channelInfo.getMessageId(),
                            channelInfo.getFromUserName(),
                            String.valueOf(channelInfo.getCreateTime()),
                            "1087");
                    startActivity(intent);
                    break;
                }
                case 2: {
                    // The tag holds the SummaryItem attached in addSummaryView.
                    ClientSummaryResp.SummaryItem item = (ClientSummaryResp.SummaryItem) v.getTag();
                    if (item == null) {
                        return;
                    }

                    Long parentId = item.getMsgId();
                    SearchMessageFragment.SearchOptions params =
                            new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    // A summary item that has a message id searches under that message with type
                    // 7. For example, msgId 42 gives parent "42". An item without one searches
                    // under the channel id with type 9, filtered by the item's type.
                    if (parentId != null) {
                        params.setSearchType(7);
                        params.setParentId(String.valueOf(parentId));
                    } else {
                        params.setSearchType(9);
                        params.setParentId(channelId);
                        params.setMessageType(item.getType());
                    }
                    // In both cases the search title is the summary item's name.
                    params.setTitle(item.getName());

                    Intent searchIntent = SearchMessage.createIntentWithOptions(getActivity(), params);
                    startActivity(searchIntent);

                    break;
                }
            }

        } else if (id == R.id.mobile_item) {
            // The number is read from the displayed text, not from the record, so it is whatever
            // the last bind showed.
            if (mobileText == null) {
                return;
            }
            String mobile = mobileText.getText().toString().trim();
            // An empty number does nothing.
            if (StringUtils.isEmpty(mobile)) {
                return;
            }

            if (phoneHelper == null) {
                phoneHelper = new PhoneNumberActionHelper();
            }
            phoneHelper.show(mobile, getActivity());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, or this line fails. A missing key leaves
        // the matching field null.
        Bundle arguments = getArguments();
        groupId = arguments.getString("group_id");
        groupName = arguments.getString("group_name");
        groupNumber = arguments.getString("group_number");
        msgId = arguments.getString("msg_id");
        groupType = arguments.getString("group_type");

    }

    /**
     * Fills the screen from one local record; it is called from onActivityCreated, from
     * handleResponse and from onActivityResult. It parses the record's content as a user profile,
     * shows each optional row only when its value is present, and starts the one-time summary
     * load. It then splits the message members into to, cc and the two manager slots, and finally
     * sets the edit button and the section header.
     */
    private void bindChannelInfo(ContentQueries.ContentRecord locaInfo) {
        // The record is stored before the view check, so clicks use the newest record even when no
        // view exists to bind.
        channelInfo = locaInfo;

        View view = getView();
        // Without a view there is nothing to fill, and the member section is skipped as well.
        if (view == null) {
            return;
        }

        String title = StringUtils.nullToEmpty(locaInfo.getTitle());
        channelInfoTypeText.setText(title);

        // If the content is empty or does not parse into a user, the profile rows keep their
        // earlier values, but the member section below is still refreshed.
        String content = locaInfo.getContent();

        if (!StringUtils.isEmpty(content)) {
            UserProfileResp contactsResp = UserProfileResp.parse(content);
            if (contactsResp != null) {
                UserProfileResp.CustomerInfo contactInfo = contactsResp.getUser();
                if (contactInfo != null) {
                    nameText.setText(StringUtils.nullToEmpty(contactInfo.getName()));

                    // Each optional row is hidden when its value is empty and shown otherwise.
                    // This way a field cleared by an edit disappears on the next rebind instead of
                    // keeping stale text.
                    if (StringUtils.isEmpty(contactInfo.getMobile())) {
                        view.findViewById(R.id.mobile_item).setVisibility(View.GONE);
                    } else {
                        mobileText.setText(StringUtils.nullToEmpty(contactInfo.getMobile()));
                        view.findViewById(R.id.mobile_item).setVisibility(View.VISIBLE);
                        // The click listener is attached only when a number is present, so the
                        // phone action can never open with an empty value.
                        view.findViewById(R.id.mobile_item).setOnClickListener(this);
                    }

                    if (StringUtils.isEmpty(contactInfo.getEmail())) {
                        view.findViewById(R.id.email_item).setVisibility(View.GONE);
                    } else {
                        emailText.setText(StringUtils.nullToEmpty(contactInfo.getEmail()));
                        view.findViewById(R.id.email_item).setVisibility(View.VISIBLE);
                    }

                    // The channel address row comes from position.place. It is separate from the
                    // plain address row below.
                    Address position = contactInfo.getPosition();
                    if (position != null) {
                        String place = position.place;
                        if (!StringUtils.isEmpty(place)) {
                            channelAddressText.setText(StringUtils.nullToEmpty(place));
                            view.findViewById(R.id.crm_channel_address_item).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.crm_channel_address_item).setVisibility(View.GONE);
                        }
                    } else {
                        view.findViewById(R.id.crm_channel_address_item).setVisibility(View.GONE);
                    }

                    if (StringUtils.isEmpty(contactInfo.getAddress())) {
                        view.findViewById(R.id.address_item).setVisibility(View.GONE);
                    } else {
                        addressText.setText(StringUtils.nullToEmpty(contactInfo.getAddress()));
                        view.findViewById(R.id.address_item).setVisibility(View.VISIBLE);
                    }

                    if (StringUtils.isEmpty(contactInfo.getIntroduce())) {
                        view.findViewById(R.id.remark_item).setVisibility(View.GONE);
                    } else {
                        remarkText.setText(StringUtils.nullToEmpty(contactInfo.getIntroduce()));
                        view.findViewById(R.id.remark_item).setVisibility(View.VISIBLE);
                    }

                    if (!StringUtils.isEmpty(contactInfo.getWeixin())) {
                        wxText.setText(StringUtils.nullToEmpty(contactInfo.getWeixin()));
                    }
                    view.findViewById(R.id.wx_item).setVisibility(View.GONE);

                    if (StringUtils.isEmpty(contactInfo.getWebsite())) {
                        view.findViewById(R.id.website_item).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.website_item).setVisibility(View.VISIBLE);
                        String link = contactInfo.getWebsite();
                        // The website text is turned into clickable link spans before it is shown.
                        CharSequence str = TextSpanHelper.linkify(getActivity(), link);
                        websiteText.setText(str);
                    }

                    // Visibility depends on levelId, while the text comes from levelName, which
                    // may be empty even when the row is shown.
                    if (contactInfo.getLevelId() == null) {
                        levelItem.setVisibility(View.GONE);
                    } else {
                        levelItem.setVisibility(View.VISIBLE);
                        levelValueText.setText(StringUtils.nullToEmpty(contactInfo.getLevelName()));
                    }

                    // Only null hides the client count row, so a count of 0 is shown as "0".
                    if (contactInfo.getResourceNum() == null) {
                        view.findViewById(R.id.crm_channel_client_count_item).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.crm_channel_client_count_item).setVisibility(View.VISIBLE);
                        clientCountText.setText(String.valueOf(contactInfo.getResourceNum()));
                    }

                    // load the channel summary only once: cached copy first, then the server
                    if (!channelLoaded) {
                        channelLoaded = true;
                        // If the first profile has no agent id, no summary is ever requested,
                        // because the flag is already set for later binds.
                        Long agentId = contactInfo.getAgentId();
                        if (agentId != null) {
                            channelId = String.valueOf(agentId);

                            String userId = getCurrentUserId();
                            // The cache key combines the user id and the channel id with the
                            // "channel_summary" tag. The same tag is passed to the request below.
                            String fileName = CrmManager.buildCrmFileKey(userId, null, "channel_summary", null,
                                    channelId, null, null);
                            ClientSummaryResp resp = Utility.readCacheFile(getActivity(), userId, fileName, ClientSummaryResp.class);
                            // A cached copy is shown only if it was stored with code 1, so the
                            // screen has summaries before the server answers.
                            if (resp != null && resp.getCode() == 1) {
                                showSummaries(resp);
                            }

                            ensureHandler();

                            CrmManager manager = new CrmManager(getActivity().getApplicationContext());
                            // The true flag is passed as it stands. The reply is handled in
                            // handleResponse's summary case, which rebuilds the rows.
                            manager.getCrmChannelSummary(userId, channelId, "channel_summary", true, new WeakRefResponseListener(this));
                        }
                    }

                    // The contact list is cleared and rebuilt on every bind.
                    showContacts(contactInfo.getContacts());

                    // coopProgress is mapped to a label by coopProgressLabel. For example, 3 gives
                    // already_train.
                    if (contactInfo.coopProgress != null) {
                        progressLayout.setVisibility(View.VISIBLE);
                        progressValueText.setText(coopProgressLabel(contactInfo.coopProgress));
                    } else {
                        progressLayout.setVisibility(View.GONE);
                    }

                    if (contactInfo.weChatGroupJoined != null) {
                        wxGroupLayout.setVisibility(View.VISIBLE);
                        // A value of 1 shows have_wx_group; any other non-null value shows
                        // not_have_wx_group.
                        wxGroupValueText.setText(contactInfo.weChatGroupJoined == 1 ? R.string.have_wx_group : R.string.not_have_wx_group);
                    } else {
                        wxGroupLayout.setVisibility(View.GONE);
                    }

                    if (contactInfo.sourceType != null) {
                        sourceLayout.setVisibility(View.VISIBLE);
                        sourceValueText.setText(sourceTypeLabel(contactInfo.sourceType));
                    } else {
                        sourceLayout.setVisibility(View.GONE);
                    }

                    if (contactInfo.companySize != null) {
                        staffSizeLayout.setVisibility(View.VISIBLE);
                        staffSizeText.setText(contactInfo.companySize);
                    } else {
                        staffSizeLayout.setVisibility(View.GONE);
                    }

                    if (contactInfo.salesAmount != null) {
                        yearProfitLayout.setVisibility(View.VISIBLE);
                        yearProfitText.setText(contactInfo.salesAmount);
                    } else {
                        yearProfitLayout.setVisibility(View.GONE);
                    }

                    if (contactInfo.region != null) {
                        areaPlaceLayout.setVisibility(View.VISIBLE);
                        areaPlaceText.setText(StringUtils.nullToEmpty(contactInfo.region));
                    } else {
                        areaPlaceLayout.setVisibility(View.GONE);
                    }

                    if (contactInfo.majorProduct != null) {
                        mainProductLayout.setVisibility(View.VISIBLE);
                        mainProductText.setText(StringUtils.nullToEmpty(contactInfo.majorProduct));
                    } else {
                        mainProductLayout.setVisibility(View.GONE);
                    }

                    // Visibility depends only on province. City and area are appended without a
                    // separator, and null parts become empty, so "P" + null + "A" shows "PA".
                    if (contactInfo.province != null) {
                        rootView.findViewById(R.id.crm_channel_area_item).setVisibility(View.VISIBLE);
                        TextView area = (TextView) rootView.findViewById(R.id.crm_channel_area);
                        area.setText(StringUtils.nullToEmpty(contactInfo.province) + StringUtils.nullToEmpty(contactInfo.city) + StringUtils.nullToEmpty(contactInfo.area));
                    } else {
                        rootView.findViewById(R.id.crm_channel_area_item).setVisibility(View.GONE);
                    }
                }
            }
        }

        // If the member list comes back null, the method stops here. The to and cc rows, the edit
        // button and the header then keep their previous state.
        List<?> list = ContentQueries.MessageMember.listMembers(MessageManager.getMessageListUri(groupNumber),
                getActivity(), msgId, getCurrentUserId());
        if (list == null) {
            return;
        }

        List<ContentQueries.MessageMember> toList = new ArrayList<>();
        List<ContentQueries.MessageMember> ccList = new ArrayList<>();
        ContentQueries.MessageMember onlineManager = null;
        ContentQueries.MessageMember offlineManager = null;

        // cc members go to ccList. A "to" member whose extra is "2" or "3" fills a single manager
        // slot, and a later match overwrites an earlier one. Other "to" members go to toList, and
        // members of any other type are dropped.
        for (Object object : list) {
            ContentQueries.MessageMember member = (ContentQueries.MessageMember) object;
            if ("cc".equals(member.getType())) {
                ccList.add(member);
            } else if ("to".equals(member.getType())) {
                // "2" and "3" mark the online and offline product managers
                if ("2".equals(member.extra)) {
                    onlineManager = member;
                } else if ("3".equals(member.extra)) {
                    offlineManager = member;
                } else {
                    toList.add(member);
                }

            }
        }

        String type = locaInfo.getMessageType();
        if ("1079".equals(type)) {
            toItemKeyText.setText(R.string.crm_client_info_v1p1_managers);
        }

        // With no "to" members, the row is cleared and hidden.
        if (toList.isEmpty()) {
            toText.setText("");
            view.findViewById(R.id.crm_to_item).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.crm_to_item).setVisibility(View.VISIBLE);
            int toSize = toList.size();
            // One member shows that member's name, and more show a count. For example, 3 members
            // format group_info_count_fmt with 3.
            if (toSize == 1) {
                toText.setText(toList.get(0).getName());
            } else {
                toText.setText(getString(R.string.group_info_count_fmt, toSize));
            }
        }

        if (onlineManager != null) {
            onlineManagerLayout.setVisibility(View.VISIBLE);
            onlineManagerText.setText(StringUtils.nullToEmpty(onlineManager.getName()));
        } else {
            onlineManagerLayout.setVisibility(View.GONE);
        }

        if (offlineManager != null) {
            offlineManagerLayout.setVisibility(View.VISIBLE);
            offlineManagerText.setText(StringUtils.nullToEmpty(offlineManager.getName()));
        } else {
            offlineManagerLayout.setVisibility(View.GONE);
        }

        // The cc row follows the same rules as the "to" row: hidden when empty, a name for one
        // member, a count for more.
        if (ccList.isEmpty()) {
            view.findViewById(R.id.crm_cc_item).setVisibility(View.GONE);
            ccText.setText("");
        } else {
            view.findViewById(R.id.crm_cc_item).setVisibility(View.VISIBLE);
            int toSize = ccList.size();
            if (toSize == 1) {
                ccText.setText(ccList.get(0).getName());
            } else {
                ccText.setText(getString(R.string.group_info_count_fmt, toSize));
            }
        }

        String fromId = locaInfo.getFromUserId();
        long createTime = locaInfo.getCTime();

        String myId = getCurrentUserId();
        String name = locaInfo.getFromUserName();
        // The edit button appears when the record was sent by the current user, or when the
        // manager lookup below returns true.
        boolean isByMe = StringUtils.isEqual(fromId, myId);

        if (!isByMe) {
            isByMe = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, myId, myId);
        }

        // The button is only ever set here, never removed, so it stays once shown.
        if (isByMe) {
            UIAction.setRightTitleButton(getView(), R.string.edit, this);
        }

        // The header combines the relative time of getCTime with the sender's name.
        String timeString = TimeFormatUtil.formatRelativeDateTime(getActivity(), createTime);
        sectionTitleText.setText(getString(R.string.crm_contact_info_create_fmt, timeString, name));
    }

    /**
     * Inflates one contact row without attaching it, then adds it to contactListLayout. It tags
     * the clickable item with the ContactInfo and view type 1, hides the row's checkbox, and fills
     * the avatar, name, job and phone. Every row gets a background: the last one without a
     * divider, all others with one.
     */
    private void addContactView(ContactInfo contactInfo, LayoutInflater inflater, boolean isLastItem) {
        View item = inflater.inflate(R.layout.group_member_list_item, contactListLayout, false);
        View view = item.findViewById(R.id.item);
        view.setTag(contactInfo);
        view.setTag(R.id.tag_item_view_type, 1);
        view.setOnClickListener(this);
        ImageView avatar = (ImageView) item.findViewById(R.id.icon);
        TextView nameText = (TextView) item.findViewById(R.id.name);
        TextView jobText = (TextView) item.findViewById(R.id.subjects);
        TextView mobileText = (TextView) item.findViewById(R.id.mobile_num);
        item.findViewById(R.id.checkbox).setVisibility(View.GONE);
        contactListLayout.addView(item);

        ImageLoaderUtils.displayUserAvatar(avatar, contactInfo.getAvatar());
        nameText.setText(StringUtils.nullToEmpty(contactInfo.getName()));
        jobText.setText(StringUtils.nullToEmpty(contactInfo.getJob()));
        mobileText.setText(StringUtils.nullToEmpty(contactInfo.getPhone()));

        UIAction.setBackgroundKeepPadding(view, isLastItem
                ? R.drawable.bg_pref_item_divider_none
                : R.drawable.bg_pref_item_divider);
    }

    /**
     * Adds one summary row tagged with view type 2 and its SummaryItem. The value shows the count
     * first, then is replaced by latestAppName when that is non-empty. For example, count 5 with
     * app name "X" shows "X". Only the last row's background changes; the others keep the layout's
     * own background.
     */
    private void addSummaryView(ClientSummaryResp.SummaryItem item, boolean isLastItem, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.pref_item_a, summaryLayout, false);
        View view = itemView.findViewById(R.id.item);
        view.setTag(R.id.tag_item_view_type, 2);
        TextView nameText = (TextView) itemView.findViewById(R.id.key);
        TextView valueText = (TextView) itemView.findViewById(R.id.value);
        summaryLayout.addView(itemView);

        if (isLastItem) {
            UIAction.setBackgroundKeepPadding(view, R.drawable.bg_pref_item_divider_none);
        }

        view.setTag(item);
        view.setOnClickListener(this);

        nameText.setText(StringUtils.nullToEmpty(item.getName()));

        if (item.getCount() != null) {
            valueText.setText(String.valueOf(item.getCount()));
        }

        if (!StringUtils.isEmpty(item.getLatestAppName())) {
            valueText.setText(item.getLatestAppName());
        }
    }

    private void showSummaries(ClientSummaryResp resp) {
        // A summary response can arrive before onViewCreated has set this field, and then nothing
        // is drawn.
        if (summaryLayout == null) {
            return;
        }

        // Old rows are removed first, so showing the cached summary and then the server one does
        // not duplicate rows.
        summaryLayout.removeAllViews();
        List<ClientSummaryResp.SummaryItem> items = resp.getSummarys();
        if (items == null || items.isEmpty()) {
            summaryLayout.setVisibility(View.GONE);
            return;
        }

        summaryLayout.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The index starts at 1, so index == size marks the last item. With 3 items, the third row
        // gets the no-divider background.
        int index = 1;
        for (ClientSummaryResp.SummaryItem item : items) {
            addSummaryView(item, index == items.size(), inflater);
            index++;
        }
    }

    private void showContacts(List<ContactInfo> contactsInfoList) {
        // The old rows are removed even when the new list is empty, so an edit that clears all
        // contacts leaves none shown.
        contactListLayout.removeAllViews();
        if (contactsInfoList == null || contactsInfoList.isEmpty()) {
            contactView.setVisibility(View.GONE);
            return;
        }

        contactView.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Here the index starts at 0, so the last item is the one where index == size - 1.
        int index = 0;
        for (ContactInfo info : contactsInfoList) {
            addContactView(info, inflater, index == (contactsInfoList.size() - 1));
            index++;
        }
    }

    /**
     * Maps values 1 to 4 to their own labels. Any other value, including 0 or a negative number,
     * falls back to try_service.
     */
    public String coopProgressLabel(int progress) {
        int resId;
        switch (progress) {
            case 1:
                resId = R.string.no_visit;
                break;
            case 2:
                resId = R.string.already_demo;
                break;
            case 3:
                resId = R.string.already_train;
                break;
            case 4:
                resId = R.string.buy_demo_product;
                break;
            default:
                resId = R.string.try_service;
                break;
        }
        return getString(resId);
    }

    /**
     * 1 maps to corporation and 2 to exhibition. Any other value maps to market.
     */
    public String sourceTypeLabel(int sourceType) {
        int resId;
        switch (sourceType) {
            case 1:
                resId = R.string.corporation;
                break;
            case 2:
                resId = R.string.exhibition;
                break;
            default:
                resId = R.string.market;
                break;
        }

        return getString(resId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The action sheet is dismissed here so it does not stay up after the fragment is
        // destroyed.
        if (phoneHelper != null) {
            phoneHelper.dismissActionSheet();
            phoneHelper = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.crm_channel_detail);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));

        channelInfoTypeText = (TextView) view.findViewById(R.id.crm_channel_info_type);
        toText = (TextView) view.findViewById(R.id.crm_to);

        // The "to" row only becomes clickable and shows its arrow when a message id is present.
        // The cc row below is always clickable.
        if (!StringUtils.isEmpty(msgId)) {
            View toItem = view.findViewById(R.id.crm_to_item);
            toItem.setOnClickListener(this);
            toItem.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        }

        ccText = (TextView) view.findViewById(R.id.crm_cc);

        view.findViewById(R.id.crm_cc_item).setOnClickListener(this);

        nameText = (TextView) view.findViewById(R.id.crm_contact_info_name);
        mobileText = (TextView) view.findViewById(R.id.crm_contact_info_mobile);
        addressText = (TextView) view.findViewById(R.id.crm_contact_info_address);
        wxText = (TextView) view.findViewById(R.id.crm_channel_info_wx);
        remarkText = (TextView) view.findViewById(R.id.crm_contact_info_remark);
        emailText = (TextView) view.findViewById(R.id.crm_contact_info_email);
        websiteText = (TextView) view.findViewById(R.id.crm_contact_info_website);

        sectionTitleText = (TextView) view.findViewById(R.id.section_title);

        summaryLayout = (LinearLayout) view.findViewById(R.id.summary_item);

        clientCountText = (TextView) view.findViewById(R.id.crm_channel_client_count);
        channelAddressText = (TextView) view.findViewById(R.id.crm_channel_address);
        TextView channelAreaText = (TextView) view.findViewById(R.id.crm_channel_area);

        contactListLayout = (LinearLayout) view.findViewById(R.id.contact_list);
        contactView = view.findViewById(R.id.contact_view);

        levelItem = view.findViewById(R.id.level_item);
        levelValueText = (TextView) view.findViewById(R.id.level_value);

        // Stored for bindChannelInfo, and used below for the remaining lookups.
        rootView = view;

        sourceValueText = (TextView) rootView.findViewById(R.id.source_value);
        wxGroupValueText = (TextView) rootView.findViewById(R.id.wx_group_value);
        progressValueText = (TextView) rootView.findViewById(R.id.progress_value);
        TextView channelClientCountText = (TextView) rootView.findViewById(R.id.crm_channel_client_count);
        staffSizeText = (TextView) rootView.findViewById(R.id.crm_contact_staff_size);
        yearProfitText = (TextView) rootView.findViewById(R.id.crm_contact_year_profit);
        areaPlaceText = (TextView) rootView.findViewById(R.id.crm_contact_area_place);
        mainProductText = (TextView) rootView.findViewById(R.id.crm_contact_main_product);

        onlineManagerText = (TextView) rootView.findViewById(R.id.crm_online_product_manager_value);
        offlineManagerText = (TextView) rootView.findViewById(R.id.crm_offline_product_manager_value);

        sourceLayout = (LinearLayout) rootView.findViewById(R.id.crm_channel_source);
        wxGroupLayout = (LinearLayout) rootView.findViewById(R.id.crm_channel_wx_group);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.crm_channel_progress_of_cooperation);
        staffSizeLayout = (LinearLayout) rootView.findViewById(R.id.crm_contact_staff_size_item);
        yearProfitLayout = (LinearLayout) rootView.findViewById(R.id.crm_contact_year_profit_item);
        areaPlaceLayout = (LinearLayout) rootView.findViewById(R.id.crm_contact_area_place_item);
        mainProductLayout = (LinearLayout) rootView.findViewById(R.id.crm_contact_main_product_item);

        onlineManagerLayout = (LinearLayout) rootView.findViewById(R.id.crm_online_product_manager);
        offlineManagerLayout = (LinearLayout) rootView.findViewById(R.id.crm_offline_product_manager);

        toItemKeyText = (TextView) rootView.findViewById(R.id.crm_to_item_key);
    }
}
