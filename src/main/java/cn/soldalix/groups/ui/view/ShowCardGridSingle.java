/*
 * Shows the first attachment of a message as a single clickable image inside a GridLayout.
 * onFinishInflate finds the image child, sets its height scale and makes this class its click
 * handler. bindCardImage then stores the message and listener and starts the load. It prefers a
 * local file over the full-size remote URL and shows a failure drawable for URLs already in the
 * failed list. A click reports the stored message with page 0.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  单图显示的GridLayout
 */
public class ShowCardGridSingle extends GridLayout implements View.OnClickListener{

    /**
     * Uses the listener interface declared in ShowCardGridTwo, so both grids report clicks through
     * the same callback.
     */
    private ShowCardGridTwo.OnCardClickListener clickListener;
    private MessageDetail message;
    private ScaleFixedImageView image;
    public ShowCardGridSingle(Context context) {
        super(context);
    }

    public ShowCardGridSingle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowCardGridSingle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bindCardImage(MessageDetail message, List<ContentQueries.Attachment> attaCopy,
                         ArrayList<String> messageFailedList,
                         ShowCardGridTwo.OnCardClickListener clickListener, com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener) {
        this.clickListener = clickListener;
        this.message = message;
        // Only the first attachment is shown, and the list must hold at least one because get(0)
        // is called without a check.
        ContentQueries.Attachment attachment =  attaCopy.get(0);
        String uri =  attachment.getRemoteUri();
        String localU = attachment.getLocalUri();
        String loadUri = "";
        // The local path is used only if it is non-empty and the file still exists; otherwise the
        // remote URI is tried. If both are empty, loadUri stays empty and is passed to the loader
        // as is.
        if(StringUtils.isEmpty(localU) || (!(new File(localU).exists()))) {
            if(!StringUtils.isEmpty(uri)) {
                loadUri = UrlHelper.ApiUrls.getFullUrl(uri);
                if(messageFailedList != null &&  messageFailedList.contains(loadUri)){
                    // Any pending display task on this view is cancelled before the failure
                    // drawable is set, and the return skips the load below.
                    ImageLoaderUtils.cancelDisplayTask(image);
                    image.setImageResource(R.drawable.ic_image_down_fail);
                    return;
                }
            }
        }else {
            loadUri = localU;
        }
        ImageLoaderUtils.displayImageWithListener(image, loadUri, imageLoadListener);
    }

    @Override
    public void onClick(View v) {
        if(clickListener != null) {
            // There is only one image, so the page index is always 0.
            clickListener.onCardClick(message, 0);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // image is assigned only here, so bindCardImage must run after inflation.
        image = (ScaleFixedImageView) findViewById(R.id.one);
        image.setHeightScale(0.5625f);
        image.setOnClickListener(this);
    }
}
