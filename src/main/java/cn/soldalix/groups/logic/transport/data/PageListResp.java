/*
 * Maps a list of page images, each with message, user, page and image ids and its width and height
 * as strings.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PageListResp {

    public List<PageImage> pages;

    public static class PageImage {
        public String msgId;
        public String userId;
        public String pageId;
        public String imageId;
        public String width;
        public String height;
    }
}
