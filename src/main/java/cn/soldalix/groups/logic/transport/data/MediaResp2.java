/*
 * Returns media entries, each linking a message id to a remote file id, a local file number and a
 * remark.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class MediaResp2 extends BaseResp {
    public static class MediaItem {
        public Long msgId;
        public String fileId;
        public int loacalFileId;
        public String remark;
    }

    public List<MediaItem> medias;
}
