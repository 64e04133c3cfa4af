/*
 * Response whose files list holds FileMark entries. FileItem exposes id, name, remark, size,
 * extension and url, while FileMark carries similar fields plus mark and exposes only getMark.
 * Both are inner classes, not static ones, so Java ties each of their instances to an enclosing
 * FileListResp2.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class FileListResp2 extends BaseResp {
    private List<FileMark> files;

    public List<FileMark> getFiles() {
        return files;
    }

    public class FileItem {
        private String id;
        private String name;
        private String remark;
        private Long creator;
        private Long size;
        private String extension;  // 扩展字段
        private String url;

        public String getExtension() {
            return extension;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getRemark() {
            return remark;
        }

        public Long getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }
    }

    public class FileMark {
        private String id;
        private String name;
        private Long creator;
        private Long size;
        private String extension;
        private String mark;

        public String getMark() {
            return mark;
        }
    }
}
