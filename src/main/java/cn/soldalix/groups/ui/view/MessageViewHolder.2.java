package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.DeliveryOrder;
import cn.soldalix.groups.logic.transport.data.PeriodInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.WorkOrder;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * View 缓存类
 */
@SuppressWarnings("UnusedDeclaration")
public class MessageViewHolder extends RecyclerView.ViewHolder {
    public TextView keyText2;
    public TextView atText;

    private final ViewGroup container;
    private TextView contentText;
    private ScaleFixedImageView cardScaleFixedImageView;
    private TextView timeText;
    private TextView actionText;
    private ScaleFixedImageView backgroundImage;
    private ViewStub contentStub;
    private ViewStub stub;
    public View headerView;
    private View bodyView;
    public View contentView2;
    public View actionItemView2;
    public ImageView iconView2;
    public TextView categoryName;
    private TextView contentTextView;
    private ImageView statusIcon;

    private boolean collapsed;

    public ImagesView imagesView;
    public RatingBar ratingBar;
    public TextView likeCountView;
    public PraiseShowView praiseView;
    public ReplyListView replyListView;
    private ImageView actionIcon;
    private TextView leftCountText;
    private TaskTimeView taskTimeView;
    public ViewStub actionItemStub;
    public ViewStub atStub;
    public ViewStub categoryStub;

    private MeetingNoteView meetingNote;
    private MessageAudiosView audios;
    private ViewStub meetingNoteStub;
    private ViewStub audioStub;

    public interface KeyWordSource {
        String[] split(MessageDetail messageDetail, String type);
    }

    public interface TextFormatter {
        CharSequence format2(MessageDetail messageDetail, CharSequence content);
    }

    public void setCollapsed(boolean c) {
        collapsed = c;
    }

    /**
     * Inflates the card body from its stub once and caches it. Later calls return the cached view,
     * and the listener argument is ignored.
     */
    public View getCardView(boolean inflate, ClickSpan.OnSpanClickListener clickListener) {
        if (inflate && bodyView == null) {
            if (stub != null) {
                bodyView = stub.inflate();
                if (bodyView != null) {
                    backgroundImage = (ScaleFixedImageView) bodyView.findViewById(R.id.background);
                    backgroundImage.setHeightScale(0.6F);
                    timeText = (TextView) bodyView.findViewById(R.id.time);
                    actionText = (TextView) bodyView.findViewById(R.id.title);
                    contentText = (TextView) bodyView.findViewById(R.id.content);
                    // Scrolling is the default. When a span click listener is given, the link
                    // movement method below replaces it, and it finds the listener through the
                    // view tag.
                    contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

                    if (clickListener != null) {
                        contentText.setTag(R.id.tag_on_span_click_listener, clickListener);
                        contentText.setMovementMethod(cn.soldalix.groups.utils.LinkMovementMethod.getInstance());
                    }
                }
            }
        }
        return bodyView;
    }

    public TextView getKeyText(boolean inflate) {
        if (inflate && actionItemView2 == null) {
            if (actionItemStub != null) {
                keyText2 = (TextView) actionItemStub.inflate().findViewById(R.id.key);
            }
        }
        return keyText2;
    }

    /**
     * The click listener is attached only when the stub is first inflated.
     */
    public TextView getCategoryNameView(boolean inflate, View.OnClickListener clickListener) {
        if (inflate && categoryName == null) {
            if (categoryStub != null) {
                View view = categoryStub.inflate();
                categoryName = (TextView) view.findViewById(R.id.category_name);
                categoryName.setOnClickListener(clickListener);
            }
        }
        return categoryName;
    }


    public TextView getAtText(boolean inflate, MentionUtils.MentionSpan.AtClickListener listener) {
        if (inflate && atText == null) {
            if (atStub != null) {
                // The stub's layout root is the TextView itself, so the inflated view is cast
                // directly.
                atText = (TextView) atStub.inflate();
                atText.setTag(R.id.tag_on_at_click_listener, listener);
            }
        }
        return atText;
    }

    /**
     * Parses the category from the extension type the first time and stores the result on the
     * detail, so later calls skip the parsing. Returns null when there is neither a category nor
     * an extension type.
     */
    public CategoryResp.Category getCategory(MessageDetail messageDetail) {
        CategoryResp.Category category = messageDetail.getCategory();
        if (category != null) {
            return category;
        }
        String extensionType = messageDetail.getExtensionType();
        if (StringUtil.isEmpty(extensionType)) {
            return null;
        }

        category = CategoryResp.Category.fromJson(extensionType);
        messageDetail.setCategory(category);
        return category;
    }

