package cn.soldalix.groups.ui.view;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientDeliverInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the views of one message row. Each bind method either fills a section or hides it, because
 * a recycled row still shows whatever the previous message left there.
 */
public class MessageViewHolder extends RecyclerView.z{

    /**
     * Makes the category part of the column-name text clickable. The listener is read from the
     * widget's tag at click time, so it must be stored under tag_on_category_name_listener on the
     * same TextView.
     */
    public static class CategoryNameSpan extends ClickableSpan {

        private MessageDetail category;
        
        public CategoryNameSpan(MessageDetail message) {
            this.category = message;
        }

        @Override
        public void onClick(View widget) {
            CategoryNameListener listener = (CategoryNameListener) widget.getTag(R.id.tag_on_category_name_listener);
            // With no tagged listener or no message, the click is ignored.
            if (listener != null && this.category != null)
                listener.onCategoryNameClick(this.category);
        }

        /**
         * Left empty so the span keeps the surrounding text style instead of the default link
         * color and underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        // 分类名称点击事件
        public interface CategoryNameListener {
            public void onCategoryNameClick(MessageDetail category);
        }
    }

    /**
     * Same pattern as CategoryNameSpan, with the listener stored under tag_on_group_name_listener.
     */
    public static class GroupNameSpan extends ClickableSpan {

        private String groupNumber;
        private String groupName;
        
        public GroupNameSpan(String groupNumber, String groupName) {
            this.groupNumber = groupNumber;
            this.groupName = groupName;
        }

        @Override
        public void onClick(View widget) {
            GroupNameListener listener = (GroupNameListener) widget.getTag(R.id.tag_on_group_name_listener);
            if (listener != null)
                listener.onGroupNameClick(this.groupNumber, this.groupName);
        }

