/*
 * Converts mention markup of the form {\@\id\name\} into clickable spans and back.
 * parseMentionsWithSpans replaces each well-formed markup with "@" plus its first segment and
 * covers that text with a MentionSpan. spannableToPlainText rebuilds markup from those spans, and
 * toDisplayText renders markup as plain "@id" text. MentionTextWatcher keeps spans consistent
 * while the user edits: it drops spans that are cut into and parses markup that is pasted in.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;

import app.evaluation.teacher.PublishEvaluateFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 跟@有关的辅助类
 *
 */
public class MentionUtils {

    /**@ 的正则
     */
    public static final Pattern MENTION_PATTERN = Pattern
            .compile("\\{\\\\@\\\\.+?\\\\\\}");

    /**命名的 @ 的正则
     */
    public static final Pattern NAMED_MENTION_PATTERN = Pattern
            .compile("\\{\\\\@\\\\.+?\\\\.+?\\\\\\}");

    /**
     * 把 被@的字符串 转换成 {@link MentionSpan} 对象
     *
     * @param text
     *            待转换的字符串{@link CharSequence}
     * @return 转换完成后的新 {@link CharSequence}，如果待转换的字符串中没有提及到任何 @人，则直接返回源字符串。
     */
    public static CharSequence parseMentions(Context context, CharSequence text) {
        return parseMentionsWithSpans(context, text, null, 0);
    }

    /**
     * 把 被@的字符串 转换成 {@link MentionSpan} 对象，同时允许保留原始span
     * @param context 上下文
     * @param text 待转换的字符串{@link CharSequence}
     * @param extra 传递特殊值
     * @param start 从指定位置开始转换，0表示全部
     * @return 转换完成后的新 {@link CharSequence}，如果待转换的字符串中没有提及到任何 @人，则直接返回源字符串。
     */
    public static CharSequence parseMentionsWithSpans(Context context, CharSequence text, String extra, int start) {
        // Matches with fewer than two inner segments are found here too and are left unchanged by
        // the segment checks below.
        Matcher matcher = MENTION_PATTERN.matcher(text);
        boolean hm = matcher.find();
        if (!hm) {
            return text;
        }
        SpannableStringBuilder builder;
        // A SpannableStringBuilder argument is edited in place and returned; other text is copied
        // first.
        if (text instanceof SpannableStringBuilder) {
            builder = (SpannableStringBuilder) text;
        } else {
            builder = new SpannableStringBuilder(text);
        }
        // 之前的替换造成的长度差
        int offset = 0;
        while (hm) {
            int index = matcher.start();
            // Matches that begin before start are skipped and stay as raw markup.
            if (index >= start) {
                String orginalStr = matcher.group();
                int firstPosition = orginalStr.indexOf('\\');
                firstPosition = orginalStr.indexOf('\\', firstPosition + 1);
                int lastPosition = orginalStr.lastIndexOf('\\');
                int middlePosition = firstPosition;
                while (true) {
                    int nextPosition = orginalStr.indexOf('\\', middlePosition + 1);
                    if (nextPosition == lastPosition) {
                        // 缺少分隔符或第一段为空时不替换
                        if (middlePosition != firstPosition && middlePosition != (++firstPosition)
                                && middlePosition != lastPosition) {
                            int replaceIndex = index - offset;
                            String orginal = orginalStr.substring(firstPosition, middlePosition);
                            String name = orginalStr.substring(middlePosition + 1, lastPosition);
                            String key2 = "@" + orginal;
                            builder.replace(replaceIndex, replaceIndex + orginalStr.length(), key2);
                            int highlightColor = context.getResources().getColor(R.color.link_text);
                            UserInfo userInfo = UserInfo.getInstance();
                            if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
                                highlightColor = userInfo.resolveLinkColor(context);
                            }
                            MentionSpan mentionSpan = StringUtils.isEmpty(extra) ? new MentionSpan(name, orginal, highlightColor)
                                    : new MentionSpan(name, orginal, extra, highlightColor);
                            // The span covers exactly "@" plus the id, clipped to the builder
                            // length.
                            int stopPos = Math.min(builder.length(), replaceIndex + orginal.length() + 1);
                            builder.setSpan(mentionSpan, replaceIndex, stopPos,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            offset += orginalStr.length() - orginal.length() - 1;
                        }
                        break;
                    }
                    middlePosition = nextPosition;
                }
            }
            hm = matcher.find();
        }
        return builder;
    }

