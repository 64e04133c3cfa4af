package cn.soldalix.ui.comm_view.doodle;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/** One finger draws, two fingers zoom: the touches of a board, told to its controller. */
public class DoodleTouchDetector {

    private final DoodleController controller;
    private final ScaleGestureDetector scaleDetector;
    private boolean scaling;

    public DoodleTouchDetector(Context context, DoodleController controller) {
        this.controller = controller;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                DoodleTouchDetector.this.controller.onScale(detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                controller.onDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                scaling = true;
                controller.onCancelStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaling) {
                    controller.onMove(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!scaling) {
                    controller.onUp(event.getX(), event.getY());
                }
                scaling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                controller.onCancelStroke();
                scaling = false;
                break;
            default:
                break;
        }
        return true;
    }
}