        /**
         * Left empty so the group name is not drawn as an underlined link.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        // 分组名称点击事件
        public interface GroupNameListener {
            public void onGroupNameClick(String groupNumber, String groupName);
        }
    }

    // 返回长度为 2 的数组时, 第一项用作头像 id
    public interface KeyWordSource {
        public String[] split(MessageDetail message, String type);
    }

    private ViewStub stub;
    private ImageView statusIcon;
    public TextView likeCountView;
    public ImageButton actionButton;
    // 点赞
    private View praiseDivider;

    /**
     * Chooses between the single-image view (album mode) and the image grid. It may also add QR
     * code, category or position entries to the message's image list before binding.
     */
    public void bindImages(MessageDetail message, ImagesView.ImageClickListener listener, d.c.a.b.m.a_2 imageLoadListener, ArrayList<String> show, boolean showAlbum, ArrayList<String> showAlbumList, String groupName, boolean isListArchives, String lighkey) {
        String type = message.getType();
        ArrayList<ContentQueries.Attachment> images = message.getImages();
        String msgType = message.getMsgType();
        // For type 1040 with the enabled flag, shown to the sender (fromUserId equal to groupName)
        // or in archive lists, the first attachment is rewritten in place as a QR code entry. This
        // changes the attachment object held by the message.
        if ("1040".equals(type) && String.valueOf(Constants.ToggleFlag.ENABLED).equals(msgType)
                && (message.getFromUserId().equals(groupName) || isListArchives) && Utility.isNotEmpty(images)) {
            ContentQueries.Attachment attachment = images.get(0);
            attachment.setType("qrCode");//二维码类型
            attachment.setPayload(Integer.valueOf(R.drawable.ic_qr_code));//设置二维码的图标
        }
        // Album mode always hides the grid and shows only the single-image view, or hides both
        // when there are no images.
        if (showAlbum) {
            LinearLayout imagesView = getImagesView(false);
            if (imagesView != null) {
                imagesView.setVisibility(View.GONE);
            }
            if (images != null && !images.isEmpty()) {
                SingleImageView singleImageView = getSingleImageView(true);
                if (singleImageView != null) {
                    singleImageView.setVisibility(View.VISIBLE);
                    singleImageView.bindImage(images, imageLoadListener, show);
                }
            } else {
                SingleImageView singleImageView = getSingleImageView(false);
                if (singleImageView != null) {
                    singleImageView.setVisibility(View.GONE);
                }
            }

        } else {
            CategoryResp.Category category = getCategory(message);
            // For these types the category is shown as extra tiles after the real images. A
            // category without subcategories becomes a single tile.
            if (("1005".equals(message.getType()) || "114401".equals(message.getType()) || "126401".equals(message.getType())) && (images != null && !images.isEmpty()) && category != null) {
                List<CategoryResp.Category> subCategories = category.getDatas();
                if (subCategories == null || subCategories.isEmpty()) {
                    subCategories = new ArrayList<>();
                    subCategories.add(category);
                }
                if (!subCategories.isEmpty()) {
                    if (images == null) {
                        images = new ArrayList<ContentQueries.Attachment>();
                    }
                    ArrayList<ContentQueries.Attachment> newImages = new ArrayList<ContentQueries.Attachment>();
                    if (images.size() > 0) {
                        for(ContentQueries.Attachment i: images) {
                            // Earlier category tiles are dropped first, so each subcategory ends
                            // up with exactly one tile in the rebuilt list.
                            if ("category".equals(i.getType())) {
                                continue;
                            }
                            newImages.add(i);
                        }
                    }

                    message.setImages(newImages);
                    
                    for(CategoryResp.Category c: subCategories) {
                        ContentQueries.Attachment a = new ContentQueries.Attachment();
                        a.setType("category");
                        a.setPayload(c);
                        newImages.add(a);
                    }

                    images = newImages;
                }
            }

            // Location-bearing types get a "position" entry at the front of the list.
            if ("1033".equals(type) || "1083".equals(message.getType())
                || "1098".equals(message.getType())
                || "1082".equals(message.getType()) || "1119".equals(message.getType())
                || "1120".equals(message.getType()) || "1198".equals(message.getType())
                || "123701".equals(message.getType())
                ) {
                ArrayList<MessageDetail.Position2> positions = message.getPositions();
                if (positions != null && !positions.isEmpty()) {
                    if (images == null) {
                        images = new ArrayList<ContentQueries.Attachment>();
                    }

                    ContentQueries.Attachment attachment = null;
                    if (images.size() > 0) {
                        attachment = images.get(0);
                    }

                    // Checking the first entry keeps a later bind from inserting a second position
                    // entry.
                    if (attachment == null || !"position".equals(attachment.getType())) {
                        // At most two positions are used; for example, five positions give a
                        // two-row array.
                        double[][] pos = new double[Math.min(2, positions.size())][];
                        int index = 0;
                        for(int i = 0; i < pos.length; i++) {
                            MessageDetail.Position2 p2 = positions.get(i);
                            // A position with both coordinates empty ends the whole bind at this
                            // point, so the image views keep whatever state they had.
                            if (StringUtils.isEmpty(p2.getLongitude()) && StringUtils.isEmpty(p2.getLatitude())) {
                                return;
                            }
                            // index always equals i here, since every iteration either returns or
                            // increments it.
                            pos[index] = new double[2];
                            // An unparsable or empty value leaves 0.0; for example, longitude
                            // "116.4" with latitude "" gives {116.4, 0.0}.
                            try {
                                pos[index][0] = Double.parseDouble(p2.getLongitude());
                            } catch(Exception ignored) {
                            }
                            try {
                                pos[index][1] = Double.parseDouble(p2.getLatitude());
                            } catch (Exception ignored) {
                            }
                            index++;
                        }
                        ContentQueries.Attachment position = new ContentQueries.Attachment();
                        position.setType("position");
                        position.setPayload(pos);
                        // Inserted at index 0 so the position is drawn first and the check above
                        // finds it on the next bind.
                        images.add(0, position);
                        message.setImages(images);
                    }
                }
            }
            if (images == null || images.isEmpty()) {
                LinearLayout imagesView = getImagesView(false);
                if (imagesView != null) {
                    imagesView.setVisibility(View.GONE);
                }
            } else {
                ImagesView imagesView = getImagesView(true);
                if (imagesView == null) {
                    return;
                }
                // Expand keys are replaced only when a list is given; otherwise the grid keeps the
                // ones set earlier.
                if (showAlbumList != null) {
                    imagesView.setExpandKeys(showAlbumList);
                }
                imagesView.setOnClickListener(listener);
                imagesView.setImages(images, imageLoadListener, show, message.getMsgId(), message, groupName, lighkey);
                // The message is stored as the tag so click handlers can read it back.
                imagesView.setTag(message);
                imagesView.setVisibility(View.VISIBLE);
            }

            // The grid path always hides the single-image view, mirroring album mode.
            SingleImageView singleImageView = getSingleImageView(false);
            if (singleImageView != null) {
                singleImageView.setVisibility(View.GONE);
            }
        }
    }

