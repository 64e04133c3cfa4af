/*
 * A toolbar with a toggled selection panel, three actions passed on to an ActionListener, and two
 * rows that each flip a checkbox. Child views are found and wired in onFinishInflate, so the bar
 * must come from a layout that has those ids. Whether the practice action is visible can be set
 * before or after inflation: setActionPraxis stores a flag, onFinishInflate applies it, and a call
 * made after inflation also updates the view at once.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import cn.soldalix.groups.R;

public class VcActionBar extends RelativeLayout implements View.OnClickListener {
    private View selectView;
    private CheckBox myPcCheckBox;
    private CheckBox studentCheckBox;
    private View toolView;
    private View praxisView;
    private ActionListener actionListener;
    private boolean praxisVisible;

    public VcActionBar(Context context) {
        super(context);
    }

    public VcActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VcActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VcActionBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Tapping the selector toggles the panel and swaps the tool background, using
        // pic_grounding1 while the panel is open and pic_grounding3 while it is closed.
        if (i == R.id.action_rang_select) {
            if (selectView.getVisibility() == View.VISIBLE) {
                selectView.setVisibility(View.GONE);
                toolView.setBackgroundResource(R.drawable.pic_grounding3);
            } else {
                selectView.setVisibility(View.VISIBLE);
                toolView.setBackgroundResource(R.drawable.pic_grounding1);
            }
        } else if (i == R.id.action_screen) {
            // Each action first closes the panel and resets the background; when no listener is
            // set, closing the panel is the only effect.
            selectView.setVisibility(View.GONE);
            toolView.setBackgroundResource(R.drawable.pic_grounding3);
            if (actionListener != null) {
                actionListener.onScreen();
            }
        } else if (i == R.id.action_person) {
            selectView.setVisibility(View.GONE);
            toolView.setBackgroundResource(R.drawable.pic_grounding3);
            if (actionListener != null) {
                actionListener.onPerson();
            }
        } else if (i == R.id.action_praxis) {
            selectView.setVisibility(View.GONE);
            toolView.setBackgroundResource(R.drawable.pic_grounding3);
            if (actionListener != null) {
                actionListener.onPraxis();
            }
        } else if (i == R.id.my_pc) {
            // A tap on the row, not on the box, flips the check state.
            myPcCheckBox.setChecked(!myPcCheckBox.isChecked());
        } else if (i == R.id.student) {
            CheckBox checkBox = studentCheckBox;
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectView = findViewById(R.id.select_view);
        findViewById(R.id.my_pc).setOnClickListener(this);
        myPcCheckBox = findViewById(R.id.pc_checkbox);
        myPcCheckBox.setOnCheckedChangeListener(null);
        myPcCheckBox.setOnClickListener(null);
        studentCheckBox = findViewById(R.id.student_checkbox);
        findViewById(R.id.student).setOnClickListener(this);
        findViewById(R.id.action_screen).setOnClickListener(this);
        findViewById(R.id.action_rang_select).setOnClickListener(this);
        findViewById(R.id.action_person).setOnClickListener(this);
        findViewById(R.id.action_praxis).setOnClickListener(this);
        praxisView = findViewById(R.id.action_praxis);
        // Applies a visibility stored by setActionPraxis before inflation; the flag defaults to
        // false, so the action starts hidden.
        praxisView.setVisibility(this.praxisVisible ? View.VISIBLE : View.GONE);
        // toolView is found last, so all of the click handlers above depend on inflation having
        // finished.
        toolView = findViewById(R.id.vc_tool);
    }

    public void setActionListener(ActionListener l) {
        this.actionListener = l;
    }

    public void setActionPraxis(boolean visibility) {
        this.praxisVisible = visibility;
        // The null check covers calls made before onFinishInflate; in that case only the flag is
        // stored and applied later.
        if (praxisView != null) {
            praxisView.setVisibility(praxisVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called from onClick for the three actions, after the panel has already been closed.
     */
    public interface ActionListener {
        void onScreen();

        void onPerson();

        void onPraxis();
    }
}
