package cn.soldalix.groups.logic.transport.data;

public class MediaInfo {
    public static class Attachment {
        public static class ImageExtra {
            public static class Size {
            }
        }
    }
}
