/*
 * Response whose datas list holds users, each with course, group and user ids and a name, all as
 * strings.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.ArrayList;

public class SubstitutionCourseUserResp extends BaseResp {

    public ArrayList<SubstitutionCourseUserResp.User> datas;

    public class User implements Serializable {
        public String courseId;
        public String groupId;
        public String userId;
        public String name;
    }
}
