/*
 * A palette bar that inflates in_class_palette_view into itself during construction and wires
 * three buttons to a ClassPaletteListener. The open-doodle callback receives the doodle bar's
 * current visibility, so the listener decides whether to show or hide it. The getters expose the
 * child views, so callers change their state directly.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;

public class VcClassPaletteView extends LinearLayout implements View.OnClickListener {

    private View openDoodleView;

    private View doodleBar;

    private View paintView;

    private View clearView;

    private ClassPaletteListener listener;
    private Context context;

    public VcClassPaletteView(Context context) {
        this(context, null, 0);
    }

    public VcClassPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VcClassPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All constructors reach this one, so inflation and wiring happen exactly once per
        // instance.
        init(context, attrs);
    }

    private void initViews() {
        openDoodleView = findViewById(R.id.open_doodle);
        doodleBar = findViewById(R.id.doodle_bar);
        paintView = findViewById(R.id.paint);
        clearView = findViewById(R.id.clear);

        openDoodleView.setOnClickListener(this);
        paintView.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    private void init(Context context, AttributeSet attrs) {

        this.context = context;
        // With a non-null root and no attach flag, inflate attaches the layout as children of this
        // view.
        LayoutInflater.from(context).inflate(R.layout.in_class_palette_view, this);
        initViews();
    }

    public View getDoodleBarView() {
        return doodleBar;
    }

    public View getOpenDoodleView() {
        return openDoodleView;
    }

    public View getPaintView() {
        return paintView;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.open_doodle) {
            // Passes View.VISIBLE, INVISIBLE or GONE as an int; this view never changes the doodle
            // bar itself.
            listener.onOpenDoodle(doodleBar.getVisibility());
        } else if (id == R.id.paint) {
            listener.onPaint();
        } else if (id == R.id.clear) {
            listener.onClear();
        }

    }

    /**
     * Clicks call the listener without checking it, so it must be set before the first tap.
     */
    public void setOnVcClassPaletteViewClick(ClassPaletteListener listener) {
        this.listener = listener;
    }

    public interface ClassPaletteListener {
        void onOpenDoodle(int visibility);

        void onPaint();

        void onClear();
    }
}
