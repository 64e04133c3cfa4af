/*
 * Drawing and playback toolbar that turns clicks on its inflated children into OptionClickListener
 * calls. onFinishInflate must run first: it looks up the child views by id and registers this
 * class as their click handler, and the other methods rely on the fields it sets. onClick routes
 * each click by view id. It first closes the pen panel (morePanel) and the range selector
 * (selectView), then toggles one of them, changes colour or pen, or forwards a playback,
 * navigation or clean request. The selected colour and pen are tracked by id so repeated clicks on
 * them are ignored, and the bar can be swapped for an answer view showing a person's name.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.StringUtils;

public class VcOptionBar extends RelativeLayout implements View.OnClickListener {

    private OptionClickListener listener;

    /**
     * Ids of the current pen and colour child; they start at 0, so the first click on any of them
     * counts as a change.
     */
    private int selectedPenId;
    private int selectedColorId;
    /**
     * Downward offset for unselected pens, read from resources the first time a pen is selected.
     */
    private float penTranslationY;

    private LinearLayout colorLayout;
    private LinearLayout penLayout;

    private ImageView prevButton;
    private ImageView nextButton;

    /**
     * Starts true, matching the pause icon shown while playing; each pause_or_resume click flips
     * it when a listener is set.
     */
    private boolean playing = true;

    private View morePanel;
    private View selectView;

    private View barView;
    private View answerView;
    private TextView answerNameView;

    public VcOptionBar(Context context) {
        super(context);
    }

    public VcOptionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VcOptionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VcOptionBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Marks only the clicked colour child as selected and reports its resolved colour value. Any
     * id other than red, yellow or blue maps to green.
     */
    private void selectColor(int id) {
        if (selectedColorId == id) {
            return;
        }
        selectedColorId = id;

        int childCount = colorLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = colorLayout.getChildAt(i);
            if (child.getId() == id) {
                child.setSelected(true);
            } else {
                child.setSelected(false);
            }
        }

        int selectedColor;
        if (id == R.id.red) {
            selectedColor = getContext().getResources().getColor(R.color.vc_paint_read_color);
        } else if (id == R.id.yellow) {
            selectedColor = getContext().getResources().getColor(R.color.vc_paint_yellow_color);
        } else if (id == R.id.blue) {
            selectedColor = getContext().getResources().getColor(R.color.vc_paint_blue_color);
        } else {
            selectedColor = getContext().getResources().getColor(R.color.vc_paint_green_color);
        }
        if (listener != null) {
            listener.onColorChanged(selectedColor);
        }
    }

    private void selectPen(int id, boolean notify) {
        if (selectedPenId == id) {
            return;
        }
        selectedPenId = id;

        // A value below 1 means the offset has not been loaded yet, since the field starts at 0.
        if (penTranslationY < 1) {
            penTranslationY = getResources().getDimension(R.dimen.class_recorder_pen_translation_y);
        }

        // Raises the chosen pen to offset 0 and pushes the rest down by penTranslationY, setting a
        // translation only when it differs. With pen_2 chosen, for example, pen_1 and pen_3 move
        // to penTranslationY and pen_2 moves to 0.
        int childCount = penLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = penLayout.getChildAt(i);
            float translationY = ViewCompat.getTranslationY(child);
            if (child.getId() != id) {
                if (translationY != penTranslationY) {
                    ViewCompat.setTranslationY(child, penTranslationY);
                }
            } else {
                if (translationY != 0) {
                    ViewCompat.setTranslationY(child, 0);
                }
            }
        }

        // pen_1 is small, pen_2 is normal and any other id is large; sizes are pixels as returned
        // by getDimension.
        float penSize;
        if (id == R.id.pen_1) {
            penSize = getResources().getDimension(R.dimen.vc_paint_small_size);
        } else if (id == R.id.pen_2) {
            penSize = getResources().getDimension(R.dimen.vc_paint_size);
        } else {
            penSize = getResources().getDimension(R.dimen.vc_paint_large_size);
        }
        if (listener != null) {
            listener.onPenSizeChanged(penSize);
        }
    }

    /**
     * Needs onFinishInflate to have run, since both panels are looked up there.
     */
    public void hidePanels() {
        if (selectView.getVisibility() == View.VISIBLE) {
            selectView.setVisibility(GONE);
        }
        if (morePanel.getVisibility() == View.VISIBLE) {
            morePanel.setVisibility(GONE);
        }
    }

    /**
     * Replaces the whole bar with the answer view and formats the name into vc_answer_person_fmt;
     * a null name becomes an empty string.
     */
    public void showAnswerPerson(String name) {
        barView.setVisibility(GONE);
        answerView.setVisibility(VISIBLE);
        answerNameView.setText(getResources().getString(R.string.vc_answer_person_fmt, StringUtils.nullToEmpty(name)));
    }

    public void hideAnswer() {
        barView.setVisibility(VISIBLE);
        answerView.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Visibility is captured before hidePanels, because every click closes both panels first
        // and the toggles below still need to know what was open.
        boolean morePanelWasVisible = morePanel.getVisibility() == View.VISIBLE;
        boolean selectViewWasVisible = selectView.getVisibility() == View.VISIBLE;
        hidePanels();
        if (viewId == R.id.action_pen) {
            if (selectView.getVisibility() == View.VISIBLE) {
                selectView.setVisibility(View.GONE);
            }
            // With morePanel open, hidePanels closes it and the flag keeps it closed; with it
            // closed, it opens. So action_pen acts as a toggle.
            if (!morePanelWasVisible) {
                morePanel.setVisibility(View.VISIBLE);
            } else {
                morePanel.setVisibility(View.GONE);
            }
        } else if (viewId == R.id.red || viewId == R.id.yellow || viewId == R.id.blue || viewId == R.id.green) {
            selectColor(viewId);
        } else if (viewId == R.id.pen_1 || viewId == R.id.pen_2 || viewId == R.id.pen_3) {
            selectPen(viewId, true);
        } else if (viewId == R.id.action_rang_select) {
            if (selectViewWasVisible) {
                selectView.setVisibility(View.GONE);
            } else {
                selectView.setVisibility(View.VISIBLE);
            }
            if (morePanel.getVisibility() == View.VISIBLE) {
                morePanel.setVisibility(View.GONE);
            }
        } else if (viewId == R.id.stop) {
            if (listener != null) {
                listener.stop();
            }
        } else if (viewId == R.id.pause_or_resume) {
            // The state flip and icon swap happen only when a listener is present; without one,
            // both stay as they are.
            if (listener != null) {
                playing = !playing;
                listener.onPauseToggled(playing);
                if (playing) {
                    // While playing, the pause icon is shown; while paused, the play icon is
                    // shown.
                    findViewById(R.id.pause_or_resume).setBackgroundResource(R.drawable.ic_class_recorder_pause);
                } else {
                    findViewById(R.id.pause_or_resume).setBackgroundResource(R.drawable.ico_vc_play);
                }
            }
        } else if (viewId == R.id.action_person) {
            if (listener != null) {
                listener.onPersonClick();
            }
        } else if (viewId == R.id.action_screen) {
            if (listener != null) {
                listener.onScreenClick();
            }
        } else if (viewId == R.id.prev) {
            if (listener != null) {
                listener.onPrev();
            }
        } else if (viewId == R.id.next) {
            if (listener != null) {
                listener.next();
            }
        } else if (viewId == R.id.action_clean) {
            if (listener != null) {
                listener.onCleanClick();
            }
        } else if (viewId == R.id.answer_end) {
            if (listener != null) {
                listener.onAnswerEnd();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every id looked up here must exist in the inflated layout, otherwise these calls throw
        // on the null result.
        findViewById(R.id.stop).setOnClickListener(this);
        findViewById(R.id.pause_or_resume).setOnClickListener(this);
        findViewById(R.id.action_rang_select).setOnClickListener(this);
        findViewById(R.id.action_person).setOnClickListener(this);

        findViewById(R.id.action_pen).setOnClickListener(this);
        morePanel = findViewById(R.id.more_panel);

        colorLayout = (LinearLayout) findViewById(R.id.colors);

        findViewById(R.id.red).setOnClickListener(this);
        findViewById(R.id.yellow).setOnClickListener(this);
        findViewById(R.id.green).setOnClickListener(this);
        findViewById(R.id.blue).setOnClickListener(this);

        penLayout = (LinearLayout) findViewById(R.id.pen_layout);

        findViewById(R.id.pen_1).setOnClickListener(this);
        findViewById(R.id.pen_2).setOnClickListener(this);
        findViewById(R.id.pen_3).setOnClickListener(this);

        findViewById(R.id.action_screen).setOnClickListener(this);
        findViewById(R.id.action_clean).setOnClickListener(this);

        selectView = findViewById(R.id.select_view);

        prevButton = (ImageView) findViewById(R.id.prev);
        prevButton.setOnClickListener(this);

        nextButton = (ImageView) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        findViewById(R.id.prev_or_next);

        barView = findViewById(R.id.bar_view);
        answerView = findViewById(R.id.answer_view);
        // The answer view starts hidden, so the bar shows until showAnswerPerson is called.
        answerView.setVisibility(GONE);
        answerNameView = (TextView) findViewById(R.id.answer_name);
        findViewById(R.id.answer_end).setOnClickListener(this);
    }

    public void setOnOptionClick(OptionClickListener listener) {
        this.listener = listener;
    }

    /**
     * These visibility setters take View constants such as VISIBLE or GONE and look the child up
     * on each call.
     */
    public void setPauseVisibility(int visibility) {
        findViewById(R.id.pause_or_resume).setVisibility(visibility);
    }

    public void setPenVisibility(int visibility) {
        findViewById(R.id.action_pen).setVisibility(visibility);
    }

    public void setCleanVisibility(int visibility) {
        findViewById(R.id.action_clean).setVisibility(visibility);
    }

    public void setScreenVisibility(int visibility) {
        findViewById(R.id.action_screen).setVisibility(visibility);
    }

    public void setPrevNextVisibility(int visibility) {
        findViewById(R.id.prev_or_next).setVisibility(visibility);
    }

    /**
     * Receives user actions from the bar; the colour arrives as a resolved colour int and the pen
     * size in pixels.
     */
    public interface OptionClickListener {
        public void onAnswerEnd();

        public void onPrev();

        public void next();

        public void onPenSizeChanged(float penSize);

        public void onColorChanged(int color);

        public void onCleanClick();

        public void onScreenClick();

        public void onPersonClick();

        public void stop();

        public void onPauseToggled(boolean playing);
    }
}
