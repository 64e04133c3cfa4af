package cn.soldalix.hardware.pen.cache;

/**
 * One point the smart pen wrote, as kept for redrawing a page.
 */
public class PenSample {

    public final float x;
    public final float y;
    public final int pressure;
    /** Down, move or up. */
    public final int penState;
    public final int strokeWidth;
    public final int color;
    public final int counter;
    public final int angle;

    public PenSample(float x, float y, int pressure, int penState, int strokeWidth, int color, int counter, int angle) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.penState = penState;
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.counter = counter;
        this.angle = angle;
    }
}
