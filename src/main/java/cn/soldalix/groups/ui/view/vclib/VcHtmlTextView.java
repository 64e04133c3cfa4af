/*
 * Displays HTML text whose images load asynchronously and open a full-screen viewer when tapped.
 * setHtmlText parses the HTML with an image getter that returns an empty ProxyDrawable at once and
 * fills it when Glide delivers the bitmap. It then wraps every image span in an ImageClickSpan.
 * The touch listener maps an ACTION_UP position to a character offset and runs the ClickableSpan
 * found there, or else notifies the OnClickOtherAreaListener. ImageTagHandler adds the same click
 * spans for img tags reported to it during parsing.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.utils.KeyboardUtil;

import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.XMLReader;

/**
 * 描述：可以显示html格式
 */
public class VcHtmlTextView extends TextView {

    /**
     * Upper bounds in pixels for a loaded image's drawn size. A larger bitmap is squeezed into
     * them along each axis separately.
     */
    public int maxImageHeight = KeyboardUtil.dpToPx(getContext(), 120.0F);
    public int maxImageWidth = KeyboardUtil.dpToPx(getContext(), 180.0F);

    public VcHtmlTextView(Context context) {
        this(context, null);
    }

    public VcHtmlTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VcHtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setTextColor(getContext().getResources().getColor(R.color.vc_lib_praxis_text_color));
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP on text held as a SpannableString is handled. Everything else
                // returns false, so normal TextView touch handling still runs.
                int action = event.getAction();
                TextView widget = (TextView) v;
                CharSequence text = widget.getText();
                if (text instanceof SpannableString) {
                    if (action == MotionEvent.ACTION_UP) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Removing padding and adding scroll turns view coordinates into layout
                        // coordinates. A tap at x 50 with 10 px left padding and no scroll lands
                        // at layout x 40.
                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();

                        x += widget.getScrollX();
                        y += widget.getScrollY();

                        Layout layout = widget.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        ClickableSpan[] link = ((SpannableString) text).getSpans(off, off, ClickableSpan.class);

                        // A hit on a span consumes the event. A miss notifies the other-area
                        // listener but still returns false.
                        if (link.length != 0) {
                            link[0].onClick(widget);
                            return true;
                        } else {
                            if (clickOtherAreaListener != null) {
                                clickOtherAreaListener.onClickOtherArea();
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    OnClickOtherAreaListener clickOtherAreaListener;

    public void setClickOtherAreaListener(OnClickOtherAreaListener listener) {
        clickOtherAreaListener = listener;
    }

    public void setHtmlText(final String text) {
        final ImageTagHandler tagHandler = new ImageTagHandler(getContext());
        Spanned htmlText = Html.fromHtml(text, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                ProxyDrawable imageDownload = new ProxyDrawable();
                // Glide fills the proxy only after loading finishes. Until then the proxy has
                // empty bounds and draws nothing.
                com.bumptech.glide.Glide.with(getContext()).load(source).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onResourceReady(Drawable d, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        if (d instanceof BitmapDrawable) {
                            BitmapDrawable drawable = (BitmapDrawable) d;
                            // Each side is capped separately. With maxImageWidth 360 and
                            // maxImageHeight 240, a 400×100 bitmap gets bounds 360×100 and a
                            // 100×300 bitmap gets 100×240.
                            drawable.setBounds(0, 0, Math.min(drawable.getBitmap().getWidth(), maxImageWidth), Math.min(drawable.getBitmap().getHeight(), maxImageHeight));
                            imageDownload.setDrawable(drawable);
                            imageDownload.setBounds(0, 0, Math.min(drawable.getBitmap().getWidth(), maxImageWidth), Math.min(drawable.getBitmap().getHeight(), maxImageHeight));
                            VcHtmlTextView.this.invalidate();
                            // invalidate only redraws. Setting the text again makes the TextView
                            // measure the image span anew with the proxy's new bounds.
                            VcHtmlTextView.this.setText(VcHtmlTextView.this.getText());
                        }
                    }
                });
                return imageDownload;
            }
        }, tagHandler);
        SpannableString spannable = new SpannableString(htmlText);
        // Each image span gets an ImageClickSpan over the same range, so the touch listener finds
        // it on a tap. A LinkMovementMethod is installed only if none is set yet.
        for (ImageSpan span : spannable.getSpans(0, spannable.length(), ImageSpan.class)) {
            spannable.setSpan(tagHandler.new ImageClickSpan(getContext(), span.getSource()), spannable.getSpanStart(span),
                    spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (getMovementMethod() == null) {
                setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        setText(spannable);
    }

    public class ProxyDrawable extends BitmapDrawable {

        /**
         * Null until the image loads. draw paints nothing while it is null.
         */
        Drawable drawable;

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (drawable != null)
                drawable.draw(canvas);
        }
    }

    public class ImageTagHandler implements Html.TagHandler {

        private Context appContext;

        public ImageTagHandler(Context context) {

            // Keeps the application context rather than the view's context.
            appContext = context.getApplicationContext();
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {

            // 处理标签<img>
            if (tag.toLowerCase(Locale.getDefault()).equals("img")) {
                // 获取长度
                int len = output.length();
                // 获取图片地址
                ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
                // The tag's ImageSpan sits on the last character of the output so far, and the
                // click span is placed on that same character.
                String imgURL = images[0].getSource();
                // 使图片可点击并监听点击事件
                output.setSpan(new ImageClickSpan(appContext, imgURL), len - 1,
                        len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (getMovementMethod() == null) {
                    setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }

        private class ImageClickSpan extends ClickableSpan {

            private String imageUrl;

            public ImageClickSpan(Context context, String url) {
                imageUrl = url;
            }

            @Override
            public void onClick(View widget) {
                // Opens the image viewer with this single image at index 0, marked with the
                // from_vc extra. The outer view's context starts the activity.
                ArrayList<ViewImage> images = new ArrayList<>(1);
                ViewImage image = new ViewImage();
                image.setRemoteUri(imageUrl);
                images.add(image);
                Intent intent = ViewImages.newIntentForImages(getContext(), images, 0);
                intent.putExtra("from_vc", true);
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Notified when an ACTION_UP on span text hits no clickable span.
     */
    public interface OnClickOtherAreaListener {
        void onClickOtherArea();
    }
}
