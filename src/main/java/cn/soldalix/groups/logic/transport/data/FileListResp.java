/*
 * Paged file-center listing: datas holds FileItem entries for the current page, and currentPage
 * and hasNextPage come back as strings, so callers parse them before any numeric or boolean use.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 文件中心列表 返回参数实体类<br>
 * <p>
 */
public class FileListResp extends BaseResp {
    private String currentPage;
    private List<FileItem> datas;
    private String hasNextPage;

    public String getCurrentPage() {
        return currentPage;
    }

    public List<FileItem> getDatas() {
        return datas;
    }

    public String getHasNextPage() {
        return hasNextPage;
    }

    /**
     * Fields are package-private and have no setters, so code outside this package can only read
     * them.
     */
    public static class FileItem {
        String createTime;
        String extension;
        String fileId;
        String name;
        Long size; // 单位: Byte
        String type; // DIR 文件夹, FILE 文件

        public String getCreateTime() {
            return createTime;
        }

        public String getExtension() {
            return extension;
        }

        public String getFileId() {
            return fileId;
        }

        public String getName() {
            return name;
        }

        public Long getSize() {
            return size;
        }

        public String getType() {
            return type;
        }



    }
}
