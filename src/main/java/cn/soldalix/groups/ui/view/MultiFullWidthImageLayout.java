/*
 * Shows a list of attachments as a vertical stack of full-width image views and reuses the views
 * between binds. bindImages first moves every current child into the setImages pool. For each
 * attachment it then picks a URL, takes a pooled view or inflates a new one, sets its top spacing
 * and tags it with the attachment, and finally either starts a load or shows a failure icon. A
 * click reads that tag back and reports the attachment, its position and the child count to the
 * registered listener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 把图片按顺序纵向显示在 LinearLayout 中。图片的宽度为 View 的全宽，高度按固定比例计算。
 */

public class MultiFullWidthImageLayout extends LinearLayout implements View.OnClickListener {
    // 缓存
    private ArrayList<ScaleFixedImageView> setImages;
    /**
     * Created only when the pool has no view left to reuse.
     */
    private LayoutInflater inflater;

    public MultiFullWidthImageLayout(Context context) {
        super(context);
    }

    public MultiFullWidthImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiFullWidthImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiFullWidthImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 图片点击的监听器
     */
    private OnImageClickListener imageClickListener;

    /**
     * 绑定图片
     *
     * @param attachments  图片
     * @param listener     图片加载回调监听
     *                     <b>本地获取不到则取远端</b>
     * @param failedIconId 加载失败的图片地址，这些图片显示失败图标
     */
    public void bindImages(ArrayList<ContentQueries.Attachment> attachments, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener,
                           ArrayList<String> failedIconId) {

        //先缓存这个layout中的
        while (getChildCount() > 0) {
            // Always index 0 because each removal shifts the remaining children down; the cast
            // holds because bindImages only ever adds ScaleFixedImageView children.
            ScaleFixedImageView view = (ScaleFixedImageView) getChildAt(0);
            removeView(view);
            if (setImages == null) {
                setImages = new ArrayList<>();
            }
            setImages.add(view);
        }
        // Pooling happens before this check, so null or empty input leaves the layout empty but
        // keeps the old views for a later bind.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }


        int index = 0;
        for (ContentQueries.Attachment attachInfo : attachments) {
            String localUrl = attachInfo.getLocalPath();
            String remoteUrl = attachInfo.getRemoteUrl();
            String url;
            // A local path is used only when it is non-empty and the file exists; otherwise the
            // remote URL is turned into a thumbnail URL, and when both are missing the loader
            // still receives "".
            if (StringUtils.isEmpty(localUrl) || !new File(localUrl).exists()) {
                // 本地缓存不存在
                if (!StringUtils.isEmpty(remoteUrl)) {
                    url = ApiUrls.getThumbUrl(remoteUrl);
                } else {
                    url = "";
                }
            } else {
                url = localUrl;
            }
            ScaleFixedImageView imageView;
            if (setImages != null && !setImages.isEmpty()) {
                // Views are taken from the front of the pool; views not needed by this bind stay
                // in setImages.
                imageView = setImages.remove(0);
            } else {
                if (inflater == null) {
                    inflater = LayoutInflater.from(getContext());
                }
                imageView = (ScaleFixedImageView) inflater.inflate(R.layout.scale_fixed_image_view
                        , this, false);
                // Only newly inflated views get this scale; pooled views keep the one set when
                // they were first created.
                imageView.setHeightScale(0.515625f);
            }

            // The inflate call above passes this layout as parent, so the params are
            // LinearLayout.LayoutParams. A reused view keeps its params object, so topMargin must
            // be set on both branches: for three images the first gets 0 and the second and third
            // get the dimension.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            if (index > 0) {
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.card_multi_full_width_images_item_margin_top);
            } else {
                params.topMargin = 0;
            }

            addView(imageView);
            imageView.setOnClickListener(this);
            imageView.setTag(R.id.tag_obj, attachInfo);

            // failedIconId is matched against the resolved url, so a remote-only attachment
            // matches only if the list holds its thumbnail URL. Cancelling first stops a load
            // still pending on a reused view from replacing the failure icon.
            if(failedIconId != null && failedIconId.contains(url)){
                ImageLoaderUtils.cancelDisplayTask(imageView);
                imageView.setImageResource(R.drawable.ic_image_down_fail);
            }else{
                ImageLoaderUtils.displayImageWithListener(imageView, url, listener);
            }
            index++;
        }
    }


    @Override
    public void onClick(View v) {
        if (imageClickListener == null) {
            return;
        }

        ContentQueries.Attachment attachInfo = (ContentQueries.Attachment) v.getTag(R.id.tag_obj);
        if (attachInfo == null) {
            return;
        }

        // indexOfChild equals the attachment's index in the bound list, because all old children
        // were removed first and views were added in list order.
        imageClickListener.onImageClick(this, attachInfo, indexOfChild(v), getChildCount());
    }

    /**
     * 设置图片被点击的处理
     */
    public void setOnImageClickListener(OnImageClickListener l) {
        imageClickListener = l;
    }


    public interface OnImageClickListener {
        void onImageClick(MultiFullWidthImageLayout view, ContentQueries.Attachment attachInfo, int pos, int size);
    }
}