    /**把{@link Spannable}中的普通文本和{@link MentionSpan}转换成带标签的文本
     *
     * @param sp
     *            待转换的{@link Spannable}
     * @param userIds
     *            用于收集被@的人，可为null
     * @return 转换后的文本，没有{@link MentionSpan}时返回null
     *
     * @see #toDisplayText(String)
     */
    public static String spannableToPlainText(Spannable sp,
                                              ArrayList<String> userIds) {
        // Returns null, not the original text, when there are no MentionSpans, so callers must
        // handle null.
        String returnStr = null;
        MentionSpan[] spans = sp.getSpans(0, sp.length(), MentionSpan.class);
        if (spans == null || spans.length < 1) {
            return returnStr;
        }
        // getSpans does not promise document order, so spans are sorted by start before walking
        // the text.
        Arrays.sort(spans, new SpanStartComparator(sp));

        StringBuilder builder = new StringBuilder();
        int lastSpanEndIndex = 0; // 伪指针,表示while循环中上次使用的span的尾下标
        for (MentionSpan span : spans) {
            int spanStart = sp.getSpanStart(span);
            // 添加span前的非span文字
            if (spanStart > lastSpanEndIndex) { // 伪指针尾下标大于伪指针头下标
                builder.append(sp.subSequence(lastSpanEndIndex, spanStart));
            }
            String name = span.getName();
            builder.append(buildMentionMarkup(span.getUserId(), name, false));
            lastSpanEndIndex = sp.getSpanEnd(span);
            // Despite the parameter name, it is the span's name that is added, and each one only
            // once.
            if (userIds != null && !userIds.contains(name)) {
                userIds.add(name);
            }
        }
        // 添加最后一个span后的非span文字
        if (lastSpanEndIndex > 0 && lastSpanEndIndex < sp.length()) {
            builder.append(sp.subSequence(lastSpanEndIndex, sp.length()));
        }
        returnStr = builder.toString();
        return returnStr;
    }

	/**
	 * 把带标签的字符窜变成人类可读的字符窜，主要展示处理
	 * 
	 * @param text
	 * @return
	 */
	public static String toDisplayText(String text) {
		// Null or empty input returns an empty string rather than null.
		if (StringUtils.isEmpty(text)) {
			return "";
		}
		Matcher matcher = MENTION_PATTERN.matcher(text);
		boolean find = matcher.find();
		if (!find) {
			return text;
		}
		StringBuilder builder = new StringBuilder();
		int lastSpanEndIndex = 0; // 伪指针,表示while循环中上次使用的span的尾下标
		while (find) {
			int spanStart =  matcher.start();
			// 添加span前的非span文字
			if (spanStart > lastSpanEndIndex) { // 伪指针尾下标大于伪指针头下标
				builder.append(text.substring(lastSpanEndIndex, spanStart));
			}
			int spanEnd = matcher.end();
			lastSpanEndIndex = spanEnd;

			// 获取自定义标签内容
			String orginalStr = matcher.group();
			int firstPosition = orginalStr.indexOf('\\');
			firstPosition = orginalStr.indexOf('\\', firstPosition + 1);
			int lastPosition = orginalStr.lastIndexOf('\\');
			int middlePosition = firstPosition;
			String displayText = orginalStr;
			while (true) {
				int nextPosition = orginalStr.indexOf('\\', middlePosition + 1);
				if (nextPosition == lastPosition) {
					// 缺少分隔符或第一段为空时原样输出
					if (middlePosition != firstPosition && middlePosition != (++firstPosition)
							&& middlePosition != lastPosition) {
						String userId = orginalStr.substring(firstPosition, middlePosition);
						displayText = "@" + userId;
					}
					break;
				}
				middlePosition = nextPosition;
			}
			builder.append(displayText);
			find = matcher.find();
		}
		// 添加最后一个span后的非span文字
		if (lastSpanEndIndex < text.length()) {
			builder.append(text.substring(lastSpanEndIndex));
		}
		text = builder.toString();
		return text;
	}

    /**
     * 用这个自动识别被@的人名的{@link TextWatcher}
     *
     */
    public static class MentionTextWatcher implements TextWatcher {
        private final Context context;
        /**
         * needsInsert and needsDelete carry decisions from the before and on callbacks into
         * afterTextChanged, where the editable may be changed.
         */
        private boolean needsInsert;
        private boolean needsDelete;
        private int spanStart;
        private int spanEnd;
        private CharSequence newText;
        /**
         * Turned off while afterTextChanged re-inserts parsed text, so the callbacks fired by that
         * edit are ignored.
         */
        private boolean enable = true;

