package cn.soldalix.ui.comm_view.doodle.core;

/**
 * A doodle board: a picture with strokes drawn over it, the current pen, shape, colour and size,
 * and what can be done with the strokes (undo, clear, save).
 */
public interface DoodleItem {

    /** The base of pen sizes: sizes are given as multiples of it, so they suit the picture. */
    float getUnitSize();

    float getSize();

    void setSize(float size);

    void setPen(DoodlePenType pen);

    void setShape(DoodleShapeType shape);

    void setColor(DoodleColorSpec color);

    void setZoomerScale(float scale);

    void setIsDrawableOutside(boolean drawableOutside);

    void setDoodleMinScale(float minScale);

    void setDoodleMaxScale(float maxScale);

    void refresh();

    /** Draws the picture with its strokes into a new bitmap and hands it to the listener. */
    void save();

    /** Removes the last stroke; false when there was none. */
    boolean undo();

    void clear();

    int getItemCount();
}
