package cn.soldalix.ui.comm_view.doodle;


import cn.soldalix.ui.comm_view.doodle.core.DoodleItem;

/** Told when a board is laid out and ready, and when it has been saved into a bitmap. */
public interface DoodleViewListener {

    void onReady(DoodleItem doodleItem);

    /** callback may be null. */
    void onSaved(DoodleItem doodleItem, android.graphics.Bitmap bitmap, Runnable callback);
}
