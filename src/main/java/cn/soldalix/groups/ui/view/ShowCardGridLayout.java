package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.logic.UrlHelper;

/**
 * The cards (image attachments) of a message in rows of three square images. A local copy is
 * shown when it exists, else the remote thumbnail; a tap reports the card's index.
 */
public class ShowCardGridLayout extends LinearLayout implements View.OnClickListener {

    private static final int COLUMNS = 3;

    private MessageDetail message;
    private ShowCardGridTwo.OnCardClickListener clickListener;

    public ShowCardGridLayout(Context context) {
        this(context, null);
    }

    public ShowCardGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void bindCards(MessageDetail message, ArrayList<ContentQueries.Attachment> attachments,
                          ShowCardGridTwo.OnCardClickListener clickListener, ArrayList<String> showAlbumList,
                          com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener) {
        this.message = message;
        this.clickListener = clickListener;
        removeAllViews();
        int gap = (int) (4 * getResources().getDisplayMetrics().density);
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int size = (width - gap * (COLUMNS - 1)) / COLUMNS;
        LinearLayout row = null;
        for (int i = 0; i < attachments.size(); i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = i == 0 ? 0 : gap;
                addView(row, rowLp);
            }
            ContentQueries.Attachment attachment = attachments.get(i);
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setTag(i);
            image.setOnClickListener(this);
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = i % COLUMNS == 0 ? 0 : gap;
            row.addView(image, lp);
            String local = attachment.getLocalUri();
            String uri;
            if (!StringUtils.isEmpty(local) && new File(local).exists()) {
                uri = local;
            } else {
                uri = StringUtils.isEmpty(attachment.getRemoteUri()) ? ""
                        : UrlHelper.ApiUrls.getThumbUrl(attachment.getRemoteUri());
            }
            ImageLoaderUtils.displayImageWithListener(image, uri, imageLoadListener);
        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onCardClick(message, (Integer) v.getTag());
        }
    }
}
