/*
 * Handles touch and key navigation over the clickable spans in a TextView's text, tinting the
 * pressed or focused link with a background span and firing its click. Arrow keys and Enter all go
 * through moveToLink, which collects the clickable spans on the lines visible in the view and then
 * picks the next or previous link relative to the current selection, or clicks the link the
 * selection covers. A touch is turned into a character offset; pressing a link highlights it and
 * releasing clicks it. Each tap also records in UserPrefsCache whether it hit a link, under the
 * key from initWithContext. One shared instance and its static context and key serve every caller,
 * so the latest initWithContext call decides where that flag is saved.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.ui.view.BorderedImageSpan;

/**
 * 自己实现的链接选中LinkMovementMethod。
 */
public class LinkMovementMethod extends ScrollingMovementMethod {

    // moveToLink 的动作类型
    private static final int MOVE_TO_ALL = 1;
    /**
     * Previous-link moves are used by up and left; next-link moves are used by down and right.
     */
    private static final int MOVE_TO_PREV = 2;
    private static final int MOVE_TO_NEXT = 3;

    /**
     * Static and overwritten on each initWithContext call; onTouchEvent only writes the click flag
     * when the context is set and the key is not blank.
     */
    private static Context appContext;
    private static String statKey;

    /**
     * Created lazily by initWithContext or getInstance and then shared; creation is not
     * synchronized.
     */
    private static LinkMovementMethod instance = null;

    /**
     * Returns the shared instance after storing the context and key used for click tracking;
     * getInstance returns the same object and keeps whatever values were stored here last.
     */
    public static MovementMethod initWithContext(Context c, String key) {
        if (instance == null)
            instance = new LinkMovementMethod();
        appContext = c;
        statKey = key;
        return instance;
    }

    /**
     * One span object, created on the first highlight and reused, so setting it again moves the
     * single highlight instead of adding another.
     */
    private SELECTION highlightSpan;
    /**
     * Zero-length marker placed at offset 0 when focus arrives backward; moveToLink checks for it
     * when the buffer has no selection.
     */
    private static Object focusMarker = new NoCopySpan() {};
    /**
     * Own subclass so clearHighlight removes only this highlight and leaves other background-color
     * spans in the text alone.
     */
    private static final class SELECTION extends BackgroundColorSpan implements NoCopySpan {
        public SELECTION(int color) {
            super(color);
        }
    }

    @Override
    public boolean canSelectArbitrarily() {
        return true;
    }

    @Override
    protected boolean down(TextView widget, Spannable buffer) {
        // When no later visible link exists this returns false instead of scrolling, so the key is
        // left unhandled here.
        if (moveToLink(MOVE_TO_NEXT, widget, buffer))
            return true;
        return false;
    }

