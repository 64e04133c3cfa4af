/*
 * Binds MessageDetail cards into list rows. Each card gets a type name and logo, images, audio,
 * attachments, praise, replies, a status or date line and an optional action button. The button
 * label depends on the type code, the user role and whether the current user sent the message. The
 * adapter itself answers the field queries of the MessageViewHolder binders, and as an
 * image-loading listener it records URLs whose load failed because the file was missing.
 * Setter-configured flags and listeners take effect the next time rows are bound, except
 * setSelectedIds, which refreshes at once. Type names and logos come from itemInfoMap, and logos
 * are memoized per type key in logoCache, which is cleared whenever the map is replaced.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageViewHolder;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.WeakImageListener;

import com.nostra13.universalimageloader.core.assist.FailReason;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Card list adapter for MessageDetail items. Besides binding rows, it is the value source passed
 * to the holder's attachment, audio, praise and reply binders, and it receives load callbacks
 * through ImageLoadingListener.
 */
public class ResourceCardAdapter extends BaseListAdapter2<MessageDetail> implements AttachmentsView.ValueGetter<ContentQueries.Attachment>, ImageLoadingListener, MessageAudiosView.AudioValueGetter<ContentQueries.Attachment>, MessageViewHolder.KeyWordSource, PraiseShowView.PraiseItemProvider<MessageDetail.Praise>, ReplyListView.ReplyValueGetter<MessageDetail.Reply2>, ReplyListView.AttachmentValueGetter<ContentQueries.Attachment> {

    /**
     * Compared with a message's sender id to choose action labels, and passed to the holder's text
     * and attachment binders.
     */
    private String currentUserId;

    /**
     * List supplied through setFailedUrls: onLoadingFailed appends missing-file URLs to it, and it
     * is handed to the image and reply binders.
     */
    private ArrayList<String> failedUrls;

    private MentionUtils.MentionSpan.MentionClickListener actionListener;

    private Fragment fragment;

    private ImagesView.ImageActionListener imageClickListener;

    private boolean showTopPadding;

    private PraiseShowView.PraiseClickableSpan.OnPraiseClickListener praiseListener;

    private String keyword;

    /**
     * The date or status line is filled unless this is turned off.
     */
    private boolean showStatus = true;

    private boolean showRecommendCount;

    /**
     * When true, onLoadingFailed ignores load failures.
     */
    private boolean destroyed;

    private boolean showActionButton = true;

    private boolean enableAction = true;

    private boolean topPaddingEnabled;

    private boolean tradMode;

    /**
     * Message ids as strings; a card of the selectable types is highlighted when this list
     * contains String.valueOf of its msgId.
     */
    private ArrayList<String> selectedIds;

    /**
     * Maps a type key to a two-element array [logo, iconUrl]; it is created lazily in split and
     * emptied by setItemInfoMap.
     */
    private HashMap<String, String[]> logoCache;

    private boolean manageMode;

    /**
     * Created once, wrapping this adapter, by setFailedUrls when it is given a non-null list;
     * until then the image and reply binders receive null.
     */
    private WeakImageListener loadHelper;

    private ReplyListView.ItemClickListener replyClickListener;

    private ReplyListView.ExpandClickListener replyLongClickListener;

    private ReplyListView.ItemLongClickListener replyListener;

    private HashMap<String, ArrayList<View>> viewCache;

    private ReplyListView.BubbleClickListener replyItemListener;

    private ExpandTextLayout.ExpandListener expandListener;

    private ReplyListView.ValueBinder replyActionListener;

    private MessageAudiosView.AudioDeleteListener audioPlayListener;

    private MessageAudiosView.AudioClickListener2 audioClickListener;

    private MessageAudiosView.AudioLongClickListener audioLongClickListener;

    private ArrayList<View> footerViews;

    private final View.OnClickListener clickListener;

    /**
     * Maps a type code to its GroupApp, the source of fallback names and logos.
     */
    private HashMap<String, ContentQueries.GroupApp> itemInfoMap;

    /**
     * Pixel offset read once from resources in the constructor and passed to bindReplies.
     */
    private int replyMarginTop;

    /**
     * Role code compared against "2" and "3" when choosing action labels; a null or empty role
     * skips the role-dependent label in the praxis branch.
     */
    private String userRole;

