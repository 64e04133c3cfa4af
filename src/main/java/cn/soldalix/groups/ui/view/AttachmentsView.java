/*
 * Shows a vertical list of attachment rows, one inflated item layout per item, and reuses detached
 * rows from a view cache. bindItems first moves every current child into the cache. For each item
 * it then takes a cached row or inflates a new one, fills icon, title, size, count and the
 * progress overlay from the ValueGetter set by setValueGetter, and adds the row with its top
 * margin. A tap on a row reaches onClick, which passes the init object of the latest bindItems
 * call and the row's item to the ItemClickListener. setValueGetter must be called before bindItems
 * gets a non-empty list, because the getter is used without a null check.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsView<T> extends LinearLayout implements View.OnClickListener {

    public interface DataProvider<T> {
        String getAttachmentType(T item);
        String getAttachmentSuffix(T item);
        String getAttachmentName(T item);
        long getAttachmentSize(T item);
        int getAttachmentWidth(T item);
        int getAttachmentHeight(T item);
        boolean isAttachmentDownloading(T item);
    }

    public interface OnAttachmentClickListener {
        void onAttachmentClick(AttachmentsView groupView, View view, Object data, Object extra);
    }

    /**
     * Object given to the latest bindItems call; it is passed back unchanged as the tag argument
     * of every click.
     */
    private Object mInit;
    private LayoutInflater mInflater;
    private int mItemMargin;
    private ItemClickListener mItemClickListener;
    private ValueGetter<T> mPayload;
    /**
     * Detached rows waiting for reuse, each carrying its AttachmentHolder as its plain tag. A list
     * supplied through setViewCaches replaces it, and later binds add to and take from that list.
     */
    private ArrayList<View> mViewCache;

    public AttachmentsView(Context context) {
        super(context);
        initView();
    }

    public AttachmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AttachmentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public AttachmentsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        mInflater = LayoutInflater.from(getContext());
        setOrientation(VERTICAL);
        // Used as the top margin of every row except the first.
        mItemMargin = getResources().getDimensionPixelSize(R.dimen.card_attachments_item_margin_v);
    }

    /**
     * Removes the child at index 0 until none remain and appends each one to the cache, so the
     * rows sit in the cache in their old display order. The cache is created on first use.
     */
    public void recycleChildren() {
        while (getChildCount() > 0) {
            View view = getChildAt(0);
            removeViewAt(0);
            if (mViewCache == null) {
                mViewCache = new ArrayList<>();
            }
            mViewCache.add(view);
        }
    }

    /**
     * flag enables the progress overlay for items whose status is 1 or 2. A null or empty list
     * leaves the view empty, but init is still stored for later clicks.
     */
    public void bindItems(Object init, List<T> items, boolean flag) {
        mInit = init;
        recycleChildren();
        if (items == null || items.isEmpty()) {
            return;
        }
        ValueGetter<T> payload = mPayload;
        int i = 0;
        for (T item : items) {
            View view;
            AttachmentHolder cardHolder;
            if (mViewCache == null || mViewCache.isEmpty()) {
                // Inflated against this view without attaching, so the row gets
                // LinearLayout.LayoutParams from the layout; the LayoutParams cast further down
                // relies on that.
                view = mInflater.inflate(R.layout.card_attachment_item, AttachmentsView.this, false);
                cardHolder = new AttachmentHolder();
                cardHolder.icon = (ImageView) view.findViewById(R.id.icon);
                cardHolder.title = (TextView) view.findViewById(R.id.title);
                cardHolder.size = (TextView) view.findViewById(R.id.size);
                cardHolder.okIcon = (ImageView) view.findViewById(R.id.ok);

                cardHolder.progressView = view.findViewById(R.id.file_progress_view);
                cardHolder.progressText = (IMProgressTextView) view.findViewById(R.id.progress_text);
                cardHolder.progressBar = (IMProgressBar) view.findViewById(R.id.send_progress);

                cardHolder.count = (TextView) view.findViewById(R.id.count);
                // The holder is the plain tag, and the item is stored later under R.id.tag_obj, so
                // both can live on the same row.
                view.setTag(cardHolder);
            } else {
                // Taking from the head matches the order in which recycleChildren appended the
                // rows.
                view = mViewCache.remove(0);
                cardHolder = (AttachmentHolder) view.getTag();
            }
            // 如果是url, 则不显示大小, 固定icon
            if ("url".equals(payload.getUrl(item))) {
                cardHolder.icon .setImageResource(R.drawable.ic_link_square);
                cardHolder.okIcon.setVisibility(View.GONE);
                cardHolder.size.setVisibility(View.GONE);
                cardHolder.count.setVisibility(View.GONE);
            } else {
                cardHolder.icon .setImageResource(Utility.getFileTypeIcon(payload.getExtension(item)));
                // Every branch sets all three visibilities because a recycled row still shows the
                // state of the item it held before. Unfinished items show size and download count;
                // finished items show only the check icon.
                if (!payload.isFinished(item)) {
                    cardHolder.okIcon.setVisibility(View.GONE);
                    cardHolder.size.setVisibility(View.VISIBLE);
                    cardHolder.count.setVisibility(View.VISIBLE);

                    cardHolder.size.setText(Utility.bytesToSize(payload.getSize(item)));
                    cardHolder.count.setText(getResources().getString(R.string.download_count_fmt, payload.getCount(item)));
                } else {
                    cardHolder.okIcon.setVisibility(View.VISIBLE);
                    cardHolder.size.setVisibility(View.GONE);
                    cardHolder.count.setVisibility(View.GONE);
                }
            }

            cardHolder.title.setText(StringUtils.nullToEmpty(payload.getTitle(item)));

            view.setTag(R.id.tag_obj, item);
            view.setOnClickListener(this);

            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            // Calls addView with params only when the margin has to change; otherwise the row
            // keeps the params it already has. Example: a cached row that was first (topMargin 0)
            // and is now at index 1 gets topMargin = mItemMargin.
            if (i == 0 && layoutParams.topMargin != 0) {
                layoutParams.topMargin = 0;
                addView(view, layoutParams);
            } else if (i > 0 && layoutParams.topMargin != mItemMargin) {
                layoutParams.topMargin = mItemMargin;
                addView(view, layoutParams);
            } else {
                addView(view);
            }

            View progressRootView = cardHolder.progressView;
            int sendStatus = payload.getStatus(item);
            // The overlay is shown only when flag is true and the status is 1 or 2. The text and
            // the bar both receive progress and total size from the getter and are registered; any
            // other status hides the overlay.
            if (flag && (sendStatus == 2 || sendStatus == 1)) {
                progressRootView.setVisibility(View.VISIBLE);

                IMProgressTextView progressText = cardHolder.progressText;
                progressText.updateProgress(payload.getProgress(item), payload.getSize(item), R.string.message_file_upload_progress_fmt);
                progressText.setTextColor(getResources().getColor(R.color.white));
                progressText.register();

                IMProgressBar progressBar = cardHolder.progressBar;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.updateProgress(payload.getProgress(item), payload.getSize(item));
                progressBar.register();
            } else {
                progressRootView.setVisibility(View.GONE);
            }

            i++;
        }
    }

    /**
     * Reads the item back from the R.id.tag_obj tag set during binding. Without a listener the tap
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        ItemClickListener listener = mItemClickListener;
        if (listener != null) {
            @SuppressWarnings("unchecked")
            T item = (T) v.getTag(R.id.tag_obj);
            listener.onItemClick7(this, v, mInit, item);
        }
    }

    /**
     * Overload that takes an ItemClickListener; the rows themselves use this view as their
     * View.OnClickListener and forward to it.
     */
    public void setOnClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setValueGetter(ValueGetter<T> valueGetter) {
        mPayload = valueGetter;
    }

    /**
     * 缓存View对象
     *
     * @param viewCache 缓存View对象
     */
    public void setViewCaches(ArrayList<View> viewCache) {
        // The given list becomes the pool that recycleChildren fills and bindItems drains.
        mViewCache = viewCache;
    }

    /**
     * Row views looked up once after inflation and kept as the row's tag, so reuse skips
     * findViewById.
     */
    public class AttachmentHolder {
        public View progressView;
        public IMProgressTextView progressText;
        public IMProgressBar progressBar;
        public ImageView icon;
        public TextView title;
        public TextView size;
        public TextView count;
        public ImageView okIcon;
    }

    public interface ItemClickListener<T> {
        void onItemClick7(AttachmentsView attachmentsView, View view, Object tag, T item);
    }

    /**
     * The same listener under the name the screens use.
     */
    public interface AttachmentClickListener<T> extends ItemClickListener<T> {
    }

    /**
     * Per-item values read by bindItems; getSize feeds both the size label and the progress total.
     */
    public interface ValueGetter<T> {
        String getTitle(T item);
        String getUrl(T item);
        boolean isFinished(T item);
        long getSize(T item);
        String getExtension(T item);
        int getCount(T item);
        int getStatus(T item);
        long getProgress(T item);
    }
}
