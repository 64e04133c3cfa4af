/*
 * Image view that shows the first attachment of a list at a fixed height scale, and hides itself
 * when there is none. bindImage uses a resource id for qrCode attachments that carry a payload.
 * Otherwise it uses an existing local file, or else the full remote URL unless that URL is already
 * in the failed list. It passes the result to ImageLoader along with the failure drawable.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class SingleImageView extends ScaleFixedImageView{


    public SingleImageView(Context context) {
        super(context);
        // Both constructors set the same height scale, so the size is the same whether the view is
        // built in code or from XML.
        setHeightScale(0.515625f);
    }

    public SingleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHeightScale(0.515625f);
    }

    public void bindImage(ArrayList<ContentQueries.Attachment> attas, com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener,
                          ArrayList<String> messageFailedList){
        if (attas != null && !attas.isEmpty()){
            ContentQueries.Attachment attachment = attas.get(0);
            // A null first element hides the view, the same as an empty list.
            if(attachment == null){
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);
            String uri = attachment.getLocalUri();
            String loadUri = "";
            String remoteUri =  attachment.getRemoteUri();
            // A qrCode payload is cast to Integer and used as a drawable resource id, so nothing
            // is loaded.
            if ("qrCode".equals(attachment.getType()) && attachment.getPayload() != null) {
                setImageResource((Integer) attachment.getPayload());
                return;
            }
            // The local file wins when its path is non-empty and it exists. If both paths are
            // empty, loadUri stays empty and is still passed to the loader.
            if (!StringUtils.isEmpty(uri) && new File(uri).exists()){
                loadUri = uri;
            }else if (!StringUtils.isEmpty(remoteUri)){
                loadUri = UrlHelper.ApiUrls.getFullUrl(remoteUri);
                // A URL already recorded as failed shows the failure drawable directly, without a
                // new request.
                if (messageFailedList != null && messageFailedList.contains(loadUri)){
                    setImageResource(R.drawable.ic_image_down_fail);
                    return;
                }
            }

            ImageLoader.displayImage(getContext(), loadUri, this,R.drawable.ic_image_down_fail);
        }else {
            setVisibility(GONE);
        }
    }
}
