/*
 * Header view for a single message. It extends MessageHeaderView with click handling for praise,
 * location, class name, style icon and vote results, and with extra binding from local data.
 * bindFromLocal lets the parent bind first, then takes the message from the field or from a local
 * query. For types that are not online-course codes, it fills attachments, locations, praises,
 * approvals and schedules for that message and passes it to a long run of viewHolder bind calls.
 * Type-specific steps follow: the header is hidden for some types, a category caption is built for
 * 1161 and 1163, and the business name and icon are adjusted. onClick dispatches on the view id
 * and falls back to the parent for any other id.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.BaseLocation;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ReadMember;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.MessageCardHelper;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import app.homework.UnsubmitFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息内容显示界面头部布局
 */
public class ShowMessageHeaderView extends MessageHeaderView implements MessageViewHolder.GroupNameSpan.GroupNameListener, MessageViewHolder.CategoryNameSpan.CategoryNameListener, Handler.Callback {

    /**
     * Created lazily in getMessageMgr, so read it through that getter rather than this field.
     */
    private MessageManager messageMgr;
    /**
     * Anchor layout for the tip popup; it is set through setRootView.
     */
    private DetectKeyboardRelativeLayout rootLayout;
    private boolean isOnlineGroup = false;
    /**
     * Created on the first praise that comes back enabled, then reused; releaseResources dismisses
     * it.
     */
    private TipPopup popup;

    public ShowMessageHeaderView(Context context) {
        super(context);
    }

    public ShowMessageHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowMessageHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowMessageHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Handles the like button. It toggles this user's praise on the tagged message and selects the
     * button to match the returned flag.
     */
    private void openMessageDetail(View v) {
        final MessageDetail message = (MessageDetail) v.getTag();
        if (message == null) {
            return;
        }
        String msgId = message.getMsgId();
        if (StringUtils.isEmpty(msgId)) {
            return;
        }

        // No praise is toggled for messages in any of these local statuses.
        int status = message.getLocalStatus();
        if (-13 == status
                || -12 == status
                || -14 == status) {
            return;
        }

        MessageManager.FlagHolder h = getMessageMgr().togglePraise(msgId, groupNo, userId, 1,
                contentUri, this);
        // When the holder is null, the button's selected state is left as it was.
        if (null != h) {
            if (h.isEnabled()) {
                v.setSelected(true);
                if(popup == null){
                    popup = new TipPopup(getContext());
                }
                // The tip is shown only when the praise ends up enabled, anchored on rootLayout
                // and the tapped view.
                popup.show(rootLayout, v);
            } else {
                v.setSelected(false);
            }
        }
    }

    private MessageManager getMessageMgr() {
        // Resolved once from the application context and cached for later calls.
        if (messageMgr == null) {
            messageMgr = MessageManager.getInstance(MGApp.getInstance().getApplicationContext());
        }
        return messageMgr;
    }

