/*
 * Face detection response: a list of detected people, each with school, user, group and face
 * identifiers plus a nested list of stored face records for that person. All fields are public,
 * with no methods.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("ALL")
public class FaceDetectResp extends BaseResp {

    public List<FaceInfo> detects;

    public static class FaceInfo {
        public String imageType;
        public String engine;
        public String schoolName;
        public Long schoolId;
        public String userType;
        /**
         * userId is a Long here but a String in FaceRecord, so matching a detected person to a
         * record needs a conversion first.
         */
        public Long userId;
        public String name;
        public String livenessControl;
        public String faceCode; // 人脸ID
        public String avatar;
        public String faceToken;
        public String face;
        public String groupId;
        public String groupName;
        /**
         * Nested records for the same person; each carries its own id, status and create and
         * modify times alongside the face data.
         */
        public List<FaceRecord> faces;
    }

    public static class FaceRecord {
        public Long id;
        public String engine;
        public String schoolName;
        public Long schoolId;
        public String userId;
        public String face;
        public String faceCode;
        public String faceToken;
        public Integer status;
        public String createTime;
        public String modifyTime;
    }

}
