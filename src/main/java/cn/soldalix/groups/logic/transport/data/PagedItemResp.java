/*
 * Holds one page of name, url and value entries, with currentPage and hasNextPage ints for paging,
 * under the BaseResp fields. The fields are package-private with getters only, so only
 * deserialization or code in this package can set them.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PagedItemResp extends BaseResp {

    int currentPage;
    int hasNextPage;
    List<ItemEntry> datas;

    public int getCurrentPage() {
        return currentPage;
    }

    public List<ItemEntry> getDatas() {
        return datas;
    }

    public int getHasNextPage() {
        return hasNextPage;
    }

    public static class ItemEntry{

        long userId;
        String url;
        String name;
        String value;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public String getValue() {
            return value;
        }
    }
}