        public MentionTextWatcher(Context context) {
            this.context = context;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (needsDelete) {
                editable.delete(spanStart, spanEnd);
                needsDelete = false;
            }
            if (needsInsert) {
				enable = false;

                needsInsert = false;
                // Removes the raw inserted text at spanStart and puts back its parsed version with
                // spans.
                editable.delete(spanStart, spanStart + newText.length());
                // parseMentions out the mentions from the spanned text
                CharSequence mentions = parseMentions(context, newText);
                editable.insert(spanStart, mentions);

				enable = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (!enable) {
                return;
            }
            // reset start
            spanStart = -1;
            needsDelete = false;
            // if user is deleting or replacing text, we need to delete the span
            if ((count > 0 || (after > 0 && start < s.length()))
                    && (s instanceof SpannableStringBuilder)) {
                SpannableStringBuilder editable = (SpannableStringBuilder) s;
                MentionSpan[] spans = editable.getSpans(start,
                        start + count, MentionSpan.class);
                if (spans != null && spans.length >= 1) {
                    if (count > 0) {
                        // we need to delete this span. we'll do so in
                        // afterTextChanged
                        int spanStart = editable.getSpanStart(spans[0]);
                        int spanEnd = editable
                                .getSpanEnd(spans[spans.length - 1]);
                        // A single span whose end is exactly where the deletion ends means a
                        // backspace at the end of a mention. For example, with @u1 at 0..3,
                        // deleting char 2 schedules removal of 0..2, so the whole mention goes.
                        if (spans.length < 2 && start + count == spanEnd) {
                            // deleting up to the end of the span: remove the rest of it in afterTextChanged
                            this.spanStart = spanStart;
                            this.spanEnd = start;
                            needsDelete = true;
                        }
                        // Every span that touches the changed range loses its span, so edited
                        // mentions become plain text.
                        for (MentionSpan span : spans) {
                            editable.removeSpan(span);
                        }
                    } else {
                        for (MentionSpan span : spans) {
                            int spanStart = editable.getSpanStart(span);
                            int spanEnd = editable.getSpanEnd(span);
                            // A pure insertion strictly inside a span drops that span, while
                            // typing at either edge keeps it.
                            if (start > spanStart && start < spanEnd) {
                                editable.removeSpan(span);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (!enable) {
                return;
            }
            // Keeps the span start chosen for a pending delete; otherwise the change position is
            // used.
            if (spanStart == -1) {
                spanStart = start;
            }
            needsInsert = false;
            if (count > 0) {
                newText = s.subSequence(start, start + count);
                // Only markup with both an id and a name triggers re-parsing of the inserted text.
                Matcher matcher = NAMED_MENTION_PATTERN.matcher(newText);
                if (matcher.find()) {
                    // 我们要看一下插入后的文字中有没有包含被@的人
                    // if so, flag it for parseMentions during
                    // afterTextChanged
                    needsInsert = true;
                }
            }
        }
    }

    private static class SpanStartComparator implements Comparator<MentionSpan> {
        private Spannable sp;

        public SpanStartComparator(Spannable sp) {
            this.sp = sp;
        }

        /**
         * Orders spans by their current start in sp, ascending.
         */
        public int compare(MentionSpan a, MentionSpan b) {
            int p = sp.getSpanStart(a);
            int q = sp.getSpanStart(b);
            return p < q ? -1 : p > q ? 1 : 0;
        }
    }

    /**
     * 被@的人的 {@link ClickableSpan}
     *
     */
    public static class MentionSpan extends ClickableSpan {

        // 被@的人
        private String name;

        // 被@的人的ID
        private String userId;

        // 字体颜色
        private int color;

        // 特殊值
        private String extra;

        public MentionSpan(String name, String userId, int color) {
            this.name = name;
            this.userId = userId;
            this.color = color;
        }

        public MentionSpan(String name, String userId, String extra, int color) {
            this.name = name;
            this.userId = userId;
            this.color = color;
            this.extra = extra;
        }

        public String getName() {
            return name;
        }

        public String getUserId() {
            return userId;
        }

        public interface MentionClickListener {
            void onMentionClick(String userName, String userId);
            void onMentionClickInReply(String userName, String userId, ReplyListView replyListView);
            void onMentionClickWithExtra(String userName, String userId, String extra);
        }

        /**
         * A reply list view on the widget's tag takes precedence over extra, and extra over the
         * plain callback. The member-detail listener still runs when there is no mention listener,
         * when the name is null, or after the plain callback.
         */
        @Override
        public void onClick(View widget) {
            MentionClickListener onAtClickListener = (MentionClickListener) widget.getTag(R.id.tag_on_at_click_listener);
            if (onAtClickListener != null
                    && name != null) {
                ReplyListView replyListView = (ReplyListView) widget.getTag(R.id.tag_on_reply_list_view);
                if (replyListView != null) {
                    KeyboardUtils.hideKeyboard(replyListView);
                    onAtClickListener.onMentionClickInReply(name, userId, replyListView);
                    return;
                }
                if (!StringUtils.isEmpty(extra)) {
                    onAtClickListener.onMentionClickWithExtra(name, userId, extra);
                    return;
                }
                onAtClickListener.onMentionClick(name, userId);
            }

            PublishEvaluateFragment.MemberDetailClickListener memberDetailListener = (PublishEvaluateFragment.MemberDetailClickListener) widget.getTag(R.id.custom_id);
            if (null != memberDetailListener) {
                memberDetailListener.openMemberDetail(widget, name);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Only the color is set, and super is not called, so the link is drawn without the
            // ClickableSpan underline.
            paint.setColor(color);
        }
    }

    /**
     * 由关系信息组装 markup
     * @param userId 用户id
     * @param name 用户昵称
     * @param tailSpace 是否添加一个空格后缀
     * @return 返回合规的markup
     */
    public static String buildMentionMarkup(String userId, String name, boolean tailSpace) {
        if (tailSpace) {
            return String.format("{\\@\\%1$s\\%2$s\\} ", userId, name);
        }
        return String.format("{\\@\\%1$s\\%2$s\\}", userId, name);
    }
}
