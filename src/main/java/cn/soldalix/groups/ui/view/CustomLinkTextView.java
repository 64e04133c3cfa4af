/*
 * Styles a TextView as a link whenever it is constructed: it sets a 1.1 line-spacing multiplier,
 * removes font padding, and applies a text colour. The colour is the link_text resource, unless
 * the current user info has a non-empty link colour, in which case resolveLinkColor supplies it.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.StringUtils;

@SuppressLint("AppCompatCustomView")
public class CustomLinkTextView extends TextView {
    public CustomLinkTextView(Context context) {
        super(context);
        applyLinkColor();
    }

    public CustomLinkTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyLinkColor();
    }

    public CustomLinkTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLinkColor();
    }

    public CustomLinkTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyLinkColor();
    }

    /**
     * Reads UserInfo on every call, so calling this again picks up a changed link colour and
     * overwrites any colour set earlier.
     */
    public void applyLinkColor() {
        // Adds no extra spacing and multiplies line height by 1.1.
        setLineSpacing(0.0f, 1.1f);
        setIncludeFontPadding(false);
        Context context = getContext();
        int linkColor = context.getResources().getColor(R.color.link_text);
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
            linkColor = userInfo.resolveLinkColor(context);
        }
        setTextColor(linkColor);
    }


    /**
     * Sets a fixed colour; a later applyLinkColor call replaces it.
     */
    public void setCustomeTextColor(int displayLinkColor) {
        setTextColor(displayLinkColor);
    }
}
