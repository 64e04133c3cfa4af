/*
 * Feeds a RecyclerView with a list of Message objects, optionally framed by a header view at
 * position 0 and a footer view at the last position, and lets rows be reordered by drag through
 * DragTouchCallback. Adapter positions are shifted by one when a header exists, both in binding
 * and in onItemMoved, so a list index is the adapter position minus the header count.
 * onCreateViewHolder builds a MessageViewHolder per view type, and onBindViewHolder fills each
 * message row by message type: type "1047" shows a parsed question, and types "1100" and "1101"
 * show their first media attachment. The row click listener and the layout resource are read when
 * holders are created, so set them first.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.DragTouchCallback;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DragTouchCallback.ItemMoveListener {

    /**
     * One listener serves the row, the delete button and, with clickableIcon, the icon; each of
     * those views carries the Message in its tag, under tag_obj for the row and the icon and as
     * the plain tag for the delete button.
     */
    protected View.OnClickListener itemClickListener;

    /**
     * Fixed at construction and attached to each row's setting button when its holder is created;
     * at bind time the button's tag holds the bound Message.
     */
    private View.OnClickListener settingClickListener;

    /**
     * Created on the first bind of a "1047" row and reused for every later title.
     */
    protected HtmlImageGetter htmlImageGetter;

    protected View headerView;

    protected View footerView;

    protected Context context;

    protected LayoutInflater inflater;

    /**
     * Held by reference, not copied; onItemMoved swaps entries in this same list, so the caller's
     * list is reordered too.
     */
    protected List<Message> messages;

    protected String label;

    /**
     * Adapter position of the selected row, header included; -1, the default, leaves every row's
     * selected state untouched.
     */
    protected int selectedPosition = -1;

    protected boolean showDelete;
    protected boolean clickableIcon;
    protected boolean recyclable;
    protected boolean questionnaireMode;

    /**
     * The layout must provide a ScaleFixedImageView with id icon, since the holder constructor
     * casts and configures it; title and item_type must exist too, as binding writes to them
     * directly, while name, delete and setting may be absent.
     */
    protected int itemLayoutRes = R.layout.vc_message_design_list_item;

    public MessageAdapter(Context context, String label, boolean questionnaireMode) {
        this(context, label, questionnaireMode, null);
    }

    public MessageAdapter(Context context, String label, boolean questionnaireMode, @Nullable View.OnClickListener settingClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.label = label;
        this.questionnaireMode = questionnaireMode;
        this.settingClickListener = settingClickListener;
    }

    /**
     * Counts messages only, without header or footer, unlike getItemCount.
     */
    public int getMessageCount() {
        return hasMessages() ? messages.size() : 0;
    }

    /**
     * Only affects holders created afterwards.
     */
    public void setItemLayoutRes(int itemLayoutRes) {
        this.itemLayoutRes = itemLayoutRes;
    }

    @Override
    public void onItemCleared(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

    }

    @Override
    public void onItemMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target, int fromPosition, int toPosition) {
        // Ignores a move from position 0 or 1 onto position 0, whether or not a header exists, so
        // nothing is swapped into the first slot; with a header, that slot is the header itself.
        if (fromPosition <= 1 && toPosition <= 0) {
            return;
        }

        // Converts adapter positions to list indices; for example, with a header, a drag from 3 to
        // 2 swaps messages 2 and 1.
        int from, to;
        if (headerView != null) {
            from = fromPosition - 1;
            to = toPosition - 1;
        } else {
            from = fromPosition;
            to = toPosition;
        }
        // The list is changed before notifyItemMoved so that any later bind reads the new order.
        Collections.swap(messages, from, to);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Stores the list without notifying the RecyclerView, so call a notify method afterwards; a
     * null list yields no message rows.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setClickableIcon(boolean clickableIcon) {
        this.clickableIcon = clickableIcon;
    }

    public boolean hasMessages() {
        return Utility.isNotEmpty(messages);
    }

    public void setRecyclable(boolean recyclable) {
        this.recyclable = recyclable;
    }

    @Override
    @SuppressWarnings("all")
    public int getItemCount() {
        // Example: 3 messages with both header and footer give 5, with the header at 0, messages
        // at 1 to 3 and the footer at 4.
        int count = 0;
        if (messages != null) {
            count = messages.size();
        }
        if (headerView != null) {
            count += 1;
        }
        if (footerView != null) {
            count += 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // View types are 1 for the header, 2 for the footer and 0 for a message row. With a header
        // and a footer but no messages, position 0 is the header and 1 the footer; with only a
        // footer, position 0 is the footer.
        if (position == 0 && headerView != null) {
            return 1;
        }
        if (position == getItemCount() - 1 && footerView != null) {
            return 2;
        }
        return 0;
    }

    @Override
    @SuppressWarnings("all")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only MessageViewHolder instances are bound; any other holder is left as is.
        if (!(holder instanceof MessageViewHolder)) {
            return;
        }
        final MessageViewHolder h = (MessageViewHolder) holder;
        // When recyclable is false, each bound holder is marked non-recyclable, so RecyclerView
        // does not reuse its view for another position.
        if (!recyclable) {
            h.setIsRecyclable(false);
        }
        int itemType = getItemViewType(position);
        // The footer's optional divider is shown only while there is at least one message.
        if (itemType == 2) {
            // FooterView
            View divider = h.itemView.findViewById(R.id.divider);
            if (divider != null) {
                divider.setVisibility(messages != null && !messages.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
        // Header and footer need nothing more; only type 0 rows continue.
        if (itemType != 0) {
            return;
        }
        // Compared with the adapter position, before the header adjustment below.
        if (selectedPosition > -1) {
            h.itemView.setSelected(position == selectedPosition);
        }
        // The row's tag_position is the adapter position; after the decrement below, the icon's
        // tag_position is the index into messages instead. Example: with a header, adapter
        // position 3 tags the row with 3 and the icon with 2.
        h.itemView.setTag(R.id.tag_position, position);
        if (headerView != null) {
            position--;
        }
        final Message message = messages.get(position);
        h.itemView.setTag(R.id.tag_obj, message);
        String type = message.getType();
        // The listener and tag are set only when a listener exists, but visibility always follows
        // showDelete.
        if (h.deleteButton != null) {
            if (itemClickListener != null) {
                h.deleteButton.setOnClickListener(itemClickListener);
                h.deleteButton.setTag(message);
            }
            h.deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        }
        if (clickableIcon && h.icon != null && itemClickListener != null) {
            h.icon.setOnClickListener(itemClickListener);
            h.icon.setTag(R.id.tag_position, position);
            h.icon.setTag(R.id.tag_obj, message);
        }
        if (h.settingButton != null) {
            // The setting button is visible only for "1047" messages outside questionnaire mode.
            h.settingButton.setVisibility("1047".equals(type) && !questionnaireMode ? View.VISIBLE : View.GONE);
            h.settingButton.setTag(message);
        }
        if ("1047".equals(type)) {
            String content = message.getContent();
            Question q;
            // In questionnaire mode the content is a PushContent whose first question is shown;
            // otherwise the content is parsed as a single Question. If parsing yields nothing,
            // binding stops here without touching icon, name or title.
            if (questionnaireMode) {
                PushContent pushContent = PushContent.parse(content);
                if (pushContent == null) {
                    return;
                }
                List<Question> questions = pushContent.getQuestions();
                if (questions == null || questions.isEmpty()) {
                    return;
                }
                q = questions.get(0);
            } else {
                q = Question.parse(content);
            }
            if (q == null) {
                return;
            }
            // Question types "6", "7", "8", "9", "12", "14" and "16" share one name string and
            // "17" has its own; for any other type the name is not changed.
            if (h.name != null) {
                String qType = q.getType();
                if ("6".equals(qType)
                        || "7".equals(qType)
                        || "8".equals(qType)
                        || "9".equals(qType)
                        || "12".equals(qType)
                        || "14".equals(qType)
                        || "16".equals(qType)) {
                    h.name.setText(R.string.praxis_tab_title);
                } else if ("17".equals(qType)) {
                    h.name.setText(R.string.questionnaire_text_sort);
                }
            }
            // icon is non-null for message rows because the holder constructor has already called
            // setHeightScale on it.
            h.icon.setImageResource(R.drawable.vc_praxis_color);
            h.itemType.setText("");
            String text = q.getTitle();
            // Every inline image in the HTML title is replaced by the same transparent drawable,
            // so no image is loaded for the title.
            if (htmlImageGetter == null) {
                htmlImageGetter = new HtmlImageGetter(context);
            }
            h.title.setText(StringUtil.isEmpty(text) ? "" : Html.fromHtml(text, htmlImageGetter, null));
        } else if ("1100".equals(type)
                || "1101".equals(type)) {
            // Types "1100" and "1101" describe only the first media item; with no media, or a null
            // first item, binding ends after clearing the title.
            h.title.setText("");
            List<Media> medias = message.getMedias();
            if (medias == null || medias.isEmpty()) {
                return;
            }
            Media media = medias.get(0);
            if (media == null) {
                return;
            }
            String t = media.getType();
            if ("photo".equals(t)) {
                String source = media.getUrl();
                String url ;
                // An empty media URL makes the extension field serve as the image address;
                // otherwise ApiUrls.getThumbUrl builds the address from the media URL.
                if (StringUtil.isEmpty(source)) {
                    url = media.getExtension();
                } else {
                    url = ApiUrls.getThumbUrl(source);
                }
                ImageLoaderUtils.displayImageWithListener(h.icon,url,null);

                // name shows the file name after Utility.removeFileExtension, with null shown as
                // empty.
                if (h.name != null) {
                    String s = Utility.removeFileExtension(StringUtil.nullToEmpty(media.getFileName()));
                    h.name.setText(StringUtil.nullToEmpty(s));
                }
                h.itemType.setText("");
            } else if ("url".equals(t)) {
                h.icon.setImageResource(R.drawable.vc_url_color);
                h.itemType.setText(R.string.url_title);
                if (h.name == null) {
                    return;
                }
                h.name.setText(StringUtil.nullToEmpty(media.getUrl()));
            } else if ("audio".equals(t)) {
                // Audio rows use a colour resource as the icon and show the file name as given,
                // without the extension removal that photo and document rows apply.
                h.icon.setImageResource(R.color.bg_course_aac);
                String format = media.getExtension();
                h.itemType.setText(format != null ? format.toUpperCase() : "");
                if (h.name == null) {
                    return;
                }
                h.name.setText(media.getFileName());
            } else {
                // Other media show the upper-cased extension and pick an icon colour by
                // case-insensitive match. Example: extension "Pdf" shows "PDF" and takes
                // bg_course_ppt, "docx" takes bg_course_other, and an unlisted one such as "txt"
                // takes bg_course_doc.
                String format = media.getExtension();
                h.itemType.setText(format != null ? format.toUpperCase() : "");
                if (StringUtil.equalsIgnoreCase(format, "docx")
                        || StringUtil.equalsIgnoreCase(format, "doc")
                        || StringUtil.equalsIgnoreCase(format, "html")
                        || StringUtil.equalsIgnoreCase(format, "xls")
                        || StringUtil.equalsIgnoreCase(format, "xlsx")) {
                    h.icon.setImageResource(R.color.bg_course_other);
                } else if (StringUtil.equalsIgnoreCase(format, "MOV")
                        || StringUtil.equalsIgnoreCase(format, "pdf")) {
                    h.icon.setImageResource(R.color.bg_course_ppt);
                } else {
                    h.icon.setImageResource(R.color.bg_course_doc);
                }
                if (h.name == null) {
                    return;
                }
                String s = Utility.removeFileExtension(StringUtil.nullToEmpty(media.getFileName()));
                h.name.setText(StringUtil.nullToEmpty(s));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders wrap the views given through setHeaderView and setFooterView
        // and look up no child views, so those views must be set before the RecyclerView asks for
        // these types.
        if (viewType == 1) {
            return new MessageViewHolder(headerView, viewType);
        } else if (viewType == 2) {
            return new MessageViewHolder(footerView, viewType);
        }
        View itemView = inflater.inflate(itemLayoutRes, parent, false);
        // The row listener is attached once here, so a setItemClickListener call made after
        // holders exist does not reach existing rows; the delete button and the icon receive the
        // listener again at every bind.
        itemView.setOnClickListener(itemClickListener);
        return new MessageViewHolder(itemView, viewType, settingClickListener);
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    /**
     * Shifts the position of every message row by one, so notify the RecyclerView afterwards.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Child views are looked up only for type 0 rows; header and footer holders leave every field
     * null.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        ScaleFixedImageView icon;
        TextView name;
        TextView itemType;
        ImageView settingButton;
        TextView title;
        ImageView deleteButton;

        MessageViewHolder(View itemView, int viewType) {
            this(itemView, viewType, null);
        }

        MessageViewHolder(View itemView, int viewType, @Nullable View.OnClickListener listener) {
            super(itemView);
            if (viewType != 0) {
                return;
            }
            icon = (ScaleFixedImageView) itemView.findViewById(R.id.icon);
            // The height scale is set once per holder; the layout must contain the icon, or this
            // call throws.
            icon.setHeightScale(0.5625f);
            title = (TextView) itemView.findViewById(R.id.title);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            name = (TextView) itemView.findViewById(R.id.name);
            itemType = (TextView) itemView.findViewById(R.id.item_type);
            settingButton = (ImageView) itemView.findViewById(R.id.setting);
            if (settingButton != null) {
                settingButton.setOnClickListener(listener);
            }
        }
    }

    /**
     * A non-static inner class tied to this adapter instance; it ignores the source attribute and
     * returns the same transparent resource for every image.
     */
    protected class HtmlImageGetter implements Html.ImageGetter {

        protected Context context;

        HtmlImageGetter(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            return context.getResources().getDrawable(R.drawable.transparent);
        }
    }
}
