/*
 * Binds a message's attachments to the image views collected from a GridLayout and reports which
 * image was tapped. onFinishInflate builds the view list through collectImageViews, which gathers
 * two children here and can be overridden to gather others. bindCards walks the attachments in
 * order and pairs attachment i with view i. It tags each view with its index and makes this class
 * its click handler. onClick reads the tag back and passes the message and index to the listener.
 * shouldShowThumb decides, per index, between the thumbnail and the full-size remote URL.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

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
 *  两图显示的GridLayout
 */
public class ShowCardGridTwo extends GridLayout implements View.OnClickListener {

    private ArrayList<ImageView> images;
    private OnCardClickListener clickListener;
    private MessageDetail message;
    /**
     * Receives the bound message and the zero-based index of the tapped image.
     */
    public interface OnCardClickListener {
        void onCardClick(MessageDetail message, int page);
    }

    public ShowCardGridTwo(Context context) {
        super(context);
    }

    public ShowCardGridTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowCardGridTwo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bindCards(MessageDetail message, List<ContentQueries.Attachment> attaCopy,
                          ArrayList<String> messageFailedList, com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener,
                          OnCardClickListener clickListener) {
        this.message = message;
        this.clickListener = clickListener;
        int index = 0;
        for (ContentQueries.Attachment attachment : attaCopy) {
            String uri = attachment.getRemoteUri();
            String localU = attachment.getLocalUri();
            String loadUri = "";
            // Attachment i goes to view i, so the list must not hold more attachments than there
            // are collected views.
            final ImageView view = images.get(index);
            // onClick reads this index tag back as the page.
            view.setTag(index);
            view.setOnClickListener(this);
            if (StringUtils.isEmpty(localU) || (!(new File(localU).exists()))) {
                if (!StringUtils.isEmpty(uri)) {
                    // Consulted only for remote images; with the default of true, every remote
                    // image here loads its thumbnail URL.
                    if (shouldShowThumb(index)) {
                        loadUri = UrlHelper.ApiUrls.getThumbUrl(uri);
                        Log.i("CardGrid", "show thumb " + loadUri);
                    } else {
                        loadUri = UrlHelper.ApiUrls.getFullUrl(uri);
                        Log.i("CardGrid", "show fial  " + loadUri);
                    }
                    // The failed list is matched against the exact thumbnail or full URL chosen
                    // above.
                    if (messageFailedList != null && messageFailedList.contains(loadUri)) {
                        ImageLoaderUtils.cancelDisplayTask(view);
                        view.setImageResource(R.drawable.ic_image_down_fail);
                        // Only this attachment is skipped. Later attachments are still bound.
                        index++;
                        continue;
                    }
                }
            } else {
                loadUri = localU;
            }
            ImageLoaderUtils.displayImageWithListener(view, loadUri, imageLoadListener);
            index++;
        }
    }

    /**
     * The order of addition sets the index each view gets in bindCards; subclasses can override
     * this to collect a different set.
     */
    protected void collectImageViews(ArrayList<ImageView> imageViews) {
        imageViews.add((ImageView) findViewById(R.id.one));
        imageViews.add((ImageView) findViewById(R.id.two));
    }

    /**
     * The default keeps thumbnails for every index; subclasses may override this per position.
     */
    protected boolean shouldShowThumb(int index){
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only views bound in bindCards have this listener, and each of them got its Integer tag
        // there.
        Integer index = (Integer) v.getTag();
        if(clickListener != null) {
            clickListener.onCardClick(message, index);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The list is rebuilt on each inflation and must exist before bindCards indexes into it.
        images = new ArrayList<ImageView>();
        collectImageViews(images);
    }
}
