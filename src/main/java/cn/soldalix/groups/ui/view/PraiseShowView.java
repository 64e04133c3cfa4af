/*
 * Renders praisers as one line of space-separated names in the text child, and a name is clickable
 * when its item also has an id. bindPraises reads names and ids through a provider from the
 * caller, puts a span over each name and stores the click listener as a tag on the TextView. Each
 * span looks that tag up on click, so a span holds only an id and a name.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;

public class PraiseShowView extends LinearLayout {

    public interface DataProvider<T> {
        String getPraiseUserId(T item);
        String getPraiseUserName(T item);
    }

    /**
     * Holds only the Callback type; its private constructor allows no instances.
     */
    public static final class Adapter {
        private Adapter() {
        }

        public interface Callback {
            String getPraiseUserId(cn.soldalix.groups.logic.model.MessageItem.PraiseUser user);
        }
    }
    private TextView praiseText;
    public PraiseShowView(Context context) {
        super(context);
    }

    public PraiseShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PraiseShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PraiseShowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        praiseText = (TextView) findViewById(R.id.text);
    }

    /**
     * Hides the view for null or empty input and when no item yields a name. Items with no name
     * are skipped; a named item with no id shows as plain text.
     */
    @SuppressWarnings("unchecked")
    public void bindPraises(ArrayList info, PraiseItemProvider praiseItemProvider, PraiseClickableSpan.OnPraiseClickListener onPraiseClickListener) {
        if (info == null || info.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Object o : info) {
            String name = praiseItemProvider.getPraiserName(o);
            if (StringUtil.isEmpty(name)) {
                continue;
            }

            builder.append(name).append(' ');

            String praiserId = praiseItemProvider.getPraiserId(o);
            if (StringUtil.isEmpty(praiserId)) {
                continue;
            }

            PraiseClickableSpan clickableSpan = new PraiseClickableSpan(praiserId, name);
            // After name and a space are appended, the name covers [length - name.length - 1,
            // length - 1). The first name "Ann" gives length 4 and a span over 0..3, leaving the
            // space unlinked.
            builder.setSpan(clickableSpan, builder.length() - name.length() - 1, builder.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (builder.length() < 1) {
            setVisibility(GONE);
            return;
        }

        // Drops the space appended after the last name.
        builder.delete(builder.length() - 1, builder.length());
        setVisibility(VISIBLE);
        praiseText.setText(builder);
        praiseText.setTag(R.id.tag_on_like_listener, onPraiseClickListener);
        // Spans only get clicks under a link movement method; it is set once and kept on later
        // binds.
        if (praiseText.getMovementMethod() == null) {
            praiseText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    public interface PraiseItemProvider<T> {
        String getPraiserName(T t);

        String getPraiserId(T t);
    }

    public static class PraiseClickableSpan extends ClickableSpan {

        public PraiseClickableSpan(String praiserId, String name) {
            this.name = name;
            this.praiserId = praiserId;
        }

        private String name;

        private String praiserId;

        @Override
        public void onClick(View widget) {
            // The listener is read from the tag bindPraises set, so a span needs no reference to
            // it; a missing tag makes the click do nothing.
            OnPraiseClickListener clickListener = (OnPraiseClickListener) widget.getTag(R.id.tag_on_like_listener);
            if (clickListener != null) {
                clickListener.onPraiserClick(praiserId, name);
            }
        }

        /**
         * Left empty so names keep the text's normal paint instead of a link colour and underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        public interface OnPraiseClickListener {
            void onPraiserClick(String praiserId, String name);
        }
    }
}
