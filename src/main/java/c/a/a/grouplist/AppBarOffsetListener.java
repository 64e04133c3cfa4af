package c.a.a.grouplist;

import android.support.design.widget.AppBarLayout;

/**
 * Maps the app bar's vertical offset onto EXPANDED, COLLAPSED, TWO or IDLE and reports the result
 * through onStateChanged.
 */
public abstract class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
    /**
     * The current state of the {@link android.support.design.widget.AppBarLayout}
     */
    public int state = IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offset 0 is fully expanded. The offset goes negative while collapsing, so its magnitude
        // is compared with the total scroll range.
        if (verticalOffset == 0) {
            if (state != EXPANDED) {
                onStateChanged(appBarLayout, EXPANDED, verticalOffset);
            }
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (state != COLLAPSED) {
                onStateChanged(appBarLayout, COLLAPSED, verticalOffset);
            }
        }else if (Math.abs(verticalOffset) > appBarLayout.getTotalScrollRange()/2&&Math.abs(verticalOffset) < appBarLayout.getTotalScrollRange()){
            if (state != TWO)
                onStateChanged(appBarLayout, TWO, verticalOffset);
        }else {
            if (state != IDLE) {
                onStateChanged(appBarLayout, IDLE, verticalOffset);
            }
        }
        state = IDLE;
    }

    /**
     * Called when the {@link #state} is changed.
     * @param appBarLayout The {@link AppBarLayout} instance
     * @param state The new state of the {@link android.support.design.widget.AppBarLayout}
     *
     * @param verticalOffset The current vertical offset
     */
    public abstract void onStateChanged(AppBarLayout appBarLayout, int state, int verticalOffset);

    public static final int EXPANDED = 1;
    public static final int COLLAPSED = 2;
    public static final int IDLE = 3;

    public static final int TWO = 4;
}
