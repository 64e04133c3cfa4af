package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class MediaInfo {
    public static class Attachment {
        public static class ImageExtra {
            private MediaInfo.Attachment.ImageExtra.Size size;

            public MediaInfo.Attachment.ImageExtra.Size getSize() {
                return size;
            }

            public static ImageExtra fromJson(String json) {
                return GsonUtil.getGson().fromJson(json, ImageExtra.class);
            }

            public static class Size {
                private int height;
                private int width;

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
