/*
 * Cover list response, where each cover exposes its timing, file, status and URL through getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 封面
 */
public class CoverListData extends BaseResp {

    /**
     * 封面列表
     */
    private List<CoverItem> covers;

    public List<CoverItem> getCovers() {
        return covers;
    }

    /**
     * A non-static inner class, so each CoverItem is bound to an enclosing CoverListData instance.
     */
    public class CoverItem {
        /**
         * jumptype, description and isPravate are private with no getter, so nothing outside this
         * class can read them.
         */
        private String jumptype;
        private String description;
        private String isPravate;
        private String fileId;
        private String beginTime;
        private String endTime;
        /**
         * Boxed Long, so getId may return null.
         */
        private Long id;
        /**
         * Kept as a string, so callers must parse it themselves before doing any arithmetic.
         */
        private String duration;
        private String status;
        private String url;

        public String getBeginTime() {
            return beginTime;
        }

        public String getDuration() {
            return duration;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getFileId() {
            return fileId;
        }

        public Long getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getUrl() {
            return url;
        }
    }

}
