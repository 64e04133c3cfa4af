/*
 * Paged search result with a total count, the current page, a next-page marker, the matched
 * keywords and the media results, all read-only.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class SearchResultResp extends BaseResp {
    /**
     * The count is a String, not a number, so callers must parse it before doing arithmetic.
     */
    private String count;
    private Integer currentPage;
    /**
     * An Integer marker rather than a boolean; a missing value is null and unboxing it throws.
     */
    private Integer hasNextPage;
    private List<String> keyWords;
    private List<Media> medias;

    public String getCount() {
        return count;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public Integer getHasNextPage() {
        return hasNextPage;
    }

    public List<String> getKeyWords() {
        return keyWords;
    }

    public List<Media> getMedias() {
        return medias;
    }
}
