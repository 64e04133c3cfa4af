package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The panel of faces under a text box: a grid of the faces of {@link EmojiSpanHelper} and a
 * delete key. A tap on a face hands its "[name]" text to the insert listener; the delete key asks
 * the delete listener to remove the character (or face) before the cursor.
 */
public class FacePanel extends LinearLayout implements View.OnClickListener {

    public interface FaceInsertListener {
        void onFaceInsert(FacePanel panel, String faceText);
    }

    public interface FaceDeleteListener {
        void onFaceDelete(FacePanel panel);
    }

    private static final int COLUMNS = 7;
    private static final Object DELETE = new Object();

    private FaceInsertListener insertListener;
    private FaceDeleteListener deleteListener;
    private GridLayout grid;

    public FacePanel(Context context) {
        this(context, null);
    }

    public FacePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Builds the face grid once. */
    public void init() {
        if (grid != null) {
            return;
        }
        Context context = getContext();
        int faceSize = EmojiSpanHelper.FaceParserFactory.getFaceSize(context);
        int pad = faceSize / 2;
        int cell = context.getResources().getDisplayMetrics().widthPixels / COLUMNS;
        grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        EmojiSpanHelper helper = EmojiSpanHelper.getInstance(context);
        for (String name : EmojiSpanHelper.FACE_NAMES) {
            String faceText = "[" + name + "]";
            TextView item = new TextView(context);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, pad, 0, pad);
            item.setText(helper.parse(new SpannableStringBuilder(faceText), 0, faceSize));
            item.setContentDescription(name);
            item.setTag(faceText);
            item.setOnClickListener(this);
            grid.addView(item, new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(cell,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT)));
        }
        TextView delete = new TextView(context);
        delete.setGravity(Gravity.CENTER);
        delete.setPadding(0, pad, 0, pad);
        delete.setText("\u232B");
        delete.setTag(DELETE);
        delete.setOnClickListener(this);
        grid.addView(delete, new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(cell,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT)));
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void initFaces() {
        init();
    }

    public void initPanel() {
        init();
    }

    public void setOnFaceSelectListener(FaceInsertListener listener) {
        this.insertListener = listener;
    }

    public void setOnDeleteListener(FaceDeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == DELETE) {
            if (deleteListener != null) {
                deleteListener.onFaceDelete(this);
            }
        } else if (tag instanceof String && insertListener != null) {
            insertListener.onFaceInsert(this, (String) tag);
        }
    }
}