    public ResourceCardAdapter(Fragment fragment, Context context, View.OnClickListener clickListener, ImagesView.ImageActionListener imageClickListener, String currentUserId, ArrayList<View> footerList) {
        super(context);
        this.fragment = fragment;
        this.clickListener = clickListener;
        this.imageClickListener = imageClickListener;
        // The footer list is used as the attachment view list, and a null list is replaced by an
        // empty one so the attachment binder never receives null.
        viewList = footerList;
        this.currentUserId = currentUserId;
        Resources res = context.getResources();
        replyMarginTop = res.getDimensionPixelOffset(R.dimen.card_message_list_item_replies_view_margin_top);
        if (viewList == null) {
            viewList = new ArrayList<>();
        }
    }

    public void setEmptyFlag(boolean f) {
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MessageViewHolder holder;
        if (view == null) {
            view = getInflater().inflate(R.layout.resourse_card_item, parent, false);
            // Applied only when a row is inflated, zeroing its bottom padding; a reused row keeps
            // the padding it already has.
            if (showTopPadding) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
            }
            // Rows hold a MessageListAdapter.MessageHolder, and recycled rows are cast back to
            // that type, so every convertView must come from this layout.
            holder = new MessageListAdapter.MessageHolder(view);
            view.setTag(holder);
        } else {
            holder = (MessageListAdapter.MessageHolder) convertView.getTag();
        }
        MessageDetail item = getItem(position);
        if (position == 0) {
            // && binds tighter than ||, so row 0 gets padding when topPaddingEnabled is set, or
            // when showRecommendCount is on outside manage mode; list_item_padding_top is used for
            // both top and bottom.
            if (!manageMode && showRecommendCount || topPaddingEnabled) {
                int listPaddingTop = context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_top);
                view.setPadding(0, listPaddingTop, 0, context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_top));
            }
        }
        if (manageMode) {
            // The test amounts to a non-empty list. Because it runs after the row-0 step and
            // zeroes the top padding, a row in manage mode ends with zero top padding.
            if (getItems() != null && getItems().size() > 1 || getItems() != null && getItems().size() == 1) {
                view.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_bottom));
            }
        }

        String type = item.getType();
        String name = null;
        CategoryResp.Category category;
        ActivityData activityData = item.getMsgJsonObject();
        // A parsed activity object is preferred; the raw JSON is parsed only when that object is
        // absent and the JSON string is non-empty.
        if (activityData == null && !StringUtils.isEmpty(item.getMsgJson())) {
            activityData = ActivityData.parse(item.getMsgJson());
        }
        String logo = null;
        if (activityData != null) {
            // For the four listed type codes, and whenever there is no activity data or no
            // category, the name and logo come from itemInfoMap through getItemName and split;
            // otherwise the category supplies both. A logo is taken only from a two-element [logo,
            // iconUrl] array.
            if (!StringUtils.isEmpty(type) && ("1072".equals(type) || "1156".equals(type) || "1043".equals(type) || "1151".equals(type))) {
                name = getItemName(item.getType());
                String[] logoArray = split(item, item.getType());
                if (logoArray != null && logoArray.length == 2) {
                    logo = logoArray[0];
                }
            } else {
                category = activityData.getCategory();
                if (category != null) {
                    logo = category.getLogo();
                    name = category.getName();
                } else {
                    name = getItemName(item.getType());
                    String[] logoArray = split(item, item.getType());
                    if (logoArray != null && logoArray.length == 2) {
                        logo = logoArray[0];
                    }
                }
            }
        } else {
            name = getItemName(item.getType());
            String[] logoArray = split(item, item.getType());
            if (logoArray != null && logoArray.length == 2) {
                logo = logoArray[0];
            }
        }
        // logo may still be null here, for example when the type is missing from itemInfoMap.
        ImageLoaderUtils.displayImage(holder.iconView, logo);
        if ("1047".equals(item.getType()) || "1069".equals(item.getType())
                || "1002".equals(item.getType())
                || "1072".equals(item.getType())
                || "1074".equals(item.getType())
                || "1156".equals(item.getType())
                || "1043".equals(item.getType())
                || "1151".equals(item.getType())) {
            holder.cardRootView.setSelected(true);
            // For these type codes the highlight follows selection only: selected when selectedIds
            // holds the message id, cleared otherwise.
            if (selectedIds != null && selectedIds.contains(String.valueOf(item.getMsgId()))) {
                holder.cardRootView.setSelected(true);
            } else {
                holder.cardRootView.setSelected(false);
            }
            if ("1002".equals(item.getType())) {
                // The title is prefixed to the type name with no separator: title "Unit 3" and
                // name "Homework" give "Unit 3Homework", and a null title leaves just "Homework".
                name = String.format("%s%s", StringUtils.emptyIfNull(item.getTitle()), name == null ? "" : name);
            }
            // The suffix is appended only while the favorite button is hidden. Name "Quiz" and
            // suffix "A" give "Quiz·A", an empty name gives "A" with no dot, and a null name is
            // replaced by the suffix.
            if (!showActionButton && !StringUtils.isEmpty(item.getNameSuffix())) {
                if (name != null) {
                    if (name.length() > 0) {
                        name = String.format("%s·", name);
                    }
                    name = name + item.getNameSuffix();
                } else {
                    name = item.getNameSuffix();
                }
            }
        }
        holder.businessNameText.setText(StringUtils.emptyIfNull(name));
        // Praise, replies, favorite state and both action buttons are bound only in unlocked
        // manage mode; otherwise both action buttons are hidden and praise and replies are not
        // bound in this call.
        if (manageMode && !locked) {
            holder.updateFavoriteState(item, currentUserId);
            holder.actionButton.setTag(item);
            holder.actionButton.setOnClickListener(clickListener);
            holder.bindPraise(item, this, praiseListener);
            holder.actionButton2.setTag(item);
            holder.actionButton2.setOnClickListener(clickListener);
            holder.bindReplies(item, true, this, this, viewCache, replyClickListener, replyLongClickListener, replyListener,
                    replyMarginTop, actionListener, replyItemListener, failedUrls, loadHelper, replyActionListener);
        } else {
            holder.actionButton.setVisibility(View.GONE);
            holder.actionButton2.setVisibility(View.GONE);
        }
        if (showActionButton) {
            holder.favoriteButton.setVisibility(View.VISIBLE);
            holder.favoriteButton.setOnClickListener(clickListener);
            holder.favoriteButton.setTag(item);
        } else {
            holder.favoriteButton.setVisibility(View.GONE);
        }

        holder.bindExpandableText(fragment, item, context,
                0, null, null, expandListener,
                null, null, false, null, 7, null, currentUserId);
        holder.bindImages(item, imageClickListener, loadHelper, failedUrls, false, null);
        holder.bindAudios(item, true, audioPlayListener, footerViews, this, audioClickListener);
        // After binding, the audio view is fetched again to attach the long-click listener; when
        // it comes back null, no listener is set.
        MessageAudiosView audiosView = holder.getAudios(false, audioPlayListener, footerViews, this);
        if (audiosView != null) {
            audiosView.setLongClickListener(audioLongClickListener);
        }
        holder.bindAttachments(item, this, viewList,
                attachmentListener, false, null, currentUserId);
        // In manage mode the count line is bound by the holder using the keyword and
        // clickListener; otherwise it shows the formatted recommend count.
        if (holder.countView != null) {
            if (showRecommendCount) {
                holder.countView.setVisibility(View.VISIBLE);
                if (manageMode) {
                    holder.bindCountText(item, true, context, clickListener, keyword);
                } else {
                    holder.countView.setText(context.getString(R.string.recommend_resource_count_fmt, item.getRecommendCount()));
                }
            } else {
                holder.countView.setVisibility(View.GONE);
            }
        }

        // Every type except 1002 gets a title line. Type 1181 uses keyword highlighting and the
        // at-text view, hides the header and shows footerView2; other types do the reverse and use
        // the at-name view. An empty title hides whichever view was chosen.
        if (!"1002".equals(type)) {
            TextView nameView;
            if ("1181".equals(type)) {

                holder.bindKeyWords(context, item, keyword, null);
                nameView = holder.getAtText(true, null);
                if (holder.headerTopView != null) {
                    holder.headerTopView.setVisibility(View.GONE);
                }
                if (holder.footerView2 != null) {
                    holder.footerView2.setVisibility(View.VISIBLE);
                }

            } else {
                if (holder.headerTopView != null) {
                    holder.headerTopView.setVisibility(View.VISIBLE);
                }
                if (holder.footerView2 != null) {
                    holder.footerView2.setVisibility(View.GONE);
                }
                nameView = holder.getAtNameView(true, null);
            }
            if (nameView != null) {
                if (StringUtils.isEmpty(item.getTitle())) {
                    nameView.setVisibility(View.GONE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(item.getTitle());
                }
            }
        }
        String status = item.getStatus();
        // Status "3" shows the waiting-to-publish text, and status "1" in trad mode shows the
        // trad-publish text. Any other case shows a relative date, and a create time of -888 gives
        // an empty string.
        if (showStatus && holder.dateView != null) {
            if ("3".equals(status)) {
                holder.dateView.setText(R.string.vc_message_wait_publish);
            } else {
                if (tradMode && "1".equals(status)) {
                    holder.dateView.setText(R.string.vc_message_trad_publish);
                } else {
                    holder.dateView.setText(item.getCreateTime() != -888 ? TimeFormatUtil.formatRelativeDate(context, item.getCreateTime()) : "");
                }
            }
        }

        View editButton = holder.getActionItemView(true);
        // Rows whose layout has no action item view finish binding here with the action button
        // left untouched.
        if (editButton == null) {
            return view;
        }
        if (("1047".equals(type) || "1069".equals(type) || "1073".equals(type) || "1208".equals(type)) && enableAction) {

            editButton.setTag(item);
            editButton.setOnClickListener(clickListener);
            TextView nameView = holder.getKeyText(true);
            editButton.setVisibility(View.VISIBLE);

            if (nameView != null) {
                // The default label is praxis_action_detail, and types 1073 and 1208 use
                // vc_lib_message_action_detail. Types 1047 and 1069 switch to
                // praxis_start_question when the role is known and not "2", the sender is someone
                // else, and getReaded is not the ENABLED flag value.
                int res = R.string.praxis_action_detail;
                if ("1073".equals(type) || "1208".equals(type)) {
                    res = R.string.vc_lib_message_action_detail;
                } else {
                    if (!StringUtils.isEmpty(userRole)
                            && ("1047".equals(type) || "1069".equals(type))) {
                        String fromUserId = item.getFromUserId();
                        if (!"2".equals(userRole)
                                && !StringUtils.isEqual(fromUserId, currentUserId)
                                && Constants.ToggleFlag.ENABLED.intValue() != item.getReaded()) {
                            res = R.string.praxis_start_question;
                        }
                    }
                }
                nameView.setText(res);
            }
        } else if ("1002".equals(type) && enableAction && manageMode && !locked) {
            editButton.setTag(item);
            editButton.setOnClickListener(clickListener);
            TextView nameView = holder.getKeyText(true);
            editButton.setVisibility(View.VISIBLE);
            String fromUserId = item.getFromUserId();
            // True when the item's flag string equals the ENABLED flag value written as a decimal
            // string.
            boolean senderRevoked = String.valueOf(Constants.ToggleFlag.ENABLED.intValue()).equals(item.getFlag());

            // When the related type or subtype is 1067 or 1002: if the role is not "2", the sender
            // is someone else and senderRevoked is false, a 1067 subtype gets
            // home_work_online_img_text and any other subtype gets home_work_online_recite; every
            // other case gets recite_action. The early return leaves the count view as bound
            // above.
            if (!StringUtils.isEmpty(item.getRelatedType())
                    && ("1067".equals(item.getRelatedType()) || "1002".equals(item.getRelatedType()))
                    || !StringUtils.isEmpty(item.getSubType())
                    && ("1067".equals(item.getSubType()) || "1002".equals(item.getSubType()))) {

                int res = !"2".equals(userRole) && !StringUtils.isEqual(fromUserId, currentUserId)
                        && !senderRevoked ? "1067".equals(item.getSubType()) ? R.string.home_work_online_img_text
                        : R.string.home_work_online_recite : R.string.recite_action;
                nameView.setText(res);
                return view;
            }

            if (holder.countView != null) {
                holder.countView.setVisibility(View.GONE);
            }
            int titleText;
            // The sender, or role "3", sees the publish-grade label while no grade exists; once
            // any grade is present everyone sees the grade label. In the remaining case the button
            // is hidden.
            if ((StringUtils.isEqual(fromUserId, currentUserId)
                    || "3".equals(userRole)) && StringUtils.isEmpty(item.getGrade())) {
                titleText = R.string.publish_home_work_grade;
                nameView.setText(titleText);
                return view;
            }
            if (!StringUtils.isEmpty(item.getGrade())) {
                titleText = R.string.home_work_grade;
                nameView.setText(titleText);
                return view;
            }
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public String getUrl(ContentQueries.Attachment object) {
        return object.getUrl();
    }

    @Override
    public String getPraiserName(MessageDetail.Praise object) {
        return object.getPersonName();
    }

    /**
     * 获取类型对应的名称
     */
    protected String getItemName(String type) {
        // Returns null when there is no map, the type is absent, or its entry is null; callers
        // then show empty text through emptyIfNull.
        if (itemInfoMap != null && itemInfoMap.containsKey(type)) {
            ContentQueries.GroupApp entry = itemInfoMap.get(type);
            if (entry != null) {
                return entry.getName();
            }
        }
        return null;
    }

    @Override
    public List getReplies(MessageDetail.Reply2 object) {
        // A reply's attachments are what the reply list renders as that reply's files.
        return object.getAttachments();
    }

    public void setAttachmentListener(AttachmentsView.AttachmentClickListener l) {
        attachmentListener = l;
    }

    public void setExpandListener(ExpandTextLayout.ExpandListener listener) {
        expandListener = listener;
    }

    public void setAudioPlayListener(MessageAudiosView.AudioDeleteListener l) {
        audioPlayListener = l;
    }

    public void setAudioClickListener(MessageAudiosView.AudioClickListener2 l) {
        audioClickListener = l;
    }

    public void setAudioLongClickListener(MessageAudiosView.AudioLongClickListener l) {
        audioLongClickListener = l;
    }

    public void setPraiseListener(PraiseShowView.PraiseClickableSpan.OnPraiseClickListener l) {
        praiseListener = l;
    }

    public void setReplyItemListener(ReplyListView.BubbleClickListener l) {
        replyItemListener = l;
    }

    public void setReplyActionListener(ReplyListView.ValueBinder dialogFactory) {
        replyActionListener = dialogFactory;
    }

    public void setReplyClickListener(ReplyListView.ItemClickListener l) {
        replyClickListener = l;
    }

    public void setReplyLongClickListener(ReplyListView.ExpandClickListener l) {
        replyLongClickListener = l;
    }

    public void setReplyListener(ReplyListView.ItemLongClickListener l) {
        replyListener = l;
    }

    public void setActionListener(MentionUtils.MentionSpan.MentionClickListener l) {
        actionListener = l;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Only IO errors caused by FileNotFoundException are recorded, each URI once; nothing is
        // recorded before setFailedUrls supplies a list.
        if (destroyed) {
            return;
        }
        if (failReason != null && failedUrls != null) {
            if (failReason.getType() == FailReason.FailType.IO_ERROR
                    && failReason.getCause() instanceof FileNotFoundException) {
                if (!failedUrls.contains(imageUri)) {
                    failedUrls.add(imageUri);
                }
            }
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    public void setFailedUrls(ArrayList<String> failedUrls) {
        this.failedUrls = failedUrls;
        // The helper is built only the first time a non-null list arrives; passing null later
        // keeps the existing helper.
        if (failedUrls != null) {
            if (loadHelper == null) {
                loadHelper = new WeakImageListener(this);
            }
        }
    }

    public void setItemInfoMap(HashMap<String, ContentQueries.GroupApp> itemInfoMap) {
        this.itemInfoMap = itemInfoMap;
        // Cached logos were taken from the previous map, so they are dropped to let split re-read
        // the new one.
        if (logoCache != null) {
            logoCache.clear();
        }
    }

    public void setShowTopPadding(boolean f) {
        showTopPadding = f;
    }

    public void setTopPaddingEnabled(boolean f) {
        topPaddingEnabled = f;
    }

    @Override
    public String[] split(MessageDetail source, String key) {
        String[] result = null;
        if (logoCache == null) {
            logoCache = new HashMap<String, String[]>();
        } else {
            if (logoCache.containsKey(key)) {
                return logoCache.get(key);
            }
        }
        if (itemInfoMap != null && itemInfoMap.containsKey(key)) {
            ContentQueries.GroupApp entry = itemInfoMap.get(key);
            if (entry != null) {
                result = new String[2];
                result[0] = entry.getLogo();
                result[1] = entry.getIconUrl();
                logoCache.put(key, result);
            }
        }
        return result;
    }

    @Override
    public long getAttachmentTime(ContentQueries.Attachment object) {
        // Starts from the numeric file size and falls back to parsing the size string when that is
        // below 1. For example, fileSize 0 with size "2048" gives 2048, while an unparsable string
        // leaves the original value.
        long time = object.getFileSize();
        if (time < 1 && !StringUtils.isEmpty(object.getSize())) {
            try {
                time = Long.parseLong(object.getSize());
            } catch (Exception e) {
                // ignore
            }
        }
        return time;
    }

    @Override
    public int getCount(ContentQueries.Attachment object) {
        return object.getDownloadCount();
    }

    @Override
    public String getPraiserId(MessageDetail.Praise object) {
        return object.getPersonId();
    }

    @Override
    public String getSenderName(MessageDetail.Reply2 object) {
        return object.getFromUserName();
    }

    @Override
    public String getReceiverName(MessageDetail.Reply2 object) {
        String fromId = object.getToUserId();
        // Returns null when the target id is empty, "0" or the sender's own id; only a reply
        // addressed to someone else gets a receiver name.
        if (!StringUtils.isEmpty(fromId) && !"0".equals(fromId)) {
            if (!fromId.equals(object.getFromUserId())) {
                return object.getToUserName();
            }
        }
        return null;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public long getProgress(ContentQueries.Attachment object) {
        return object.getId();
    }

    @Override
    public long getValue(ContentQueries.Attachment object) {
        return object.getDuration();
    }

    @Override
    public String getAttachmentKey(ContentQueries.Attachment object) {
        return object.getUrl();
    }

    @Override
    public String getTitle(ContentQueries.Attachment object) {
        return object.getName();
    }

    public void setShowRecommendCount(boolean showRecommendCount) {
        this.showRecommendCount = showRecommendCount;
    }

    @Override
    public long getSize(ContentQueries.Attachment object) {
        // A missing or unparsable size string gives 0; for example, "12ab" returns 0 and "512"
        // returns 512.
        String size = object.getSize();
        if (!StringUtils.isEmpty(size)) {
            try {
                return Long.parseLong(size);
            } catch (Exception e) {
                // ignore
            }
        }
        return 0;
    }

    @Override
    public String getExtension(ContentQueries.Attachment object) {
        return Utility.getFileExtension(object.getName());
    }

    @Override
    public int getStatus(ContentQueries.Attachment object) {
        return object.getStatus();
    }

    @Override
    public boolean isFinished(ContentQueries.Attachment object) {
        return false;
    }

    public void setShowStatus(boolean f) {
        showStatus = f;
    }

    public void setShowActionButton(boolean f) {
        showActionButton = f;
    }

    public void setTradMode(boolean f) {
        tradMode = f;
    }

    public void setSelectedIds(ArrayList<String> selectedIds) {
        // Unlike the flag setters, this refreshes the list at once so highlights update without
        // waiting for the next bind.
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    @Override
    public String getContent(MessageDetail.Reply2 object) {
        return object.getContent();
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public void setManageMode(boolean mode) {
        this.manageMode = mode;
    }

    /**
     * In select mode the cards are picked by their highlight (setSelectedIds). The start-question and detail buttons
     * stay: the praxis chapter's detail button (ComprehensivePraxisMessageFragment.onActionItem) shows the error counts.
     */
    public void setSelectMode(boolean selectMode) {
    }

    public void setFooterViews(ArrayList<View> views) {
        footerViews = views;
    }

    public void setLocked(boolean locked) {
        // A locked adapter skips the manage-mode bindings and the 1002 action button even while
        // manage mode is on.
        this.locked = locked;
    }

    private boolean locked;

    /**
     * Footer views from the constructor, never null, passed to the attachment binder.
     */
    private ArrayList<View> viewList;

    /**
     * Passed to the attachment binder on every bind; it may be null until setAttachmentListener is
     * called.
     */
    private AttachmentsView.AttachmentClickListener attachmentListener;

}
