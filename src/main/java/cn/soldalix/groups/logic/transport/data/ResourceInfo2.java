/*
 * Describes a resource through setters: its type, media type, reference id, origin client and
 * user, category, chapter, range and group, plus a ResourceUser that ties a user to the resource.
 * Category, chapter, group, origin client, reference id and user id appear in both classes, and
 * setting one copy never updates the other, so each copy must be set on its own. Only chapterId
 * and range have getters here, and fromUserName, fromUserAvatar, extensionType, extension, status
 * and userId have no accessor at all.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 资源 <code>ResourceInfo2</code>
 */
public class ResourceInfo2 {
    private String type;
    private String fromClientId;
    private Long categoryId;
    private Long chapterId;
    private String range;
    private Long fromUserId;
    private String fromUserName;
    private String fromUserAvatar;
    private String extensionType;
    private String extension;
    private String groupId;

    /**
     * Held by reference, so later changes to the ResourceUser passed to setResourceUser show
     * through this object.
     */
    private ResourceUser resourceUser;
    private Long id;
    private String mediaType;
    private String refId;
    private String status;
    private Long userId;


    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getRange() {
        return range;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setResourceUser(ResourceUser resourceUser) {
        this.resourceUser = resourceUser;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Setter-only link between a user and a resource; its resourceId is a separate field from the
     * outer id and has to be set explicitly.
     */
    public static class ResourceUser {
        private Long categoryId;
        private String fromClientId;
        private Long chapterId;
        private String groupId;
        private Long resourceId;
        private String refId;
        private Long userId;

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setFromClientId(String fromClientId) {
            this.fromClientId = fromClientId;
        }

        public void setChapterId(Long chapterId) {
            this.chapterId = chapterId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setResourceId(Long resourceId) {
            this.resourceId = resourceId;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
