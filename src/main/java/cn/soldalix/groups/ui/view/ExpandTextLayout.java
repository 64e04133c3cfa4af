/*
 * Wraps an expandable text view and a toggle button found by id after inflation, and switches the
 * text between a collapsed line limit and the large limit 0x2710. The text view reports its line
 * count back through onLineCountChanged, which decides whether the toggle shows and whether it
 * reads as expand or collapse. Tapping the toggle flips the limit, brackets the change with
 * ExpandCallback before and after calls, and adds or removes the message id in a caller-supplied
 * list so setContent can reopen that message expanded later. A long press on the text hands the
 * copy content to the callback.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;

public class ExpandTextLayout extends LinearLayout implements ExpandTextView.LineCountListener,
        View.OnClickListener, View.OnLongClickListener {

    public interface Callback {
        void onExpandChanged(ExpandTextLayout layout, ExpandTextView textView, View button, boolean collapsed);
        void onCollapseChanged(ExpandTextLayout layout, ExpandTextView textView, View button, boolean collapsed);
        void onTextLongClick(ExpandTextLayout layout, ExpandTextView textView, String selectedText);
    }

    /**
     * Found in onFinishInflate; setContent, setTextColor and setCollapseLines call it directly, so
     * they need the layout inflated with an expand_text child first.
     */
    private ExpandTextView mTextView;
    private TextView mExpandButton;
    private int mCollapseLines;
    /**
     * When true, setContent keeps the limit given to setExpanded and the toggle button stays
     * hidden.
     */
    private boolean mExpanded;
    private ExpandCallback mCallback;
    private boolean mShowToggle;
    private String mCopyContent;
    private String mCurrentMsgId;
    /**
     * The limit last applied to the text; a value of 0x2710 means the text is expanded, which
     * onClick uses to pick the toggle direction.
     */
    private int mCurrentMaxLines;
    /**
     * The caller's list itself is kept, so ids added or removed in onClick are seen by the caller
     * and by any other layout given the same list.
     */
    private ArrayList<String> mRememberedMsgIds;

    public ExpandTextLayout(Context context) {
        super(context);
    }

    public ExpandTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface ExpandCallback {
        /**
         * 当长按文字时回调
         * @param layout 包容展开文本控件布局
         * @param textView 展开文本控件
         * @param copyContent 要复制内容
         */
        void onLongCopy(ExpandTextLayout layout, ExpandTextView textView, String copyContent);

        /**
         * 当文本展开前回调
         * @param layout 包容展开文本控件布局
         * @param textView 展开文本控件
         * @param expandButton 展开按钮
         * @param willExpand 是否展开
         */
        void onBeforeToggle(ExpandTextLayout layout, ExpandTextView textView, View expandButton, boolean willExpand);

        /**
         * 当文本展开后回调
         * @param layout 包容展开文本控件布局
         * @param textView 展开文本控件
         * @param expandButton 展开按钮
         * @param expanded 已经展开
         */
        void onAfterToggle(ExpandTextLayout layout, ExpandTextView textView, View expandButton, boolean expanded);
    }

    /**
     * The same callback under the name the screens use.
     */
    public interface ExpandListener extends ExpandCallback {
    }

    @Override
    public void onLineCountChanged(ExpandTextView view, int count) {
        if (mExpandButton == null) {
            return;
        }
        // 根据当前的行数，低于折叠行数的时候隐藏，高于的时候显示展开按钮，收缩的行数等于当前行数的时候显示收缩按钮
        if (!mExpanded && count > mCollapseLines && mShowToggle) {
            mExpandButton.setVisibility(VISIBLE);
            mExpandButton.setText(count>mCurrentMaxLines ?R.string.expand_text :R.string.collapse_text);
        } else {
            mExpandButton.setVisibility(GONE);
        }
    }

    public final void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * Sets the text, then, unless a fixed expanded state was set, picks the collapse limit or
     * 0x2710 for a remembered id; setMaxLines is skipped when the limit is unchanged.
     */
    public final void setContent(String msgId, CharSequence text) {
        mCurrentMsgId = msgId;
        mTextView.setText(text);
        if (mExpanded) {
            return;
        }
        int maxLines = mCollapseLines;
        if (mRememberedMsgIds != null && mRememberedMsgIds.contains(msgId)) {
            maxLines = 0x2710;
        }
        if (mCurrentMaxLines != maxLines) {
            mCurrentMaxLines = maxLines;
            mTextView.setMaxLines(maxLines);
        }
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setShowToggle(boolean showToggle) {
        mShowToggle = showToggle;
    }

    public void setExpanded(boolean expanded, int maxLine) {
        this.mExpanded = expanded;
        if (expanded) {
            mCurrentMaxLines = maxLine;
            mTextView.setMaxLines(maxLine);
        }
    }

    public ExpandTextView getTextView() {
        return mTextView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.expand: {
                // Expanding records the current message id so a later setContent with that id
                // restores the expanded limit; collapsing removes it again.
                if (mCurrentMaxLines != 0x2710) {
                    if (mCallback != null) {
                        mCallback.onBeforeToggle(this, mTextView, v, true);
                    }
                    mCurrentMaxLines = 0x2710;
                    mTextView.setMaxLines(mCurrentMaxLines);
                    if (mRememberedMsgIds != null && mCurrentMsgId!= null) {
                        mRememberedMsgIds.add(mCurrentMsgId);
                    }
                    if (mCallback != null) {
                        mCallback.onAfterToggle(this, mTextView, v, true);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onBeforeToggle(this, mTextView, v, false);
                    }
                    mCurrentMaxLines = mCollapseLines;
                    mTextView.setMaxLines(mCurrentMaxLines);// 默认未展开时指定收缩的时候的最大行数
                    // Re-sets the same text so it is laid out again under the collapsed limit.
                    mTextView.setText(mTextView.getText());
                    if (mRememberedMsgIds != null) {
                        mRememberedMsgIds.remove(mCurrentMsgId);
                    }
                    if (mCallback != null) {
                        mCallback.onAfterToggle(this, mTextView, v, false);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTextView = (ExpandTextView) findViewById(R.id.expand_text);
        if (mTextView != null) {
            mTextView.setCallback(this);
            mTextView.setOnLongClickListener(this);
        }

        mExpandButton = (TextView) findViewById(R.id.expand);
        if (mExpandButton != null) {
            mExpandButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.expand_text: {
                // Consumes the long press only when a callback and non-empty copy content exist;
                // otherwise returns false so the default long-click handling runs.
                if (mCallback != null && !StringUtil.isEmpty(mCopyContent)) {
                    mCallback.onLongCopy(this, mTextView, mCopyContent);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * 设置回调
     * @param callback see {@link ExpandCallback}
     */
    public void setCallback(ExpandCallback callback) {
        this.mCallback = callback;
    }

    /**
     * 设置折叠行数
     * @param collapseLines 折叠行数
     */
    public void setCollapseLines(int collapseLines) {
        // Also resets the current limit, so any expanded limit on this layout is dropped until the
        // toggle is tapped again.
        this.mCollapseLines = collapseLines;
        mCurrentMaxLines = mCollapseLines;
        mTextView.setMaxLines(mCollapseLines);// 默认未展开时指定收缩的时候的最大行数
    }

    /**
     * 设置长按复制的内容
     * @param copyContent 复制内容
     */
    public void setCopyContent(String copyContent) {
        this.mCopyContent = copyContent;
    }

    public void setRememberExpandMsgIds(ArrayList<String> ids) {
        this.mRememberedMsgIds = ids;
    }
}
