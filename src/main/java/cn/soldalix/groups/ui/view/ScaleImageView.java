/*
 * Shows an image through a matrix that the user pans with one finger and scales and rotates with
 * two, each move rebuilding the transform from the matrix saved when the gesture began. A press
 * arms a delayed handler message; when it fires, a drag begins, the device vibrates, and
 * ScaleListener receives a snapshot bitmap followed by move, end and drop positions in screen
 * coordinates. A release very soon after the press counts as a tap and goes to SwapListener with
 * this view's position. onDraw adds a dashed border that is visible only while selected.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.StringUtils;

public class ScaleImageView extends ImageView implements Handler.Callback{

    private Vibrator vibrator;

    /**
     * Drag callbacks: onDragStart gets the raw screen point of the original press, while
     * onDragMove and onDrop get the current raw screen point.
     */
    public interface ScaleListener{
        void onDragStart(Bitmap dragBitmap, int left, int top);
        void onDragMove(int rawX,int rawY);
        void onDrop(int rawX, int rawY);
        void onDragEnd();//拖动结束
        void onLocationReady(int position, int[] location, int width, int height);//标准值，以左上角为0,0
    }

    private ScaleListener listener;

    private Matrix imageMatrix = new Matrix();// 图片变化的匹配矩阵

    /**
     * Holds imageMatrix as it was when the current gesture began; every move builds tempMatrix
     * from it, so offsets and scale factors are applied once relative to that start instead of
     * compounding per event.
     */
    private Matrix savedMatrix = new Matrix();// 初始化矩阵

    private Matrix tempMatrix = new Matrix();

    /**
     * 0 means no transform gesture, 1 a one-finger pan and 2 a two-finger scale and rotate;
     * ACTION_DOWN sets 1, a second pointer sets 2, and lifting an extra pointer resets it to 0.
     */
    private int touchMode = 0; // 初始状态

    private float oldRotation = 0;

    private PointF startPoint = new PointF();// 开始点位
    private PointF midPoint = new PointF(); // 移动的中心点
    private float oldDistance = 1f;

    private Handler handler = new Handler(this);

    private int rawX, rawY;
    private int downRawX, downRawY;

    private boolean dragging = false;

    private Bitmap dragBitmap;

    private boolean selected = false;//是否选中，用于绘制虚线框

    private long downTime = 0;

    private SwapListener swapListener;

    private int position;

    public ScaleImageView(Context context) {
        super(context);
        initView();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * 计算两个触摸点之间的中点
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /** 计算两个触摸点之间的距离 */
    private float calcSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /** 计算两个触摸点之间的旋转角度 */
    public float calcRotation(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(y, x);
        // Angle of the vector from pointer 1 to pointer 0, in degrees between -180 and 180; e.g.
        // pointer 0 at (110,100) and pointer 1 at (100,100) gives 0, and pointer 0 at (100,110)
        // gives 90. Only the change from oldRotation is applied.
        return (float) Math.toDegrees(radians);
    }

    public void initView() {
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(imageMatrix);
        setBackgroundResource(R.drawable.white);
        // 点击触发功能代码
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(imageMatrix);
                        startPoint.set(event.getX(), event.getY());
                        touchMode = 1;
                        downRawX = (int) event.getRawX();
                        downRawY = (int) event.getRawY();
                        setDrawingCacheEnabled(true);
                        dragBitmap = Bitmap.createBitmap(getDrawingCache());
                        destroyDrawingCache();
                        // Arms the long press: unless removed or rescheduled first, message 1
                        // fires after 1500 ms and starts a drag in handleMessage.
                        handler.sendEmptyMessageDelayed(1, 1500);
                        downTime = SystemClock.currentThreadTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        rawX = (int) event.getRawX();
                        rawY = (int) event.getRawY();
                        if (dragging && listener != null) {
                            listener.onDragMove(rawX, rawY);
                        } else if (touchMode == 1) {
                            tempMatrix.set(savedMatrix);
                            tempMatrix.postTranslate(event.getX() - startPoint.x,
                                    event.getY() - startPoint.y);
                            // Once the finger is more than 20 px from the press on either axis,
                            // each further move pushes the drag start to 2500 ms later, so a
                            // panning finger starts a drag only after 2500 ms with no move events.
                            if (Math.abs(downRawX - rawX) > 20 || Math.abs(downRawY - rawY) > 20) {
                                handler.removeMessages(1);
                                handler.sendEmptyMessageDelayed(1, 2500);
                            }

                            imageMatrix.set(tempMatrix);
                            invalidate();

                        } else if (touchMode == 2) {
                            // Scale is the current pinch distance over the starting one, applied
                            // to savedMatrix about the starting midpoint; e.g. fingers 100 px
                            // apart at start and 150 px now give 1.5. A spacing of 10 px or less
                            // leaves the image as it is.
                            float newDistance = calcSpacing(event);
                            if (newDistance > 10f) {
                                tempMatrix.set(savedMatrix);
                                float scale = newDistance / oldDistance;
                                float rotation = calcRotation(event) - oldRotation;
                                tempMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                tempMatrix.postRotate(rotation, midPoint.x, midPoint.y);// 旋转
                                imageMatrix.set(tempMatrix);
                                invalidate();
                            }
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 2500);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:

                        // Pinch mode starts only when the fingers are more than 10 px apart, which
                        // keeps oldDistance, later used as a divisor, away from zero.
                        oldDistance = calcSpacing(event);
                        if (calcSpacing(event) > 10f) {
                            savedMatrix.set(imageMatrix);
                            oldRotation = calcRotation(event);
                            computeMidPoint(midPoint, event);
                            touchMode = 2;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Resetting to 0 means the remaining finger does not pan until a new
                        // press, because startPoint still refers to the first press.
                        touchMode = 0;
                        savedMatrix.set(imageMatrix);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeMessages(1);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release less than 20 ms of this thread's time after the press, with no
                        // drag active, is a tap; it goes to SwapListener and skips the drag-end
                        // path.
                        if (!dragging && SystemClock.currentThreadTimeMillis() - downTime < 20){
                            if (swapListener != null){
                                swapListener.onSwap(position);
                            }
                            handler.removeMessages(1);
                            break;
                        }
                        if (dragging) {
                            if (listener != null) {
                                // onDragEnd comes before onDrop, and message 2 is posted to clear
                                // dragging again through handleMessage.
                                listener.onDragEnd();
                                int dropX = (int) event.getRawX();
                                int dropY = (int) event.getRawY();
                                listener.onDrop(dropX, dropY);
                            }
                            handler.sendEmptyMessage(2);
                        }
                        handler.removeMessages(1);
                        dragging = false;
                        break;

                }

                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    public void setListener(final int pos, ScaleListener listener){
        this.listener = listener;
        this.position = pos;
        if (this.listener != null){
            // On every pre-draw the listener gets this view's position, its top-left corner in
            // window coordinates and its measured size; returning true lets the draw go on.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int[] location = new int[2];
                    getLocationInWindow(location);
                    if (ScaleImageView.this.listener != null){
                        ScaleImageView.this.listener.onLocationReady(pos, location,getMeasuredWidth(), getMeasuredHeight());
                    }
                    return true;
                }
            });

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            // Message 1 is the long-press timeout; with no listener, no drag begins.
            case 1:
                if (listener == null){
                    return false;
                }
                dragging = true;
                vibrator.vibrate(50);
                listener.onDragStart(dragBitmap, downRawX, downRawY);
                break;
            case 2:
                // Message 2, posted on drop, clears the drag flag and any pending long press.
                dragging = false;
                if (listener == null){
                    return false;
                }
                handler.removeMessages(1);
                break;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{5,4}, 0));
        // Color 0 is fully transparent, so the dashed rectangle is drawn invisibly unless
        // selected; when selected, the user's link color, if set, replaces the resource color.
        int color = 0;
        if (selected) {
            color = getContext().getResources().getColor(R.color.link_text);
            UserInfo userInfo = UserInfo.getInstance();
            if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
                color = userInfo.resolveLinkColor(getContext());
            }
        }
        paint.setColor(color);
        RectF rect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRect(rect, paint);
    }

    public interface SwapListener{
        void onSwap(int position);
    }

    public void setSwapListener(SwapListener swapListener){
        this.swapListener = swapListener;
    }

    public void setdrawSelected(boolean b){
        this.selected = b;
        invalidate();
    }
}
