package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ImagesView;

/**
 * What a tap on the pictures of a message card opens: the pictures, full screen.
 */
public final class MessageCardHelper {

    private MessageCardHelper() {
    }

    /** The pictures of the message, from the first. */
    public static void onImageClick(BaseFragment host, Context context, MessageDetail message, ImagesView imagesView,
                                    View container) {
        openImages(host, message, 0);
    }

    /** The pictures of the message, from the one tapped. */
    public static void onImageItemClick(BaseFragment host, Context context, MessageDetail message, ImagesView imagesView,
                                        AdapterView<?> parent, View view, int position) {
        openImages(host, message, position);
    }

    private static void openImages(BaseFragment host, MessageDetail message, int position) {
        if (host == null || !host.isAdded() || message == null || message.getImages() == null
                || message.getImages().isEmpty()) {
            return;
        }
        ArrayList<ViewImage> images = new ArrayList<ViewImage>();
        for (ContentQueries.Attachment a : message.getImages()) {
            ViewImage image = new ViewImage();
            image.setRemoteUri(a.getRemoteUri());
            images.add(image);
        }
        Intent intent = ViewImages.newIntentForImages(host.getActivity(), images, position);
        ViewImages.putSaveEnabled(intent, true);
        host.startActivity(intent);
    }
}