    public void bindPraise(MessageDetail message, PraiseShowView.PraiseItemProvider provider, PraiseShowView.PraiseClickableSpan.OnPraiseClickListener listener) {
        ArrayList<MessageDetail.Praise> praises = message.getPraises();
        //如果是系统通知不在这里处理
        if (praises == null
                || praises.isEmpty()
                || MessageManager.isSpecialNotifyType(message.getType())
                || "124401".equals((message.getType()))) {
            // Empty praises, special notify types and type 124401 all hide the section. The
            // divider is hidden too, so no stray line remains.
            PraiseShowView praiseShowView = getPraiseView(false);
            if (praiseShowView != null) {
                praiseShowView.setVisibility(View.GONE);
            }
            if (praiseDivider != null) {
                praiseDivider.setVisibility(View.GONE);
            }
            return;
        }
        PraiseShowView praiseShowView = getPraiseView(true);
        if(praiseShowView != null) {
            praiseShowView.bindPraises(praises, provider, listener);
            praiseShowView.setVisibility(View.VISIBLE);

            if (praiseDivider != null) {
                praiseDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The question section is hidden for every message; the message and listener are not used.
     */
    public void bindQuestion(MessageDetail message, QuestionView.AnswerListener listener){
        LinearLayout linearLayout = getQuestionView(true);
        if(linearLayout != null){
           linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The card grid is shown only when the message has attachments.
     */
    public void bindShowCardGrid(MessageDetail message, ShowCardGridTwo.OnCardClickListener onCardClickListener,
                    d.c.a.b.m.a_2 imageLoadListener, ArrayList<String> showAlbumList) {
            ArrayList<ContentQueries.Attachment> attachments = message.getImages();
            if(attachments != null && !attachments.isEmpty()){
                ShowCardGridLayout gridLayout = getGridLayout(true);
                if(gridLayout != null){
                    gridLayout.setVisibility(View.VISIBLE);
                    gridLayout.bindCards(message, attachments, onCardClickListener, showAlbumList, imageLoadListener);
                }
            } else {
                LinearLayout linearLayout = getGridLayout(false);
                if(linearLayout != null){
                    linearLayout.setVisibility(View.GONE);
                }
            }
    }

    /**
     * The meeting-note section is only for type 1040; all other messages hide it.
     */
    public void bindMeetingNote(MessageDetail message, TopicTextHelper.TopicSpan.TopicClickListener topicClickListener, AtTextHelper.AtSpan.AtClickListener atClickListener, MeetingNoteView.MeetingNoteListener meetingNoteListener, final int colorBackground, String showKey) {
        if (message != null && "1040".equals(message.getType())) {
            MeetingNoteView view = getMeetingNote(true, topicClickListener, atClickListener, meetingNoteListener);
            if (view != null) {
                view.setMessage(message, showKey, colorBackground);
            }
        } else {
            LinearLayout layout = getMeetingNote(false, topicClickListener, atClickListener, meetingNoteListener);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The teacher-design view is shown only for type 1031 and only when empty is true; every other
     * case hides it.
     */
    public void bindTeacherDesign(MessageDetail message, TopicTextHelper.TopicSpan.TopicClickListener topicClickListener, AtTextHelper.AtSpan.AtClickListener atClickListener, PlanLogView.ActionListener actionListener, int groupType, boolean empty) {
        boolean showAlbum = false;
        if (message != null && empty) {
            showAlbum = "1031".equals(message.getType());
        }
        if (showAlbum) {
            TeacherDesignView planLog = getTeacherDesignView(true, topicClickListener, atClickListener, actionListener);
            if (planLog != null) {
                planLog.setMessage(message, groupType);
            }
            return;
        }
        LinearLayout linearLayout = getTeacherDesignView(false, topicClickListener, atClickListener, actionListener);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
    }

    public void bindPlanLog(MessageDetail message, TopicTextHelper.TopicSpan.TopicClickListener topicClickListener, AtTextHelper.AtSpan.AtClickListener atClickListener, PlanLogView.ActionListener actionListener, int groupType, boolean isChangePlanLog, String showKey) {
        // The plan log is shown only for type 1034.
        if (message != null && "1034".equals(message.getType())) {
            PlanLogView planLog = getPlanLog(true, topicClickListener, atClickListener, actionListener);
            planLog.setPlanInfo(message, groupType, isChangePlanLog, showKey);
        } else {
            LinearLayout linearLayout = getPlanLog(false, topicClickListener, atClickListener, actionListener);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Decides whether the category-name view is shown and with what text. Several types take their
     * label from the title or from JSON in the message instead of the category name.
     */
    public void bindTitle(MessageDetail message, String groupName, View.OnClickListener categoryNameClick, boolean isExpnad) {
        final String type = message.getType();
        // The category name is never shown in group "5", for system codes, or for any type listed
        // here.
        boolean shouldShowCategoryName = !("5".equals(groupName)
                || "1001".equals(type) || "1039".equals(type) || "1235".equals(type)
                || CommCheck.isSystemCode(type)
                || "1075".equals(type) || "1077".equals(type) || "1079".equals(type)
                || "1094".equals(type) || "1111".equals(type) || "1109".equals(type)
                || "1117".equals(type) || "1112".equals(type) || "1113".equals(type)
                || "1114".equals(type) || "1115".equals(type) || "1116".equals(type)
                || "1121".equals(type) || "1107".equals(type) || "1149".equals(type)
                || "1170".equals(type) || "1185".equals(type) || "1048".equals(type)
                || "121201".equals(type) || "1142".equals(type) || "1198".equals(type)
                || "1248".equals(type) || "123701".equals(type) || "129001".equals(type)
                || "1339".equals(type));

        if (!shouldShowCategoryName) {
            TextView categoryName = getCategoryNameView(false, categoryNameClick);
            if (categoryName != null) {
                categoryName.setVisibility(View.GONE);
            }
            return;
        }
        TextView categoryName = getCategoryNameView(true, categoryNameClick);
        if (categoryName == null) {
            return;
        }
        // 这些类型使用标题代替分类名称
        boolean useTitle = "1065".equals(type) || "1081".equals(type) || "1084".equals(type)
                || "1083".equals(type) || "1098".equals(type) || "1095".equals(type)
                || "1102".equals(type) || "1119".equals(type);
        // Without a category id the name is hidden, except for title-based types and 1126, which
        // take their text from elsewhere.
        if (StringUtils.isEmpty(message.getCategoryId()) && !useTitle && !"1126".equals(type)) {
            categoryName.setVisibility(View.GONE);
            return;
        }
        String temp = message.getCategoryName();
        // For 1033 the label is the first client's name from the message JSON. Any missing step
        // (empty JSON, failed parse, no clients, null first client) hides the view.
        if ("1033".equals(type)) {
            String json = message.getMsgJson();
            if (StringUtils.isEmpty(json)) {
                categoryName.setVisibility(View.GONE);
                return;
            } else {
                ActivityData data = ActivityData.parse(json);
                if (data == null) {
                    categoryName.setVisibility(View.GONE);
                    return;
                } else {
                    List<GroupInfo> clients = data.getClients();
                    if (clients == null || clients.isEmpty()) {
                        categoryName.setVisibility(View.GONE);
                        return;
                    } else {
                        GroupInfo client = clients.get(0);
                        if (client == null) {
                            categoryName.setVisibility(View.GONE);
                            return;
                        } else {
                            temp = client.getName();
                        }
                    }
                }
            }
        } else if (useTitle) {
            temp = message.getTitle();
        } else if ("1126".equals(type)) {
            // For 1126 the client name replaces the category name only when the JSON parses;
            // otherwise the category name is kept.
            String json = message.getMsgJson();
            if (!StringUtils.isEmpty(json)) {
                ClientDeliverInfo clientDeliverInfo = ClientDeliverInfo.parseJson(json);
                if (clientDeliverInfo != null) {
                    temp = clientDeliverInfo.getClientName();
                }
            }
        } else if ("1002".equals(type)) {
            String json = message.getRemark();
            // For 1002 the category name is cleared first, so the view stays hidden unless the
            // remark JSON yields an appraise with its own category name.
            temp = null;
            if (!StringUtils.isEmpty(json)) {
                Message.Appraise appraise = Message.Appraise.fromJsonString(json);
                if (appraise != null) {
                    temp = appraise.getCategoryName();
                }
            }
        }

        if (StringUtils.isEmpty(temp)) {
            categoryName.setVisibility(View.GONE);
        } else {
            categoryName.setVisibility(View.VISIBLE);
            categoryName.setText(StringUtils.safeText(temp));
            // The message is kept as the tag for the category-name click handler.
            categoryName.setTag(message);
        }
    }

    public void bindReturn(MessageDetail message, String groupId, ReturnView.ReturnListener returnListener) {
        final int status = message.getLocalStatus();
        // Local statuses -14, -12 and -13 hide the return section even for type 1105.
        if ("1105".equals(message.getType()) && status != -14 && status != -12 && status != -13){
            ReturnView returnView = getReturnView(true);
            if(returnView != null){
                returnView.bindAction(message,groupId,returnListener);
            }
        } else {
            LinearLayout linearLayout = getReturnView(false);
            if(linearLayout != null){
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the "group category" line for notice lists (group name "10") and special notify
     * types, with each name clickable through its own span.
     */
    public void bindGroupName(MessageDetail message, String groupName, GroupNameSpan.GroupNameListener listener, CategoryNameSpan.CategoryNameListener categoryListener) {
        if (columnNameText == null) {
            return;
        }
        boolean isNotice = "10".equals(groupName);
        boolean special = MessageManager.isSpecialNotifyType(message.getType());
        if (!isNotice && !special) {
            columnNameText.setVisibility(View.GONE);
            return;
        }

        String groupText = message.getGroupName();
        boolean showGroup = isNotice && !StringUtils.isEmpty(groupText);

        String categoryText = message.getCategoryName();
        // Types 1051 and 1292 always use the business name; other types fall back to it only when
        // the category name is empty.
        if (StringUtils.isEmpty(categoryText) || "1051".equals(message.getType()) || "1292".equals(message.getType())) {
            categoryText = message.getBusinessName();
        }

        boolean showCategory = special && !StringUtils.isEmpty(categoryText);
        // A separator is appended after each part and the last one is removed below, so the text
        // never ends with a space.
        String temp = " ";

        if (!showGroup && !showCategory) {
            columnNameText.setVisibility(View.GONE);
            return;
        }

        StringBuilder text = new StringBuilder();
        if (showGroup) {
            text.append(groupText);
            text.append(temp);
        }
        if (showCategory) {
            text.append(categoryText);
            text.append(temp);
        }
        // At least one part was appended above, so the builder is never empty here.
        text.deleteCharAt(text.length() - 1);
        SpannableStringBuilder spannable = new SpannableStringBuilder(text.toString());
        if (showGroup) {
            spannable.setSpan(new GroupNameSpan(message.getGroupNumber(), groupText), 0, groupText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (showCategory) {
            // 分类名称位于分组名称和空格之后
            int start = showGroup ? groupText.length() + 1 : 0;
            spannable.setSpan(new CategoryNameSpan(message), start, start + categoryText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        columnNameText.setVisibility(View.VISIBLE);
        columnNameText.setText(spannable);
        // The spans look the listeners up from these tags when clicked.
        if (listener != null) {
            columnNameText.setTag(R.id.tag_on_group_name_listener, listener);
        }

        if (categoryListener != null) {
            columnNameText.setTag(R.id.tag_on_category_name_listener, categoryListener);
        }

        // Without a movement method the clickable spans would not receive clicks. It is set only
        // once per view.
        if (columnNameText.getMovementMethod() == null) {
            columnNameText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Picks the avatar source by message type. The two-item array from keyWordSource carries an
     * avatar id in its first item.
     */
    public void bindAvatar(final MessageDetail message, final String groupName, final KeyWordSource keyWordSource) {
        if (iconView == null) {
            return;
        }

        final String type = message.getType();
        if (MessageManager.isSpecialNotifyType(type)) {
            // Special notify types show the sender avatar only when collapsed; otherwise the icon
            // is hidden.
            if (collapsed) {
                String avatar = message.getFromUserAvatar();
                ImageLoader.loadAvatarImage(iconView.getContext(), avatar, iconView);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            // The listed types and online-course codes use the sender avatar image instead of an
            // id looked up from keyWordSource.
            boolean hasAvatar = !StringUtils.isEmpty(type) && !"0".equals(type)
                    && !"1068".equals(type) && !"1019".equals(type)
                    && !"1060".equals(type) && !"1182".equals(type)
                    && !"1187".equals(type) && !"120801".equals(type)
                    && !"1193".equals(type) && !"1090".equals(type)
                    && !"1076".equals(type) && !"1067".equals(type)
                    && !"1071".equals(type) && !"1091".equals(type)
                    && !"1107".equals(type) && !"1130".equals(type) && !"115001".equals(type)
                    && !"122101".equals(type) && !"122104".equals(type) && !"121602".equals(type)
                    && !"122102".equals(type) && !"122103".equals(type)
                    && !"125501".equals(type) && !"125701".equals(type)
                    && !Utility.isOnlineCourseCode(type);

            if (hasAvatar) {
                // For 1072 the id comes only from keyWordSource, with no fallback to the sender
                // avatar, so a missing id is passed as null.
                if ("1072".equals(type)) {
                    String[] split = keyWordSource.split(message, type);
                    String id = null;
                    if (split != null && split.length == 2) {
                        id = split[0];
                    }
                    ImageLoader.loadAvatar(iconView.getContext(), id, iconView);
                } else if ("10029".equals(type) || "1159".equals(type)) {
                    String remark = message.getFromUserAvatar();
                    ImageLoader.loadAvatarImage(iconView.getContext(), remark, iconView);
                } else {
                    String[] split = keyWordSource.split(message, type);
                    String id = null;
                    if (split != null && split.length == 2) {
                        id = split[0];
                    }
                    // Other types fall back to the sender avatar when keyWordSource gives no id.
                    if (StringUtils.isEmpty(id)) {
                        String remark = message.getFromUserAvatar();
                        ImageLoader.loadAvatar(iconView.getContext(), remark, iconView);
                    } else {
                        ImageLoader.loadAvatar(iconView.getContext(), id, iconView);
                    }
                }
            } else {
                String avatar = message.getFromUserAvatar();
                if ("1193".equals(type)) {
                    String json = message.getMsgJson();
                    if (!StringUtils.isEmpty(json)) {
                        ActivityData activityData = ActivityData.parse(json);
                        // Anonymous 1193 activities clear the avatar so the sender's picture is
                        // not shown.
                        if (StringUtils.isEqual(activityData.getIsAnonymous(), "1")) {
                            avatar = "";
                        }
                    }
                }

                ImageLoader.loadAvatarImage(iconView.getContext(), avatar, iconView);
            }
            // The message is stored under R.id.avatar so avatar click handlers can read it.
            iconView.setTag(R.id.avatar, message);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    public void bindTaskTime(MessageDetail message, String groupName, boolean showMessageTime, TaskTimeView.TaskTimeListener taskTimeListener) {
        int localStatus = message.getLocalStatus();
        String type = message.getType();
        String messageStatus = message.getStatus();

        // Task time appears only for 1039, and not for local statuses -14, -12 or -13.
        if ("1039".equals(type) && localStatus != -14
                && localStatus != -12
                && localStatus != -13) {
            TaskTimeView view = getTaskTimeView(true);
            if (view != null) {
                view.setTaskInfo(message.getApproval(), type, message.getMsgId(), groupName, messageStatus, showMessageTime, taskTimeListener, message);
            }
        } else {
            LinearLayout linearLayout = getTaskTimeView(false);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
        }

    }

    public View headerView;
    public ImageView iconView;
    public TextView nameText;
    public TextView columnNameText;
    public TextView dateView;
    public View contentView;
    public ViewStub approvalStub;
    public ImagesView imagesView;
    public SingleImageView singleImageView;

    /**
     * Read by bindAvatar to decide whether special notify types show an avatar.
     */
    private boolean collapsed;
    private final ViewGroup container;
}
