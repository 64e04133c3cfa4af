package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A shared link in a message: its picture, title and address in one row. The picture is asked of
 * the {@link Holder.Callback} and set with {@link #setImage}.
 */
public class LinkCardView extends LinearLayout {

    /** The card's data, bound by {@link #bind}. */
    public static class Holder {
        public interface Callback {
            void onLoadImage(String key, String url);
        }

        public String title;
        public String url;
        public String imageUrl;

        public Holder(String title, String url, String imageUrl) {
            this.title = title;
            this.url = url;
            this.imageUrl = imageUrl;
        }
    }

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView urlView;
    private Holder holder;

    public LinkCardView(Context context) {
        this(context, null);
    }

    public LinkCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(dp(48), dp(48)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        urlView = new TextView(context);
        urlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        urlView.setSingleLine(true);
        urlView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        texts.addView(urlView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void bind(Holder holder, Holder.Callback callback) {
        this.holder = holder;
        titleView.setText(TextUtils.isEmpty(holder.title) ? holder.url : holder.title);
        urlView.setText(holder.url);
        imageView.setImageDrawable(null);
        imageView.setVisibility(TextUtils.isEmpty(holder.imageUrl) ? GONE : VISIBLE);
        if (callback != null && !TextUtils.isEmpty(holder.imageUrl)) {
            callback.onLoadImage(holder.url, holder.imageUrl);
        }
    }

    public Holder getHolder() {
        return holder;
    }

    /** Shows the picture once loaded, when it is still this card's. */
    public void setImage(String imageUrl, Bitmap bitmap) {
        if (holder != null && TextUtils.equals(holder.imageUrl, imageUrl)) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
