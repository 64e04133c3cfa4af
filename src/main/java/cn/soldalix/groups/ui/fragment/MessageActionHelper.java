package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.ImagesView;

/**
 * Opens what a tap on a part of a message detail leads to: its images, or the page its link,
 * category, client or greeting card names.
 */
final class MessageActionHelper {

    private MessageActionHelper() {
    }

    static void viewImages(Fragment fragment, Context context, MessageItem message, ImagesView imagesView, View view) {
        viewImageItem(fragment, context, message, imagesView, null, view, 0);
    }

    static void viewImageItem(Fragment fragment, Context context, MessageItem message, ImagesView imagesView,
                              AdapterView<?> parent, View view, int position) {
        if (message == null || context == null) {
            return;
        }
        fragment.startActivity(ViewImages.newIntentForMessage(context, message.getMessageId(), position));
    }

    /** The message's link, else its source page. */
    static void openSpan(Fragment fragment, Context context, MessageItem item) {
        if (item == null) {
            return;
        }
        String url = item.getUrl();
        openPage(fragment, context, item.getTitle(), TextUtils.isEmpty(url) ? item.getSourceUrl() : url);
    }

    /** The message's source page, which lists its category. */
    static void openCategory(Fragment fragment, Context context, MessageItem item, String groupId,
                             String groupNumber, String groupName, String groupType) {
        if (item != null) {
            openPage(fragment, context, groupName, item.getSourceUrl());
        }
    }

    static void openClient(Fragment fragment, Context context, MessageItem item, String groupNumber) {
        openSpan(fragment, context, item);
    }

    static void sendGreetingCard(Fragment fragment, Context context, MessageItem item, String groupNumber) {
        openSpan(fragment, context, item);
    }

    private static void openPage(Fragment fragment, Context context, String title, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            fragment.startActivity(ViewWebPage.newIntent(context, title, url));
        }
    }
}