    @Override
    protected boolean handleMovementKey(TextView widget, Spannable buffer,
                                        int keyCode, int movementMetaState, KeyEvent event) {
        // Enter or D-pad center triggers a click on the selected link. On Honeycomb and later this
        // needs no modifier keys and the first ACTION_DOWN; on older versions it only checks that
        // the key is not a repeat.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (KeyEvent.metaStateHasNoModifiers(movementMetaState)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getRepeatCount() == 0
                            && moveToLink(MOVE_TO_ALL, widget, buffer)) {
                        return true;
                    }
                }
            } else {
                if (event.getRepeatCount() == 0
                        && moveToLink(MOVE_TO_ALL, widget, buffer)) {
                    return true;
                }
            }
        }
        // All other keys keep the scrolling behaviour of ScrollingMovementMethod.
        return super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
    }

    public static MovementMethod getInstance() {
        if (instance == null)
            instance = new LinkMovementMethod();
        return instance;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        // Drops any highlight and focus marker left over from earlier text when the method is
        // attached.
        clearHighlight(text);
        text.removeSpan(focusMarker);
    }

    @Override
    protected boolean left(TextView widget, Spannable buffer) {
        if (moveToLink(MOVE_TO_PREV, widget, buffer))
            return true;
        return false;
    }

    @Override
    public void onTakeFocus(TextView widget, Spannable text, int dir) {
        clearHighlight(text);
        // Backward focus, for example moving up into the view, leaves the start marker. Forward
        // focus removes it.
        if ((dir & View.FOCUS_BACKWARD) != 0)
            text.setSpan(focusMarker, 0, 0, Spannable.SPAN_POINT_POINT);
        else
            text.removeSpan(focusMarker);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();
        // Only press and release are handled; moves fall through and return false.
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_DOWN) {
            // Converts view coordinates to layout coordinates: subtract padding, then add scroll.
            // For example, a touch at y=120 with top padding 20 and scrollY 300 becomes layout y
            // 400.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // Spans covering the touched offset; when several overlap only the first is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                    clearHighlight(buffer);
                    // A tap on a link stores false for the click flag; a tap that misses every
                    // link stores true.
                    if (appContext != null && !StringUtils.isBlank(statKey))
                        UserPrefsCache.saveClickEnable(appContext, statKey, false);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // Image-tag spans get no pressed highlight but are still clicked on release.
                    if (!(links[0] instanceof BorderedImageSpan.ImageTagClickableSpan))
                        highlightRange(widget, buffer, buffer
                                .getSpanStart(links[0]), buffer
                                .getSpanEnd(links[0]));
                }
                // A link touch is consumed; touches on plain text return false so the widget can
                // handle them.
                return true;
            } else {
                if (appContext != null && !StringUtils.isBlank(statKey))
                    UserPrefsCache.saveClickEnable(appContext, statKey, true);
            }
            clearHighlight(buffer);
            return false;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture must not leave the pressed tint behind.
            clearHighlight(buffer);
        }
        return false;
    }

    @Override
    protected boolean right(TextView widget, Spannable buffer) {
        if (moveToLink(MOVE_TO_NEXT, widget, buffer))
            return true;
        return false;
    }

    @Override
    protected boolean up(TextView widget, Spannable buffer) {
        if (moveToLink(MOVE_TO_PREV, widget, buffer))
            return true;
        return false;
    }

    private void clearHighlight(Spannable buffer) {
        // Before the first highlight there is no span to remove.
        if (highlightSpan != null)
            buffer.removeSpan(highlightSpan);
    }

    private void highlightRange(TextView widget, Spannable buffer, int start,
                                int end) {
        // The pressed color is resolved once from the first widget's resources and reused for
        // every later widget.
        if (highlightSpan == null) {
            synchronized (this) {
                if (highlightSpan == null) {
                    highlightSpan = new SELECTION(widget.getContext()
                            .getResources().getColor(R.color.bg_clickable_text_pressed));
                }
            }
        }
        // Setting the same span object again moves the existing highlight to the new range.
        buffer.setSpan(highlightSpan, start, end, 0);
    }

    private boolean moveToLink(int movDir, TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();
        // The visible window runs from scrollY to scrollY plus the height minus vertical padding.
        // For example, scrollY 300, height 500 and padding 40 give 300 to 760. Only links on the
        // lines in that range are candidates.
        int padding = widget.getTotalPaddingTop()
                + widget.getTotalPaddingBottom
                        ();
        int top = widget.getScrollY();
        int bottom = top + widget.getHeight() - padding;
        int firstLineTop = layout.getLineForVertical(top);
        int lastLinebottom = layout.getLineForVertical(bottom);
        int selectionStart = layout.getLineStart(firstLineTop);
        int selectionEnd = layout.getLineEnd(lastLinebottom);
        ClickableSpan[] links = buffer.getSpans(selectionStart, selectionEnd,
                ClickableSpan.class);
        // The endpoints may be in either order; with no selection both are -1.
        int selStart = Selection.getSelectionStart(buffer);
        int selEnd = Selection.getSelectionEnd(buffer);
        int selMin = Math.min(selStart, selEnd);
        int selMax = Math.max(selStart, selEnd);
        // With no selection and the backward-focus marker present, the selection is treated as
        // collapsed at the end of the text.
        if (selMin < 0) {
            if (buffer.getSpanStart(focusMarker) >= 0)
                selMin = selMax = buffer.length();
        }
        // A selection wholly after or before the visible lines is collapsed to a sentinel. A
        // collapsed selection lets every visible link qualify below.
        if (selMin > selectionEnd) {
            selMin = selMax = Integer.MAX_VALUE;
        }
        if (selMax < selectionStart) {
            selMin = selMax = -1;
        }
        switch (movDir) {
            // Needs a non-empty selection and clicks only when exactly one clickable span overlaps
            // it.
            case MOVE_TO_ALL:
                if (selMin == selMax)
                    return false;
                ClickableSpan[] spans = buffer.getSpans(selMin, selMax,
                        ClickableSpan.class);
                if (spans.length == 1) {
                    spans[0].onClick(widget);
                }
                break;
            case MOVE_TO_NEXT:
                // Picks the link with the smallest start after the selection's start, or the first
                // visible link when the selection is collapsed. For example, with links at 5–9 and
                // 20–25 and 5–9 selected, it picks 20–25.
                int bestStart = Integer.MAX_VALUE;
                int bestEnd = Integer.MAX_VALUE;
                for (ClickableSpan link : links) {
                    int linkStart = buffer.getSpanStart(link);
                    if ((linkStart > selMin || selMin == selMax)
                            && linkStart < bestStart) {
                        bestStart = linkStart;
                        bestEnd = buffer.getSpanEnd(link);
                    }
                }
                // A match is selected and highlighted and the move is reported as handled; with no
                // match the caller gets false.
                if (bestEnd < Integer.MAX_VALUE) {
                    Selection.setSelection(buffer, bestStart, bestEnd);
                    highlightRange(widget, buffer, bestStart, bestEnd);
                    return true;
                }
                break;
            case MOVE_TO_PREV:
                // Picks the link with the largest end before the selection's end, or the last
                // visible link when the selection is collapsed. For example, with 20–25 selected,
                // 5–9 qualifies because 9 is less than 25.
                bestStart = -1;
                bestEnd = -1;
                for (ClickableSpan link : links) {
                    int linkEnd = buffer.getSpanEnd(link);
                    if ((linkEnd < selMax || selMin == selMax)
                            && linkEnd > bestEnd) {
                        bestStart = buffer.getSpanStart(link);
                        bestEnd = linkEnd;
                    }
                }
                if (bestStart >= 0) {
                    Selection.setSelection(buffer, bestStart, bestEnd);
                    highlightRange(widget, buffer, bestStart, bestEnd);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