    public ApprovalView approvalView;

    public ApprovalView getApprovalView() {
        return approvalView;
    }


    public CardActionItemsView getActionItems(boolean inflate, ArrayList<View> viewCaches) {
        if (inflate && actionItemsView == null) {
            if (actionStub != null) {
                actionItemsView = (CardActionItemsView) actionStub.inflate();
                actionItemsView.setViewCaches(viewCaches);
            }
        }
        return actionItemsView;
    }

    public CardActionItemsView actionItemsView;
    public ViewStub actionStub;


    public ExpandTextLayout expandTextLayout;
    public ViewStub ballotStub;

    /**
     * Layout setup (movement method, listeners, tag) runs only on the first inflate, so later
     * calls with different listeners do not replace them. The collapse or expand state below is
     * applied on every call once the layout exists, even when inflate is false.
     */
    public ExpandTextLayout getExpandText(boolean inflate, TopicSpans.TopicClickableSpan.TopicClickListener clickListener, MentionUtils.MentionSpan.AtClickListener atClickListener, ExpandTextLayout.ExpandListener callback, boolean expanded, int count, Context context, String currentUserId) {
        if (inflate && expandTextLayout == null) {
            if (ballotStub != null) {
                expandTextLayout = (ExpandTextLayout) ballotStub.inflate();
                expandTextLayout.setCallback(callback);

                cn.soldalix.groups.utils.LinkMovementMethod linkMovementMethod = cn.soldalix.groups.utils.LinkMovementMethod.initWithContext(MGApp.getInstance().getApplicationContext(), currentUserId);
                expandTextLayout.getTextView().setMovementMethod(linkMovementMethod);
                expandTextLayout.getTextView().setTag(R.id.tag_on_topic_click_listener, clickListener);
                expandTextLayout.getTextView().setTag(R.id.tag_on_at_click_listener, atClickListener);

                // The content view is kept as the tag so handlers working on this layout can reach
                // the enclosing item.
                expandTextLayout.setTag(contentView2);
            }
        }
        if (expandTextLayout != null) {
            if (!expanded) {
                expandTextLayout.setCollapseLines(count);
            } else {
                expandTextLayout.setExpanded(true, count);
            }
        }
        return expandTextLayout;
    }


    /**
     * Listeners are set only on the first inflate, as for the audio and plan views below.
     */
    public MeetingNoteView getMeetingNote(boolean inflate, TopicSpans.TopicClickableSpan.TopicClickListener clickListener, MentionUtils.MentionSpan.AtClickListener atClickListener, MeetingNoteView.MeetingNoteListener listener) {
        if (inflate && meetingNote == null) {
            if (meetingNoteStub != null) {
                meetingNote = (MeetingNoteView) meetingNoteStub.inflate();
                meetingNote.setListeners(clickListener, atClickListener, listener);
            }
        }
        return meetingNote;
    }

    public MessageAudiosView getAudios(boolean inflate, MessageAudiosView.AudioClickListener clickListener, ArrayList<View> viewCaches, MessageAudiosView.AudioValueGetter audioValueGetter) {
        if (inflate && audios == null) {
            if (audioStub != null) {
                audios = (MessageAudiosView) audioStub.inflate();
                audios.setViewCaches(viewCaches);
                audios.setValueGetter(audioValueGetter);
                audios.setClickListener(clickListener);
            }
        }
        return audios;
    }


    private ViewStub planStub;
    private PlanLogView planLog;

    public PlanLogView getPlanLog(boolean inflate, TopicSpans.TopicClickableSpan.TopicClickListener clickListener, MentionUtils.MentionSpan.AtClickListener atClickListener, PlanLogView.ActionListener listener) {
        if (inflate && planLog == null) {
            if (planStub != null) {
                planLog = (PlanLogView) planStub.inflate();
                planLog.setClickListeners(clickListener, atClickListener, listener);
            }
        }
        return planLog;
    }


    public ViewStub positionsStub;


    /**
     * The reply list is inflated from positionsStub and shares the caller's view caches, keyed by
     * string.
     */
    public ReplyListView getReplyList(boolean inflate, HashMap<String, ArrayList<View>> viewCaches) {
        if (inflate && replyListView == null) {
            if (positionsStub != null) {
                replyListView = (ReplyListView) positionsStub.inflate();
                replyListView.setViewCaches(viewCaches);
                replyListView.setTag(contentView2);
            }
        }
        return replyListView;
    }

