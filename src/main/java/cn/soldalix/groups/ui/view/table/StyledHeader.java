package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The title row of a {@link TableViewInfo}; one column can be highlighted (today's, say).
 */
public class StyledHeader extends LinearLayout {

    private final ArrayList<TextView> titles = new ArrayList<>();
    private int textColor = Color.DKGRAY;
    private int highlightColor = Color.rgb(0x1E, 0x88, 0xE5);
    private int highlightColumn = -1;

    public StyledHeader(Context context, String[] titleTexts, int[] widths) {
        super(context);
        setOrientation(HORIZONTAL);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; titleTexts != null && i < titleTexts.length; i++) {
            TextView title = new TextView(context);
            title.setText(titleTexts[i]);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, pad, 0, pad);
            int width = widths != null && i < widths.length ? widths[i] : LayoutParams.WRAP_CONTENT;
            addView(title, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
            titles.add(title);
        }
        applyColors();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        applyColors();
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
        applyColors();
    }

    public void setHighlightColumn(int column) {
        this.highlightColumn = column;
        applyColors();
    }

    private void applyColors() {
        for (int i = 0; i < titles.size(); i++) {
            titles.get(i).setTextColor(i == highlightColumn ? highlightColor : textColor);
        }
    }
}
