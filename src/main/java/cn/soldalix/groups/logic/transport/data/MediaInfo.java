package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;

public class MediaInfo implements Serializable {
    public static class Attachment implements Serializable {
        public static class ImageExtra implements Serializable {
            private MediaInfo.Attachment.ImageExtra.Size size;

            public MediaInfo.Attachment.ImageExtra.Size getSize() {
                return size;
            }

            public static ImageExtra fromJson(String json) {
                return GsonUtil.getGson().fromJson(json, ImageExtra.class);
            }

            public static class Size implements Serializable {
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
