// Stand-in for simple-crop-image-lib (eu.janmuller.android.simplecropimage), written for this project:
// the crop screen. It shows the image at extra "image-path" with a crop frame of ratio
// "aspectX":"aspectY" that is moved by dragging inside it and resized by dragging a corner.
// Saving writes the framed part, scaled to "outputX" x "outputY" when given, to the Uri in "output"
// in the format named by "outputFormat", and returns RESULT_OK; cancelling returns RESULT_CANCELED.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {
    private static final int IMAGE_MAX_SIZE = 1024;

    private Bitmap bitmap;
    private CropView cropView;
    private Uri saveUri;
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
    private int outputX;
    private int outputY;
    private boolean scaleUp = true;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        int aspectX = 0, aspectY = 0;
        if (extras != null) {
            imagePath = extras.getString("image-path");
            saveUri = extras.getParcelable("output");
            if (extras.getString("outputFormat") != null) {
                outputFormat = Bitmap.CompressFormat.valueOf(extras.getString("outputFormat"));
            }
            aspectX = extras.getInt("aspectX");
            aspectY = extras.getInt("aspectY");
            outputX = extras.getInt("outputX");
            outputY = extras.getInt("outputY");
            scaleUp = extras.getBoolean("scaleUpIfNeeded", true);
        }
        bitmap = imagePath == null ? null : decode(imagePath);
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        cropView = new CropView(this, bitmap, aspectX, aspectY);
        root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Reads the image, sampled down so that neither side much exceeds IMAGE_MAX_SIZE. */
    private static Bitmap decode(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int scale = 1;
        while (o.outWidth / scale > IMAGE_MAX_SIZE * 2 || o.outHeight / scale > IMAGE_MAX_SIZE * 2) {
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, o2);
    }

    private void onSaveClicked() {
        Rect r = cropView.getCropRectInBitmap();
        if (r.width() <= 0 || r.height() <= 0) {
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        if (outputX > 0 && outputY > 0 && (scaleUp || outputX < r.width() || outputY < r.height())) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        Intent result = new Intent();
        if (saveUri != null) {
            OutputStream out = null;
            try {
                out = getContentResolver().openOutputStream(saveUri);
                if (out != null) {
                    cropped.compress(outputFormat, 90, out);
                }
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            result.setData(saveUri);
            result.putExtra("image-path", saveUri.getPath());
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /** The image fitted in the view, dimmed outside the crop frame. */
    private static class CropView extends View {
        private final Bitmap bitmap;
        private final int aspectX;
        private final int aspectY;
        private final Matrix matrix = new Matrix();
        private final RectF imageRect = new RectF();
        private final RectF crop = new RectF();
        private final Paint dim = new Paint();
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float touchSize;
        private float lastX, lastY;
        private int dragCorner = -1;
        private boolean moving;

        CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
            super(context);
            this.bitmap = bitmap;
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            float density = context.getResources().getDisplayMetrics().density;
            touchSize = 24 * density;
            dim.setColor(0x99000000);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(2 * density);
            frame.setColor(Color.WHITE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(imageRect);
            // The frame starts at four fifths of the image, centred, in the asked ratio.
            float cw = imageRect.width() * 0.8f, ch = imageRect.height() * 0.8f;
            if (aspectX > 0 && aspectY > 0) {
                if (cw / ch > (float) aspectX / aspectY) {
                    cw = ch * aspectX / aspectY;
                } else {
                    ch = cw * aspectY / aspectX;
                }
            }
            crop.set(imageRect.centerX() - cw / 2f, imageRect.centerY() - ch / 2f, imageRect.centerX() + cw / 2f, imageRect.centerY() + ch / 2f);
        }

        Rect getCropRectInBitmap() {
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            RectF r = new RectF(crop);
            inverse.mapRect(r);
            Rect out = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
            out.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return out;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, matrix, null);
            canvas.drawRect(0, 0, getWidth(), crop.top, dim);
            canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), dim);
            canvas.drawRect(0, crop.top, crop.left, crop.bottom, dim);
            canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, dim);
            canvas.drawRect(crop, frame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragCorner = cornerAt(x, y);
                    moving = dragCorner < 0 && crop.contains(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragCorner >= 0) {
                        resize(x, y);
                    } else if (moving) {
                        float dx = Math.max(imageRect.left - crop.left, Math.min(imageRect.right - crop.right, x - lastX));
                        float dy = Math.max(imageRect.top - crop.top, Math.min(imageRect.bottom - crop.bottom, y - lastY));
                        crop.offset(dx, dy);
                    }
                    invalidate();
                    break;
                default:
                    dragCorner = -1;
                    moving = false;
                    break;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        /** 0 top left, 1 top right, 2 bottom right, 3 bottom left; -1 when no corner is near. */
        private int cornerAt(float x, float y) {
            float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.right, crop.bottom}, {crop.left, crop.bottom}};
            for (int i = 0; i < 4; i++) {
                if (Math.abs(x - corners[i][0]) < touchSize && Math.abs(y - corners[i][1]) < touchSize) {
                    return i;
                }
            }
            return -1;
        }

        /** Moves the dragged corner, keeping the opposite corner, the ratio and the image bounds. */
        private void resize(float x, float y) {
            float ax = dragCorner == 0 || dragCorner == 3 ? crop.right : crop.left;
            float ay = dragCorner == 0 || dragCorner == 1 ? crop.bottom : crop.top;
            x = Math.max(imageRect.left, Math.min(imageRect.right, x));
            y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
            float w = Math.max(touchSize * 2, Math.abs(x - ax));
            float h = Math.max(touchSize * 2, Math.abs(y - ay));
            if (aspectX > 0 && aspectY > 0) {
                if (w / h > (float) aspectX / aspectY) {
                    w = h * aspectX / aspectY;
                } else {
                    h = w * aspectY / aspectX;
                }
            }
            float left = x < ax ? ax - w : ax;
            float top = y < ay ? ay - h : ay;
            RectF next = new RectF(left, top, left + w, top + h);
            if (imageRect.contains(next)) {
                crop.set(next);
            }
        }
    }
}
