/*
 * Returns a display surface with title, button text, content and the related user, plus a file id
 * that callers can set. The surface stays null when the reply has no surface key, so getSurface
 * needs a null check.
 */
package cn.soldalix.groups.logic.transport.data;

public class SurfaceResp extends BaseResp {
    public class Surface2 {
        private String title;
        private String buttonText;
        private String content;
        private GroupRelationInfo userInfo;

        public String getButtonText() {
            return buttonText;
        }

        public String getContent() {
            return content;
        }

        public String getTitle() {
            return title;
        }

        public GroupRelationInfo getUserInfo() {
            return userInfo;
        }
    }

    private Surface2 surface;

    public Surface2 getSurface() {
        return surface;
    }

    public String fileId;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