    /**
     * A null image list counts as empty, the same as a list with no items.
     */
    private boolean isFeedbackEmpty(MessageDetail detail) {
        return detail.getImages() == null || detail.getImages().isEmpty();
    }

    /**
     * Only inflates and shows the positions layout when there is at least one position. It never
     * hides it when the list is empty.
     */
    private void fillPositions(MessageDetail detail) {
        ArrayList<MessageDetail.Position2> positions = detail.getPositions();
        if (positions != null && !positions.isEmpty()) {
            PositionsLayout layout = getPositionsLayout(true);
            if (layout != null) {
                layout.setPositions(positions, detail.getMsgType(), detail);
                layout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Returns the contents unchanged when the message has no JSON. The JSON must be an object,
     * since getAsJsonObject throws for arrays and primitives.
     */
    public CharSequence buildContractText(Context context, CharSequence contents, String type, MessageDetail messageDetail) {
        String msgJson = messageDetail.getMsgJson();

        if (StringUtil.isEmpty(msgJson)) {
            return contents;
        }

        JsonParser jsonParser = new JsonParser();
        JsonElement el = jsonParser.parse(msgJson);
        JsonObject body = el.getAsJsonObject();

        Long clientId = null;
        String clientName = null;
        String contactName = null;
        Long agentId = null;
        String name = null;
        Long contactId = null;
        String contractName = null;
        // Type 1104 reads its fields from the DeliveryOrder delivery block. Every other type reads
        // flat top-level keys. For 1104, name is never set, so it ends up as an empty string.
        if ("1104".equals(type)) {
            DeliveryOrder bean = DeliveryOrder.fromString(msgJson);
            if (bean != null) {
                DeliveryOrder.DeliveryDetail delivery = bean.getDelivery();
                if (delivery != null) {
                    clientId = delivery.getClientId();
                    clientName = delivery.getClientName();
                    try {
                        // agentId arrives as a string here and is parsed to a Long. An empty or
                        // non-numeric value leaves agentId null.
                        Long agentId2 = StringUtil.isNotEmpty(delivery.getAgentId()) ? Long.valueOf(delivery.getAgentId()) : null;
                        agentId = agentId2;
                    } catch (NumberFormatException e) {
                        // agent id is not numeric, leave it null
                    }
                    contactName = delivery.getAgentName();
                    // contactId holds the contract id: contractId for 1104, contractMsgId for the
                    // other types.
                    contactId = delivery.getContractId();
                    contractName = delivery.getContractName();
                }
            }
        } else {

            if (Utility.hasJsonKey(body, "clientId")) {
                clientId = body.get("clientId").getAsLong();
            }

            if (Utility.hasJsonKey(body, "clientName")) {
                clientName = body.get("clientName").getAsString();
            }

            if (Utility.hasJsonKey(body, "agentId")) {
                agentId = body.get("agentId").getAsLong();
            }

            if (Utility.hasJsonKey(body, "agentName")) {
                contactName = body.get("agentName").getAsString();
            }

            if (Utility.hasJsonKey(body, "contractMsgId")) {
                contactId = body.get("contractMsgId").getAsLong();
            }

            if (Utility.hasJsonKey(body, "contractName")) {
                contractName = body.get("contractName").getAsString();
            }

            if (Utility.hasJsonKey(body, "name")) {
                name = body.get("name").getAsString();
            }
        }
        // Text fields are turned into empty strings before building, while the numeric ids may
        // still be null.
        String finalName = name == null ? "" : name;
        String finalClientName = clientName == null ? "" : clientName;
        String finalContactName = contactName == null ? "" : contactName;
        String finalContractName = contractName == null ? "" : contractName;


        // Types 1104, 1287 and 1291 use the contract name. All other types use the plain name
        // field together with the message detail.
        if ("1104".equals(type) || "1287".equals(type) || "1291".equals(type)) {
            return buildPublishInfo(context,
                    expandTextLayout, contents,
                    finalClientName, finalContactName, clientId, agentId, finalContractName, contactId);
        }
        return buildMessageInfo(context,
                expandTextLayout, contents,
                finalClientName, finalContactName, clientId, agentId, finalName, contactId, messageDetail);
    }


    /**
     * Shortens large counts by integer division. For example, 1500 passes 1 to count_k_fmt, 25000
     * passes 2 to count_w_fmt, and 999 or less, negatives included, is shown as-is.
     */
    protected String formatCount(Context context, int readCount) {
        if (readCount > 999 && readCount < 10000) {
            return context.getString(R.string.count_k_fmt, readCount / 1000);
        } else if (readCount >= 10000) {
            return context.getString(R.string.count_w_fmt, readCount / 10000);
        }
        return String.valueOf(readCount);
    }

    /**
     * Builds the display text for a message by its type and caches it on the detail through
     * setSynthetizedContent. Some paths return without caching: type 1185 without extension, the
     * 1203/1306 fallbacks, 1016 without a signature, and a null content on the default path. Those
     * are rebuilt on every call.
     */
    protected String formatContent(Context context, MessageDetail detail, String id, TextFormatter formatter) {
        //如果已经合成过内容,直接返回已经生成的内容
        String strRet = detail.getSynthetizedContent();
        if (strRet != null) {
            return strRet;
        }

        String type = detail.getType();
        if ("1032".equals(type)) {
            String extensionType = detail.getExtensionType();
            String expirationDate = "";
            if (!StringUtil.isEmpty(extensionType)) {
                QuestionInfo.Questionnaire questionNaire = QuestionInfo.Questionnaire.fromJson10(extensionType);
                if (questionNaire != null) {
                    Date date = TimeFormatUtil.parseGmtTime(context, questionNaire.getExpirationDate());
                    if (date != null) {
                        expirationDate = TimeFormatUtil.formatDate(context, date);
                    }
                }
            }

            String extension = detail.getContent();
            if (StringUtil.isEmpty(expirationDate)) {
                strRet = context.getString(R.string.encourage_person_fmt, extension);
            } else {
                strRet = context.getString(R.string.encourage_person_date_fmt, extension, expirationDate);
            }

            strRet = strRet.trim();
        } else if ("1037".equals(type)) {
            // An empty or null content is kept as it is instead of being formatted. A null value
            // is stored as null, so the next call builds it again.
            detail.setSynthetizedContent(strRet
                    = StringUtil.isEmpty((strRet = detail.getContent()))
                    ? strRet : context.getString(R.string.compact_content_fmt, strRet));
            return strRet;
        } else if ("1126".equals(type)) {
            detail.setSynthetizedContent(strRet = StringUtil.isEmpty((strRet = detail.getContent())) ? strRet : context.getString(R.string.demand_history_fmt, strRet));
            return strRet;
        } else if ("1018".equals(type) || "1013".equals(type)) {
            strRet = detail.getTitle();
        } else if ("1051".equals(type) || "1292".equals(type)) {
            String msgType = detail.getMsgType();

            String content = detail.getContent();
            ActivityData data = detail.getMsgJsonObject();
            StringBuilders.ChainStringBuilder bd = StringBuilders.newBuilder();
            if (data != null) {
                String title = data.getName();
                bd.appendIfNotEmpty(title,
                        title, "\n");
                bd.appendIfNotEmpty(data.getExtension(),
                        data.getExtension(), "\n");
            }
            // For msgType 4 the content appears only as "title：content", and only when the
            // activity title is non-empty. Otherwise the content alone is appended.
            if ("4".equals(msgType)) {
                if (data != null) {
                    String activityTitle = data.getTitle();
                    if (!StringUtil.isEmpty(activityTitle)) {
                        bd.append(String.format("%s：%s", activityTitle, StringUtil.nullToEmpty(content)));
                    }
                }
            } else {
                bd.appendIfNotEmpty(content,
                        content);
            }
            strRet = bd.build();
        } else if ("1185".equals(type)) {
            String extension = detail.getExtension();
            if (StringUtil.isEmpty(extension)) {
                return detail.getContent();
            } else {
                // The extension must be at least 10 characters long, or substring throws; only its
                // first 10 characters go into the time line.
                strRet = context.getString(R.string.publish_task_time_fmt, extension.substring(0, 10));
                strRet = strRet + "\n" + detail.getContent();
            }
        } else if ("1203".equals(type) || "1306".equals(type)) {
            String msgJson = detail.getMsgJson();
            if (StringUtil.isEmpty(msgJson)) {
                return detail.getContent();
            } else {
                WorkOrder workOrder = WorkOrder.parse(msgJson);
                if (workOrder == null) {
                    return detail.getContent();
                } else {
                    String workOrderContent = workOrder.getContent();
                    if (StringUtil.isEmpty(workOrderContent)) {
                        return detail.getContent();
                    } else {
                        strRet = workOrderContent + "\n" + detail.getContent();
                    }
                }
            }
        } else if ("1248".equals(type)) {
            String extensionType = detail.getExtensionType();
            if (StringUtil.isEmpty(extensionType)) {
                strRet = context.getString(R.string.document_fmt,
                        StringUtil.nullToEmpty(detail.getTitle()),
                        StringUtil.nullToEmpty(detail.getCategoryName()),
                        StringUtil.nullToEmpty(detail.getContent()));
            } else {
                strRet = context.getString(R.string.document_num_fmt,
                        StringUtil.nullToEmpty(detail.getTitle()),
                        StringUtil.nullToEmpty(extensionType),
                        StringUtil.nullToEmpty(detail.getCategoryName()),
                        StringUtil.nullToEmpty(detail.getContent()));
            }
            // Type 1248 adds the extension type as a document number only when it is present.
            detail.setSynthetizedContent(strRet);
            return strRet;
        } else if ("1016".equals(type)) {
            strRet = detail.getContent();
            ActivityData activityData = detail.getMsgJsonObject();
            if (activityData != null) {
                ActivityData.GroupSignature signature = activityData.signature;
                if (signature != null) {
                    String groupName = StringUtil.nullToEmpty(signature.groupName);
                    strRet = StringUtil.concat(context.getString(R.string.signature_fmt), groupName, "\n", strRet);
                    detail.setSynthetizedContent(strRet);
                }
            }
            return strRet;
        } else if ("1169".equals(type)) {
            StringBuilders.ChainStringBuilder chainStringBuilder = StringBuilders.newBuilder();
            chainStringBuilder.appendIfNotEmpty(detail.getTitle(),
                    context.getString(R.string.act_theme_fmt), detail.getTitle(), "\n");
            ArrayList<ContentQueries.TimeEntry> times = detail.getTimes();
            if (Utility.isNotEmpty(times)) {
                // Only the first time entry is used, and a zero timestamp adds no deadline line.
                ContentQueries.TimeEntry timeEntry = times.get(0);
                long time = timeEntry.getTimestamp();
                if (time != 0) {
                    String showTime = TimeFormatUtil.formatDateMinute(time);
                    chainStringBuilder.append(context.getString(R.string.deadline_fmt));
                    chainStringBuilder.append(showTime);
                }
            }
            if (StringUtil.isNotEmpty(detail.getContent())) {
                chainStringBuilder.append("\n");
                chainStringBuilder.append(detail.getContent());
            }
            strRet = chainStringBuilder.build();
        } else if ("1011".equals(type)) {
            detail.getCategoryName();
            String remark = detail.getRemark();
            // Title, remark and content each go on their own line. When the content is empty, the
            // text ends with a newline.
            StringBuilder bEx = new StringBuilder();

            String title = detail.getTitle();
            if (StringUtil.isNotEmpty(title)) {
                bEx.append(title);
                bEx.append("\n");
            }

            if (StringUtil.isNotEmpty(remark)) {
                bEx.append(remark);
                bEx.append("\n");
            }

            strRet = detail.getContent();
            if (StringUtil.isNotEmpty(strRet)) {
                bEx.append(strRet);
            }
            strRet = bEx.toString();
        } else {
            if ("1161".equals(type) || "1163".equals(type)) {
                int n;
                if ("1161".equals(type)) {
                    n = R.string.group_members_teacher;
                } else {
                    n = R.string.user_base_info_student;
                }
                StringBuilders.ChainStringBuilder chainStringBuilder = StringBuilders.newBuilder();
                chainStringBuilder.appendIfNotEmpty(detail.getExtensionType(),
                        context.getString(n), "：", detail.getExtensionType(), "\n");

                ActivityData data = detail.getMsgJsonObject();
                // Without activity data, types 1161 and 1163 fall through to the plain content
                // path below, and the role line built above is dropped.
                if (data != null) {
                    List<CategoryResp.Category> categories = data.categorys;
                    if (Utility.isNotEmpty(categories)) {
                        chainStringBuilder.appendTwo(context.getString(R.string.teacher_style_role_title), "：");
                        // Category names are joined with "、". deleteLast removes the separator
                        // left after the last name.
                        for (CategoryResp.Category category : categories) {
                            chainStringBuilder.append(category.getName());
                            chainStringBuilder.append("、");
                        }
                        chainStringBuilder.deleteLast();
                        chainStringBuilder.append("\n");
                    }

                    chainStringBuilder.append(context.getString(R.string.honor_fmt));
                    chainStringBuilder.append(detail.getTitle());

                    strRet = chainStringBuilder.build();
                    detail.setSynthetizedContent(strRet);
                    return strRet;
                }
            } else if ("1326".equals(type)) {
                strRet = detail.getContent();
                String title = detail.getTitle();
                StringBuilders.ChainStringBuilder chainStringBuilder = StringBuilders.newBuilder();
                if (StringUtil.isNotEmpty(title)) {
                    chainStringBuilder.append(detail.getTitle());
                    chainStringBuilder.append("\n");
                }
                chainStringBuilder.append(detail.getContent());
                strRet = chainStringBuilder.build();
                detail.setSynthetizedContent(strRet);
                return strRet;
            }

            strRet = detail.getContent();
            if (strRet != null) {
                // Emoji tags are stripped only when no formatter is given. With a formatter, the
                // text is only trimmed.
                if (formatter == null) {
                    strRet = Utility.removeEmojiTags(strRet).trim();
                } else {
                    strRet = strRet.trim();
                }
                // Type 1002 gets the homework type name prepended when one is set.
                if (detail.getHomeWorkType() != null && !StringUtil.isEmpty(detail.getHomeWorkType()) && "1002".equals(type)) {
                    strRet = context.getString(R.string.home_work_type_name, detail.getHomeWorkType()) + strRet;
                }
                detail.setSynthetizedContent(strRet);
            }
            return strRet;
        }
        // Branches that reach here cache their result, even a null title for types 1018 and 1013.
        detail.setSynthetizedContent(strRet);
        return strRet;
    }

    /**
     * Whatever the local status is, the action item view is hidden if it already exists. Statuses
     * -12, -13 and -14 only take a separate path to the same result. The view is never inflated
     * here.
     */
    public void hideStatusView(Context context, MessageDetail detail) {
        int status = detail.getLocalStatus();
        if (status != -14 && status != -12 && status != -13) {
            detail.getType();
            View view = getActionItemView2(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return;
        }
        View view = getActionItemView2(false);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Only type 1021 shows the live view, and only when the extension holds a period whose begin
     * and end times both parse. In every other case the view is hidden. For other types it is not
     * inflated just to be hidden.
     */
    public void bindLiveView(Context context, MessageDetail detail, View.OnClickListener videoOnClickListener) {
        if ("1021".equals(detail.getType())) {
            View view = getLiveView(true);
            if (view == null) {
                return;
            }
            String extension = detail.getExtension();
            if (!StringUtil.isEmpty(extension)) {
                PeriodInfo bean = PeriodInfo.parseJson(extension);
                if (bean != null) {
                    Date begin = TimeFormatUtil.parseGmtTime(context, bean.getBeginTime());
                    Date end = TimeFormatUtil.parseGmtTime(context, bean.getEndTime());
                    if (begin != null && end != null) {
                        Date now = new Date();
                        String date = TimeFormatUtil.formatChineseDateTimeWeek(context, begin);
                        // Three states: before begin shows the wait icon and the start date; after
                        // end shows the play icon and the ended text with the start date;
                        // otherwise the item is live.
                        if (now.before(begin)) {
                            actionIcon.setImageResource(R.drawable.ico_wait);
                            leftCountText.setText(StringUtil.nullToEmpty(date));
                        } else if (end.before(now)) {
                            actionIcon.setImageResource(R.drawable.ico_play);
                            leftCountText.setText(context.getString(R.string.live_end_fmt, date));
                        } else {
                            actionIcon.setImageResource(R.drawable.ico_play);
                            leftCountText.setText(R.string.liveing_title);
                        }

                        cardScaleFixedImageView.setOnClickListener(videoOnClickListener);
                        actionIcon.setOnClickListener(videoOnClickListener);
                        // The detail is stored as the tag so the shared click listener can tell
                        // which message was clicked.
                        cardScaleFixedImageView.setTag(detail);
                        actionIcon.setTag(detail);
                        view.setVisibility(View.VISIBLE);
                        // The card image is 0.4 of its width tall here, while the card body
                        // background uses 0.6.
                        cardScaleFixedImageView.setHeightScale(0.4F);
                        cardScaleFixedImageView.setBackgroundResource(R.drawable.bg_video_item);
                        return;
                    }
                }
            }
            view.setVisibility(View.GONE);
        } else {
            View view = getLiveView(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }
}
