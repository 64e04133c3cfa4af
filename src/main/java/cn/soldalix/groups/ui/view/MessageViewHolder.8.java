package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResult;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.adapter.ViewHelper;
import cn.soldalix.groups.ui.view.MessageItemCallbacks.Callback.AtClickListener;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * 消息列表的holder
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    /** 消息来源类型 */
    private String mode;

    private TextView classNameView;

    private ViewStub stub;

    public View bodyView;

    private TextView bookContentView;

    private TextView bookNameView;

    private ImageView bookIconView;

    private ViewStub bookItemStub;

    private View bookItemView;

    public CardActionItemsView actionItemsView;

    private ViewStub actionItemStub;

    public ImageView iconView2;

    public TextView countView;

    public View bottomActionView;

    public ImageButton actionButton;

    private View voiceTimeMaskingView;

    private ViewStub taskTimeStub;

    private TaskTimeView taskTimeView;

    private ScaleFixedImageView backgroundImage;

    private final ViewGroup container;

    public ExpandTextLayout expandTextLayout;

    private CompactInfoView compactInfoView;

    public ReplyListView replyListView;

    private boolean collapsed;

    /**
     * Sets up the action-button row for one message. ownerId and the message's fromUserId must be
     * non-null for the types that call equals on them.
     */
    public void bindActionItems(Context context, MessageDetail message,
                                View.OnClickListener listener, String ownerId, String role,
                                boolean isGrouper, boolean myMsg) {

        int status = message.getStatus();
        // Messages with status -12, -13 or -14 never show the action row, whatever their type.
        if (status == -14 || status == -12 || status == -13) {
            View v = getActionItemView(false);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            return;
        }
        String type = message.getType();
        String from = message.getFromUserId();
        // Every button and spacer is hidden first, and each button gets the message tag and the
        // listener, before the per-type branches run. Each branch then only turns on what it
        // needs, so a recycled row keeps no buttons from its previous message.
        if (isSpecialCode(type)) {
            ViewHelper helper = getActionItem(true);
            if (helper == null) {
                return;
            }
            helper.setVisible(R.id.action_item, true);
            helper.setVisible(R.id.key_action_one, false);
            helper.setVisible(R.id.key_action_two, false);
            helper.setVisible(R.id.holderView1, false);
            helper.setVisible(R.id.holderView2, false);

            helper.setTag2(R.id.key_action_one, message);
            helper.setTag2(R.id.key_action_two, message);

            helper.setOnClick(R.id.key_action_one, listener);
            helper.setOnClick(R.id.key_action_two, listener);
            if ("1040".equals(type)) {// 会议
                // Only the publisher or a group manager sees the sign-in detail button. Everyone
                // else gets the whole row hidden.
                if (!ownerId.equals(from) && !isGrouper) {
                    helper.setVisible(R.id.action_item, false);
                } else {
                    helper.setText2(R.id.key_action_one, R.string.meeting_sign_in_detail);
                    helper.setVisible(R.id.key_action_one, true);
                    helper.setTagWithKey(R.id.key_action_one, R.id.action2, true);
                }
            } else if ("1007".equals(type)) {
                boolean includeSelf = false;

                String extra = message.getExtension();

                if (StringUtil.isNotEmpty(extra)) {
                    JsonElement obj1 = JsonUtil.parse(extra);
                    if (obj1 != null) {
                        // getAsJsonObject throws when the parsed extension is not a JSON object,
                        // so a non-object extension fails here instead of leaving includeSelf
                        // false.
                        JsonObject object = obj1.getAsJsonObject();

                        if (JsonUtil.hasKey(object, "includeSelf") && object.get("includeSelf").getAsInt()
                                == Constants.ToggleFlag.ENABLED.intValue()) {
                            includeSelf = true;
                        }
                    }
                }

                // The 1007 questionnaire is read from getQuestionInfo(), while 1042 reads it from
                // getExtension(). If the questionnaire is missing or fails to parse, the whole row
                // is hidden.
                String extension = message.getQuestionInfo();
                if (StringUtil.isEmpty(extension)) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }

                QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson(extension);
                if (questionnaire == null) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }

                String time = questionnaire.getEndTime();
                Date date = null;
                if (!StringUtil.isEmpty(time)) {
                    date = TimeFormatUtil.parseDate(context, time);
                }

                int expired = message.getExpireFlag();
                // The results button is shown to the publisher and managers, and to everyone once
                // the message is expired.
                boolean showListBtn = message.getFromUserId().equals(ownerId) || isGrouper
                        || expired == Constants.ToggleFlag.ENABLED.intValue();

                helper.setVisible(R.id.key_action_one, showListBtn);
                helper.setText2(R.id.key_action_one, R.string.view_answer_question_result_title);

                boolean showJoinBtn;
                if (message.getFromUserId().equals(ownerId)) {
                    // The publisher may only join when includeSelf is enabled. For everyone,
                    // joining also needs the message not expired and an end time that parsed and
                    // is still in the future. An empty or unparsable end time leaves date null and
                    // hides the join button.
                    showJoinBtn = includeSelf && expired != Constants.ToggleFlag.ENABLED.intValue()
                            && date != null && date.after(new Date());
                } else {
                    showJoinBtn = expired != Constants.ToggleFlag.ENABLED.intValue()
                            && date != null && date.after(new Date());
                }

                helper.setVisible(R.id.key_action_two, showJoinBtn);
                // The holderView1 spacer is shown only when both key_action_one and key_action_two
                // are visible.
                helper.setVisible(R.id.holderView1, !showJoinBtn || !showListBtn ? false : true);
                helper.setText2(R.id.key_action_two, R.string.jon_answer_question_title);
                return;
            } else if ("1042".equals(type)) {
                String extra = message.getExtension();
                if (StringUtil.isEmpty(extra)) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }

                QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson(extra);
                if (questionnaire == null) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }

                String time = questionnaire.getEndTime();
                Date date = null;
                if (!StringUtil.isEmpty(time)) {
                    date = TimeFormatUtil.parseDate(context, time);
                }

                boolean showListBtn = message.getFromUserId().equals(ownerId) || isGrouper
                        || message.getExpireFlag() == Constants.ToggleFlag.ENABLED.intValue();

                helper.setVisible(R.id.key_action_one, showListBtn);
                helper.setText2(R.id.key_action_one, R.string.praxis_action_detail);

                boolean showJoinBtn = message.getExpireFlag() != Constants.ToggleFlag.ENABLED.intValue()
                        && date != null && date.after(new Date());

                helper.setVisible(R.id.key_action_two, showJoinBtn);
                helper.setText2(R.id.key_action_two, R.string.praxis_start_question);
                helper.setVisible(R.id.holderView1, !showJoinBtn || !showListBtn ? false : true);
                return;
            } else if ("1192".equals(type)) {// 课程评价
                boolean receipted = StringUtil.isNotEmpty(message.getReceiptStatus());
                // The publisher or a manager gets "evaluate" only until a receipt status exists,
                // and always gets the results button.
                if (isGrouper || from.equals(ownerId)) {// 发布者或管理员可见
                    if (!receipted) {
                        helper.setVisible(R.id.key_action_one, true);
                        helper.setVisible(R.id.holderView1, true);
                        helper.setText2(R.id.key_action_one, R.string.immediately_evaluate_class);
                    }
                    helper.setVisible(R.id.key_action_two, true);
                    helper.setText2(R.id.key_action_two, R.string.view_answer_question_result_title);
                    return;
                }
                // Everyone else gets a single button: "evaluate" before a receipt status exists,
                // results after.
                helper.setVisible(R.id.key_action_one, true);
                helper.setText2(R.id.key_action_one, !receipted ? R.string.immediately_evaluate_class :
                        R.string.view_answer_question_result_title);
            } else if ("1308".equals(type)) {

                helper.setVisible(R.id.key_action_one, true);
                String readFlag = message.getReceiptStatus();
                // For isType3 roles, a read flag of "1" turns "evaluate" into "detail". Roles that
                // are neither isType3 nor isTypeTwo2 get no row at all.
                if (CommCheck.isType3(role)) {
                    helper.setText2(R.id.key_action_one, !"1".equals(readFlag) ? R.string.evaluate_imm : R.string.action_message_detail);
                    return;
                }
                if (!CommCheck.isTypeTwo2(role)) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }
                helper.setText2(R.id.key_action_one, R.string.action_message_detail);
                // The second button and its spacer appear only when the private flag is "1".
                boolean showSendBtn = "1".equals(message.getPrivateFlag());
                helper.setVisible(R.id.holderView1, showSendBtn);
                helper.setVisible(R.id.key_action_two, showSendBtn);
                helper.setText2(R.id.key_action_two, R.string.make_sure_to_pub);
                return;
            } else {
                return;
            }

            // Reached only by the 1040 branch and by the 1192 branch for users who are neither
            // publisher nor manager. Every other type branch returns before this point.
            helper.setVisible(R.id.key_action_two, false);
            helper.setVisible(R.id.holderView1, false);
        } else {
            ViewHelper helper = getActionItem(false);
            if (helper != null) {
                helper.setVisible(R.id.action_item, false);
            }
        }
    }

    public void bindClassName(Context context, MessageDetail message, String actionName, View.OnClickListener listener) {
        if (classNameView == null) {
            return;
        }
        String type = message.getType();
        boolean show = Utility.isVShowType(type) && !StringUtil.isEmpty(message.getExtension());

        // The class-name line needs a V-show type, a non-empty extension and ActivityData.
        // Otherwise it is hidden, so a recycled row shows no stale name.
        if (show) {
            ActivityData ad = message.getActivityData();
            classNameView.setOnClickListener(listener);
            classNameView.setTag(message);
            if (ad != null) {
                classNameView.setVisibility(View.VISIBLE);
                classNameView.setText(context.getString(R.string.v_show_class_name_fmt,
                        StringUtil.nullToEmpty(ad.getGroupName()), StringUtil.nullToEmpty(ad.getClassName())));
                return;
            }
        }
        classNameView.setVisibility(View.GONE);
    }

    public void bindEssayTitle(Context context, String fType, MessageDetail msg, AtClickListener listener) {
        String type = msg.getType();
        // Essay titles show only for type 1181 outside fType "5", and only when the title is
        // non-empty.
        boolean show = !"5".equals(fType) && "1181".equals(type);
        if (show) {
            String title = msg.getTitle();
            if (!StringUtil.isEmpty(title)) {
                TextView at = getAtText(true, listener);
                if (at != null) {
                    at.setVisibility(View.VISIBLE);
                    at.setText(context.getString(R.string.message_type_model_essay_tittle,
                            StringUtil.nullToEmpty(msg.getFromUserName()), title));
                }
            } else {
                TextView at = getAtText(false, listener);
                if (at != null) {
                    at.setVisibility(View.GONE);
                }
            }
        } else {
            TextView at = getAtText(false, listener);
            if (at != null) {
                at.setVisibility(View.GONE);
            }
        }
    }

    public void bindBookItem(MessageDetail message, View.OnClickListener listener) {
        String type = message.getType();
        View v = getBookItemView();
        if (v == null) {
            return;
        }
        // Each failed step (no extension, no parse, no book) hides the view, so a recycled row
        // never shows an old book.
        if ("1089".equals(type)) {
            String extra = message.getExtension();
            if (StringUtil.isEmpty(extra)) {
                v.setVisibility(View.GONE);
                return;
            }

            BookData bd = BookData.parseJson(extra);
            if (bd == null) {
                v.setVisibility(View.GONE);
                return;
            }
            BookData.Book book = bd.getBook();
            if (book == null) {
                v.setVisibility(View.GONE);
                return;
            }

            v.setVisibility(View.VISIBLE);
            // The book goes in the default tag and the message under tag_message_id, so the click
            // listener can read both.
            v.setTag(book);
            v.setTag(R.id.tag_message_id, message);
            v.setOnClickListener(listener);
            ImageLoaderUtils.displayReadDefault(bookIconView, book.getCoverUrl());
            bookNameView.setText(StringUtil.nullToEmpty(book.getName()));
            bookContentView.setText(StringUtil.nullToEmpty(book.getContent()));
        } else {
            v.setVisibility(View.GONE);
        }
    }

    public void bindTitle(MessageDetail message, String fType) {
        String type = message.getType();
        boolean show = Utility.isVShowType(type);
        if (show) {
            VShowTitleView v = getVShowTitleView(true);
            if (v == null) {
                return;
            }
            v.setVisibility(View.VISIBLE);
            v.bindData(message, fType);
        } else {
            LinearLayout stub = getVShowTitleView(false);
            if (stub == null) {
                return;
            }
            stub.setVisibility(View.GONE);
        }
    }

    public void bindCountText(MessageDetail message, boolean msgComment,
                              Context context, View.OnClickListener listener, String fromType) {
        if (msgComment) {
            String type = message.getType();

            // bottomActionView starts out mirroring actionButton's current visibility, so
            // actionButton must already be set for this row. Later branches may still force it
            // visible.
            boolean actionVisible = actionButton.getVisibility() == View.VISIBLE;
            if (actionVisible) {
                bottomActionView.setVisibility(View.VISIBLE);
            } else {
                bottomActionView.setVisibility(View.GONE);
            }

            // 1032 rows show only the non-clickable "already encouraged" label, and never the
            // count or the icon.
            if ("1032".equals(type)) {
                String extra = message.getQuestionInfo();

                iconView2.setVisibility(View.GONE);

                if (StringUtil.isEmpty(extra)) {
                    countView.setVisibility(View.GONE);
                    return;
                }

                QuestionInfo.Questionnaire msg = QuestionInfo.Questionnaire.fromJson(extra);
                if (msg == null) {
                    countView.setVisibility(View.GONE);
                    return;
                }

                if (msg.isEncouraged()) {
                    bottomActionView.setVisibility(View.VISIBLE);
                    countView.setVisibility(View.VISIBLE);
                    countView.setText(R.string.already_encourage);
                    countView.setClickable(false);
                } else {
                    countView.setVisibility(View.GONE);
                }
                return;
            }
            View.OnClickListener listener1 = null;
            View.OnClickListener listener2 = null;
            // listener2 is used only by the 1185 branch, and only when it shows the enroll count.
            if ("5".equals(fromType) && "1185".equals(type) && !StringUtil.isEmpty(message.getEnrollInfo())) {
                listener2 = listener;
            }

            // && binds tighter than ||, so listener1 is set when fromType is neither "5" nor "9",
            // and also for the listed types whatever the fromType.
            if (!"5".equals(fromType) && !"9".equals(fromType) || "1161".equals(type)
                    || "1157".equals(type) || "1163".equals(type) || "1058".equals(type)
                    || "121201".equals(type) || "1159".equals(type)) {
                listener1 = listener;
            } else {
                countView.setClickable(false);
            }
            int num = countOf(message);
            if ("1".equals(message.getPrivateFlag()) && !"5".equals(fromType)) {
                iconView2.setImageResource(R.drawable.bg_small_private);
            }

            iconView2.setVisibility(View.GONE);
            bottomActionView.setVisibility(View.VISIBLE);
            countView.setVisibility(View.VISIBLE);
            // This path skips isType23 source types. The read-count branches further down attach
            // listener1 without that check.
            if (listener1 != null && !CommCheck.isType23(fromType)) {
                countView.setTag(message);
                countView.setClickable(true);
                countView.setOnClickListener(listener1);
            }
            // The content type is checked before any type code, so a "url" message never reaches
            // the per-type branches below. Of those, only 1042 keeps its join text here; any other
            // url message without ActivityData has its count hidden.
            if ("url".equals(message.getContentType())) {
                if ("1042".equals(type)) {
                    countView.setText(context.getString(R.string.join_title_fmt, num));
                } else {
                    ActivityData ad = message.getActivityData();
                    if (ad == null) {
                        countView.setVisibility(View.GONE);
                        return;
                    }

                    iconView2.setVisibility(View.GONE);

                    if (!StringUtil.isEmpty(ad.getSource())) {
                        countView.setText(context.getString(R.string.url_count_fmt, num, ad.getSource()));
                    } else {
                        countView.setText(String.valueOf(num));
                    }

                }
            } else if ("1076".equals(type)) {
                String extra = message.getExtension();
                if (StringUtil.isEmpty(extra)) {
                    countView.setVisibility(View.GONE);
                    iconView2.setVisibility(View.GONE);
                    return;
                }
                BaseResult baseResult = BaseResult.parseResult(extra);
                if (baseResult == null) {
                    countView.setVisibility(View.GONE);
                    iconView2.setVisibility(View.GONE);
                    return;
                }
                float score = baseResult.getScore();
                // "#.##" keeps at most two decimals and drops trailing zeros. For example, 87.456
                // gives "87.46" and 90.0 gives "90".
                String strCount = new DecimalFormat("#.##").format(score);
                countView.setVisibility(View.VISIBLE);
                countView.setText(context.getString(R.string.voice_score_fmt, String.valueOf(strCount)));
                iconView2.setVisibility(View.GONE);
            } else if ("130201".equals(type)) {
                iconView2.setImageResource(R.drawable.bg_small_private);
                iconView2.setVisibility(View.GONE);
                countView.setText(context.getString(R.string.read_msg_count_fmt, num));

            } else if ("1020".equals(type)) {
                countView.setText(context.getString(R.string.enroll_count_fmt, num));

            } else if ("1040".equals(type)) {
                countView.setText(context.getString(R.string.meeting_join_fmt, num));
            } else if ("1059".equals(type) || "1129".equals(type)) {
                countView.setText(context.getString(R.string.submit_home_work_fmt, num));

            } else if ("1002".equals(type)) {
                countView.setText(StringUtil.isEmpty(message.getContentType()) && StringUtil.isEmpty(message.getSubContentType())
                        ? context.getString(R.string.read_msg_count_fmt, num)
                        : context.getString(R.string.submit_home_work_fmt, num));

            } else if ("1047".equals(type) || "1069".equals(type) || "1075".equals(type)) {
                countView.setText(context.getString(R.string.join_title_fmt, num));
            } else if ("1042".equals(type) || "1208".equals(type)) {
                countView.setText(context.getString(R.string.join_title_fmt, num));

            } else if ("1186".equals(type)) {
                // A zero count clears the text but leaves the view visible.
                countView.setText(num == 0 ? "" : context.getString(R.string.recitation_submit_count, String.valueOf(num)));
            } else if ("124401".equals(type)) {
                countView.setText(num == 0 ? "" : context.getString(R.string.sport_submit_count, String.valueOf(num)));
            } else if ("1185".equals(type)) {
                if (!StringUtil.isEmpty(message.getEnrollInfo())) {
                    countView.setText(context.getString(R.string.enroll_count_fmt, num));
                    if (listener2 != null) {
                        countView.setTag(message);
                        countView.setClickable(true);
                        countView.setOnClickListener(listener2);
                    }
                    // Returns before the final visibility call, because countView was already made
                    // visible above.
                    return;
                } else {
                    countView.setText(context.getString(R.string.read_msg_count_fmt, num));
                }
            } else if ("1080".equals(type) || "1102".equals(type) || CommCheck.isSystemCode(type)
                    || "1228".equals(type) || "1081".equals(type) || "1195".equals(type) || "108501".equals(type)) {
                countView.setText(context.getString(R.string.read_msg_count_fmt, num));
                if (listener1 != null) {
                    countView.setTag(message);
                    countView.setClickable(true);
                    countView.setOnClickListener(listener1);
                }
            } else if ("121201".equals(type)) {
                countView.setText(context.getString(R.string.read_msg_count_fmt, num));
                if (listener1 != null) {
                    countView.setTag(message);
                    countView.setClickable(true);
                    countView.setOnClickListener(listener1);
                }
            } else if (StringUtil.isNotEmpty(type) || collapsed) {
                countView.setText(context.getString(R.string.read_msg_count_fmt, num));
            } else {
                countView.setVisibility(View.GONE);
                return;
            }
            countView.setVisibility(View.VISIBLE);
        } else {
            // With comments off, neither the icon nor the count is shown.
            iconView2.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
        }
    }

    public void setSourceType(String fromType) {
        this.mode = fromType;
    }

    public int countOf(MessageDetail message) {
        return message.getCount();
    }

    /**
     * Returns null when the layout has no book stub.
     */
    public View getBookItemView() {
        if (bookItemStub == null) {
            return null;
        }
        // ViewStub.inflate works only once, because the stub removes itself from its parent.
        // Caching bookItemView keeps later binds from inflating again.
        if (bookItemView == null) {
            View view = bookItemStub.inflate();
            if (view == null) {
                return null;
            }
            bookItemView = view.findViewById(R.id.book_item);
            bookIconView = (ImageView) bookItemView.findViewById(R.id.icon);
            bookNameView = (TextView) bookItemView.findViewById(R.id.book_name);
            bookContentView = (TextView) bookItemView.findViewById(R.id.book_content);
        }
        return bookItemView;
    }

}
