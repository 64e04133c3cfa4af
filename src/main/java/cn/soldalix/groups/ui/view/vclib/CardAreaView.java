package cn.soldalix.groups.ui.view.vclib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;

/**
 * One card of the in-class question screen (answer, analysis, answer list): a header with the
 * title, an operation switch, a "show answer" switch and a select box, above a content area that
 * holds the card's children from the layout. The content area has id {@code R.id.content} and
 * carries this card's id as an Integer tag, so one click listener can tell the cards apart.
 */
public class CardAreaView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    public interface CardAreaListener {
        /** The operation switch (or, on the answer list, the select box) was turned. */
        void onCardAreaToggled(View v, boolean isChecked);

        /** The "show answer" switch was turned. */
        void onShowAnswerToggled(View v, boolean isChecked);
    }

    private final LinearLayout header;
    private final TextView titleText;
    private final CheckBox operationSwitch;
    private final CheckBox showAnswerSwitch;
    private final CheckBox selectBox;
    private final FrameLayout contentRoot;
    private CardAreaListener eventListener;
    private boolean notify = true;

    public CardAreaView(Context context) {
        this(context, null);
    }

    public CardAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad, pad, pad, pad);
        titleText = new TextView(context);
        header.addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        showAnswerSwitch = new CheckBox(context);
        showAnswerSwitch.setVisibility(GONE);
        showAnswerSwitch.setOnCheckedChangeListener(this);
        header.addView(showAnswerSwitch);
        selectBox = new CheckBox(context);
        selectBox.setVisibility(GONE);
        selectBox.setOnCheckedChangeListener(this);
        header.addView(selectBox);
        operationSwitch = new CheckBox(context);
        operationSwitch.setVisibility(GONE);
        operationSwitch.setOnCheckedChangeListener(this);
        header.addView(operationSwitch);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentRoot = new FrameLayout(context);
        contentRoot.setId(R.id.content);
        addView(contentRoot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The children written in the layout go into the content area. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 2) {
            View child = getChildAt(2);
            removeViewAt(2);
            contentRoot.addView(child);
        }
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (contentRoot != null) {
            contentRoot.setTag(id);
        }
    }

    public View getContentRoot() {
        contentRoot.setTag(getId());
        return contentRoot;
    }

    public void setContentClick(View.OnClickListener listener) {
        contentRoot.setTag(getId());
        contentRoot.setOnClickListener(listener);
    }

    public void setContentShown(boolean shown) {
        contentRoot.setVisibility(shown ? VISIBLE : GONE);
    }

    public void setEventListener(CardAreaListener listener) {
        this.eventListener = listener;
    }

    public void setTitleText(CharSequence text) {
        titleText.setText(text);
    }

    public void setShowOperationIcon(boolean show) {
        operationSwitch.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowSwitch(boolean show) {
        showAnswerSwitch.setVisibility(show ? VISIBLE : GONE);
    }

    public boolean isSwitchOn() {
        return operationSwitch.isChecked();
    }

    /** Shows the select box of the answer list, unchecked unless told. */
    public void setSecSelectState(boolean selected) {
        selectBox.setVisibility(VISIBLE);
        setSelectState(selected);
    }

    /** Checks or clears the select box without telling the listener. */
    public void setSelectState(boolean selected) {
        notify = false;
        selectBox.setChecked(selected);
        notify = true;
        setSelected(selected);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button == selectBox) {
            setSelected(isChecked);
        }
        if (!notify || eventListener == null) {
            return;
        }
        if (button == showAnswerSwitch) {
            eventListener.onShowAnswerToggled(this, isChecked);
        } else {
            eventListener.onCardAreaToggled(this, isChecked);
        }
    }
}
