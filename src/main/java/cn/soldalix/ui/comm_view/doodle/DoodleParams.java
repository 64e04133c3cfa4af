package cn.soldalix.ui.comm_view.doodle;

/** The settings a doodle screen starts its board with. */
public class DoodleParams {
    public boolean fullScreen;
    /** Whether the board keeps its strokes in a file to draw again next time. */
    public boolean autoSaveAndReadPath;
    /** Pen size as a multiple of the board's unit size; 0 or less: use paintPixelSize. */
    public float paintUnitSize;
    /** Pen size in picture pixels; 0 or less: the board's own size. */
    public float paintPixelSize;
    public int paintColor = 0xFFFF0000;
    public float zoomerScale = 2.5f;
    public boolean itemSelectable;
    public float minScale = 0.25f;
    public float maxScale = 5f;
}
