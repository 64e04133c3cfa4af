/*
 * One page of media items with the current page number and a next-page flag.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class MediaPageData extends BaseResp {

    private Integer currentPage;
    /**
     * An Integer, not a boolean, so callers compare its value and handle null.
     */
    private Integer hasNextPage;
    private List<Media> medias;

    public Integer getCurrentPage() {
        return currentPage;
    }

    public Integer getHasNextPage() {
        return hasNextPage;
    }

    public List<Media> getMedias() {
        return medias;
    }
}
