/*
 * Response that extends BaseResp with one FileInfo holding the id, name, view path, remark and
 * size. FileThumbnails is nested in FileInfo but is not one of its fields; it is parsed separately
 * from a JSON string into a thumbnail ImageSize and an original ImageSize, each with a width and a
 * height.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 文件 <code>FileResp</code>
 */
public class FileResp extends BaseResp {
    private FileInfo file;

    public FileInfo getFile() {
        return file;
    }

    public static class FileInfo {
        private String id;
        private String name;
        private String viewpath;
        private String remark;
        /**
         * Primitive long, so a size missing from the JSON reads as 0 rather than null.
         */
        private long size;

        public String getId() {
            return id;
        }

        public String getViewpath() {
            return viewpath;
        }

        public String getName() {
            return name;
        }

        public String getRemark() {
            return remark;
        }

        public long getSize() {
            return size;
        }

        public static class FileThumbnails {
            private ImageSize thumb;
            private ImageSize original;

            /**
             * Swallows any Gson exception without printing it and returns null, so malformed
             * thumbnail JSON leaves no trace in the log.
             */
            public static  FileThumbnails fromString(String jsonString) {
                try {
                    return GsonUtil.getGson().fromJson(jsonString, FileThumbnails.class);
                } catch (Exception e) {
                    return null;
                }
            }

            public ImageSize getOriginal() {
                return original;
            }

            public ImageSize getThumb() {
                return thumb;
            }

            public static class ImageSize {
                /**
                 * Primitive ints, so a width or height absent from the JSON reads as 0.
                 */
                private int width;
                private int height;

                public int getHeight() {
                    return height;
                }

                public int getWidth() {
                    return width;
                }
            }
        }
    }
}