    private void setBusinessName(MessageDetail message) {
        // Type 1161 hides the business name; other types keep whatever visibility the holder
        // already set.
        if ("1161".equals(message.getType())) {
            viewHolder.businessNameText.setVisibility(GONE);
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // After the parent releases its own resources, the tip popup is dismissed if one was ever
        // created.
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    protected void searchByTag(View v) {
        // Starting an activity needs a host fragment that is still added; otherwise the tap is
        // ignored. The other click handlers below use the same guard.
        if (hostFragment == null || !hostFragment.isAdded()) {
            return;
        }
        MessageDetail detail = (MessageDetail) v.getTag();
        if (detail == null)
            return;
        String type = detail.getType();
        // Only online-course messages open a search; other types do nothing here.
        if (Utility.isOnlineCourseCode(type)) {
            ActivityData data = detail.getMsgJsonObject();
            if (data == null)
                return;

            // Searches in category 12, with the sender's name as the title and the activity data's
            // user id as the source.
            SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(schoolId, groupNo, clazzId, groupName);
            params.setCategory(12);
            params.setTitle(detail.getFromUserName());
            params.setSourceId(data.getUserId());
            hostFragment.startActivity(SearchMessage.createIntentWithOptions(getContext(), params));
        }
    }

    /**
     * The header is made visible here, but bindFromLocal hides it again for types 1158 and 1157.
     */
    @Override
    protected void bindViewHolder(final MessageDetail message, final MessageViewHolder holder) {
        // The parent binds first; the calls below add the header's own parts on top.
        super.bindViewHolder(message, holder);
        final View view = holder.headerView;
        if (view != null) {
            view.setVisibility(VISIBLE);
        }
        holder.bindClassName(getContext(), message, clazzId, this);
        holder.bindPositionItem(message, this);
        holder.bindTitle(message, clazzId);
        holder.bindReadCount(getContext(), message);
        holder.bindCount(getContext(), message);
        holder.bindCommentCount(getContext(), message);
        holder.bottomActionView.setVisibility(VISIBLE);
        holder.actionButton.setOnClickListener(this);
        // Tagging the message lets the click handlers read it back from the view.
        holder.actionButton.setTag(message);

        // 初始化群名区域
        holder.bindGroupName(message, clazzId, this, this);
    }

    @Override
    public void bindFromLocal(BaseFragment fragment, String schoolId, String groupId, String subGroupId, String type, String msgId, String groupName) {
        // The parent binds first and may already have set this.message.
        super.bindFromLocal(fragment, schoolId, groupId, subGroupId, type, msgId, groupName);
        final Context context = getContext();
        // Nothing is bound when there is no cached message and the local query also returns none. A row stored
        // since super's query (its refetch's reply) is kept, so it is bound rather than read as null below.
        if (message == null && (message = queryLocalMessage()) == null) {
            return;
        }
        // A final local copy shadows the field, so the rest of the method works on one non-null
        // message.
        final MessageDetail message = this.message;
        final String messageType = message.getType();
        final boolean isOnlineCourseCode = Utility.isOnlineCourseCode(messageType);
        // Online-course messages skip all local fills and bind calls and go straight to the header
        // and type handling below.
        if (!isOnlineCourseCode) {
            // The fill helpers take a list and an id array; a one-element list and array limit
            // each query to this message.
            ArrayList<MessageDetail> temp = new ArrayList<MessageDetail>();
            temp.add(message);
            String[] strArray = new String[]{message.getMsgId()};
            // 附件查询
            MessageQueries.fillAttachments(context, ClassTreeContract.AttaUris.attaUri,
                    strArray, schoolId, temp, (MessageQueries.AttachmentPool) null);
            // 地理位置查询
            MessageQueries.fillLocations(context, ClassTreeContract.MpUris.contentUri,
                    strArray,schoolId, temp);
            //赞消息查询
            MessageQueries.fillPraises(context,MessageManager.getMessageUri(groupNo),
                    strArray,userId,true, temp, null);
            // This uses the type argument of bindFromLocal, not messageType.
            MessageQueries.fillApprovals(context,MessageManager.getMessageListUri(type), strArray,userId, temp,
                    (MessageQueries.StatusItemPool) null);
            // a meeting's times and room, which bindMeetingTime shows
            MessageQueries.fillSchedules(context, ClassTreeContract.AdUris.contentUri, strArray, schoolId, temp);
            viewHolder.bindRating(userType, message, isSpecialMessageType(messageType), context,
                    msgClickListener, isManager);
            viewHolder.bindReadCount(context, message);
            viewHolder.bindLiveView(context, message, msgClickListener);
            viewHolder.bindStatusView(message);
            viewHolder.bindMeetingTime(context, message);
            viewHolder.bindTaskTime(context, message);
            viewHolder.bindSubtitle(context, this.clazzId, message, null);
            viewHolder.bindTaskTime(message, this.userId, this.isManager, null);
            // 审批逻辑
            viewHolder.bindApproval(message, false, this.userId, approvalListener, isManager, this);
            viewHolder.bottomActionView.setVisibility(VISIBLE);
            viewHolder.bindCommendItemOptional(context, message, spanClickListener,
                    "1048".equals(messageType));
            viewHolder.bindEncourage(message);
            viewHolder.bindFooter(context, message, msgClickListener);
            viewHolder.bindTitle(message, this.clazzId, msgClickListener, isManager);
            viewHolder.bindClickableView(message, msgClickListener);
            viewHolder.bindBookItem(message, msgClickListener);
            viewHolder.bind(context, message, msgClickListener,this.userId, userType, this.isManager, isOnlineGroup);
            viewHolder.bindJoinButton(message, context, msgClickListener);
            // Count text is bound only for the listed type codes, for an empty or "0" type, and
            // for messages whose msgType is url. Matching is by exact string.
            if ("1006".equals(messageType)
                    || "1020".equals(messageType)
                    || "1002".equals(messageType)
                    || "1059".equals(messageType)
                    || "1032".equals(messageType)
                    || "1040".equals(messageType)
                    || "url".equals(message.getMsgType())
                    || "1004".equals(messageType)
                    || "1005".equals(messageType)
                    || "1048".equals(messageType)
                    || "1235".equals(messageType)
                    || "1050".equals(messageType)
                    || "1021".equals(messageType)
                    || "1051".equals(messageType)
                    || "1292".equals(messageType)
                    || "1001".equals(messageType)
                    || "121201".equals(messageType)
                    || "1039".equals(messageType)
                    || "1003".equals(messageType)
                    || "1042".equals(messageType)
                    || "1047".equals(messageType)
                    || StringUtils.isEmpty(messageType)
                    || "0".equals(messageType)
                    || "1068".equals(messageType)
                    || "1069".equals(messageType)
                    || "1075".equals(messageType)
                    || "1076".equals(messageType)
                    || "1072".equals(messageType)
                    || "1129".equals(messageType)
                    || ("22".equals(this.clazzId) ? false : Utility.isOnlineCourseCode(messageType))
                    || "1074".equals(messageType)
                    || "1148".equals(messageType)
                    || "1143".equals(messageType)
                    || "1151".equals(messageType)
                    || "1156".equals(messageType)
                    || "1043".equals(messageType)
                    || "1153".equals(messageType)
                    || "1155".equals(messageType)
                    || "1157".equals(messageType)
                    || "1159".equals(messageType)
                    || "1161".equals(messageType)
                    || "1163".equals(messageType)) {
                viewHolder.bindCountText(message, true, getContext(), this, this.clazzId);
            }
        }
        if(viewHolder.headerView != null){
            // For 1158 and 1157 the header is hidden and the @-name text is set to ts_46, given in
            // pixels; every other type sets the header visible.
            if("1158".equals(messageType) || "1157".equals(messageType)){
                viewHolder.headerView.setVisibility(GONE);
                viewHolder.atNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_46));
            }else {
                viewHolder.headerView.setVisibility(VISIBLE);
            }
        }

        // Types 1161 and 1163 hide the icon and put a caption into dateView, built from the
        // category JSON and the title.
        if ("1161".equals(messageType) || "1163".equals(messageType)) {

            if (viewHolder.iconView != null) {
                viewHolder.iconView.setVisibility(GONE);
            }

            String category = message.getCategoryJson();
            // Without category JSON, or when it cannot be parsed, the caption is just the title;
            // only the empty-JSON case forces a single line.
            if (StringUtils.isEmpty(category)) {
                viewHolder.dateView.setText(StringUtils.nullToEmpty(message.getTitle()));
                viewHolder.dateView.setSingleLine(true);
            } else {
                CategoryResp resp = CategoryResp.parseJson(category);
                if (resp == null) {
                    viewHolder.dateView.setText(StringUtils.nullToEmpty(message.getTitle()));
                } else {
                    // With parsed categories, nameText shows the extension type.
                    viewHolder.nameText.setText(StringUtils.nullToEmpty(message.getExtensionType()));
                    StringBuilder str = new StringBuilder();
                    List<CategoryResp.Category> categoryList = resp.getCategorys();
                    if (categoryList != null && !categoryList.isEmpty()) {
                        // Names are joined with 、. For A, an empty name, then B, the builder holds
                        // A、B、; the last character is dropped to give A、B, and two spaces are
                        // added. If every name is empty, the builder holds only the two spaces.
                        for (CategoryResp.Category c : categoryList) {
                            if (StringUtils.isEmpty(c.getName())) {
                                continue;
                            }
                            str.append(c.getName());
                            str.append("、");
                        }
                        // Each appended name adds at least two characters, so the trailing 、 is
                        // removed whenever any name was appended.
                        if(str.length() > 1) {
                            str.deleteCharAt(str.length() - 1);
                        }
                        str.append("  ");
                    }
                    // The title goes on a new line, and dateView is made multi-line so the break
                    // shows.
                    if (!StringUtils.isEmpty(StringUtils.nullToEmpty(message.getTitle()))) {
                        str.append("\n");
                        str.append(StringUtils.nullToEmpty(message.getTitle()));
                    }
                    viewHolder.dateView.setText(str.toString());
                    viewHolder.dateView.setSingleLine(false);
                }
            }
            // The icon and deferred content are bound last, only for these two types.
            viewHolder.bindIcon(getContext(), message, this);
            viewHolder.bindContentDeferred(getContext(),userId, message, false);
        }

        // 业务名称
        setBusinessName(message);
        // For 1048 the icon is removed from the layout, while the business name turns invisible
        // but keeps its space.
        if ("1048".equals(messageType)) {
            if (null != viewHolder.iconView) {
                viewHolder.iconView.setVisibility(View.GONE);
            }
            if (null != viewHolder.businessNameText) {
                viewHolder.businessNameText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Left empty: category-name taps are accepted but do nothing in this header.
     */
    @Override
    public void onCategoryNameClick(MessageDetail detail) {
    }

    /**
     * Left empty: group-name taps are accepted but do nothing in this header.
     */
    @Override
    public void onGroupNameClick(String groupNumber, String groupName) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The like button toggles the praise rather than opening a screen.
        if (id == R.id.like) {
            openMessageDetail(v);
        } else if (id == R.id.show_position_item) {
            if (hostFragment == null || !hostFragment.isAdded()) {
                return;
            }
            // The tag holds the position, whose longitude and latitude strings are parsed to
            // doubles for the location screen.
            MessageDetail.Position2 position = (MessageDetail.Position2) v.getTag();
            if (position == null) {
                return;
            }
            hostFragment.startActivity(BaseLocation.createIntent(getContext(),
                    Double.parseDouble(position.getLongitude()),
                    Double.parseDouble(position.getLatitude()),
                    position.getName()));
        }else if (id == R.id.show_class_name) {
            if (hostFragment == null || !hostFragment.isAdded()) {
                return;
            }
            MessageDetail detail = (MessageDetail) v.getTag();
            if (detail == null) {
                return;
            }
            // A class search opens only when the activity data carries a class id. The class id is
            // passed as the user id, and the class name as both title and summary.
            ActivityData activityData = detail.getMsgJsonObject();
            if (activityData != null) {
                if (StringUtils.isEmpty(activityData.getClassId())) {
                    return;
                }

                SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(schoolId, groupNo, clazzId, groupName);
                params.setCategory(12);
                params.setTitle(activityData.getClassName());
                params.setUserId(activityData.getClassId());
                params.setSummary(activityData.getClassName());
                Intent intent = SearchMessage.createIntentWithOptions(getContext(), params);
                hostFragment.startActivity(intent);
            }
        }else if(id == R.id.style_icon){
            if (hostFragment == null || !hostFragment.isAdded()) {
                return;
            }
            MessageDetail detail = (MessageDetail) v.getTag();
            if (detail == null) {
                return;
            }
            // The tagged message and the tapped view are handed to MessageCardHelper.
            MessageCardHelper.onImageClick(hostFragment, getContext(), detail, null, v);
        }else if(id == R.id.vote_title) {// 查看投票结果
            if (hostFragment == null || !hostFragment.isAdded()) {
                return;
            }
            String classId = this.clazzId;
            // Vote results are not opened when the current class id is 9, 10 or 8.
            if ("9".equals(classId) || "10".equals(classId) || "8".equals(classId)) {
                return;
            }
            MessageDetail detail = (MessageDetail) v.getTag();
            if(detail == null) {
                return;
            }
            String msgId = detail.getMsgId();
            String msgType = detail.getType();
            Intent searchResult = null;

            // 1047 opens UnsubmitFragment with the group number, message id and sender id as
            // extras.
            if("1047".equals(msgType)){
                String fromUserId = detail.getFromUserId();
                searchResult = NormalActivity.newIntent(getContext(), UnsubmitFragment.class).putExtra("group_number", groupNo).putExtra("msg_id", msgId).putExtra("contact_id", fromUserId);
            }else if("1076".equals(msgType)){
                // 1076 needs a parent id and opens the class message detail with both the message
                // id and the parent id.
                if(StringUtils.isEmpty(detail.getParentId())){
                    return;
                }
                Uri uri = MessageManager.buildMessageUri(groupNo);
                searchResult = NormalActivity.newClassMessageDetailIntent(getContext(), schoolId, groupNo, clazzId,
                        groupName, detail.getMsgId(), detail.getParentId(), uri);
            }else if ("1013".equals(msgType)) {
                // 1013 opens a web page at the questionnaire result URL formatted with this
                // message id, with caching turned off.
                searchResult = ViewWebPage.newIntent(getContext(), null,
                        UrlHelper.ApiUrls.formatUrl("/rest/questionnaire/query/result/%1$s", new Object[]{msgId}));
                ViewWebPage.putDisableCache(searchResult);
            } else {
                // Every other type opens the read-member screen keyed by type; for 1002, results
                // are shown only when msgType is non-empty.
                String msgKind = detail.getMsgType();
                searchResult = ReadMember.createIntent(getContext(), msgId, groupNo, msgType);
                if ("1002".equals(msgType)) {
                    ReadMember.setShowResult(searchResult, !StringUtils.isEmpty(msgKind));
                }
                // For url messages the intent is built again with msgType in place of the type, so
                // the 1002 result flag set above does not carry over. The activity data's url is
                // attached when present.
                if ("url".equals(msgKind)) {
                    searchResult = ReadMember.createIntent(getContext(), msgId, groupNo, msgKind);
                    ActivityData transmitData = detail.getMsgJsonObject();
                    if (transmitData != null && !StringUtils.isEmpty(transmitData.getUrl())) {
                        ReadMember.setUrl(searchResult, transmitData.getUrl());
                    }
                }
            }
            // Every branch that does not return sets searchResult, so one activity starts per tap.
            hostFragment.startActivity(searchResult);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Only read when bindFromLocal calls viewHolder.bind, so set it before bindFromLocal.
     */
    public void setIsOnlineGroup(boolean isOnlineGroup){
        this.isOnlineGroup = isOnlineGroup;
    }

    public void setRootView(DetectKeyboardRelativeLayout rootLayout) {
        // The tip popup shown after a praise is anchored on this layout.
        this.rootLayout = rootLayout;
    }
}
