/*
 * Adds 72 dp of bottom offset under the adapter's last item only, leaving every other item's
 * offsets untouched.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.utils.KeyboardUtils;

/**
 * 给最后一项底部留出空白
 */
public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
    @Override
    @SuppressLint("NewApi")
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // An empty adapter gets no offset; the item's layout position is compared with itemCount -
        // 1.
        int total = parent.getAdapter().getItemCount();
        if (total > 0) {
            if (parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = KeyboardUtils.dpToPx(view.getContext(), 72);
            }
        }
    }
}
