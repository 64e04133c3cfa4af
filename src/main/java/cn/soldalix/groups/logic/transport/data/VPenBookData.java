/*
 * Response listing pen books, each with its pages, all as public fields.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class VPenBookData extends BaseResp {

    public List<VPenBook> vPenBooks;

    public static class VPenBook {
        public Long id;
        public Long userId;
        public String name;
        public String createTime;
        /**
         * vpenBookId is an Integer beside the Long id, and a page's bookId is an Integer as well.
         */
        public Integer vpenBookId;
        public String macAddress;
        public String modifyTime;
        public String status;
        public List<VPenPage> pages;
    }

    public static class VPenPage {
        public Long id;
        public Integer vpenPageId;
        public Integer size;
        public String status;
        public Integer bookId;
        /**
         * A string here, while the book's userId is a Long.
         */
        public String userId;
        public String modifyTime;
        public String createTime;
        public String fileId;
        public String lastTime;
    }
}
